/*
 * Serializable holder for the local user, the peer and a group, handed around as one object;
 * toString prints all three, showing null for any field left unset.
 */
package com.branoro.call;

import java.io.Serializable;

//以后我们需要加什么字段，直接在CallParams里面添加就行啦
public class CallParams implements Serializable{
    /**
     * Keep this value fixed so streams written earlier still deserialize.
     */
    private static final long serialVersionUID = -986742331045363790L;

    public UserEntity mySelf;

    public UserEntity peer;

    public GroupEntity group;

    public CallParams() {
        mySelf = null;
        peer = null;
        group = null;
    }

    public CallParams(UserEntity mySelf, UserEntity peer, GroupEntity group) {
        this.mySelf = mySelf;
        this.peer = peer;
        this.group = group;
    }

    @Override
    public String toString() {
        return "CallParams{" +
                "mySelf=" + mySelf +
                ", peer=" + peer +
                ", group=" + group +
                '}';
    }
}
