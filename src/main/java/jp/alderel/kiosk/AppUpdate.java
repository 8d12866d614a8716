/*
 * Checks a distribution server for a newer build of this app, downloads and verifies it, and hands
 * it to the Android package installer. check() fetches a small JSON metadata document on a
 * background thread and validates it against the running package. If the offered versionCode is
 * higher, it shows a confirmation dialog on the UI thread. Accepting queues download() on the same
 * worker, which streams the APK to a cache file while hashing it, checks the result and calls
 * install() on the UI thread. Progress reaches the caller through Listener, and the busy flag
 * keeps one update flow running at a time.
 */
package jp.alderel.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdate {
    /** The distribution server; the system property kiosk.update.base points it elsewhere. */
    private static final String BASE = System.getProperty("kiosk.update.base", "https://downloads.example/kenbaiki.cashier/download.php");
    private final Activity activity;
    private final Listener listener;
    /**
     * A single thread runs tasks in submission order, so a download queued from the dialog never
     * overlaps the check that produced it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by check and cleared by cancel, fail, the up-to-date path and install, so repeated taps
     * during a pending flow are ignored.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Volatile because close writes it on the UI thread while the worker loop and UI callbacks
     * read it.
     */
    private volatile boolean closed = false;

    interface Listener { void result(JSONObject data); }
    AppUpdate(Activity activity, Listener listener) { this.activity = activity; this.listener = listener; }

    /**
     * shutdownNow interrupts the worker, and download aborts at its next chunk and deletes its
     * temporary file.
     */
    void close() { closed = true; worker.shutdownNow(); }

    /**
     * Called from both the worker and UI threads, so the listener can receive results on either
     * one. Any exception from building the object or from the listener is swallowed.
     */
    void status(String message, boolean isBusy) {
        if (closed) return;
        try { JSONObject o = new JSONObject(); o.put("message", message); o.put("busy", isBusy); listener.result(o); } catch (Exception ignore) {}
    }

    /**
     * Redirects are not followed, so a 3xx response fails like any other non-200 code.
     * getResponseCode sends the request, so the returned connection already has its response.
     */
    private HttpURLConnection connect(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
        conn.setRequestProperty("Cache-Control", "no-cache");
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { conn.disconnect(); throw new IOException("配布サーバーを確認できません"); }
        return conn;
    }

    void check() {
        if (!busy.compareAndSet(false, true)) return;
        status("最新版を確認中…", true);
        worker.execute(() -> {
            try {
                HttpURLConnection conn = connect(BASE + "?update=1");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] b = new byte[2048]; int n;
                    // Aborts once the body passes 16 KiB, and the catch below reports it as a
                    // failed check.
                    while ((n = in.read(b)) != -1) { out.write(b, 0, n); if (out.size() > 16 * 1024) throw new IOException(); }
                } finally { conn.disconnect(); }
                JSONObject meta = new JSONObject(out.toString("UTF-8"));
                int code = meta.getInt("versionCode");
                String version = meta.getString("versionName");
                long size = meta.getLong("sizeBytes");
                String hash = meta.getString("sha256");
                // Rejects metadata for another package, a version name that is not three
                // dot-separated numbers (1.4.0 passes, 1.4 fails), a hash that is not 64 lowercase
                // hex digits, or a size outside 10000 to 30000000 bytes.
                if (!meta.getString("packageName").equals(activity.getPackageName()) ||
                    !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
                    !hash.matches("[a-f0-9]{64}") || size < 10000 || size > 30000000)
                    throw new IOException("配布情報が正しくありません");
                // An equal or lower versionCode ends the flow here without showing a dialog.
                if (code <= activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode) {
                    busy.set(false); status("最新版です（0.2.3）", false); return;
                }
                activity.runOnUiThread(() -> {
                    // The activity may have been closed while the request was running.
                    if (closed) return;
                    new AlertDialog.Builder(activity).setTitle("アプリを更新")
                        .setMessage("バージョン " + version + " をダウンロードします。商品設定は引き継がれます。最後にAndroidのインストール確認が表示されます。")
                        .setPositiveButton("ダウンロード", (d, w) -> worker.execute(() -> download(code, version, size, hash)))
                        .setNegativeButton("キャンセル", (d, w) -> cancel())
                        .setOnCancelListener(d -> cancel()).show();
                });
            } catch (Exception ex) { fail("更新を確認できませんでした。ネット接続と配布状況を確認して再度押してください。"); }
        });
    }

    private void cancel() { busy.set(false); status("更新をキャンセルしました", false); }
    private void fail(String message) { busy.set(false); status(message, false); }

    private void download(int code, String version, long size, String hash) {
        // Bytes go to update.tmp first, and update.apk is replaced only after every check passes,
        // so a partial download never takes the name the install URI uses.
        File tmp = new File(activity.getCacheDir(), "update.tmp"), apk = new File(activity.getCacheDir(), "update.apk");
        HttpURLConnection conn = null;
        try {
            status("ダウンロード中…", true);
            conn = connect(BASE + "?apk=1&v=" + version);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[32768]; int n;
                while ((n = in.read(buffer)) != -1) {
                    if (closed || Thread.currentThread().isInterrupted()) throw new IOException();
                    // Stops as soon as the stream exceeds the declared size. With sizeBytes 20000,
                    // a 20001st byte aborts the download.
                    total += n; if (total > size) throw new IOException();
                    digest.update(buffer, 0, n); out.write(buffer, 0, n);
                }
            } finally { if (conn != null) conn.disconnect(); }
            StringBuilder actual = new StringBuilder();
            // The value b & 255 maps a signed byte to 0–255, so -1 prints as "ff". Locale.ROOT and
            // %02x give lowercase ASCII hex that matches the checked hash format.
            for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 255));
            // The loop only guards the upper bound, so a short file is caught here.
            if (total != size || !hash.equals(actual.toString())) throw new IOException();
            // The downloaded APK must be a newer build of this package signed with the same certificates.
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(tmp.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // The installed versionCode is read again in case another install happened after
            // check. Arrays.equals compares the signature arrays element by element.
            if (archive == null || !activity.getPackageName().equals(archive.packageName) || archive.versionCode != code ||
                code <= installed.versionCode || archive.signatures == null || !Arrays.equals(archive.signatures, installed.signatures)) throw new IOException();
            // A leftover update.apk from an earlier run must go first; if it cannot be deleted,
            // the update fails instead of installing the old file.
            if (apk.exists() && !apk.delete()) throw new IOException();
            if (!tmp.renameTo(apk)) throw new IOException();
            activity.runOnUiThread(() -> install());
        } catch (Exception ex) { tmp.delete(); fail("更新ファイルを取得・検証できませんでした。現在のアプリはそのまま使えます。再度お試しください。"); }
    }

    private void install() {
        if (closed) return;
        // Released before the installer or settings screen opens, so pressing update again after
        // granting permission repeats the whole check and download.
        busy.set(false);
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            status("インストール許可が必要です。許可後、更新ボタンをもう一度押してください。", false);
            new AlertDialog.Builder(activity).setTitle("アプリ更新の許可")
                .setMessage("Android設定で、このアプリからのインストールを許可してください。戻った後、もう一度「アプリを更新」を押してください。")
                .setPositiveButton("設定を開く", (d, w) -> {
                    // Opens the per-app install-permission page for this package.
                    try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }
                    catch (Exception ex) { fail("端末の設定からアプリのインストール許可を確認してください。"); }
                }).setNegativeButton("キャンセル", null).show();
            return;
        }
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The path segment update.apk matches the file that download renames into the cache
            // directory.
            install.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk"), "application/vnd.android.package-archive");
            // This flag lets the installer read the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            status("Androidの画面でインストールを押してください。完了後にアプリを開いてください。", false);
        } catch (Exception ex) { fail("インストール画面を開けませんでした。"); }
    }
}
