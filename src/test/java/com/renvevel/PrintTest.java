/*
 * Checks what reaches the printer for text, buffered and image jobs, and how BitmapEncoder packs
 * raster. Before each test the ids PrinterModels names USB TP300 are attached and connected. Each
 * test then reads back the bytes UsbStandIn recorded for that device, and lines() splits them into
 * the data of each raster line.
 */
package com.renvevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;

import com.renvevel.stubs.UsbStandIn;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrintTest extends UsbTestCase {
    private UsbDevice device;

    @Before
    public void connect() {
        // Attached with permission already given, so connectPrinter connects at once.
        device = UsbStandIn.attach(8137, 8194, true);
        assertTrue(printer.connectPrinter());
    }

    private static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    /**
     * The data of each line the printer received: 1B 31, the length low byte first, the data.
     * Other commands are two bytes, passed over.
     */
    private List<byte[]> lines() {
        byte[] job = UsbStandIn.written(device);
        List<byte[]> lines = new ArrayList<>();
        for (int i = 0; i < job.length; i += 2) {
            assertEquals(0x1B, job[i]);
            if (job[i + 1] == 0x31) {
                // The length is two bytes, low byte first, so 05 00 means 5.
                int length = (job[i + 2] & 0xFF) | (job[i + 3] & 0xFF) << 8;
                lines.add(Arrays.copyOfRange(job, i + 4, i + 4 + length));
                // With the loop's += 2 this skips the 4 header bytes and the data; for 5 data
                // bytes i advances 9.
                i += 2 + length;
            }
        }
        return lines;
    }

    private byte[] lastBytes(int count) {
        byte[] job = UsbStandIn.written(device);
        return Arrays.copyOfRange(job, job.length - count, job.length);
    }

    @Test
    public void printTextSendsLinesThenFeedAndCut() {
        assertTrue(printer.printText("Receipt", false));
        assertTrue(lines().stream().anyMatch(line -> line.length > 0));
        // Only the job's last command depends on printText's boolean: 1B 48 for false, 1B 49 for
        // true.
        assertArrayEquals(new byte[]{0x1B, 0x32, 0x1B, 0x47, 0x1B, 0x48}, lastBytes(6));
        assertTrue(printer.printText("Coupon", true));
        assertArrayEquals(new byte[]{0x1B, 0x32, 0x1B, 0x47, 0x1B, 0x49}, lastBytes(6));
    }

    @Test
    public void bufferedTextAndImagePrintOnceThenTheBufferIsEmpty() throws Exception {
        File png = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            black(16, 2).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printer.addText("Total");
        printer.addImage(png.getPath());
        printer.print();
        List<byte[]> lines = lines();
        assertTrue(lines.size() > 2);
        // The 16×2 black PNG comes last, as two lines of two 0xFF bytes, 16 dark dots each.
        assertArrayEquals(new byte[]{-1, -1}, lines.get(lines.size() - 1));
        assertArrayEquals(new byte[]{-1, -1}, lines.get(lines.size() - 2));
        assertTrue(lines.subList(0, lines.size() - 2).stream().anyMatch(line -> line.length > 0));
        assertArrayEquals(new byte[]{0x1B, 0x32}, lastBytes(2));

        // A second print must send nothing, because the first print emptied the buffer; it only
        // reports that.
        int sent = UsbStandIn.written(device).length;
        printer.print();
        assertEquals(sent, UsbStandIn.written(device).length);
        assertEquals("No text to print", lastMessage());
    }

    @Test
    public void anImageThatCannotBeDecodedAddsNothing() throws Exception {
        File notAnImage = File.createTempFile("logo", ".png");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        printer.addImage(notAnImage.getPath());
        printer.print();
        // An undecodable file leaves nothing to print. No byte reaches the printer, and print
        // reports an empty buffer.
        assertEquals(0, UsbStandIn.written(device).length);
        assertEquals("No text to print", lastMessage());
    }

    @Test
    public void printImageScalesToTheGivenWidth() {
        printer.printImage(black(10, 10), 40);
        List<byte[]> lines = lines();
        // 10×10 scaled to width 40 keeps its ratio, which gives 40 lines of 40 dark dots, that is
        // 5 bytes of 0xFF each.
        assertEquals(40, lines.size());
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1}, lines.get(39));
    }

    @Test
    public void fullLinesAreAsWideAsThePaper() {
        printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
        printer.printImage(black(600, 1));
        printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_72MM);
        printer.printImage(black(600, 1));
        // 600 dots exceed both widths, so each image fills its line: 384 / 8 = 48 bytes at 48 mm,
        // and 576 / 8 = 72 bytes at 72 mm.
        assertEquals(48, lines().get(0).length);
        assertEquals(72, lines().get(1).length);
    }

    @Test
    public void darkDotsInTheFirstEightColumnsReachThePrinter() {
        printer.printImage(black(8, 1));
        // Eight dark dots fill exactly one byte.
        assertArrayEquals(new byte[]{-1}, lines().get(0));
    }

    @Test
    public void rasterHasBit7LeftmostForOpaqueDarkDotsPaddedAndCutToTheMaxWidth() {
        int width = BitmapEncoder.getMaxImageWidth();
        Bitmap bitmap = Bitmap.createBitmap(width + 1, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.rgb(0x70, 0x70, 0x70));
        bitmap.setPixel(2, 0, Color.rgb(0x90, 0x90, 0x90));
        bitmap.setPixel(3, 0, Color.argb(0x40, 0, 0, 0));
        bitmap.setPixel(9, 1, Color.BLACK);
        bitmap.setPixel(width, 1, Color.BLACK);
        byte[] expected = new byte[2 * width / 8];
        // In row 0, black at x = 0 and grey 0x70 at x = 1 (sum 336 < 384) set bits 0x80 and 0x40.
        // Grey 0x90 (sum 432) and black at alpha 0x40 stay light.
        expected[0] = (byte) 0xC0;
        // Row 1 starts at byte width / 8, and x = 9 falls in its byte 1 as bit 0x80 >> 1. The dot
        // at x = width lies past the max and is dropped.
        expected[width / 8 + 1] = 0x40;
        assertArrayEquals(expected, BitmapEncoder.bitmapToBytes(bitmap));
    }
}
