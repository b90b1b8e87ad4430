/*
 * Drives the reader library against a USB card reader built from Robolectric's USB shadows. setUp
 * registers the device with the USB manager and opens the library with a handler that copies each
 * message it receives. Each test then sends broadcasts and checks the messages in order. One test
 * pushes a raw swipe report through the shadow connection and reads the parsed fields back; the
 * other covers a refused permission, attach, commands and detach.
 */
package com.syvivia.mobile.android.libDynamag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The reader library connects to the card reader, reads a swipe from it and sends it commands. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MagTeklibDynamagTest {

    private Context context;
    private UsbDevice reader;
    private List<Message> messages;
    private MagTeklibDynamag library;

    @Before
    public void plugInTheReader() {
        context = RuntimeEnvironment.getApplication();
        reader = reader();
        // Registered in the shadow manager with permission already granted.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, true);
        messages = new ArrayList<Message>();
        library = new MagTeklibDynamag(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        });
        library.openDevice();
    }

    @Test
    public void readsACardSwipe() throws Exception {
        // The permission answer arrives as a broadcast with this action. When granted, the
        // connected message's obj reports success.
        broadcast(new Intent("com.android.missilelauncher.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(MagTeklibDynamag.DEVICE_STATUS_CONNECTED, messages.get(0).what);
        assertEquals(MagTeklibDynamag.DEVICE_STATUS_CONNECTED_SUCCESS, messages.get(0).obj);

        byte[] report = swipe();
        // The shadow connection can reject the write with IllegalStateException while the library
        // is not yet reading, so the write is retried every 50 ms and the exception is rethrown
        // after 101 attempts.
        for (int i = 0; ; i++) {
            try {
                shadowOf(library.usbConnection).writeIncomingData(report);
                break;
            } catch (IllegalStateException readerNotQueuedYet) {
                if (i == 100) {
                    throw readerNotQueuedYet;
                }
                Thread.sleep(50);
            }
        }
        // The card data message is delivered on the main looper, so the looper is idled between
        // sleeps until a second message arrives or about five seconds pass.
        for (int i = 0; i < 100 && messages.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        library.closeDevice();

        assertEquals(MagTeklibDynamag.DEVICE_MESSAGE_CARDDATA_CHANGE, messages.get(1).what);
        assertNotNull(messages.get(1).obj);
        // The message's string is fed back through setCardData, which the getters below read from.
        library.setCardData((String) messages.get(1).obj);
        // The closing ? written into the report is not part of either masked track.
        assertEquals("%B4111********1111^DOE/JOHN^2512", library.getTrack1Masked());
        assertEquals(";4111********1111=2512", library.getTrack2Masked());
        // The four bytes placed at offset 7 come back from getTrack1 as hex text.
        assertEquals("A1B2C3D4", library.getTrack1());
        assertEquals("B0123456", library.getDeviceSerial());
        // The eight bytes written at 0x34C come back as 16 hex digits.
        assertEquals("FFFF9876543210E0", library.getKSN());
        assertEquals("000000", library.getTrackDecodeStatus());
    }

    @Test
    public void tellsRefusalAttachAndDetachAndSendsCommandsWithTheirLength() {
        broadcast(new Intent("com.android.missilelauncher.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // A refused permission still sends a message, with the denied status as obj, and commands
        // return null while the reader is not connected.
        assertEquals(MagTeklibDynamag.DEVICE_STATUS_CONNECTED_PERMISSION_DENIED, messages.get(0).obj);
        assertNull(library.sendCommand("0200"));

        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Attaching connects without another permission broadcast.
        assertEquals(MagTeklibDynamag.DEVICE_STATUS_CONNECTED_SUCCESS, messages.get(1).obj);
        // the length of what follows the first byte goes in second, and the reply is read back to it
        assertArrayEquals(new byte[] { 0x02, 0x01, 0x00 }, library.sendCommand("0200"));
        // sendCommandWithLength gives the same reply bytes for 0201 as sendCommand gave for 0200.
        assertArrayEquals(new byte[] { 0x02, 0x01, 0x00 }, library.sendCommandWithLength("0201"));
        // An odd number of hex digits gives the single byte 0xFF, written here as -1.
        assertArrayEquals(new byte[] { -0x01 }, library.sendCommand("020"));

        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Detaching sends DISCONNECTED as the third message, and commands return null again.
        assertEquals(MagTeklibDynamag.DEVICE_STATUS_DISCONNECTED, messages.get(2).what);
        assertFalse(library.isDeviceConnected());
        assertNull(library.sendCommand("0200"));
        library.closeDevice();
    }

    private void broadcast(Intent intent) {
        // The reader goes on every broadcast as EXTRA_DEVICE. Idling the main looper delivers the
        // broadcast to the receivers before the caller's assertions run.
        context.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, reader));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static UsbDevice reader() {
        // Address 0x81 has the IN direction bit set, on endpoint number 1, with interrupt
        // transfers of 64-byte packets.
        UsbEndpoint endpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] { endpoint });
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new Parcelable[] { hid });
        // The serial B0123456 given here, and returned by the serial reader stub, equals the one
        // placed in the swipe report.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0801, 0x0011, 0, 0, 0, "maker", "card reader", "1.0",
                new UsbConfiguration[] { configuration }, "B0123456", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "B0123456";
                    }
                });
    }

    /** One report of the reader: 887 bytes with the fields at the offsets it sends them. */
    private static byte[] swipe() {
        // Only the fields below are set; every other byte stays zero. 0x1DD is 477 and 0x34C is
        // 844, and every field ends before byte 887, the last at 852.
        byte[] report = new byte[887];
        // Byte 3 holds 4, the number of bytes copied at offset 7.
        report[3] = 4;
        System.arraycopy(new byte[] { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 }, 0, report, 0x7, 4);
        put(report, 508, "%B4111********1111^DOE/JOHN^2512?");
        put(report, 620, ";4111********1111=2512?");
        put(report, 0x1DD, "B0123456");
        System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0 }, 0, report, 0x34C, 8);
        return report;
    }

    private static void put(byte[] report, int offset, String text) {
        // ASCII bytes are copied with no terminator, so fields placed by put must not overlap.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, report, offset, bytes.length);
    }
}
