/*
 * Writes debug, warning and error lines under the simple name of the class given at construction.
 * Each call tries android.util.Log first and, when that throws a RuntimeException or LinkageError,
 * prints the line to standard output with D, W or E after the tag, plus the stack trace of any
 * throwable given; the choice is made again on every call.
 */
package com.brilenia.murlan.log;

import android.util.Log;

/**
 * Log of one class: the lines go to android.util.Log tagged with the class name,
 * or to the standard output where no Android runtime is present (plain JVM).
 */
public class LocalLog {

    private final String tag;

    public LocalLog(Class clazz) {
        this.tag = clazz.getSimpleName();
    }

    public void debug(String s) {
        try {
            Log.d(tag, s);
        } catch (RuntimeException | LinkageError e) {
            System.out.println(tag + " D " + s);
        }
    }

    public void warn(String s) {
        warn(s, null);
    }

    public void warn(String s, Throwable t) {
        try {
            Log.w(tag, s, t);
        } catch (RuntimeException | LinkageError e) {
            System.out.println(tag + " W " + s);
            if (t != null) t.printStackTrace();
        }
    }

    public void error(String s) {
        error(s, null);
    }

    public void error(String s, Throwable t) {
        try {
            Log.e(tag, s, t);
        } catch (RuntimeException | LinkageError e) {
            System.out.println(tag + " E " + s);
            if (t != null) t.printStackTrace();
        }
    }
}
