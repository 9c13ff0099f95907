package com.branoro.rest;

import com.branoro.rest.result.SupplierOrgResult;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * The supplier directory of the main back end (root R.string.base_ws, set in SupplierBean).
 */
@Rest(converters = {StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface SupplierRestClient extends RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // content: the root organisation {org_id, org_title, sort_weight, users: [...], children: [...]}.
    @Get("/supplier/org?ssoToken={ssoToken}")
    SupplierOrgResult getFullOrg(String ssoToken);

    // content: {"org_version": {"org_version": "..."}}.
    @Get("/supplier/org/version?ssoToken={ssoToken}")
    SupplierOrgResult getOrgVersion(String ssoToken);
}
