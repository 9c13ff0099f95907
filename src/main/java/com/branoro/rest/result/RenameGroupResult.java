package com.branoro.rest.result;

/**
 * The answer to renaming an IM group's folder.
 */
public class RenameGroupResult extends BaseCloudResult {
}
