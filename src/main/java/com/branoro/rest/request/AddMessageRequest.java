package com.branoro.rest.request;

import java.util.List;

/**
 * Records an @-mention message of a group chat (jid) by the sender (from, a uid), with every
 * mentioned user unread. packet is the client's id of the message.
 */
public class AddMessageRequest extends BaseRequest {

    private String packet;
    private String jid;
    private String from;
    private List<ListConfirm> listConfirm;

    public void setPacket(String packet) {
        this.packet = packet;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setListConfirm(List<ListConfirm> listConfirm) {
        this.listConfirm = listConfirm;
    }
}
