/*
 * Wraps a claimed USB interface as a serial port. The constructor picks the first claimable
 * interface with both bulk directions. ReadThread calls receive in a loop to append incoming bytes
 * to a queue, and the reader drains that queue through available and read from its own thread.
 * Queue access is synchronized on the driver, while write goes straight to the OUT endpoint.
 */
package com.renvevel.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * A USB serial port on the first interface of a device that has a bulk IN and a bulk OUT
 * endpoint. The receive buffer is shared between the read thread and the reader.
 */
public class SerialPortDriver {
    /**
     * In milliseconds; bounds how long write and receive block.
     */
    private static final int TIMEOUT = 100;
    private final UsbDeviceConnection connection;
    /**
     * Bytes received but not yet read, oldest first.
     */
    private final ArrayDeque<Byte> buffer = new ArrayDeque<>();
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    /**
     * Claims the interface, or throws when the device has none that it can claim.
     */
    public SerialPortDriver(UsbDevice device, UsbDeviceConnection connection) throws IOException {
        this.connection = connection;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            usbInterface = device.getInterface(i);
            endpointIn = bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
            endpointOut = bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
            // A null connection, as left by a failed openDevice, also ends in the exception.
            if (endpointIn != null && endpointOut != null && connection != null
                    && connection.claimInterface(usbInterface, true))
                return;
        }
        throw new IOException("No serial port on " + device.getDeviceName());
    }

    /**
     * Returns the interface's first bulk endpoint in that direction, or null.
     */
    public static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction)
                return endpoint;
        }
        return null;
    }

    public synchronized int available() {
        return buffer.size();
    }

    public synchronized byte read() {
        // ArrayDeque.remove throws NoSuchElementException when the queue is empty, so callers
        // check available first.
        return buffer.remove();
    }

    public void write(byte[] data) {
        connection.bulkTransfer(endpointOut, data, data.length, TIMEOUT);
    }

    /**
     * Waits up to the timeout for what the device sends and adds it to the buffer.
     */
    public void receive() {
        byte[] data = new byte[endpointIn.getMaxPacketSize()];
        // Runs outside the lock so the reader isn't held during the wait. On timeout or failure
        // count is negative, and nothing is added.
        int count = connection.bulkTransfer(endpointIn, data, data.length, TIMEOUT);
        synchronized (this) {
            for (int i = 0; i < count; i++)
                buffer.add(data[i]);
        }
    }

    public synchronized void close() {
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
