package com.branoro.provider;

/**
 * The choice among the resources (devices) a contact is online with, for the chat screen to send
 * to one of them.
 */
public class ResourcesProvider {

    /**
     * Told the resource picked.
     */
    public interface ResourceListener {
        void onResourceSelect(String resource);
    }
}
