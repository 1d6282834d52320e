// Stand-in for the 360 statistics SDK (not the SDK): writes each event to the log.
package com.qihoo.stat;

import android.util.Log;

import java.util.HashMap;

public class QHStatDo {
    public static void event(String eventId, HashMap<String, String> extras) {
        Log.i("QHStatDo", "event " + eventId + " " + extras);
    }
}
