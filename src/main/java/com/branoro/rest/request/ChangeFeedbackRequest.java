package com.branoro.rest.request;

import java.util.List;

/**
 * Changes the read state of users of the recorded @-mention message id.
 */
public class ChangeFeedbackRequest extends BaseRequest {

    private String id;
    private List<ListConfirm> listConfirm;

    public void setId(String id) {
        this.id = id;
    }

    public void setListConfirm(List<ListConfirm> listConfirm) {
        this.listConfirm = listConfirm;
    }
}
