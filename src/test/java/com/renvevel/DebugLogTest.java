/*
 * Checks DebugLog's hex formatting, and that trace messages appear only in debug mode while
 * exceptions are always logged.
 */
package com.renvevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    @Test
    public void bytesToHexGivesTwoDigitsAndASpaceEach() {
        // 0x80 and 0xFF print as unsigned 80 and FF, and every byte, the last included, is
        // followed by a space.
        assertEquals("1B 31 80 FF ", DebugLog.bytesToHex(new byte[]{0x1B, 0x31, (byte) 0x80, (byte) 0xFF}));
        assertEquals("", DebugLog.bytesToHex(new byte[0]));
    }

    private static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void traceLogsOnlyInDebugModeExceptionsAlways() {
        DebugLog.logTrace("hidden");
        DebugLog.logException(new IllegalStateException("failed"));
        assertEquals(0, logged("hidden"));
        // One exception leaves two log entries that contain its message.
        assertEquals(2, logged("failed"));

        DebugLog.setDebugMode(true);
        try {
            DebugLog.logTrace("shown");
        } finally {
            // Debug mode is static, so it is reset even if logging throws, which keeps later tests
            // in normal mode.
            DebugLog.setDebugMode(false);
        }
        assertEquals(1, logged(" --- shown"));
    }
}
