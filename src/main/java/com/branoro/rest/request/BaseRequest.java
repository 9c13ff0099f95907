package com.branoro.rest.request;

/**
 * Common parent of the request bodies that the REST clients send as JSON.
 */
public class BaseRequest {
}
