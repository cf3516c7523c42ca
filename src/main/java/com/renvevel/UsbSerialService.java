/*
 * An Android service that holds the USB manager, device, connection and serial driver, and passes
 * raw bytes between callers and the driver. connectDevice opens the device and starts a
 * ReadThread. stopReadThread, reached from disconnect and onDestroy, closes the driver and reports
 * the disconnected state to the USBPrinter singleton. A static flag records whether a service
 * instance currently exists.
 */
package com.renvevel;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.renvevel.driver.SerialPortDriver;

public class UsbSerialService extends Service {
    /**
     * Set true in onCreate and false in onDestroy; it is static, so it is shared across instances.
     */
    public static boolean SERVICE_CONNECTED = false;
    private IBinder binder = new ServiceBinder(this);
    protected boolean running;
    private UsbManager usbManager;
    SerialPortDriver serialPortDriver;
    UsbDevice       usbDevice;
    UsbDeviceConnection usbDeviceConnection;
    private ReadThread readThread;

    protected final byte[] readData() {
        if (this.serialPortDriver != null) {
            SerialPortDriver driver = this.serialPortDriver;
            // Reads exactly the count reported as available, one byte per read() call. The result
            // is an empty array when nothing is waiting and null when no driver is set.
            int count = driver.available();
            byte[] data = new byte[count];
            for (int i = 0; i < count; i++) {
                data[i] = driver.read();
            }
            return data;
        }
        return null;
    }
    protected final void writeData(byte[] data) {
        if (this.serialPortDriver!=null)
            serialPortDriver.write(data);
    }
    protected final void disconnect() {
        this.stopReadThread();
    }
    protected final void connect() {
        connectDevice(null);
    }
    protected final void connectDevice(UsbDevice usbDevice) {
        if(usbDevice!=null)
            this.usbDevice=usbDevice;
        // A null argument reuses the device from an earlier call. If no device was ever given,
        // nothing is opened and no thread starts.
        if(this.usbDevice!=null) {
            this.usbDeviceConnection = this.usbManager.openDevice(this.usbDevice);
            this.readThread = new ReadThread(this);
            this.readThread.start();
        }
    }
    /**
     * Synchronized, and readThread is nulled inside, so a second concurrent call finds no thread
     * and does nothing. Any call also does nothing unless a read thread was started.
     */
    protected final synchronized void stopReadThread() {
        if (this.readThread != null) {
            this.running = false;
            try {
                if (this.serialPortDriver != null) {
                    this.serialPortDriver.close();
                    this.serialPortDriver=null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.readThread = null;
            USBPrinter.INSTANCE.setSerialPortState(USBPrinter.ACTION_SERIALPORT_DISCONNECTED);
        }
    }

    public void onCreate() {
        this.running = false;
        SERVICE_CONNECTED = true;
        this.usbManager = (UsbManager) this.getSystemService(USB_SERVICE);
    }
    public IBinder onBind(Intent intent) {
        return binder;
    }
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        // Reading is stopped and the driver closed before usbManager is cleared.
        stopReadThread();
        SERVICE_CONNECTED = false;
        usbManager =null;
        super.onDestroy();
    }
}
