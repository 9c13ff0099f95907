/*
 * Read view of one colleague-circle post: text, picture list, mentioned jids, location, owner and
 * time. Comments and likes come back as lists the caller may change in place. PictureText holds
 * the optional card made of a subject, text, an image and a link.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Date;
import java.util.List;

/**
 * 同事圈动态
 */
public interface RyDynamic {
    String getDynamicId();

    String getText();

    List<String> getPictures();

    /**
     * @return 被@的jid
     */
    List<String> getRemind();

    String getLocation();

    String getOwner();

    Date getTimeStamp();

    /**
     * @return 可修改的评论列表
     */
    List<RyComment> getComments();

    /**
     * @return 可修改的点赞列表
     */
    List<RyPraise> getPraises();

    /**
     * Returns the post's picture-and-text card.
     */
    PictureText getPictureText();

    /**
     * 图文部分
     */
    class PictureText {
        /**
         * imgSrc with imgType describe the card's image, and urlSrc with urlTitle its link. No
         * setters exist, so all six fields are fixed after construction.
         */
        private String subject;
        private String text;
        private String imgSrc;
        private String imgType;
        private String urlSrc;
        private String urlTitle;

        public PictureText(String subject, String text, String imgSrc, String imgType, String urlSrc,
                String urlTitle) {
            this.subject = subject;
            this.text = text;
            this.imgSrc = imgSrc;
            this.imgType = imgType;
            this.urlSrc = urlSrc;
            this.urlTitle = urlTitle;
        }

        public String getSubject() {
            return subject;
        }

        public String getText() {
            return text;
        }

        public String getImgSrc() {
            return imgSrc;
        }

        public String getImgType() {
            return imgType;
        }

        public String getUrlSrc() {
            return urlSrc;
        }

        public String getUrlTitle() {
            return urlTitle;
        }
    }
}
