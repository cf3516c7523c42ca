/*
 * Runs a serial port's receive loop on its own thread. It builds a SerialPortDriver on the
 * service's device and connection and hands it to the service. It then calls receive until the
 * service clears running.
 */
package com.renvevel;

import com.renvevel.driver.SerialPortDriver;

import java.io.IOException;

/**
 * Opens the serial port on the service's device and, while the service is running, moves what
 * the device sends into the driver's receive buffer.
 */
class ReadThread extends Thread {
    final UsbSerialService service;

    ReadThread(UsbSerialService service) {
        this.service = service;
    }

    @Override
    public void run() {
        SerialPortDriver driver;
        try {
            driver = new SerialPortDriver(service.usbDevice, service.usbDeviceConnection);
        } catch (IOException e) {
            DebugLog.logException(e);
            USBPrinter.INSTANCE.setSerialPortState(USBPrinter.ACTION_SERIALPORT_NOT_SUPPORTED);
            return;
        }
        // The driver is stored before running is set and before connected is reported, so writes
        // and reads made after that find a driver.
        service.serialPortDriver = driver;
        service.running = true;
        USBPrinter.INSTANCE.setSerialPortState(USBPrinter.ACTION_SERIALPORT_CONNECTED);
        // Each receive blocks at most the driver's timeout, so a cleared running flag ends the
        // loop shortly after.
        while (service.running)
            driver.receive();
    }
}
