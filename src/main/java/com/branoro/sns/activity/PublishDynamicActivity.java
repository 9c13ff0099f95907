/*
 * Composes a post from text, pictures and reminded coworkers. On send, each picture is compressed
 * to JPEG on a background thread and uploaded with the message id "publish_dynamic". Each matching
 * completion event adds an offline-file URL to dynamicPics. Once there is one URL per selected
 * picture, publishDynamic sends the text, the URLs and the reminded jids through coworkersManager.
 * The published event then ends the screen with RESULT_OK. The selected pictures come from a
 * gallery result and the reminded coworkers from a contact chooser.
 */
package com.branoro.sns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.sns.adapter.CoworkerRemindAvatarAdapter;
import com.branoro.sns.adapter.PublishDynamicAdapter;
import com.branoro.sns.tools.BitmapUtils;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyCoworkersManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_publish_dynamic)
@OptionsMenu(com.branoro.core.R.menu.send)
public class PublishDynamicActivity extends MdBaseActivity {

    /**
     * Upload message id; onEventMainThread matches completion events on it.
     */
    private static final String PUBLISH_DYNAMIC = "publish_dynamic";
    @Bean
    ConnectApplicationBean applicationBean;

    @ViewById(R.id.dynamic_pic_grid)
    GridView dynamicPicGrid;

    @ViewById(R.id.dynamic_text)
    EditText dynamicText;

    @StringRes(R.string.select_done)
    String select_done;

    @Bean
    PublishDynamicAdapter adapter;

    @Bean
    CoworkerRemindAvatarAdapter mAvatarAdapter;

    @ViewById
    GridView remindGrid;

    RyCoworkersManager coworkersManager;
    /**
     * Selected file paths; replaced wholesale by the gallery result, and its size is the number of
     * uploads needed before publishing.
     */
    private ArrayList<String> pics;
    private static final int REQUEST_IMAGES = 1;

    @AfterViews
    void afterViews() {
        coworkersManager = xmppBean.providerCoworkersManager();
        pics = new ArrayList<>();
        // Created here because send clears it and setDynamicImages adds to it.
        dynamicPics = new ArrayList<>();
        adapter.setPics(pics);
        remindGrid.setAdapter(mAvatarAdapter);
        dynamicPicGrid.setAdapter(adapter);
        dynamicPicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a click on the position just past the last picture opens the gallery, for
                // example position 3 when three pictures are chosen; the current selection is
                // passed in.
                if (position == pics.size()) {
                    startActivityForResult(ConnectIntentBuilder.buildChatGallery(pics, false, select_done), REQUEST_IMAGES);
                }
            }
        });
    }

    @OnActivityResult(REQUEST_IMAGES)
    void onActivityResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The returned list replaces pics entirely, so the adapter must be handed the new
            // reference, not just notified.
            pics = data.getStringArrayListExtra("files");
            notifyAdapterDateChanged();
        }
    }

    @OptionsItem(R.id.action_send)
    void send() {
        showLoading();
        // Cleared so that each send counts completed uploads from zero.
        dynamicPics.clear();
        if (!pics.isEmpty()) {
            for (String path : pics) {
                // Each path starts its own background call, so uploads may complete in any order.
                handleImages(path);
            }
        } else {
            // A post without pictures has nothing to upload and goes out at once.
            publishDynamic();
        }
    }

    @Background
    void handleImages(String path) {
        File originFile = new File(path);
        if (originFile.exists()) {
            boolean success = true;
            OutputStream stream = null;
            Bitmap bitmap = null;
            try {
                //compress process
                bitmap = BitmapUtils.getSmallBitmap(context, path);
                if (bitmap != null) {
                    // The compressed copy goes to a new temp file and path now points there; if
                    // getSmallBitmap returns null, success stays true and the original file is
                    // uploaded unchanged.
                    path = applicationBean.getDirectory().newTempFile().getAbsolutePath();
                    stream = new FileOutputStream(path);
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
                success = false;
            } catch (OutOfMemoryError e) {
                FxLog.e(e.getMessage());
                success = false;
            } finally {
                // Runs on success and on failure, closing the stream and freeing the bitmap either
                // way.
                RyFileUtils.closeQuietly(stream);
                if (bitmap != null) {
                    bitmap.recycle();
                    System.gc();
                }
            }

            if (success) {
                // The MD5 of the uploaded file, compressed or original, is sent as its hash and
                // returned in the completion event.
                String md5 = AlgorithmUtils.md5File(path);
                List<RyChat.RichObject> richObjectList = new ArrayList<>();
                RyChat.RichImage image = new RyChat.RichImage(false, md5);
                richObjectList.add(image);
                chat.uploadMediaFile(featureManager.getOfflineFile(), path, md5, RyFileUtils.MIMETYPE_JPG, PUBLISH_DYNAMIC);
            } else {
                // A failed picture raises no completion event, so dynamicPics cannot reach
                // pics.size() and nothing is published in this send.
                hideLoading();
                applicationBean.showToast(com.branoro.core.R.string.send_fail);
            }
        } else {
            hideLoading();
            applicationBean.showToast(com.branoro.core.R.string.send_fail);
        }
    }

    /**
     * Chosen jids; passed to the chooser as the current selection and to publishDynamic.
     */
    private ArrayList<String> reminds = new ArrayList<>();

    @Click(R.id.remind_layout)
    void clickRemind() {
        // Request code 2 is matched by onRemindResult.
        startActivityForResult(ConnectIntentBuilder.buildContactChooser(true, false, null, reminds), 2);
    }

    @OnActivityResult(2)
    void onRemindResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String[] jids = data.getStringArrayExtra("jids");
            // Filled in place, so the same list instance goes to the chooser, the avatar adapter
            // and publishDynamic.
            reminds.clear();
            reminds.addAll(Arrays.asList(jids));
            mAvatarAdapter.setData(reminds);
            mAvatarAdapter.notifyDataSetChanged();
        }
    }

    private void notifyAdapterDateChanged() {
        adapter.setPics(pics);
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(RyChat.RyEventMediaFileComplete event) {
        // Only uploads tagged with this screen's message id count toward publishing.
        if (PUBLISH_DYNAMIC.equals(event.getMessageId())) {
            setDynamicImages(event.getHash());
        }
    }

    private ArrayList<String> dynamicPics;

    private void setDynamicImages(String hash) {
        // With offline file "F" and hash "h", this gives
        // "xmpp:F?recvfile;protocol=offlinefile|hash=h".
        String path = String.format("xmpp:%s?recvfile;protocol=offlinefile|hash=%s", featureManager.getOfflineFile(), hash);
        dynamicPics.add(path);
        // With three pictures, the third completion triggers publishing; dynamicPics keeps
        // completion order, not selection order.
        if (dynamicPics.size() == pics.size()) {
            publishDynamic();
        }
    }

    /**
     * Publishes the text with the uploaded pictures and the reminded coworkers; the
     * RyEventDynamicPublished that follows closes the screen.
     */
    @Background
    void publishDynamic() {
        try {
            coworkersManager.publishDynamic(dynamicText.getText().toString(), dynamicPics, reminds, null, null);
        } catch (RyXMPPException e) {
            FxLog.e(e.getMessage());
            // On failure the screen stays open with the text and pictures kept, so a send can be
            // tried again.
            hideLoading();
            applicationBean.showToast(com.branoro.core.R.string.send_fail);
        }
    }

    /**
     * Reacts to every published event without checking its origin.
     */
    public void onEvent(RyCoworkersManager.RyEventDynamicPublished event) {
        hideLoading();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
