/*
 * Drives a USB receipt-printer connection check and a single test print, reporting each step to a
 * Listener as a JSON object with message, ready and busy fields. check() runs on the single
 * background worker: it first requests USB permission for any vendor-matched device lacking it,
 * then searches USB ports, requires exactly one matching model and keeps its port name after a
 * status read with no problem. print() needs that kept port, confirms through a dialog on the UI
 * thread and hands send() to the same worker, which renders a bitmap ticket and writes it inside a
 * checked block. The busy flag lets one operation run at a time, and close() stops reports,
 * unregisters the receiver and shuts down the worker.
 */
package jp.alderel.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class PrinterTest {
  /**
   * Called from whichever thread calls report, either the worker or the UI thread.
   */
  interface Listener {
    void update(JSONObject status);
  }

  private final Activity activity;
  private final Listener listener;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Claimed with compareAndSet by check and print and cleared on their exit paths, so a second tap
   * while one runs is ignored.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Shared by the receiver's filter and the permission PendingIntent, so the USB permission result
   * is delivered back to this receiver.
   */
  private final String action;
  /**
   * Volatile because close runs on the UI thread while the worker reads it; once true, report
   * drops every update.
   */
  private volatile boolean closed = false;
  /**
   * Empty means no verified printer; it is set only after check() reads a clean status and is
   * cleared on any failure, so print() needs a fresh check.
   */
  private String portName = "";

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Whether permission was granted is not inspected; busy is freed and the user is asked to
      // run the check again.
      if (action.equals(intent.getAction())) {
        busy.set(false);
        report("USBの許可状態を更新しました。「プリンターを確認」を押してください。", false);
      }
    }
  };

  PrinterTest(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    action = activity.getPackageName() + ".PRINTER_USB";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On API 33 and later the receiver is not exported, so only this app's package-targeted
      // broadcast reaches it.
      activity.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
    } else {
      activity.registerReceiver(receiver, new IntentFilter(action));
    }
  }

  void close() {
    closed = true;
    activity.unregisterReceiver(receiver);
    worker.shutdownNow();
  }

  private void report(String message, boolean ready) {
    try {
      // Exceptions from building the JSON or from the listener are swallowed.
      if (closed) return;
      listener.update(new JSONObject()
          .put("message", message)
          .put("ready", ready)
          .put("busy", busy.get()));
    } catch (Exception ignored) {
    }
  }

  void check() {
    if (!busy.compareAndSet(false, true)) return;
    portName = "";
    report("USBプリンターを確認中…", false);
    worker.execute(() -> {
      try {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Activity.USB_SERVICE);
        // The check stops at the first vendor-matched device without permission; the user must
        // press check again after answering the system prompt.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
          // 0x0519: Star Micronics USB vendor ID
          if (device.getVendorId() == 0x0519 && !usbManager.hasPermission(device)) {
            activity.runOnUiThread(() -> {
              try {
                // FLAG_MUTABLE on API 31 and later lets the system add the device and grant extras
                // to the broadcast intent.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent permission = PendingIntent.getBroadcast(
                    activity, 0, new Intent(action).setPackage(activity.getPackageName()), flags);
                usbManager.requestPermission(device, permission);
                busy.set(false);
                report("USB接続の許可を選び、もう一度「プリンターを確認」を押してください。", false);
              } catch (Exception e) {
                busy.set(false);
                report("USB接続の許可を取得できませんでした。", false);
              }
            });
            return;
          }
        }
        List<PortInfo> ports = StarIOPort.searchPrinter("USB:", activity);
        List<PortInfo> mcPrint = new ArrayList<>();
        for (PortInfo port : ports) {
          String name = port.getModelName().toLowerCase(Locale.ROOT);
          // Model names are lowercased with the root locale before the substring match, so the
          // match ignores case.
          if (name.contains("mc-print3") || name.contains("mcp31")) mcPrint.add(port);
        }
        // Both zero and several matches fail; two connected printers give the "multiple" message
        // instead of one being picked.
        if (mcPrint.size() != 1) {
          busy.set(false);
          report(mcPrint.isEmpty()
              ? "mC-Print3が見つかりません。電源とUSBケーブルを確認してください。"
              : "mC-Print3が複数あります。対象を1台にして確認してください。", false);
          return;
        }
        String candidate = mcPrint.get(0).getPortName();
        StarIOPort port = null;
        try {
          port = StarIOPort.getPort(candidate, "", 10000, activity);
          // A status problem becomes an Exception so the outer catch reports it, while the finally
          // still releases the port.
          String status = problem(port.retreiveStatus());
          if (!status.isEmpty()) throw new Exception(status);
          portName = candidate;
          busy.set(false);
          report("接続確認済み：mC-Print3（USB）。テスト印刷できます。", true);
        } finally {
          // The port is released even on success; send() opens its own.
          if (port != null) StarIOPort.releasePort(port);
        }
      } catch (Exception e) {
        portName = "";
        busy.set(false);
        report("接続確認できませんでした：" + reason(e), false);
      }
    });
  }

  /**
   * Port errors get generic advice plus the error code; other exceptions use their message or a
   * fallback when it is null.
   */
  private String reason(Exception e) {
    if (e instanceof StarIOPortException) {
      return "USBの許可・電源・用紙・カバーを確認してください（コード "
          + ((StarIOPortException) e).getErrorCode() + "）";
    }
    return e.getMessage() == null ? "再確認してください" : e.getMessage();
  }

  /**
   * Checks run in order cover, paper, offline and the first hit wins, so a printer with the cover
   * open and no paper reports only the cover; empty means printable.
   */
  static String problem(StarPrinterStatus status) {
    if (status.coverOpen) return "プリンターのカバーが開いています";
    if (status.receiptPaperEmpty) return "用紙がありません";
    if (status.offline) return "プリンターがオフラインです";
    return "";
  }

  void print() {
    // Busy is claimed before portName is checked, so a missing port still releases the flag.
    if (!busy.compareAndSet(false, true)) return;
    if (portName.isEmpty()) {
      busy.set(false);
      report("先に「プリンターを確認」を押してください。", false);
      return;
    }
    // Captured now so the worker prints to the port that was verified when the user tapped.
    String selectedPort = portName;
    activity.runOnUiThread(() -> {
      if (closed) return;
      new AlertDialog.Builder(activity)
          .setTitle("テスト券を1枚印刷")
          .setMessage("接続確認したmC-Print3に「印刷テスト・会計なし」と印刷します。決済や釣銭機の操作は行いません。")
          .setNegativeButton("戻る", (dialog, which) -> {
            busy.set(false);
            report("印刷をキャンセルしました。", true);
          })
          .setOnCancelListener(dialog -> {
            busy.set(false);
            report("印刷をキャンセルしました。", true);
          })
          .setPositiveButton("1枚印刷", (dialog, which) -> worker.execute(() -> send(selectedPort)))
          .show();
    });
  }

  private void send(String selectedPort) {
    report("テスト券を印刷中…", false);
    StarIOPort port = null;
    boolean mayHavePrinted = false;
    try {
      port = StarIOPort.getPort(selectedPort, "", 10000, activity);
      // A problem found here aborts before any bytes are written, so mayHavePrinted is still
      // false.
      String status = problem(port.beginCheckedBlock());
      if (!status.isEmpty()) throw new Exception(status);
      // Text is drawn at x 24 with baselines from 60 to 335, so every line fits within the
      // 400-pixel height.
      int width = 576;
      int height = 400;
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.WHITE);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.BLACK);
      paint.setTextSize(36f);
      paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
      canvas.drawText("WINNERs 印刷テスト", 24, 60, paint);
      paint.setTextSize(28f);
      canvas.drawText("会計なし・食券として使用不可", 24, 120, paint);
      canvas.drawText("日本語：春日店　テスト券", 24, 175, paint);
      paint.setTextSize(23f);
      String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(new Date());
      canvas.drawText(date, 24, 235, paint);
      canvas.drawText("アプリ 0.2.3 / mC-Print3 USB", 24, 285, paint);
      canvas.drawText("文字と紙のカットをご確認ください", 24, 335, paint);
      ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT);
      builder.beginDocument();
      builder.appendBitmap(bitmap, false);
      builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
      builder.endDocument();
      byte[] commands = builder.getCommands();
      // Safe to recycle once getCommands has returned, since the command bytes already hold the
      // image.
      bitmap.recycle();
      // From here on a failure may leave a printed ticket, so no automatic retry is suggested.
      mayHavePrinted = true;
      port.writePort(commands, 0, commands.length);
      // endCheckedBlock waits up to 30 seconds for the printer to report completion; a problem
      // here may follow partial output.
      port.setEndCheckedBlockTimeoutMillis(30000);
      status = problem(port.endCheckedBlock());
      if (!status.isEmpty()) throw new Exception(status);
      busy.set(false);
      report("印刷完了を確認しました。印字と紙のカットを確認してください。", true);
    } catch (Exception e) {
      // Any failure forgets the port, so the next print requires another check.
      portName = "";
      busy.set(false);
      report((mayHavePrinted
          ? "印刷結果を確認できませんでした。重複印刷を避けるため、出ている用紙を確認してください。自動再印刷はしません。 "
          : "印刷を開始できませんでした。 ") + reason(e), false);
    } finally {
      if (port != null) {
        try {
          // Release errors are ignored so they cannot replace the report already sent.
          StarIOPort.releasePort(port);
        } catch (Exception ignored) {
        }
      }
    }
  }
}
