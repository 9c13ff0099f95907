/*
 * Event carrying the clicked comment's list position, author jid, dynamic id and comment id. The
 * coworkers fragment uses the jid to choose between replying and offering deletion.
 */
package com.branoro.sns.event;

import com.branoro.event.ConnectEvent;

public class CommentClickEvent extends ConnectEvent {
    private int position;
    private String userJid;
    private String dynamicId;
    private  String commentId;
    public CommentClickEvent( int position,String userJid,String dynamicId,String commentId){
        this.position = position;
        this.userJid = userJid;
        this.dynamicId = dynamicId;
        this.commentId = commentId;
    }
    public int getPosition() {
        return position;
    }

    public String getUserJid() {
        return userJid;
    }

    public  String getCommentId(){
        return  commentId;
    }
    public String getDynamicId() {
        return dynamicId;
    }
}
