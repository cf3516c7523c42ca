/*
 * Shows the library's calls in the order an app makes them. It attaches the TP300 ids, then starts
 * USBPrinter with an activity and a handler that prints status, device name and state messages. It
 * connects, prints a text directly, buffers two lines and prints them. Finally it shuts down and
 * reports how many bytes the printer received.
 */
package com.renvevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvevel.USBPrinter;
import com.renvevel.stubs.UsbStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the library, on the stand-in printer in stubs/:
 * mvn -B test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    @Test
    public void print() {
        UsbDevice device = UsbStandIn.attach(8137, 8194, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == USBPrinter.MESSAGE_STATUS)
                    System.out.println("Status: " + msg.getData().getString(USBPrinter.STATUS_TEXT));
                else if (msg.what == USBPrinter.MESSAGE_DEVICE_NAME)
                    System.out.println("Device: " + msg.getData().getString(USBPrinter.DEVICE_NAME));
                else if (msg.what == USBPrinter.MESSAGE_STATE_CHANGE)
                    System.out.println("State: " + msg.arg1);
            }
        };

        USBPrinter printer = USBPrinter.INSTANCE;
        // Called first, before any connect or print, as the tests also do.
        printer.initServices(activity, handler);
        System.out.println("Connected: " + printer.connectPrinter());
        // The boolean picks the job's last command.
        System.out.println("Printed: " + printer.printText("Hello from the USB printer", true));
        printer.addText("Coffee      2.50");
        printer.addText("Total       2.50");
        printer.print();
        // Handler messages wait on the main looper; idling delivers them so their lines print
        // before shutdown.
        shadowOf(Looper.getMainLooper()).idle();
        printer.onActivityDestroy();
        System.out.println("The printer received " + UsbStandIn.written(device).length + " bytes");
    }
}
