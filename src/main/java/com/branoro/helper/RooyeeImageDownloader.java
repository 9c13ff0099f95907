/*
 * Serves images for the universal image loader from XMPP sources, taking over
 * getStreamFromOtherSource, which the base downloader calls for URIs it cannot fetch itself. A URI
 * starting with "xmpp" is split into jid, command and a "hash" parameter; a received-file command
 * is served from the smiley package, then a local media file, then the file session manager, and a
 * vCard command is served from the avatar bytes or from an avatar drawn from the nickname. The
 * connection, managers, chat, smiley package and jid property are given to the constructor and
 * only read afterwards. Any other URI yields null.
 */
package com.branoro.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.branoro.common.log.FxLog;
import com.branoro.common.util.FileUtil;
import com.branoro.model.SmileyAddPackage;
import com.branoro.tool.AvatarUtil;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class RooyeeImageDownloader extends BaseImageDownloader {

    private static final String TAG = "RooyeeImageDownloader";
    private RyConnection connection;
    private RyFileSessionManager sessionManager;
    private RyVCardManager vCardManager;
    private RyChat chat;
    private SmileyAddPackage smileyAddPackage;
    private RyJidProperty property;

    public RooyeeImageDownloader(Context context, RyConnection connection,
            RyFileSessionManager sessionManager, RyChat rychat,
            SmileyAddPackage smileyAddPackage, RyVCardManager cardManager,
            RyJidProperty property) {
        super(context);
        this.connection = connection;
        this.sessionManager = sessionManager;
        this.chat = rychat;
        this.smileyAddPackage = smileyAddPackage;
        this.vCardManager = cardManager;
        this.property = property;
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra)
            throws IOException {

        // Locale.US makes the lower-casing independent of the device language, so "XMPP:..."
        // matches too.
        if (imageUri != null && imageUri.toLowerCase(Locale.US).startsWith("xmpp")) {
            String jid = RyUriUtils.parseToJid(imageUri);
            String command = RyUriUtils.parseCommand(imageUri);
            String hash = RyUriUtils.parseParams(imageUri).get("hash");
            // The MIME type is taken from the hash before its suffix is stripped below, so an
            // extension such as ".png" still counts here.
            String type = RyFileUtils.getMimeType(hash);
            if (RyUriUtils.RECV_FILE.equals(command)) {
                // Smileys are looked up with the full hash, suffix included, and returned before
                // any file access.
                SmileyAddPackage.SmileyAdd smileyAdd = smileyAddPackage
                        .getSmileyAdd(hash);
                if (smileyAdd != null) {
                    return smileyAdd.getInputStream();
                }
                // 截取没有后缀的uuid
                if (hash.contains(".")) {
                    // split takes a regex, so the dot is escaped; "abc.png" becomes "abc", and
                    // "a.b.png" becomes "a".
                    hash = hash.split("\\.")[0];
                }
                String localFile = chat.getMediaLocalFile(jid, hash);
                // A stored path is used only when it is non-empty and the file still exists;
                // otherwise the session manager fetches it.
                if (!TextUtils.isEmpty(localFile) && FileUtil.isExist(localFile)) {
                    return new FileInputStream(localFile);
                }

                return sessionManager.getInputStream(jid, hash, type,
                        RyUriUtils.isThumbnailUri(imageUri));
            } else if (RyUriUtils.VCARD.equals(command)) {

                RyVCard vCard = vCardManager.getVCard(jid);
                try {
                    vCard.load();
                    byte[] data = vCard.getAvatar();
                    // An empty avatar array is treated like a missing one, so the user gets a
                    // generated avatar.
                    if (data != null && data.length != 0) {
                        return new ByteArrayInputStream(data);
                    } else {
                        // 没有上传头像,用户名称生成头像
                        return getInputStream(vCard);
                    }
                } catch (RyXMPPException e) {
                    // 本服务器上的名片加载失败时不生成默认头像
                    if (!"item-not-found".equals(e.getCondition())
                            && !"remote-server-not-found".equals(e.getCondition())
                            && connection.getServiceName().equals(XMPPUtils.parseServer(jid))) {
                        throw new UnsupportedOperationException("no vCard", e);
                    }

                    return getInputStream(vCard);
                }
            }
        }
        return null;
    }

    // 根据用户昵称生成头像
    private InputStream getInputStream(RyVCard rvCard) {
        String userNickName = null;
        InputStream is = null;
        try {
            // The avatar is drawn from the nickname, using the context held by the base
            // downloader.
            userNickName = property.getNickName(rvCard.getJid());
            Bitmap bm = AvatarUtil.generateBitmap(userNickName, context,
                    false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the bytes.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] butmaps = baos.toByteArray();
            return new ByteArrayInputStream(butmaps);
        } catch (OutOfMemoryError e) {
            FxLog.e(e.getMessage());
        }catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        // After an exception or OutOfMemoryError is logged, is is still null, so the caller
        // returns null and the loader gets no image.
        return is;
    }
}
