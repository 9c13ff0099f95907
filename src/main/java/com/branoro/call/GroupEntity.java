/*
 * Carries the data of a group call: the group's jid and name and the list of members called. The
 * class has setters but no getters, and is Serializable so it can be passed as a whole.
 */
package com.branoro.call;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The group of a group call: its jid, its name and the members called.
 */
public class GroupEntity implements Serializable {

    private String groupId;

    private String groupName;

    private ArrayList<UserEntity> participants;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setParticipants(ArrayList<UserEntity> participants) {
        this.participants = participants;
    }

    /**
     * Lists every field, including each participant through UserEntity's own toString.
     */
    @Override
    public String toString() {
        return "GroupEntity{" +
                "groupId='" + groupId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", participants=" + participants +
                '}';
    }
}
