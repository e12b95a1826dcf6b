// Stand-in for the Hiido statistics SDK (outside SDK) that an app hands to
// BS2Factory.setHidoInstance. Its one method writes the event to the log.
package com.yy.hiidostatis.api;

import android.util.Log;

import java.util.Map;

public class HiidoSDK {
    public void reportEvent(String event, Map<String, String> fields) {
        Log.i("HiidoSDK", event + " " + fields);
    }
}
