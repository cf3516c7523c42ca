package com.renvevel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout.Alignment;
import android.text.TextPaint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accessor class for the control of POS printer
 */
public enum USBPrinter {
    /**
     * Single enum constant, so all callers share one printer state, buffer and handler.
     */
    INSTANCE;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTED = 1;  // now connected to a device
    public static final int STATE_CONNECT_EXCEPTION = 2;  // Connect failed exception occur
    public static final int ACTION_SERIALPORT_CONNECTED=3;
    public static final int ACTION_SERIALPORT_DISCONNECTED=4;
    public static final int ACTION_SERIALPORT_NOT_SUPPORTED=5;

    private static final byte[] FEED_LINE_COMMAND = new byte[]{0x1B, 0x47};
    private static final byte[] PARTIAL_CUT_COMMAND = new byte[]{0x1B, 0x48};
    private static final byte[] FULL_CUT_COMMAND = new byte[]{0x1B, 0x49};
    // Number of data bytes per printed raster line
    private int paperWidthBytes = 48;
    // Current state of USB Printer
    private int state;
    private int serialPortState;
    // Bundle keys of the messages sent to the handler
    public static final String DEVICE_NAME = "device_name";

    public static final String STATUS_TEXT = "status_text";
    // End of Transmission 0x03
    public static final byte EOT = 0x03;
    public static final byte[] EOT_COMMAND = new byte[]{EOT};
    // Handler that receives the status and state messages
    private Handler handler = null;
    // Message types sent from USB Printer class (to be returned to main handler)
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_STATUS = 5;
    // Device name to be retrevied from USB Printer
    private String deviceName = "";
    protected String previousDeviceName = "";
    private SerialPortController serialPortService = SerialPortController.INSTANCE;

    private TextPaint textPaint;
    // Print Buffer

    private List<Byte> printBuffer = new ArrayList<>();

    /**
     * Shows the list of the devices.
     */
    public final void showDeviceList(Activity activity) {
        DebugLog.logTrace();
        serialPortService.showDeviceList(activity);
    }

    public final void initSerialPortServices() {
        serialPortService.initSerialPortServices();
        sendStatus("USB Serial is initialized");
    }

    public final boolean initServices(Context context, Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be Null");
        }
        this.handler = handler;
        return initServices(context);
    }

    /**
     * The textPaint used by printText(String) and printText(String, boolean) is created only here,
     * so initServices must run before those overloads.
     */
    public final boolean initServices(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Handler cannot be Null");
        }

        serialPortService.initServices(context);
        sendStatus("USB Serial is initialized OK");
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24.0F);
        return true;

    }


    /**
     * Add text to print buffer with normal alignment and default text size
     */
    public final void addText(String textToPrint) {
        // Uses its own paint and not the field set up in initServices.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(24.0F);
        addText(textToPrint, Alignment.ALIGN_NORMAL, textPaint);
    }

    /**
     * Add text to print buffer
     *
     * @param textToPrint Text to Be Printed
     * @param alignText   Alignemnt of the text
     * @param textPaint   textPaint properties
     */
    public final void addText(String textToPrint, Alignment alignText, TextPaint textPaint) {
        // Empty or null text is dropped silently, with no status message, unlike printText.
        if (textToPrint == null || textToPrint.length() == 0) {
            return;
        }
        if (getState() != STATE_CONNECTED) {
            sendStatus("Not connected to any USB printer");
            return;
        }
        byte[] printCmd = BitmapEncoder.bitmapToBytes(BitmapEncoder.textToBitmap(textToPrint, alignText, textPaint));

        for (byte aPrintCmd : printCmd) {
            printBuffer.add(aPrintCmd);
        }
    }

    /**
     * Add image to print buffer
     *
     * @param imagePath path of the image
     */
    public final void addImage(String imagePath) {
        if (getState() != STATE_CONNECTED) {
            sendStatus("Not connected to any USB printer");
            return;
        }

        Bitmap bitmap = BitmapEncoder.loadBitmap(imagePath);
        if (bitmap == null)
            return;

        byte[] printCmd = BitmapEncoder.imageToBytes(bitmap);
        for (byte aPrintCmd : printCmd) {
            printBuffer.add(aPrintCmd);
        }
    }

    /**
     * - Print the text added to print buffer
     * - Reset the printBuffer
     */
    public final void print() {
        int i = 0;
        byte[] printCmd;

        if (getState() != STATE_CONNECTED) {
            sendStatus("Not connected to any USB printer");
            return;
        } else if (printBuffer.size() <= 0) {
            sendStatus("No text to print");
            return;
        }

        // package all commands into a byte array.
        printCmd = new byte[printBuffer.size()];
        for (Byte obj : printBuffer) {
            printCmd[i++] = obj;
        }
        printImage(printCmd);
        printBuffer.clear();
    }

    /**
     * Connect to the USB printer
     */
    public final boolean connectPrinter() {
        // Any exception from the controller is logged and reported as not connected.
        boolean connected = false;
        try {
            connected = serialPortService.connectPrinter();
            Log.i("NGX", "Connect Status " + connected);
        } catch (Exception e) {
            e.printStackTrace();
            connected = false;
        }
        return connected;
    }

    /**
     * Set the handler.
     *
     * @param handler A Handler to send messages to.
     */
    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void sendStatus(String message) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MESSAGE_STATUS);
            Bundle bundle = new Bundle();
            bundle.putString(STATUS_TEXT, message);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * write data into usb serial port
     */
    public final void writeDataToSerialPort(String message) {
        serialPortService.writeDataToSerialPort(message);
    }

    public final void writeDataToSerialPort(byte[] buffer) {
        serialPortService.writeDataToSerialPort(buffer);
    }

    public final byte[] readDataFromSerialPort() {
        return serialPortService.readDataFromSerialPort();
    }

    /**
     * Set the name of connected printer
     *
     * @param deviceNameToSet name of the connected printer
     */
    protected final void setDeviceName(String deviceNameToSet) {
        // Keeps the name from before this call.
        previousDeviceName = deviceName;
        deviceName = deviceNameToSet;
        if (handler != null) {
            // Send the name of the connected device back to the UI Activity
            Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString(DEVICE_NAME, deviceNameToSet);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Set the current state of connection with USB printer
     *
     * @param state An integer defining the current connection state
     */
    protected final void setState(int state) {
        this.state = state;
        // Send the state of the USB printer to the main handler
        if (handler != null) {
            // State and serial port changes share MESSAGE_STATE_CHANGE and differ only in arg1.
            // The STATE_* values (0 to 2) and the ACTION_SERIALPORT_* values (3 to 5) must stay
            // distinct for the handler to tell them apart.
            handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    protected final void setSerialPortState(int state) {
        this.serialPortState = state;
        // Send the state of the serial port to the main handler
        if (handler != null) {
            handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    /**
     * Get the state of the serial port
     *
     * @return Serial port state
     */
    public final int getSerialPortState() {
        return serialPortState;
    }

    /**
     * Get the connection state with connected USB Printer
     *
     * @return Connection state
     */
    public final int getState() {
        return state;
    }

    /**
     * Print Text with normal alignment and the default text paint
     */
    public final boolean printText(String text) {
        return printText(text, Alignment.ALIGN_NORMAL, textPaint);
    }

    public final boolean printText(String text, boolean bCoupon) {
        return printText(text, Alignment.ALIGN_NORMAL, textPaint, bCoupon);
    }

    public final boolean printText(String textToPrint, Alignment alignText, TextPaint textPaint, boolean bCoupon) {
        if (printText(textToPrint, alignText, textPaint)) {
            // Feed and cut are sent only when the text itself was sent.
            FeedLine();
            if (bCoupon)
                FullCut();
            else
                PartialCut();
        } else {
            return false;
        }
        return true;
    }

    public final boolean printText(String textToPrint, Alignment alignText, TextPaint textPaint) {
        if (getState() != STATE_CONNECTED) {
            sendStatus("Not connected to any USB printer");
            return false;
        }

        if (textToPrint == null || textToPrint.length() == 0) {
            sendStatus("No text to print");
            return false;
        }

        Bitmap bitmap = BitmapEncoder.textToBitmap(textToPrint, alignText, textPaint);
        byte[] printCmd = BitmapEncoder.scaledBitmapToBytes(bitmap, 0);
        boolean ret = printImage(printCmd);
        // Recycled only after printImage has produced and sent the bytes.
        bitmap.recycle();
        return ret;
    }

    /**
     * Print bitmap
     */
    public final boolean printImage(Bitmap bitmap, int width) {
        byte[] printCmd;
        // A width of 0 or less prints at the bitmap's own size with no scaling.
        if (width > 0)
            printCmd = BitmapEncoder.scaledBitmapToBytes(bitmap, width);
        else
            printCmd = BitmapEncoder.bitmapToBytes(bitmap);
        return printImage(printCmd);
    }

    public final boolean printImage(Bitmap bitmap) {
        return printImage(bitmap, 0);
    }

    /**
     * Print byte array, sent line by line with a length header per line
     */
    public final boolean printImage(byte[] printCmd) {
        // Each line goes out as 1B 31, a two-byte length sent low byte first, then the data bytes
        // with trailing zeros trimmed. For example, if a line's last nonzero byte sits at buf[13],
        // 14 bytes are sent with the length 10 written as 0x0A 0x00.
        byte[] lineCmd = new byte[paperWidthBytes + 4];
        // Integer division counts full lines only; a remainder is framed separately below.
        int rowCnt = printCmd.length / paperWidthBytes;
        List<Byte> list = new ArrayList<>();
        lineCmd[0] = 0x1B;
        lineCmd[1] = 0x31;
        for (int i = 0; i < rowCnt; i++) {
            System.arraycopy(printCmd, i * paperWidthBytes, lineCmd, 4, paperWidthBytes);
            int len = findPrintLength(lineCmd);

            byte[] sizes = intToByteArray(len);
            lineCmd[2] = sizes[1];
            lineCmd[3] = sizes[0];

            for (int j = 0; j < len; j++)
                list.add(lineCmd[j]);
        }
        if (printCmd.length % paperWidthBytes != 0) {
            // Last partial line: clear what is left of the previous line before copying
            int remainder = printCmd.length % paperWidthBytes;
            Arrays.fill(lineCmd, 4, paperWidthBytes + 4, (byte) 0);
            System.arraycopy(printCmd, rowCnt * paperWidthBytes, lineCmd, 4, remainder);
            // findPrintLength scans the whole width, so any stale bytes from the previous line
            // would lengthen this line.
            int len = findPrintLength(lineCmd);

            byte[] sizes = intToByteArray(len);
            lineCmd[2] = sizes[1];
            lineCmd[3] = sizes[0];
            for (int j = 0; j < len; j++)
                list.add(lineCmd[j]);
        }
        // Every job ends with 1B 32. An empty printCmd sends only these two bytes.
        list.add((byte) 0x1B);
        list.add((byte) 0x32);

        byte[] finalList = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
            finalList[i] = list.get(i);

        PrintData(finalList);
        return true;
    }

    /**
     * Print image from a file
     *
     * @param fileName image file name
     */
    public final boolean printImage(String fileName) {
        return printImage(BitmapEncoder.imageFileToBytes(fileName));
    }

    /**
     * Subtract the 4 header bytes and split the result into high and low byte
     */
    public static byte[] intToByteArray(int integer) {
        // The input counts the 4 header bytes. For example, 52 gives 48, which becomes {0x00,
        // 0x30}. Index 0 is the high byte, and callers write it second.
        integer = integer - 4;
        byte[] byteArray = new byte[2];

        byteArray[0] = (byte) (integer >>> 8);
        byteArray[1] = (byte) (integer);

        return byteArray;
    }

    private int findPrintLength(byte[] buf) {
        int i;
        // buf must be paperWidthBytes + 4 long. The scan runs from the last data byte down to
        // buf[4], the first, and returns the index of the last nonzero byte plus one, which is the
        // number of bytes to send including the header; an empty line gives 4, the header alone.
        for (i = paperWidthBytes + 3; i >= 4; i--) {
            if (buf[i] != 0)
                return i + 1;
        }
        return 4;
    }

    /**
     * Send Print Commands
     */
    public final void PrintData(byte[] printCmd) {
        serialPortService.printData(printCmd);
    }


    /**
     * Enum values other than these two return false and leave both widths unchanged.
     */
    public final boolean setPrinterWidth(PrinterWidth width) {
        switch (width) {
            case PRINT_WIDTH_48MM:
                paperWidthBytes = 48;
                BitmapEncoder.setMaxImageWidth(384);
                break;
            case PRINT_WIDTH_72MM:
                paperWidthBytes = 72;
                BitmapEncoder.setMaxImageWidth(576);
                break;
            default:
                return false;
        }
        return true;
    }

    public final int getMaxImgPrintWidth() {
        return BitmapEncoder.getMaxImageWidth();
    }

    public final void FeedLine() {
        PrintData(FEED_LINE_COMMAND);
    }

    public final void PartialCut() {
        PrintData(PARTIAL_CUT_COMMAND);
    }

    public final void FullCut() {
        PrintData(FULL_CUT_COMMAND);
    }

    public final void stopReadDataFromSerialPort() {
        serialPortService.stopReadDataFromSerialPort();
    }

    public final void restartReadDataFromSerialPort() {
        serialPortService.restartReadDataFromSerialPort();
    }

    USBPrinter() {
        this.resetState();
    }

    /**
     * Clearing the handler means no status messages are sent until initServices or setHandler
     * supplies a new one.
     */
    private void resetState() {
        this.handler = null;
        this.state = STATE_NONE;
        this.serialPortState = ACTION_SERIALPORT_DISCONNECTED;
    }

    public final void onActivityDestroy() {
        serialPortService.unregisterUsbReceiver();
        this.resetState();
    }

    /**
     * Disconnect the serial port service
     */
    public final void disconnectSerialPortService() {
        serialPortService.disconnectSerialPortService();
    }

    public final void connectSerialPort() {
        if (serialPortService != null) {
            serialPortService.connectSerialPort();

        }

    }
}
