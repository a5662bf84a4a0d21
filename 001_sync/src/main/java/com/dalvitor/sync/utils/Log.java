package com.dalvitor.sync.utils;

import com.dalvitor.sync.config.AppConfigs;

/**
 * Console log: debug lines only when isDebug(), info to stdout, errors to stderr.
 */
public final class Log {

    private Log() {
    }

    public static boolean isDebug() {
        return AppConfigs.APP_DEBUG;
    }

    /**
     * The message is printed as is (it may hold a literal '%').
     */
    public static void d(String msg) {
        if (isDebug())
            System.out.println(msg);
    }

    public static void d(String format, Object... args) {
        if (isDebug())
            System.out.println(String.format(format, args));
    }

    public static void i(String msg) {
        System.out.println(msg);
    }

    public static void e(String msg) {
        System.err.println(msg);
    }

    public static void e(String msg, Throwable t) {
        System.err.println(msg);
        t.printStackTrace();
    }

    public static void e(Throwable t) {
        t.printStackTrace();
    }
}
