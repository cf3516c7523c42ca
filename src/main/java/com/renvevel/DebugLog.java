/*
 * Logs through Android's Log class, tagging each entry with the class and method taken from the
 * current thread's stack, and formats bytes as spaced hexadecimal text. The trace methods print
 * only while the static debug flag is on, and that flag changes only through setDebugMode. The
 * exception methods print whatever the flag says.
 */
package com.renvevel;

import android.util.Log;

/**
 * 调试信息输出类
 */
public class DebugLog {
    /**
     * Shared by every caller in the process, and false until setDebugMode(true) runs.
     */
    private static boolean debugMode = false;

    /**
     * 输出方法调用跟踪
     */
    public static void logTrace() {
        if (debugMode) {
            // Frame 3 is taken as the method that called logTrace: its class becomes the log tag
            // and its method name the message.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            Log.d(stackTrace[3].getClassName(), stackTrace[3].getMethodName());
        }
    }

    /**
     * 输出方法调用跟踪
     */
    public static void logTrace(String msg) {
        if (debugMode) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            Log.d(stackTrace[3].getClassName(), stackTrace[3].getMethodName() + " --- " + msg);
        }
    }

    /**
     * 输出异常跟踪
     */
    public static void logException(Exception ex) {
        // There is no debugMode check here, so each exception is logged twice even with tracing
        // off: once at debug level, then at error level with its stack trace.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        Log.d(stackTrace[3].getClassName(), stackTrace[3].getMethodName() + " --- " + ex.toString());
        Log.e(stackTrace[3].getMethodName() + " --- ", ex.toString(), ex);
    }

    /**
     * 输出异常跟踪
     */
    public static void logException(String msg, Exception ex) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        Log.d(stackTrace[3].getClassName(), stackTrace[3].getMethodName() + " --- " + ex.toString());
        Log.e(stackTrace[3].getMethodName() + " --- ", msg, ex);
    }


    private static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // Each byte takes three characters, two hex digits and a space, so 0x1F gives "1F " and an
        // empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 3];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_CHARS[v >>> 4];
            hexChars[j * 3 + 1] = HEX_CHARS[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static String bytesToHex(byte value) {
        char[] hexChars = new char[3];
        int v = value & 0xFF;
        hexChars[0] = HEX_CHARS[v >>> 4];
        hexChars[1] = HEX_CHARS[v & 0x0F];
        hexChars[2] = ' ';
        return new String(hexChars);
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        DebugLog.debugMode = debugMode;
    }
}
