/*
 * Loads one thumbnail for a ThumbLoadRequest on an executor thread and reports the outcome to the
 * thumb service's handler. It first asks the service for an existing thumbnail. Failing that, it
 * checks the account, the size and the network state, then downloads through the current API into
 * a temporary file and renames it into place. Every path posts MSG_THUMB_GOT_SUCCESS or
 * MSG_THUMB_GOT_FAILED at the front of the handler's queue, where ThumbSyncHandler saves, retries
 * or drops the request. Width, height and the destination file are written back onto the request
 * before it is posted.
 */
package com.branoro.cloud.android.thumb;

import android.graphics.Rect;
import android.text.TextUtils;

import cn.drasalio.android.utils.FileUtils;

import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.ConfigForbiddenException;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.util.LangUtils;

public class ThumbSyncTask implements Runnable {
    private ThumbLoadRequest mRequest;
    private ThumbServiceImpl mService;

    public ThumbSyncTask(ThumbLoadRequest request, ThumbServiceImpl service) {
        mRequest = request;
        mService = service;
    }

    @Override
    public void run() {
        // requestRect starts empty and is passed to getThumb. Its width and height later act as a
        // lower bound on the size that is downloaded.
        Rect requestRect = new Rect(0, 0, 0, 0);
        String path = mService.getThumb(mRequest.mFid,
                mRequest.mWidth, mRequest.mHeight, true, requestRect);
        // A non-empty path from the service counts as success straight away, without using the API
        // or the network.
        if (!TextUtils.isEmpty(path)) {
            mRequest.mDestFile = new File(path);
            // Posting at the front of the queue lets the handler process this result ahead of
            // messages already pending.
            mService.getHandler()
                    .sendMessageAtFrontOfQueue(
                            mService.getHandler().obtainMessage(ThumbSyncHandler.MSG_THUMB_GOT_SUCCESS, mRequest));
            return;
        }
        String account = mService.mCurrentAccount;
        DrasalioLilacAPI api = null;
        // The API is used only while the request's account is still the service's current account.
        // Otherwise api stays null and the request fails.
        if (LangUtils.equals(account, mRequest.mAccount)) {
            api = mService.getCurrentApi();
        }
        if (api == null) {
            mRequest.markFailed(new ConfigForbiddenException(1));
            mService.getHandler()
                    .sendMessageAtFrontOfQueue(
                            mService.getHandler().obtainMessage(ThumbSyncHandler.MSG_THUMB_GOT_FAILED, mRequest));
        } else {
            int width = 0;
            int height = 0;
            // A size of zero or less falls back to the service defaults.
            if (mRequest.mWidth > 0) {
                width = mRequest.mWidth;
            } else {
                width = mService.mDefThumbWidth;
            }
            if (mRequest.mHeight > 0) {
                height = mRequest.mHeight;
            } else {
                height = mService.mDefThumbHeight;
            }
            // Never request a thumbnail smaller than the one already cached
            width = Math.max(width, requestRect.width());
            // For example, a request width of 0 with mDefThumbWidth 160 and a cached rect 240 wide
            // gives 240. That value is written back onto the request.
            mRequest.mWidth = width;
            height = Math.max(height, requestRect.height());
            mRequest.mHeight = height;
            // The indicator is fid-width-height. For example, fid 42 at 240x180 gives
            // "42-240-180", which names both 42-240-180.jpg and 42-240-180.tmp in the account's
            // thumb directory.
            String indicator = getIndicator(mRequest.mFid, width, height);
            if (TextUtils.isEmpty(indicator)) {
                mRequest.markFailed(new ConfigForbiddenException(1));
                mService.getHandler()
                        .sendMessageAtFrontOfQueue(
                                mService.getHandler().obtainMessage(ThumbSyncHandler.MSG_THUMB_GOT_FAILED, mRequest));
            } else {
                // A result below 1 ends the task with a failure. A result of 0 marks the request
                // with ConfigForbiddenException(0); a negative value posts the failure without
                // setting an error.
                int sync = mService.isNetAvailable(mRequest.isOnlyFromSync());
                if(sync < 1) {
                    if (sync == 0) {
                        mRequest.markFailed(new ConfigForbiddenException(0));
                    }
                    mService.getHandler()
                            .sendMessageAtFrontOfQueue(
                                    mService.getHandler().obtainMessage(ThumbSyncHandler.MSG_THUMB_GOT_FAILED, mRequest));
                    return;
                }
                File parent = mService.getThumbPath(account);
                File dest = generatePath(parent, indicator);
                File temp = generateTempPath(parent, indicator);
                // An existing destination file counts as success, with no download.
                if (!dest.exists()) {
                    try {
                        // The thumbnail is written to the .tmp path first, and dest is only
                        // created by the rename below.
                        api.getFixThumbnail(mRequest.mGid, mRequest.mFid, width, height,
                                "no", temp.getAbsolutePath(), null);
                        boolean del = true;
                        // If dest appeared during the download, it is deleted so the rename can
                        // take its place. del records that delete's result for the error message.
                        if (dest.exists()) {
                            del = dest.delete();
                        }
                        if(temp.renameTo(dest)) {
                            FileUtils.setPermissions(dest.getAbsolutePath(), 0775, -1, -1);
                            mRequest.mDestFile = dest;
                            mService.getHandler()
                                    .sendMessageAtFrontOfQueue(
                                            mService.getHandler()
                                                    .obtainMessage(ThumbSyncHandler.MSG_THUMB_GOT_SUCCESS, mRequest));
                        } else {
                            // A failed rename is thrown so the catch below reports it like any
                            // download error.
                            throw new FileNotFoundException("Failed rename temp file to "+dest.getAbsolutePath() + " Del="+del);
                        }
                    } catch (Throwable e) {
                        // Any Throwable from the download, the rename or the permission call is
                        // stored on the request and sent as a failure.
                        mRequest.markFailed(e);
                        mService.getHandler()
                                .sendMessageAtFrontOfQueue(
                                        mService.getHandler()
                                                .obtainMessage(ThumbSyncHandler.MSG_THUMB_GOT_FAILED, mRequest));
                    }
                } else {
                    mRequest.mDestFile = dest;
                    mService.getHandler()
                            .sendMessageAtFrontOfQueue(
                                    mService.getHandler().obtainMessage(ThumbSyncHandler.MSG_THUMB_GOT_SUCCESS, mRequest)
                            );
                }
            }
        }
    }

    private static File generatePath(File path, String indicator) {
        File file = new File(path, indicator+".jpg");
        // When the file already exists, mode 0775 is set on the directory, not on the file.
        if (file.exists()) {
            FileUtils.setPermissions(path.getAbsolutePath(), 0775, -1, -1);
        }
        return file;
    }

    private static File generateTempPath(File path, String indicator) {
        return new File(path, indicator+".tmp");
    }

    private static String generateIndicator(long fid, int width, int height) {
        return String.format("%d-%d-%d", fid, width, height);
    }

    private static String getIndicator(long fid, int width, int height) {
        return generateIndicator(fid, width, height);
    }

}
