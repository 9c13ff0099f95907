/*
 * Shows one module, looked up by the identifier extra: first in the local database, then in the
 * app-center list, and the screen closes at once when neither has it. refreshState derives every
 * button from the module's install, update, favourite and download state. It runs after setup,
 * after install or upgrade, and after each change or fail event for this module, which first
 * replaces the module field with the event's copy. Progress events move only the progress bar.
 * Each event handler ignores modules other than this one by comparing against the identifier
 * extra.
 */
package com.branoro.activity;

import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branoro.bean.AppBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.ModuleBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.model.ModuleInfo;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * The detail of one app-center module: icon, name, version, size and release note. Its button
 * downloads the module, updates it or opens it; an installed module can also be added to or taken
 * from the user's apps, or uninstalled. Download progress comes in module events.
 */
@EActivity(R.layout.activity_module_detail)
public class ModuleDetailActivity extends MdBaseActivity {

    /** ModuleBean's module types while a download is under way. */
    private static final int TYPE_INSTALLING = 1;
    private static final int TYPE_UPGRADING = 5;

    @Extra
    String identifier;

    @Bean
    ModuleDao moduleDao;
    @Bean
    AppBean appBean;
    @Bean
    ModuleBean moduleBean;
    @Bean
    ApplicationBean applicationBean;

    @ViewById
    ImageView icon_iv;
    @ViewById
    TextView name_tv;
    @ViewById
    TextView version_tv;
    @ViewById
    TextView size_tv;
    @ViewById
    TextView release_note_tv;
    @ViewById
    Button action_btn;
    @ViewById
    ProgressBar progress_bar;
    @ViewById
    Button favorite_btn;
    @ViewById
    Button uninstall_btn;

    /**
     * Null until afterViews loads it; after that it is swapped for the copy carried by each
     * matching change or fail event.
     */
    ModuleInfo module;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.module_detail));
        module = loadModule();
        // Neither the device nor the app center knows this identifier, so there is nothing to
        // show.
        if (module == null) {
            finish();
            return;
        }
        applicationBean.loadUrlImage(icon_iv, URL.getDownloadUrl(module.getIcon()),
                com.branoro.style.R.drawable.appicon, ScreenUtil.dip2px(context, 10));
        name_tv.setText(module.getName());
        version_tv.setText(String.format(getString(R.string.module_version), module.getVersion()));
        // getSize is passed to formatFileSize, which takes a byte count and renders it in readable
        // units.
        size_tv.setText(Formatter.formatFileSize(context, module.getSize()));
        release_note_tv.setText(module.getReleaseNote());
        refreshState();
    }

    /**
     * The module as this device has it (installed, favourite ...), else as the app center lists
     * it.
     */
    private ModuleInfo loadModule() {
        try {
            // A database error is logged and, like a missing row, falls through to the app-center
            // copy.
            ModuleInfo local = moduleDao.queryForIdentifier(identifier);
            if (local != null) {
                return local;
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
        return appBean.getModuleByIdentifier(identifier);
    }

    private void refreshState() {
        // For example, a module type of 5 makes loading true: the bar shows, the action button is
        // disabled and reads "downloading", and the favourite and uninstall buttons are hidden.
        boolean loading = module.getModuleType() == TYPE_INSTALLING || module.getModuleType() == TYPE_UPGRADING;
        progress_bar.setVisibility(loading ? View.VISIBLE : View.GONE);
        action_btn.setEnabled(!loading);
        // The branch order matters: an installed, updatable module that is downloading shows
        // "downloading", and an installed, updatable one shows "update" rather than "open".
        if (loading) {
            action_btn.setText(R.string.downloading);
        } else if (module.isInstalled() && module.isUpdatable()) {
            action_btn.setText(R.string.module_update);
        } else if (module.isInstalled()) {
            action_btn.setText(R.string.open);
        } else {
            action_btn.setText(R.string.download);
        }
        favorite_btn.setVisibility(module.isInstalled() && !loading ? View.VISIBLE : View.GONE);
        // The favourite text is set even while the button is hidden, so it is already right when
        // the button shows again.
        favorite_btn.setText(module.isFavorited() ? R.string.module_favorite_remove : R.string.module_favorite_add);
        uninstall_btn.setVisibility(module.isInstalled() && !loading ? View.VISIBLE : View.GONE);
    }

    @Click(R.id.action_btn)
    void clickAction() {
        // Uses the same order as refreshState, so the action matches the label the button shows.
        if (module.isInstalled() && module.isUpdatable()) {
            moduleBean.upgrade(module);
        } else if (module.isInstalled()) {
            if (module.isNative()) {
                ModuleNativeActivity_.intent(this).identifier(module.getIdentifier()).start();
            } else {
                ModuleWebActivity_.intent(this).from("main").identifier(module.getIdentifier()).start();
            }
            // Opening does not change the module, so the buttons are not refreshed.
            return;
        } else {
            moduleBean.install(module);
        }
        refreshState();
    }

    @Click(R.id.favorite_btn)
    void clickFavorite() {
        // Nothing is refreshed here; the button text follows only when a change event for this
        // module arrives.
        moduleBean.favorite(module);
    }

    @Click(R.id.uninstall_btn)
    void clickUninstall() {
        moduleBean.unstall(module);
    }

    private boolean isThisModule(ModuleInfo eventModule) {
        // Compares against the identifier extra; the null check on module drops events that arrive
        // before afterViews has loaded it.
        return eventModule != null && module != null && identifier.equals(eventModule.getIdentifier());
    }

    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
        if (isThisModule(event.getModule())) {
            // Shows the bar even when the last known state was not loading, so progress is visible
            // before the change event arrives.
            progress_bar.setVisibility(View.VISIBLE);
            progress_bar.setProgress(event.getProgress());
        }
    }

    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        if (isThisModule(event.getModule())) {
            module = event.getModule();
            refreshState();
        }
    }

    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        if (isThisModule(event.getModule())) {
            // The failed copy replaces the module before the refresh, so the buttons show the
            // state the event carries.
            module = event.getModule();
            applicationBean.showToast(R.string.module_install_fail);
            refreshState();
        }
    }
}
