/*
 * Robolectric tests for the launcher's printer buttons. Each test taps labelled buttons through
 * Start.tap and reads the printer_status text afterwards, while the UsbPrinter shadow plays the
 * USB printer. UsbPrinter keeps its cover, paper and offline flags, its counters and the pending
 * permission reply in static fields. Each test calls plugIn before relying on them, because plugIn
 * is what clears them. Test printing is only accepted after a successful check, and a failed check
 * or a failed print takes that acceptance away again.
 */
package jp.alderel.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.io.File;

import jp.alderel.kiosk.host.Start;
import jp.alderel.kiosk.host.UsbPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
  /**
   * The status text expected after any successful printer check.
   */
  private static final String READY = "接続確認済み：mC-Print3（USB）。テスト印刷できます。";
  /**
   * The status text that any tap on the test print button produces while no valid check is in
   * force.
   */
  private static final String CHECK_FIRST = "先に「プリンターを確認」を押してください。";
  private final Context context = RuntimeEnvironment.getApplication();
  private Activity activity;

  @Before
  public void open() throws Exception {
    // launch serves the update build, marks the installed app as signed with the build's
    // certificate and brings the launcher Activity through setup.
    activity = Start.launch(new File("target/update.apk")).get();
  }

  /**
   * The label is the assertion message, so a missing button is reported by name. The text is read
   * only after tap has settled the looper and the worker threads.
   */
  private String after(String label) throws Exception {
    assertTrue(label, Start.tap(activity, label));
    return ((TextView) activity.findViewById(R.id.printer_status)).getText().toString();
  }

  @Test
  public void checkAsksForUsbPermissionThenFindsThePrinter() throws Exception {
    // Plugged in without permission, so the first check has to request it, and the Prompt shadow
    // stores the reply intent.
    UsbPrinter.plugIn(context, "K1", false);
    assertEquals("USB接続の許可を選び、もう一度「プリンターを確認」を押してください。", after("プリンターを確認"));
    // allow returns true only because the check left a pending request; it grants the device and
    // sends the reply.
    assertTrue(UsbPrinter.allow(context));
    // No button is tapped here, so the app's handling of the permission reply has to be run to
    // completion by hand.
    Start.settle();
    assertEquals("USBの許可状態を更新しました。「プリンターを確認」を押してください。",
        ((TextView) activity.findViewById(R.id.printer_status)).getText().toString());
    assertEquals(READY, after("プリンターを確認"));
  }

  @Test
  public void printsOneTicketAfterTheConfirmDialog() throws Exception {
    UsbPrinter.plugIn(context, "K1", true);
    assertEquals(READY, after("プリンターを確認"));
    // This tap only opens the confirm dialog, and 1枚印刷 is that dialog's button.
    after("テスト印刷");
    assertEquals("印刷完了を確認しました。印字と紙のカットを確認してください。", after("1枚印刷"));
    // take reports width×rows in dots and the number of cuts. Only the 400 rows and the single cut
    // are fixed here; the raster width may vary.
    assertTrue(UsbPrinter.take().endsWith("×400ドット、カット1回"));
  }

  @Test
  public void checkNeedsExactlyOnePrinter() throws Exception {
    // With nothing plugged in, the check fails with code -1.
    assertEquals("接続確認できませんでした：USBの許可・電源・用紙・カバーを確認してください（コード -1）", after("プリンターを確認"));
    UsbPrinter.plugIn(context, "K1", true);
    UsbPrinter.plugIn(context, "K2", true);
    // Two matching devices are refused rather than one of them being picked.
    assertEquals("mC-Print3が複数あります。対象を1台にして確認してください。", after("プリンターを確認"));
  }

  @Test
  public void coverOpenWinsOverPaperEmptyWhichWinsOverOffline() throws Exception {
    UsbPrinter.plugIn(context, "K1", true);
    // All three faults are raised at once. The shadow puts cover open and offline in status byte 2
    // and paper empty in byte 5, and each fault is then cleared in turn to expose the next one.
    UsbPrinter.coverOpen = UsbPrinter.paperEmpty = UsbPrinter.offline = true;
    assertEquals("接続確認できませんでした：プリンターのカバーが開いています", after("プリンターを確認"));
    UsbPrinter.coverOpen = false;
    assertEquals("接続確認できませんでした：用紙がありません", after("プリンターを確認"));
    UsbPrinter.paperEmpty = false;
    assertEquals("接続確認できませんでした：プリンターがオフラインです", after("プリンターを確認"));
    // A failed check leaves test printing refused.
    assertEquals(CHECK_FIRST, after("テスト印刷"));
  }

  @Test
  public void printIsRefusedBeforeACheckAndCanBeCancelled() throws Exception {
    UsbPrinter.plugIn(context, "K1", true);
    assertEquals(CHECK_FIRST, after("テスト印刷"));
    after("プリンターを確認");
    after("テスト印刷");
    assertEquals("印刷をキャンセルしました。", after("戻る"));
    // null means that no rows and no cuts reached the printer.
    assertNull(UsbPrinter.take());
  }

  @Test
  public void aFailedPrintDropsThePort() throws Exception {
    UsbPrinter.plugIn(context, "K1", true);
    after("プリンターを確認");
    // The printer goes offline after a good check, so the check passes but the print itself fails.
    UsbPrinter.offline = true;
    after("テスト印刷");
    assertEquals("印刷を開始できませんでした。 USBの許可・電源・用紙・カバーを確認してください（コード -1）", after("1枚印刷"));
    // After the failed print, a new check is needed before printing again.
    assertEquals(CHECK_FIRST, after("テスト印刷"));
  }
}
