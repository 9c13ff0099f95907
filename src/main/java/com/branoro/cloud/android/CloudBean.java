/*
 * A singleton bean that forwards IM group operations (list, search, add or remove a member,
 * delete, rename) to the application's group REST client. Before sending, it stamps each request
 * with the SSO token stored under the configuration key "user_ssotoken". Each method returns the
 * client's result unchanged. The application and config fields are injected by the generated
 * subclass.
 */
package com.branoro.cloud.android;

import com.branoro.ConnectApplication;
import com.branoro.bean.BaseBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.rest.CloudImGroupClient;
import com.branoro.rest.request.AddIMGroupUserRequest;
import com.branoro.rest.request.DeleteIMGroupRequest;
import com.branoro.rest.request.GetPanGroupRequest;
import com.branoro.rest.request.RemoveIMGroupUserRequest;
import com.branoro.rest.request.RenameGroupRequest;
import com.branoro.rest.request.SearchGroupRequest;
import com.branoro.rest.result.BaseCloudResult;
import com.branoro.rest.result.GetPanGroupResult;
import com.branoro.rest.result.RenameGroupResult;
import com.branoro.rest.result.SearchCloudResult;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class CloudBean extends BaseBean {

    @App
    ConnectApplication application;
    @Bean
    RyConfigBean configBean;

    /**
     * Looked up from the application on every call, not cached in this bean.
     */
    private CloudImGroupClient getCloudImGroupClient() {
        return application.getCloudImGroupClient();
    }

    public GetPanGroupResult getPanGroup() {
        GetPanGroupRequest getPanGroupRequest = new GetPanGroupRequest();
        // The token is read fresh on each call, so a token updated in configuration is used by the
        // next request.
        getPanGroupRequest.setMideatest_sso_token(configBean.getConfiguration().getString("user_ssotoken"));
        return getCloudImGroupClient().getPanGroup(getPanGroupRequest);
    }

    public SearchCloudResult searchGroup(SearchGroupRequest searchGroupRequest) {
        // Caller-supplied requests are changed in place: their token field is overwritten before
        // sending.
        searchGroupRequest.setMideatest_sso_token(configBean.getConfiguration().getString("user_ssotoken"));
        return getCloudImGroupClient().searchGroup(searchGroupRequest);
    }

    public BaseCloudResult addIMGroupUser(AddIMGroupUserRequest addIMGroupUserRequest) {
        addIMGroupUserRequest.setMideatest_sso_token(configBean.getConfiguration().getString("user_ssotoken"));
        return getCloudImGroupClient().addIMGroupUser(addIMGroupUserRequest);
    }

    public BaseCloudResult deleteIMGroup(DeleteIMGroupRequest deleteRequest) {
        deleteRequest.setMideatest_sso_token(configBean.getConfiguration().getString("user_ssotoken"));
        // Sent through the client's delete method.
        return getCloudImGroupClient().delete(deleteRequest);
    }

    public BaseCloudResult removeIMGroupUser(RemoveIMGroupUserRequest removeRequest) {
        removeRequest.setMideatest_sso_token(configBean.getConfiguration().getString("user_ssotoken"));
        // Sent through the client's remove method.
        return getCloudImGroupClient().remove(removeRequest);
    }

    public RenameGroupResult renameGroup(RenameGroupRequest renameGroupRequest) {
        renameGroupRequest.setMideatest_sso_token(configBean.getConfiguration().getString("user_ssotoken"));
        return getCloudImGroupClient().renameGroup(renameGroupRequest);
    }

}
