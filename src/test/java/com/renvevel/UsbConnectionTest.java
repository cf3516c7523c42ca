/*
 * Checks printer connection through SerialPortController. It covers naming and width on connect,
 * the case with no supported printer, and the permission round trip. It also covers detach and the
 * device-list dialog.
 */
package com.renvevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.renvevel.stubs.UsbStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

public class UsbConnectionTest extends UsbTestCase {
    @Test
    public void connectingTheTP300NamesItAndSets72mm() {
        UsbDevice device = UsbStandIn.attach(8137, 8194, true);
        printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
        assertTrue(printer.connectPrinter());
        // The status from initialising comes first, then the model name, then state 1 for
        // connected.
        assertEquals(Arrays.asList("USB Serial is initialized OK", "USB TP300", "state 1"), messages());
        // Connecting overrides the 48 mm set before it: the TP300's 72 mm means 576 dots.
        assertEquals(576, printer.getMaxImgPrintWidth());
        printer.FeedLine();
        // Only the feed command is written; connecting itself sends nothing.
        assertArrayEquals(new byte[]{0x1B, 0x47}, UsbStandIn.written(device));
    }

    @Test
    public void withNoSupportedPrinterNothingConnects() {
        UsbStandIn.attach(0x0403, 0x6001, true);
        assertFalse(printer.connectPrinter());
        // The only device isn't a supported printer, so the state never leaves STATE_NONE.
        assertEquals(USBPrinter.STATE_NONE, printer.getState());
    }

    @Test
    public void asksForPermissionAndConnectsOnceGranted() throws Exception {
        UsbDevice device = UsbStandIn.attach(8137, 100, false);
        assertFalse(printer.connectPrinter());
        // FLAG_NO_CREATE returns only an existing matching PendingIntent, so a non-null result
        // proves that connect asked for permission.
        PendingIntent request = PendingIntent.getBroadcast(context, 0,
                new Intent(SerialPortController.ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull(request);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Sending with extras plays the system's reply. The mutable PendingIntent takes them in,
        // and the receiver connects the now permitted device.
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("state 1", lastMessage());
        assertTrue(messages().contains("USB MTP120"));
    }

    @Test
    public void detachingThePrinterResetsTheState() {
        UsbDevice device = UsbStandIn.attach(8137, 8194, true);
        assertTrue(printer.connectPrinter());
        UsbStandIn.detach(device);
        assertEquals("state 0", lastMessage());
        // With the connection forgotten, printing fails and reports the reason.
        assertFalse(printer.printText("after"));
        assertEquals("Not connected to any USB printer", lastMessage());
    }

    @Test
    public void theDeviceListNamesEachDeviceAndPickingThePrinterConnectsIt() {
        UsbDevice serial = UsbStandIn.attach(0x0403, 0x6001, true);
        UsbStandIn.attach(8137, 8194, true);
        printer.showDeviceList(Robolectric.buildActivity(Activity.class).setup().get());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> names = Arrays.asList(dialog.getItems());
        assertEquals(2, names.size());
        // The device with no model name is listed by its device name.
        assertTrue(names.contains(serial.getDeviceName()));
        // Clicking the TP300 entry runs connect, which connects at once because permission is
        // already given.
        dialog.clickOnItem(names.indexOf("USB TP300"));
        assertEquals("state 1", lastMessage());
    }
}
