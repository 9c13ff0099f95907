/*
 * Extends BaseResult with a single Content object holding jid, packet, from and a list of
 * ListConfirm entries. toString renders the whole instance as JSON with a new Gson each call.
 */
package com.branoro.rest.result;

import com.google.gson.Gson;
import com.branoro.rest.request.ListConfirm;

import java.util.List;

public class GetMessageResult extends BaseResult {

  /**
   * No setter exists, so this stays null unless it is filled by reflection, as Gson does with
   * private fields.
   */
  private Content content;

  public Content getContent() {
    return content;
  }

  @Override
  public String toString() {
    // Gson writes the declared fields, inherited ones included, and by default leaves out fields
    // that are null.
    return new Gson().toJson(this);
  }

  /**
   * Content is a non-static inner class, so building one by hand needs an enclosing
   * GetMessageResult instance.
   */
  public class Content {
    private String jid;
    private String packet;
    private String from;
    private List<ListConfirm> listConfirm;

    public String getJid() {
      return jid;
    }

    public void setJid(String jid) {
      this.jid = jid;
    }

    public String getPacket() {
      return packet;
    }

    public void setPacket(String packet) {
      this.packet = packet;
    }

    public String getFrom() {
      return from;
    }

    public void setFrom(String from) {
      this.from = from;
    }

    public List<ListConfirm> getListConfirm() {
      return listConfirm;
    }

    public void setListConfirm(List<ListConfirm> listConfirm) {
      this.listConfirm = listConfirm;
    }
  }
}
