/*
 * Base for the Robolectric tests that drive the shared USBPrinter.INSTANCE. Before each test it
 * starts the printer with a main-looper handler that turns every message into a string. After each
 * test it tears the printer down so that the next test starts fresh.
 */
package com.renvevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts USBPrinter as an app does, with a handler that records its messages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UsbTestCase {
    final Context context = RuntimeEnvironment.getApplication();
    final USBPrinter printer = USBPrinter.INSTANCE;
    private final List<String> messages = new ArrayList<>();

    @Before
    public void initPrinter() {
        printer.initServices(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // State changes become "state " plus the number. Status messages give their text,
                // and all other messages their device name.
                messages.add(msg.what == USBPrinter.MESSAGE_STATE_CHANGE ? "state " + msg.arg1
                        : msg.getData().getString(msg.what == USBPrinter.MESSAGE_STATUS ? USBPrinter.STATUS_TEXT : USBPrinter.DEVICE_NAME));
            }
        });
    }

    @After
    public void destroyPrinter() {
        printer.onActivityDestroy();
    }

    /**
     * The messages the handler received, after delivering those still queued
     */
    List<String> messages() {
        // The handler posts to the main looper, so queued messages arrive only when the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    String lastMessage() {
        List<String> messages = messages();
        // Throws when no message has arrived yet.
        return messages.get(messages.size() - 1);
    }

    /**
     * Waits for what another thread does
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries 10 ms apart, about two seconds. The check after the loop catches a
        // condition met during the last sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        if (!condition.getAsBoolean())
            fail("timed out");
    }
}
