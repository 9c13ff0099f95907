package com.branoro.model;

/**
 * Reply of the conference service to a create-conference request, read with Gson; its caller
 * only checks that a reply was parsed.
 */
public class createConferenceResult {
}
