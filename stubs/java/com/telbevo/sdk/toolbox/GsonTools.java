/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. Reads JSON text into an object of the given class; null when
 * the text is no such JSON.
 */
package com.telbevo.sdk.toolbox;

import com.google.gson.Gson;

public class GsonTools {

    public static <T> T getPerson(String jsonString, Class<T> cls) {
        try {
            return new Gson().fromJson(jsonString, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
