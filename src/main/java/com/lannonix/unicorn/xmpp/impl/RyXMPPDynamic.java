/*
 * Holds one coworkers dynamic as a value object. The constructor fixes text, pictures, location,
 * reminded users, time and owner. The comment and praise lists start empty and are handed out as
 * live lists that callers add to.
 */
package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.xmpp.interfaces.RyComment;
import com.lannonix.unicorn.xmpp.interfaces.RyDynamic;
import com.lannonix.unicorn.xmpp.interfaces.RyPraise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A coworkers dynamic with its comments and praises, which the manager fills in.
 */
public class RyXMPPDynamic implements RyDynamic {
    private String dynamicId;
    private String text;
    private List<String> pictures;
    private String location;
    private List<String> remind;
    private Date timeStamp;
    private String owner;
    private PictureText pictureText;
    /**
     * Wrapped with Collections.synchronizedList so single add or get calls from several threads
     * are serialized; iterating still needs a lock on the list itself.
     */
    private List<RyComment> comments = Collections.synchronizedList(new ArrayList<RyComment>());
    private List<RyPraise> praises = Collections.synchronizedList(new ArrayList<RyPraise>());

    public RyXMPPDynamic(String dynamicId, String text, List<String> pictures, String location, List<String> remind,
            Date timeStamp, String owner, PictureText pictureText) {
        this.dynamicId = dynamicId;
        this.text = text;
        // Null picture and remind lists become empty lists, so those getters return a list even
        // when none was given; a non-null list is kept as passed, not copied.
        this.pictures = pictures == null ? new ArrayList<String>() : pictures;
        this.location = location;
        this.remind = remind == null ? new ArrayList<String>() : remind;
        // A missing time stamp defaults to the moment of construction.
        this.timeStamp = timeStamp == null ? new Date() : timeStamp;
        this.owner = owner;
        this.pictureText = pictureText;
    }

    @Override
    public String getDynamicId() {
        return dynamicId;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public List<String> getPictures() {
        return pictures;
    }

    @Override
    public List<String> getRemind() {
        return remind;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public Date getTimeStamp() {
        return timeStamp;
    }

    @Override
    public List<RyComment> getComments() {
        // Returns the stored list itself, not a copy, so entries a caller adds show up in this
        // dynamic.
        return comments;
    }

    @Override
    public List<RyPraise> getPraises() {
        return praises;
    }

    @Override
    public PictureText getPictureText() {
        return pictureText;
    }
}
