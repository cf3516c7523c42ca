/*
 * Imitates USB hardware under Robolectric. attach registers a device with one interface holding a
 * bulk OUT endpoint at index 0 and a bulk IN endpoint at index 1. As the shadow of every
 * UsbDeviceConnection, it records OUT writes per endpoint in static maps, and IN reads take the
 * bytes that send queued.
 */
package com.renvevel.stubs;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB hardware (the printer and the serial device), test classpath only.
 * It attaches devices with one interface holding a bulk OUT and a bulk IN endpoint to
 * Robolectric's UsbManager and, as the shadow of UsbDeviceConnection, keeps what is written to
 * a device's OUT endpoint and answers reads of its IN endpoint with the bytes a test queued.
 */
@Implements(UsbDeviceConnection.class)
public class UsbStandIn extends ShadowUsbDeviceConnection {
    private static final Map<UsbEndpoint, ByteArrayOutputStream> WRITTEN = new ConcurrentHashMap<>();
    private static final Map<UsbEndpoint, Queue<Byte>> QUEUED = new ConcurrentHashMap<>();
    private static int deviceCount;
    private boolean closed;

    private static UsbManager usbManager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    public static UsbDevice attach(int vendorId, int productId, boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++deviceCount), vendorId, productId,
                0, 0, 0, null, null, "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * Removes the device and broadcasts its detachment, as Android does.
     */
    public static void detach(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static ByteArrayOutputStream written(UsbEndpoint out) {
        return WRITTEN.computeIfAbsent(out, e -> new ByteArrayOutputStream());
    }

    private static Queue<Byte> queued(UsbEndpoint in) {
        return QUEUED.computeIfAbsent(in, e -> new ConcurrentLinkedQueue<>());
    }

    /**
     * What the host wrote to the device's OUT endpoint
     */
    public static byte[] written(UsbDevice device) {
        return written(device.getInterface(0).getEndpoint(0)).toByteArray();
    }

    /**
     * Bytes the device sends on its IN endpoint
     */
    public static void send(UsbDevice device, byte[] data) {
        Queue<Byte> queue = queued(device.getInterface(0).getEndpoint(1));
        for (byte b : data)
            queue.add(b);
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
        notifyAll();
    }

    /**
     * Keeps what is written; a read waits up to the timeout for queued bytes, as a device does.
     * A closed connection transfers nothing, so queued bytes wait for the next one.
     */
    @Implementation
    @Override
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (closed)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            written(endpoint).write(buffer, 0, length);
            return length;
        }
        Queue<Byte> queue = queued(endpoint);
        // A timeout of 0 gives -1 at once in this stub, unlike Android, where a timeout of 0 waits
        // without limit.
        long end = System.currentTimeMillis() + timeout;
        int count = 0;
        while (count == 0 && !closed && System.currentTimeMillis() < end) {
            while (count < length && !queue.isEmpty())
                buffer[count++] = queue.poll();
            if (count == 0) {
                try {
                    wait(5);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
        }
        return count > 0 ? count : -1;
    }
}
