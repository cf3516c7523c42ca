/*
 * Runs the serial port path end to end. The service is bound the way bindService would bind it,
 * and a device PrinterModels doesn't support is attached and connected. Bytes are then written and
 * received through the read thread. Reading is stopped and restarted, and finally cut off by
 * detach, unbind or destruction of the service.
 */
package com.renvevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.hardware.usb.UsbDevice;

import com.renvevel.stubs.UsbStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

public class SerialPortTest extends UsbTestCase {
    private UsbSerialService service;

    @Before
    public void bindTheService() {
        // Android's part: bindService creates the service
        service = Robolectric.setupService(UsbSerialService.class);
        // Makes bindService hand back this service's binder, so serviceConnection receives this
        // very instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, UsbSerialService.class), service.onBind(null));
        printer.initSerialPortServices();
        assertEquals("USB Serial is initialized", lastMessage());
    }

    private void awaitConnected() throws InterruptedException {
        // The read thread sets the state on its own thread, so the test polls for it.
        await(() -> printer.getSerialPortState() == USBPrinter.ACTION_SERIALPORT_CONNECTED);
        assertEquals("state 3", lastMessage());
    }

    private byte[] read(int count) throws InterruptedException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each readDataFromSerialPort call returns what has arrived since the last call, so bytes
        // are gathered until count is reached.
        await(() -> {
            data.writeBytes(printer.readDataFromSerialPort());
            return data.size() >= count;
        });
        return data.toByteArray();
    }

    @Test
    public void writesReadsStopsAndRestarts() throws Exception {
        UsbDevice device = UsbStandIn.attach(0x0403, 0x6001, true);
        printer.connectSerialPort();
        awaitConnected();
        printer.writeDataToSerialPort("AT");
        printer.writeDataToSerialPort(new byte[]{1, 2});
        // Both overloads go straight to the device in call order, and the string goes as its
        // bytes.
        assertArrayEquals(new byte[]{'A', 'T', 1, 2}, UsbStandIn.written(device));
        UsbStandIn.send(device, new byte[]{5, 6, 7});
        assertArrayEquals(new byte[]{5, 6, 7}, read(3));

        printer.stopReadDataFromSerialPort();
        // Stopping reports state 4, the same state a detach and a destroyed service report below.
        // Restarting must reach connected again before data flows.
        assertEquals("state 4", lastMessage());
        printer.restartReadDataFromSerialPort();
        awaitConnected();
        UsbStandIn.send(device, new byte[]{8});
        assertArrayEquals(new byte[]{8}, read(1));

        UsbStandIn.detach(device);
        // Detaching the serial device disconnects the service just as stopping does.
        assertEquals("state 4", lastMessage());
        printer.disconnectSerialPortService();
        // After unbinding, the controller holds no service, so reads give null.
        assertNull(printer.readDataFromSerialPort());
    }

    @Test
    public void destroyingTheServiceClosesThePort() throws Exception {
        UsbStandIn.attach(0x0403, 0x6001, true);
        printer.connectSerialPort();
        awaitConnected();
        service.onDestroy();
        assertEquals("state 4", lastMessage());
        assertNull(printer.readDataFromSerialPort());
    }

    @Test
    public void withOnlyThePrinterAttachedTheSerialPortIsNotSupported() {
        UsbStandIn.attach(8137, 8194, true);
        printer.connectSerialPort();
        // No unsupported device is attached, so findDevice(false) finds nothing, which is reported
        // as state 5.
        assertEquals("state 5", lastMessage());
    }
}
