package com.branoro.plugin;

import java.util.HashMap;

/**
 * What the Cordova plugins ask of the screen that hosts an H5 module (through PluginBean): its
 * title bar, menu and floating button, navigation, logout, analytics events and the result of a
 * login made from the page.
 */
public interface MideaCommonListener {

    void showMenu();

    void showTitle();

    void hideTitle();

    void goBack();

    void logout();

    void showFloat();

    void hideFloat();

    void umengEvent(HashMap<String, String> map, int duration);

    void h5LoginCallBack(String param);

    void exit();
}
