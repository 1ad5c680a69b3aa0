package com.tencent.mars.xlog;

/**
 * Stands in for Tencent Mars xlog's Log (native code that cannot run here), with only the static
 * methods the app calls; it writes through android.util.Log for now.
 */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
