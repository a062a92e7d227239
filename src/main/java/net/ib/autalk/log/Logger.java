/*
 * Static logging front over android.util.Log. Every method checks the master switch enabled, then
 * its level's flag, before building anything. A message is the caller's class and line from
 * getCallerLocation, then the thread id from withThreadId or formatMessage, then the text. The
 * forms that take TAG log under it, and the rest log under tag. logException turns the whole stack
 * trace into text and hands it to error(String).
 */
package net.ib.autalk.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

    public static boolean verbose = true;
    public static boolean info = true;
    public static boolean debug = true;
    public static boolean warn = true;
    public static boolean error = true;

    protected static String tag = "AuTalk";
    /**
     * Master switch, false by default: until something sets it true, every method returns before
     * building a string.
     */
    public static boolean enabled = false;

    public static void logException(Throwable e) {
        if (enabled && error) {
            String msg = stackTraceToString(e);
            error(msg);
        }
    }

    public static void verbose(Object... msgs) {
        if (enabled && verbose) {
            // Depth 4 counts frames from the top of the current stack. It reaches the code that
            // called this method only because each public method calls getCallerLocation directly,
            // so a helper placed in between would shift the reported frame.
            String msg = getCallerLocation(4) + formatMessage(msgs);
            Log.v(tag, msg);
        }
    }

    public static void debug(Object... msgs) {
        if (enabled && debug) {
            String msg = getCallerLocation(4) + formatMessage(msgs);
            Log.d(tag, msg);
        }
    }

    public static void info(Object... msgs) {
        if (enabled && info) {
            String msg = getCallerLocation(4) + formatMessage(msgs);
            Log.i(tag, msg);
        }
    }

    public static void info(String TAG, String msg) {
        if (enabled && info) {
            msg = getCallerLocation(4) + withThreadId(msg);
            Log.i(TAG, msg);
        }
    }

    public static void debug(String TAG, String msg) {
        if (enabled && debug) {
            msg = getCallerLocation(4) + withThreadId(msg);
            Log.d(TAG, msg);
        }
    }

    public static void warn(String TAG, String msg) {
        if (enabled && warn) {
            msg = getCallerLocation(4) + withThreadId(msg);
            Log.w(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled && warn) {
            msg = getCallerLocation(4) + withThreadId(msg);
            Log.w(tag, msg);
        }
    }

    /**
     * A lone String binds to this overload rather than error(Object...). error("CallPlayer", "x")
     * binds to error(String, String) and logs under the tag CallPlayer, while error("PLAY [",
     * path, "]") goes through formatMessage.
     */
    public static void error(String msg) {
        if (enabled && error) {
            msg = getCallerLocation(4) + withThreadId(msg);
            Log.e(tag, msg);
        }
    }

    public static void error(String TAG, String msg) {
        if (enabled && error) {
            msg = getCallerLocation(4) + withThreadId(msg);
            Log.e(TAG, msg);
        }
    }

    public static void error(Object... msgs) {
        if (enabled && error) {
            String msg = getCallerLocation(4) + formatMessage(msgs);
            Log.e(tag, msg);
        }
    }

    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String withThreadId(String msg) {
        StringBuilder builder = new StringBuilder();
        builder.append(" ");

        Thread curThread = Thread.currentThread();
        builder.append("[").append(curThread.getId()).append("] ");

        builder.append(msg);

        return builder.toString();
    }

    /**
     * Parts are joined with no separator after a leading space and the thread id: on thread 7,
     * ("size = ", 3, null) gives " [7] size = 3null".
     */
    public static String formatMessage(Object... msgs) {
        StringBuilder builder = new StringBuilder();
        builder.append(" ");

        Thread curThread = Thread.currentThread();
        builder.append("[").append(curThread.getId()).append("] ");

        for (Object msg : msgs) {
            if (msg == null) {
                msg = "null";
            }
            builder.append(msg);
        }
        return builder.toString();
    }

    public static String getCallerLocation(int startLevel) {

        StackTraceElement[] stackTraceElementList = Thread
                .currentThread().getStackTrace();

        StringBuffer locationString = new StringBuffer();

        String[] classPath = stackTraceElementList[startLevel].getClassName()
                .split("\\.");
        locationString.append("[" + classPath[classPath.length - 1]);

        locationString.append(":" + stackTraceElementList[startLevel].getLineNumber()
                + "] ");

        return locationString.toString();
    }

}
