package jp.alderel.kiosk.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the shop's USB printer, a Star mC-Print3 (a device that can't be had here). plugIn()
 * attaches it to Robolectric's UsbManager; as the shadow of UsbDeviceConnection it plays the printer:
 * it keeps the bytes that the app writes, counts their ETB marks, paper and cuts, and answers each
 * status read with an automatic status computed from its own state.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinter extends ShadowUsbDeviceConnection {
  public static boolean coverOpen, paperEmpty, offline;
  /** What came out since the last take(): raster width in dots, rows fed and cuts. */
  private static int width, rows, cuts, etb, parsed;
  private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

  /** Connects a newly switched-on printer, with or without this app's USB permission. */
  public static void plugIn(Context context, String serial, boolean permitted) {
    coverOpen = paperEmpty = offline = false;
    width = rows = cuts = etb = parsed = 0;
    received.reset();
    Prompt.reply = null;
    UsbManager usb = context.getSystemService(UsbManager.class);
    UsbInterface printer = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
    printer.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
    configuration.setInterfaces(new UsbInterface[] {printer});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (usb.getDeviceList().size() + 2),
        0x0519, 0x0047, 0, 0, 0, "Star Micronics", "mC-Print3", "1.00",
        new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override public String getSerial(String packageName) { return serial; }
        });
    shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
  }

  /** The paper that came out since the last call, taken from the printer; null when none did. */
  public static String take() {
    String paper = rows == 0 && cuts == 0 ? null : "ラスター " + width + "×" + rows + "ドット、カット" + cuts + "回";
    width = rows = cuts = 0;
    return paper;
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      received.write(buffer, offset, length);
      parse(received.toByteArray());
      return length;
    }
    byte[] status = new byte[9];
    status[0] = 0x23; // header: a 9-byte status, ETB counter included
    status[2] = (byte) ((coverOpen ? 0x20 : 0) | (offline ? 0x08 : 0));
    status[5] = (byte) (paperEmpty ? 0x08 : 0);
    status[7] = (byte) ((etb & 0x07) << 1 | (etb & 0x18) << 2);
    int n = Math.min(length, status.length);
    System.arraycopy(status, 0, buffer, offset, n);
    return n;
  }

  /** Reads the commands that have fully arrived; a command cut between two writes waits for the rest. */
  private static void parse(byte[] b) {
    while (parsed < b.length) {
      int p = parsed, left = b.length - p, step = 1;
      if (b[p] == 0x17) {
        etb++;
      } else if (b[p] == 0x1B) {
        if (left < 3) return;
        if (b[p + 1] == 0x1D && b[p + 2] == 'S') { // ESC GS S 1 xL xH yL yH 0: a raster band
          if (left < 9) return;
          int x = (b[p + 4] & 255) + (b[p + 5] & 255) * 256, y = (b[p + 6] & 255) + (b[p + 7] & 255) * 256;
          step = 9 + x * y;
          if (left < step) return;
          width = Math.max(width, x * 8);
          rows += y;
        } else if (b[p + 1] == 'I') { // ESC I n: n blank rows
          rows += b[p + 2] & 255;
          step = 3;
        } else if (b[p + 1] == 'd') { // ESC d n: cut
          cuts++;
          step = 3;
        } else if (b[p + 1] == 0x1E && b[p + 2] == 'E') { // ESC RS E n: clear the ETB counter
          if (left < 4) return;
          etb = 0;
          step = 4;
        }
      }
      parsed += step;
    }
  }

  /** Android's USB permission prompt: it remembers what the app asked, for allow() to answer. */
  @Implements(UsbManager.class)
  public static class Prompt extends ShadowUsbManager {
    private static UsbDevice device;
    private static PendingIntent reply;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent reply) {
      Prompt.device = device;
      Prompt.reply = reply;
    }
  }

  /** Answers the open USB permission prompt with yes, as the system does; false when none is open. */
  public static boolean allow(Context context) throws PendingIntent.CanceledException {
    if (Prompt.reply == null) return false;
    context.getSystemService(UsbManager.class).grantPermission(Prompt.device);
    Prompt.reply.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, Prompt.device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    Prompt.reply = null;
    return true;
  }
}
