/*
 * Extends BaseResult with a single ServiceContentResult as content and is Serializable. The
 * explicit no-argument constructor does nothing beyond what the default would do.
 */
package com.branoro.rest.result;

import java.io.Serializable;

public class KeywordResult extends BaseResult implements Serializable{

    private ServiceContentResult content;

    public KeywordResult() {
    }

    public ServiceContentResult getContent() {
        return content;
    }

    public void setContent(ServiceContentResult content) {
        this.content = content;
    }
}
