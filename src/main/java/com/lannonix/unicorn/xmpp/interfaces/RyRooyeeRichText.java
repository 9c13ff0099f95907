/*
 * Declares a rich-text message body as an ordered collection of typed elements. Each element kind
 * is a sub-interface of RyRichElement, so consumers branch with instanceof; media elements share
 * RyRichUrlElement, whose RyUri splits a media address into service and hash.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;

/**
 * 富文本消息内容
 */
public interface RyRooyeeRichText {

    /**
     * 获取元素, 按消息中的顺序
     */
    Collection<RyRichElement> getElements();

    /**
     * 富文本元素
     */
    interface RyRichElement {
    }

    interface RyRichText extends RyRichElement {
        String getText();
    }

    /**
     * 带媒体地址的元素
     */
    interface RyRichUrlElement extends RyRichElement {
        /**
         * @return 媒体地址, src不是xmpp地址时为null
         */
        RyUri getUri();
    }

    interface RyRichImage extends RyRichUrlElement {
    }

    interface RyRichAudio extends RyRichUrlElement {
        long getLength();

        String getMimetype();
    }

    /**
     * Extends the audio element, so a video also exposes a length and a mimetype.
     */
    interface RyRichVideo extends RyRichAudio {
    }

    /**
     * 离线文件
     */
    interface RyRichFile extends RyRichElement {
        String getSession();

        String getFileName();

        long getSize();

        String getMime();

        String getSrc();
    }

    /**
     * Holds coordinates as doubles plus an integer accuracy and free-text description.
     */
    interface RyRichLocationElement extends RyRichElement {
        double getLat();

        double getLon();

        int getAccuracy();

        String getDescription();
    }

    interface RyRichUrl extends RyRichElement {
        String getUrl();

        String getTitle();
    }

    /**
     * @提醒
     */
    interface RyRichRemind extends RyRichElement {
        String getText();

        String getJid();
    }

    /**
     * 媒体地址: xmpp:&lt;service&gt;?recvfile;protocol=offlinefile|hash=&lt;hash&gt;
     */
    final class RyUri {
        private final String service;
        private final String hash;
        private final String uri;

        public RyUri(String service, String hash, String uri) {
            this.service = service;
            this.hash = hash;
            this.uri = uri;
        }

        public String getService() {
            return service;
        }

        public String getHash() {
            return hash;
        }

        /**
         * Returns the full address text given to the constructor, not one rebuilt from service and
         * hash.
         */
        @Override
        public String toString() {
            return uri;
        }
    }
}
