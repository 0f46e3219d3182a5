/*
 * Callback contract: PostData receives a string map and GetSid returns an sid string.
 */
package com.selraRen.adapters;

import java.util.HashMap;

public interface CustomInterface {
    public void PostData(HashMap<String, String>hashMap);
    public String GetSid();
}
