/*
 * Robolectric tests for the app update flow, read through the update_status text.
 * DistributionServer serves whichever APK launch or serve names, along with metadata computed from
 * that file. Its static override map replaces single metadata fields to imitate a wrong listing,
 * and serve clears that map. The content URI exposes cacheDir/update.apk to the installer. Each
 * failed download is expected to leave neither update.tmp nor update.apk behind.
 */
package jp.alderel.kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import jp.alderel.kiosk.host.DistributionServer;
import jp.alderel.kiosk.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
  /**
   * The build served as the newer version, 0.2.4.
   */
  private static final File UPDATE = new File("target/update.apk");
  /**
   * The content URI handed to the package installer.
   */
  private static final Uri APK = Uri.parse("content://jp.alderel.kiosk.updates/update.apk");
  private final Context context = RuntimeEnvironment.getApplication();
  private Activity activity;

  private String after(String label) throws Exception {
    assertTrue(label, Start.tap(activity, label));
    return ((TextView) activity.findViewById(R.id.update_status)).getText().toString();
  }

  @Test
  public void sameBuildIsUpToDate() throws Exception {
    // When the current build is served, its version matches the installed one and no dialog is
    // offered.
    activity = Start.launch(new File("target/current.apk")).get();
    assertEquals("最新版です（0.2.3）", after("アプリを更新"));
  }

  @Test
  public void newerBuildIsOfferedAndCanBeCancelled() throws Exception {
    activity = Start.launch(UPDATE).get();
    after("アプリを更新");
    // Start.screen renders the open dialog as its title line followed by the indented message.
    assertTrue(Start.screen(activity).contains("ダイアログ「アプリを更新」\n  バージョン 0.2.4 をダウンロードします。"));
    assertEquals("更新をキャンセルしました", after("キャンセル"));
  }

  @Test
  public void downloadedBuildIsHandedToTheInstaller() throws Exception {
    activity = Start.launch(UPDATE).get();
    // With install permission already granted, the download goes straight to the installer.
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    after("アプリを更新");
    assertEquals("Androidの画面でインストールを押してください。完了後にアプリを開いてください。", after("ダウンロード"));
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(APK, installer.getData());
    // assertEquals on the whole flag word, so read permission must be the only flag set.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
    // The downloaded file must be byte-identical to the served APK.
    assertArrayEquals(Files.readAllBytes(UPDATE.toPath()), Files.readAllBytes(new File(context.getCacheDir(), "update.apk").toPath()));
  }

  @Test
  public void withoutInstallPermissionTheSettingsOpen() throws Exception {
    activity = Start.launch(UPDATE).get();
    // Without install permission, the dialog offers the system settings instead.
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
    after("アプリを更新");
    assertEquals("インストール許可が必要です。許可後、更新ボタンをもう一度押してください。", after("ダウンロード"));
    after("設定を開く");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:jp.alderel.kiosk", settings.getDataString());
  }

  @Test
  public void installerReadsUpdateApkThroughTheProvider() throws Exception {
    // The file is placed directly in the cache, without any download, so the provider is tested on
    // its own.
    Files.copy(UPDATE.toPath(), new File(context.getCacheDir(), "update.apk").toPath());
    ContentResolver resolver = context.getContentResolver();
    assertEquals("application/vnd.android.package-archive", resolver.getType(APK));
    // The test expects the cursor's column 0 to hold the file name and column 1 its size.
    try (Cursor query = resolver.query(APK, null, null, null, null); InputStream in = resolver.openInputStream(APK)) {
      assertTrue(query.moveToFirst());
      assertTrue(query.getString(0).endsWith("update.apk"));
      assertEquals(UPDATE.length(), query.getLong(1));
      assertArrayEquals(Files.readAllBytes(UPDATE.toPath()), in.readAllBytes());
    }
  }

  @Test
  public void providerRefusesAnotherUriOrWriting() {
    ContentResolver resolver = context.getContentResolver();
    // Any path other than update.apk is rejected.
    assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse("content://jp.alderel.kiosk.updates/other.apk")));
    // Opening for writing fails, so the provider only serves reads.
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(APK));
  }

  @Test
  public void badMetadataOrNoServerIsReported() throws Exception {
    activity = Start.launch(UPDATE).get();
    String failed = "更新を確認できませんでした。ネット接続と配布状況を確認して再度押してください。";
    // Each entry spoils one field: the package name, a short versionName, an uppercase
    // 64-character hash, and sizes of 9999 and 30000001 bytes. All of them are refused at the
    // check, before any download.
    Object[][] listings = {{"packageName", "jp.alderel.other"}, {"versionName", "0.2"},
        {"sha256", "A".repeat(64)}, {"sizeBytes", 9999}, {"sizeBytes", 30000001}};
    for (Object[] field : listings) {
      // The map is cleared on every round so that only one field differs from the true listing.
      DistributionServer.override.clear();
      DistributionServer.override.put((String) field[0], field[1]);
      assertEquals(field[0].toString(), failed, after("アプリを更新"));
    }
    // The missing file makes the server answer 404 to the metadata request.
    DistributionServer.serve(new File("target/missing.apk"));
    assertEquals(failed, after("アプリを更新"));
  }

  @Test
  public void downloadThatDiffersFromTheListingOrTheInstalledAppIsRemoved() throws Exception {
    activity = Start.launch(UPDATE).get();
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    String failed = "更新ファイルを取得・検証できませんでした。現在のアプリはそのまま使えます。再度お試しください。";
    File tampered = new File(context.getCacheDir(), "tampered.apk");
    byte[] bytes = Files.readAllBytes(UPDATE.toPath());
    // Flipping one bit changes the file's hash. The listing is computed from this tampered file,
    // so it still matches, and the rejection has to come from checking the file itself.
    bytes[bytes.length / 2] ^= 1;
    Files.write(tampered.toPath(), bytes);
    DistributionServer.serve(tampered);
    after("アプリを更新");
    assertEquals(failed, after("ダウンロード"));
    assertFalse(new File(context.getCacheDir(), "update.tmp").exists());
    // Serves the intact build again and clears any override.
    DistributionServer.serve(UPDATE);
    // The cases are a size one byte too large, one byte too small, an all-zero hash and a
    // versionCode of 25. The empty entry stands for an installed app whose signature no longer
    // matches the download.
    Object[][] listings = {{"sizeBytes", UPDATE.length() + 1}, {"sizeBytes", UPDATE.length() - 1},
        {"sha256", "0".repeat(64)}, {"versionCode", 25}, {}};
    for (Object[] field : listings) {
      DistributionServer.override.clear();
      if (field.length == 0) {
        // The installed app now carries a different signature, so even an intact, correctly listed
        // download must be refused.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("jp.alderel.kiosk").signatures =
            new Signature[] {new Signature(new byte[] {1, 2, 3})};
      } else {
        DistributionServer.override.put((String) field[0], field[1]);
      }
      after("アプリを更新");
      assertEquals(failed, after("ダウンロード"));
      assertFalse(new File(context.getCacheDir(), "update.tmp").exists());
      assertFalse(new File(context.getCacheDir(), "update.apk").exists());
    }
  }
}
