/*
 * Carries the UsbSerialService so that SerialPortController can take it from the binder in
 * onServiceConnected.
 */
package com.renvevel;

import android.os.Binder;

/**
 * Hands the UsbSerialService to whoever binds it
 */
public class ServiceBinder extends Binder {
    final UsbSerialService service;

    ServiceBinder(UsbSerialService service) {
        this.service = service;
    }
}
