package com.branoro.rest;

import com.branoro.rest.request.AddIMGroupUserRequest;
import com.branoro.rest.request.CreateIMGroupRequest;
import com.branoro.rest.request.DeleteIMGroupRequest;
import com.branoro.rest.request.GetPanGroupRequest;
import com.branoro.rest.request.RemoveIMGroupUserRequest;
import com.branoro.rest.request.RenameGroupRequest;
import com.branoro.rest.request.SearchGroupRequest;
import com.branoro.rest.result.AddIMGroupUserResult;
import com.branoro.rest.result.BaseCloudResult;
import com.branoro.rest.result.CreateIMGroupResult;
import com.branoro.rest.result.GetPanGroupResult;
import com.branoro.rest.result.RenameGroupResult;
import com.branoro.rest.result.SearchCloudResult;

import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * The cloud disk's group service, which ties IM group chats to folders of the company's shared
 * cloud group (root: the cloud server, set in ConnectApplication). Every request is a JSON body
 * carrying the SSO token; every answer has "stat", "OK" when it worked.
 */
@Rest(converters = {GsonHttpMessageConverter.class})
public interface CloudImGroupClient extends RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // The company's shared cloud group (gid and its folder).
    @Post("/group/api/getPanGroup")
    GetPanGroupResult getPanGroup(GetPanGroupRequest request);

    // By IM group name: [folder fid]; by folder fid: [IM group name]; ["-1"] when there is none.
    @Post("/group/api/searchGroup")
    SearchCloudResult searchGroup(SearchGroupRequest request);

    // Makes the IM group's folder in the shared cloud group, the caller as its owner.
    @Post("/group/api/createIMGroup")
    CreateIMGroupResult createIMGroup(CreateIMGroupRequest request);

    // Gives the listed users access to the IM group's folder.
    @Post("/group/api/addIMGroupUser")
    AddIMGroupUserResult addIMGroupUser(AddIMGroupUserRequest request);

    // Removes the IM group's folder.
    @Post("/group/api/deleteIMGroup")
    BaseCloudResult delete(DeleteIMGroupRequest request);

    // Takes the listed users' access to the IM group's folder away.
    @Post("/group/api/removeIMGroupUser")
    BaseCloudResult remove(RemoveIMGroupUserRequest request);

    // Renames an IM group's folder (by its fid).
    @Post("/group/api/renameGroup")
    RenameGroupResult renameGroup(RenameGroupRequest request);
}
