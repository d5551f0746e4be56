// Stands in for DBFlow's FlowLog (library not served): writes to Android's log.
package com.raizlabs.android.dbflow.config;

import android.util.Log;

public class f {

    public enum a_2 {
        W(Log.WARN);

        final int priority;

        a_2(int priority) {
            this.priority = priority;
        }
    }

    public static void a(a_2 level, String message) {
        Log.println(level.priority, "FlowLog", message);
    }
}
