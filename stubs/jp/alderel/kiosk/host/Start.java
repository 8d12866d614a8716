package jp.alderel.kiosk.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.alderel.kiosk.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the app in Robolectric, its host, as a shop's tablet would: the distribution
 * server stand-in serves the APK named by the first argument, a printer stand-in is plugged in
 * without USB permission, and the launcher Activity opens. Each line on standard input is the label
 * of a button to tap, on the screen or in the open dialog, or one of the system's answers
 * (USBを許可, インストールを許可); after each line the screen is printed. 終了, or the input's end,
 * closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.setProperty("kiosk.apk", args.length > 0 ? args[0] : "target/update.apk");
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * Serves the APK, takes the installed app as signed with the build's key, as Android has it after
   * installing a signed build, then opens the launcher Activity.
   */
  public static ActivityController<MainActivity> launch(File apk) throws Exception {
    DistributionServer.serve(apk);
    Context context = RuntimeEnvironment.getApplication();
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
        new Signature[] {new Signature(Files.readAllBytes(new File("target/update.cer").toPath()))};
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Lets the app settle: runs the main looper until it and the helpers' workers are idle. */
  public static void settle() throws InterruptedException {
    for (int calm = 0; calm < 3; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
      boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getName().startsWith("pool-") && thread.getState() != Thread.State.WAITING) idle = false;
      }
      calm = idle ? calm + 1 : 0;
    }
  }

  private static AlertDialog dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private static ViewGroup content(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The buttons that a tap reaches: the open dialog's, or else the screen's. */
  private static List<Button> buttons(Activity activity) {
    List<Button> buttons = new ArrayList<>();
    AlertDialog dialog = dialog();
    for (int which = -1; dialog != null && which >= -3; which--) {
      Button button = dialog.getButton(which);
      if (button != null && button.getVisibility() == View.VISIBLE) buttons.add(button);
    }
    ViewGroup screen = content(activity);
    for (int i = 0; dialog == null && i < screen.getChildCount(); i++) {
      if (screen.getChildAt(i) instanceof Button) buttons.add((Button) screen.getChildAt(i));
    }
    return buttons;
  }

  /** Taps the button with this label in the open dialog, or else on the screen, then settles. */
  public static boolean tap(Activity activity, String label) throws InterruptedException {
    for (Button button : buttons(activity)) {
      if (label.equals(button.getText().toString())) {
        button.performClick();
        settle();
        return true;
      }
    }
    return false;
  }

  /** What the screen shows: its buttons and status lines, then the open dialog. */
  public static String screen(Activity activity) {
    StringBuilder text = new StringBuilder();
    ViewGroup screen = content(activity);
    for (int i = 0; i < screen.getChildCount(); i++) {
      TextView view = (TextView) screen.getChildAt(i);
      text.append(view instanceof Button ? "[" + view.getText() + "]\n" : "  " + view.getText() + "\n");
    }
    AlertDialog dialog = dialog();
    if (dialog == null) return text.toString();
    text.append("ダイアログ「").append(shadowOf(dialog).getTitle()).append("」\n  ").append(shadowOf(dialog).getMessage()).append("\n ");
    for (Button button : buttons(activity)) text.append(" [").append(button.getText()).append("]");
    return text.append("\n").toString();
  }

  /** The package installer's part: what it reads through the content URI that it was handed. */
  private static String install(Intent intent) throws Exception {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    try (Cursor query = resolver.query(intent.getData(), null, null, null, null);
         InputStream in = resolver.openInputStream(intent.getData())) {
      query.moveToFirst();
      byte[] read = in.readAllBytes();
      return resolver.getType(intent.getData()) + "、" + query.getString(0) + "、" + query.getLong(1) + "バイト、読めたのは"
          + read.length + "バイト（配布された内容と" + (Arrays.equals(read, Files.readAllBytes(DistributionServer.apk.toPath())) ? "同じ）" : "違う）");
    }
  }

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    UsbPrinter.plugIn(context, "KIOSK0001", false);
    ActivityController<MainActivity> controller = launch(new File(System.getProperty("kiosk.apk")));
    Activity activity = controller.get();
    PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    System.out.println(app.packageName + " " + app.versionName + "（配布サーバー: " + System.getProperty("kiosk.update.base")
        + " が " + DistributionServer.apk + " を配布中、mC-Print3をUSBに接続）");
    System.out.print(screen(activity));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !(line = line.trim()).equals("終了"); ) {
      if (line.equals("USBを許可")) {
        System.out.println(UsbPrinter.allow(context) ? "> USBの許可を与えました" : "> USBの許可は求められていません");
        settle();
      } else if (line.equals("インストールを許可")) {
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        System.out.println("> このアプリからのインストールを許可しました");
      } else if (!line.isEmpty() && !tap(activity, line)) {
        System.out.println("> 「" + line + "」というボタンはありません");
      }
      String paper = UsbPrinter.take();
      if (paper != null) System.out.println("> プリンターの出力: " + paper);
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
        System.out.println("> 開いた画面: " + started.getAction() + " " + started.getData()
            + (started.getType() == null ? "" : " " + started.getType()) + " flags=0x" + Integer.toHexString(started.getFlags()));
        if (Intent.ACTION_VIEW.equals(started.getAction())) System.out.println("> インストーラーが読んだもの: " + install(started));
      }
      System.out.print(screen(activity));
    }
    controller.pause().stop().destroy();
    System.out.println("> 閉じました");
  }
}
