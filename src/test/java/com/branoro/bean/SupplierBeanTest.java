package com.branoro.bean;

import com.branoro.ConnectApplication;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SettingActivity_;
import com.branoro.common.constans.MdEvent;
import com.branoro.connect.R;
import com.branoro.database.SupplierOrgDao_;
import com.branoro.database.SupplierUserDao_;
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The supplier organisation (SupplierBean): after bob's login (he holds the supplier role id) the
 * app checks the directory's version, fetches the tree, stores its departments and suppliers and
 * the version, and tells the screens (SupplierOrgEvent); a later login with the same version
 * fetches nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SupplierBeanTest {

    /** Counts the SupplierOrgEvents the app posts. */
    public static final class Listener {
        final AtomicInteger events = new AtomicInteger();

        public void onEvent(MdEvent.SupplierOrgEvent event) {
            events.incrementAndGet();
        }
    }

    @Test
    public void fetchOnLoginOncePerVersion() throws Exception {
        final AndroidHost host = AndroidHost.start();
        final ConnectApplication app = (ConnectApplication) host.app();
        final Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        MainActivity_ main = Im.signIn(host, "bob", "bob123");
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listener.events.get() > 0;
            }
        }, 10000);
        assertEquals(1, listener.events.get());

        SupplierOrgInfo root = SupplierOrgDao_.getInstance_(app).queryRoot("0");
        assertEquals("Suppliers", root.getOrg_title());
        List<SupplierOrgInfo> departments = SupplierOrgDao_.getInstance_(app).query(root.getOrg_id());
        assertEquals(1, departments.size());
        assertEquals("Suppliers", departments.get(0).getOrg_title());
        List<SupplierUserInfo> users = SupplierUserDao_.getInstance_(app).queryAll();
        assertEquals(1, users.size());
        SupplierUserInfo carol = SupplierUserDao_.getInstance_(app).queryByJid("carol@im.company.example");
        assertEquals("Carol Wang", carol.getName());
        assertEquals("13800000003", carol.getMobile());
        String version = Im.config(host).getString("sys_supplier_org_version");
        assertTrue(version != null && version.length() > 0);

        // a second login (with the device key, when a screen opens) finds the same version
        app.setCurrentUser(null);
        main.findViewById(R.id.me_rbtn).performClick();
        host.settle(800);
        host.current().findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.isLogin();
            }
        }, 10000);
        host.settle(2000);
        assertTrue(app.isLogin());
        assertEquals(1, listener.events.get());
        assertEquals(version, Im.config(host).getString("sys_supplier_org_version"));
        EventBus.getDefault().unregister(listener);
    }
}
