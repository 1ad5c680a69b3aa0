package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for Tencent Mars xlog's Xlog (a native appender that cannot run here): appenderOpen
 * opens the day's file "prefix_yyyyMMdd.xlog" in the log folder (in the cache folder when the log
 * folder cannot be written) and each line at or above the level is appended to it as plain text;
 * with the console open the line also goes to android.util.Log.
 */
public class Xlog implements Log.LogImp {
    private static final String LEVELS = "VDIWE";
    private static int level;
    private static boolean console = true;
    private static Writer writer;

    /**
     * The mode (sync or async) and the public key (encryption) change nothing here: each line is
     * written at once, in plain text.
     */
    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, String pubKey) {
        Xlog.level = level;
        String name = namePrefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".xlog";
        for (String dir : new String[]{logDir, cacheDir}) {
            new File(dir).mkdirs();
            try {
                writer = new FileWriter(new File(dir, name), true);
                return;
            } catch (IOException ignored) {
            }
        }
    }

    public static void setConsoleLogOpen(boolean open) {
        console = open;
    }

    @Override
    public synchronized void log(int level, String tag, String msg) {
        if (level < Xlog.level) {
            return;
        }
        if (console) {
            android.util.Log.println(level + 2, tag, msg);
        }
        if (writer == null) {
            return;
        }
        try {
            writer.write("[" + LEVELS.charAt(level) + "][" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + "][" + android.os.Process.myPid() + ", " + Thread.currentThread().getId() + "][" + tag + "]" + msg + "\n");
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    @Override
    public synchronized void appenderClose() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}
