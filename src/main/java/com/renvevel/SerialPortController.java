/*
 * Holds the USB side of the printer library. initServices stores the context and UsbManager and
 * listens for permission replies and detaches. connect routes a permitted device either to a
 * claimed printer connection, which printData writes to in bulk pieces, or to the bound
 * UsbSerialService as a serial port. The serial port methods forward to that service, which
 * serviceConnection sets after bindService. initServices must run before any other call, and
 * initSerialPortServices must have bound the service before serial calls.
 */
package com.renvevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.renvevel.driver.SerialPortDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The USB side of USBPrinter: the printer's connection and the USB serial port service.
 * Building INSTANCE must not read USBPrinter.INSTANCE, whose field initialiser reads this one.
 */
public enum SerialPortController {
    INSTANCE;

    /**
     * This is also the action of the permission PendingIntent, which lets the receiver tell a
     * permission reply from a detach.
     */
    static final String ACTION_USB_PERMISSION = "com.renvevel.USB_PERMISSION";
    // Largest bulk transfer before Android 9
    private static final int MAX_TRANSFER = 16384;
    private static final int TIMEOUT = 1000;
    private Context context;
    private UsbManager usbManager;
    private UsbSerialService service;
    // The connected printer
    private UsbDevice printer;
    private UsbDeviceConnection printerConnection;
    private UsbEndpoint printerEndpoint;

    /**
     * Only two actions are registered, so an intent that isn't a permission reply is a detach. A
     * denied permission does nothing, and the device stays unconnected.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null)
                return;
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    connect(device);
            } else if (device.equals(printer)) {
                // The printer connection is closed and forgotten, so printData does nothing until
                // a printer connects again.
                printerConnection.close();
                printer = null;
                printerConnection = null;
                USBPrinter.INSTANCE.setState(USBPrinter.STATE_NONE);
            } else if (service != null && device.equals(service.usbDevice)) {
                service.disconnect();
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Set asynchronously after bindService; until then service is null.
            service = ((ServiceBinder) binder).service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process goes away, not on unbind.
            service = null;
        }
    };

    public void initServices(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Not exported, so only broadcasts sent on this app's behalf, such as the permission
        // reply, reach the receiver.
        context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterUsbReceiver() {
        context.unregisterReceiver(usbReceiver);
    }

    public void initSerialPortServices() {
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives later through
        // serviceConnection.
        context.bindService(new Intent(context, UsbSerialService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private static boolean isPrinter(UsbDevice device) {
        return PrinterModels.isSupportedDevice(device.getVendorId(), device.getProductId());
    }

    /**
     * Returns the first attached printer, or the first other device, or null when there is none.
     */
    private UsbDevice findDevice(boolean printer) {
        // getDeviceList is a map, so the first match is first in its iteration order, not in
        // attach order.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isPrinter(device) == printer)
                return device;
        }
        return null;
    }

    public boolean connectPrinter() {
        UsbDevice device = findDevice(true);
        return device != null && connect(device);
    }

    public void connectSerialPort() {
        UsbDevice device = findDevice(false);
        if (device == null)
            USBPrinter.INSTANCE.setSerialPortState(USBPrinter.ACTION_SERIALPORT_NOT_SUPPORTED);
        else
            connect(device);
    }

    /**
     * Asks for permission when it is missing; the receiver connects the device once it is granted.
     * A supported printer becomes the printer, any other device the serial port.
     */
    private boolean connect(UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            // Limited to this package so that the non-exported receiver gets the reply.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            // The intent is mutable because the system fills in EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED before delivering it.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            // false means the connection is pending. The receiver calls connect again once
            // permission is granted, and that call opens the device.
            return false;
        }
        if (!isPrinter(device)) {
            // Requires the serial port service to be bound already.
            service.connectDevice(device);
            return true;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        // Stops when openDevice failed, or at the first interface that has a bulk OUT endpoint and
        // can be claimed. Passing force true detaches a kernel driver from that interface.
        for (int i = 0; connection != null && i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint endpoint = SerialPortDriver.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
            if (endpoint != null && connection.claimInterface(usbInterface, true)) {
                printer = device;
                printerConnection = connection;
                printerEndpoint = endpoint;
                String name = PrinterModels.getModelName(device.getVendorId(), device.getProductId());
                // Name, width and state are reported in that order, so the width fits the model
                // before STATE_CONNECTED. A supported but unnamed device gets an empty name, which
                // maps to 48 mm.
                USBPrinter.INSTANCE.setDeviceName(name);
                USBPrinter.INSTANCE.setPrinterWidth(PrinterModels.getPrinterWidth(name));
                USBPrinter.INSTANCE.setState(USBPrinter.STATE_CONNECTED);
                return true;
            }
        }
        // With no usable interface, the connection is closed and the state becomes a connect
        // exception.
        if (connection != null)
            connection.close();
        USBPrinter.INSTANCE.setState(USBPrinter.STATE_CONNECT_EXCEPTION);
        return false;
    }

    /**
     * Writes to the printer in pieces of at most MAX_TRANSFER bytes
     */
    public void printData(byte[] data) {
        if (printerConnection == null)
            return;
        // For example, 40000 bytes go as 16384, 16384 and 7232. Empty data sends nothing.
        for (int offset = 0; offset < data.length; offset += MAX_TRANSFER) {
            byte[] piece = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + MAX_TRANSFER));
            printerConnection.bulkTransfer(printerEndpoint, piece, piece.length, TIMEOUT);
        }
    }

    /**
     * Lists the attached devices by model name, or by device name where the model is unknown.
     * Picking one connects it.
     */
    public void showDeviceList(Activity activity) {
        // Copied to a list so the dialog's item index maps back to the same device.
        final List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = PrinterModels.getModelName(device.getVendorId(), device.getProductId());
            if (names[i].isEmpty())
                names[i] = device.getDeviceName();
        }
        // Picking a device may first ask for permission, as any connect does.
        new AlertDialog.Builder(activity).setItems(names, (dialog, which) -> connect(devices.get(which))).show();
    }

    public void writeDataToSerialPort(String message) {
        // The string's bytes use the platform default charset, which is UTF-8 on Android.
        service.writeData(message.getBytes());
    }

    public void writeDataToSerialPort(byte[] data) {
        service.writeData(data);
    }

    public byte[] readDataFromSerialPort() {
        return service == null ? null : service.readData();
    }

    public void stopReadDataFromSerialPort() {
        service.disconnect();
    }

    public void restartReadDataFromSerialPort() {
        service.connect();
    }

    public void disconnectSerialPortService() {
        service.disconnect();
        context.unbindService(serviceConnection);
        // Cleared here because unbinding never triggers onServiceDisconnected.
        // readDataFromSerialPort then returns null.
        service = null;
    }
}
