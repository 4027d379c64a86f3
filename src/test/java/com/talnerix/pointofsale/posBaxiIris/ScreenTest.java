/*
 * Robolectric tests of POSView's screen-level work: the certificate dialog, the back key, tablet
 * orientation and scale, log-folder cleanup and the logcat file, and restoring the WebView when
 * the activity is recreated. Each test starts the activity through PosHarness and then calls the
 * screen's hooks directly, such as the WebViewClient, onBackPressed, onRequestPermissionsResult
 * and the controller's recreate. It then checks the activity, the WebView shadow or the files on
 * emulated external storage.
 */
package com.talnerix.pointofsale.posBaxiIris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The screen's own jobs, driven through POSView's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void sslErrorShowsTheIssuerAndClosingEndsTheActivity() {
        PosHarness h = PosHarness.start();
        // The issuer's CN is "Rogue CA", and the dialog title is expected to end with exactly that
        // name.
        SslCertificate certificate = new SslCertificate("CN=pos.example.com", "CN=Rogue CA, O=Rogue", "", "");
        // Calls the WebViewClient that the activity registered directly, with an
        // untrusted-certificate error for the app's host.
        shadowOf(h.webView).getWebViewClient().onReceivedSslError(h.webView, new SslErrorHandler(),
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://pos.example.com/"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Certificate not trusted - Rogue CA", shadowOf(dialog).getTitle().toString());
        // After the positive button is clicked, the main looper must be idled before the activity
        // reports that it is finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void backKeyEndsTheRunningTaskAndFinishes() throws Exception {
        // A paired device exists before start, and getUnpairedBTDevices then starts a discovery
        // that stays open.
        PosHarness.pairDevice("00:11:22:33:44:55", "Terminal");
        PosHarness h = PosHarness.start();
        h.send("{\"methodName\":\"getUnpairedBTDevices\",\"callbackId\":\"r1\"}");
        // Polls for up to 5 s until discovery is running, so the back key arrives while the r1
        // task is still in progress.
        long end = System.currentTimeMillis() + 5000;
        while (!BluetoothAdapter.getDefaultAdapter().isDiscovering() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        h.activity.onBackPressed();
        assertTrue(h.activity.isFinishing());
        // Back must also end the open task, which answers r1 with "fail" within 5 s.
        assertEquals("fail", h.answer("r1", 5000).getString("result"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
    public void tabletTurnsLandscapeAndScalesTheWebViewToShowFullHeight() {
        PosHarness h = PosHarness.start();
        // The sw600dp qualifier makes this a tablet screen, and the activity asks for sensor
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, h.activity.getRequestedOrientation());
        // 768 dp wanted, 600 dp there: 768 / 600 = 1.28
        assertEquals(127, ((RecordingWebView) Shadow.extract(h.webView)).getInitialScale());
    }

    @Test
    public void startWithStoragePermissionDeletesLogsOlderThanFourDays() {
        // External storage has to be mounted for the log folder under getExternalStorageDirectory
        // to be usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File logs = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.talnerix.pointofsale.posBaxiIris/files/PosLogs");
        File day = new File(logs, "2024");
        day.mkdirs();
        long now = System.currentTimeMillis();
        // 86400000 ms is one day, so this file is five days old and sits in a subfolder; the
        // cleanup has to reach into subfolders.
        File old = file(new File(day, "logcat-old.txt"), now - 5 * 86400000L);
        // Three days old is inside the four-day limit, so this file must survive.
        File recent = file(new File(logs, "logcat-recent.txt"), now - 3 * 86400000L);

        // After launch without the storage permission, the old file is still there.
        PosHarness h = PosHarness.launch();
        assertTrue(old.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with the permission granted is what starts the cleanup after the first
        // launch.
        h.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // Recreates the deleted file with the same age. A later start with the permission already
        // granted must delete it at startup, without a permission callback.
        file(old, now - 5 * 86400000L);
        PosHarness.start();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void startWithALogFolderThatCannotBeListedLoadsThePage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File logs = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.talnerix.pointofsale.posBaxiIris/files/PosLogs");
        logs.getParentFile().mkdirs();
        assertTrue(logs.createNewFile()); // a file where the folder should be
        PosHarness h = PosHarness.start();
        // File.list on a plain file returns null, and the activity must still load the configured
        // appURL.
        assertEquals(h.activity.getString(R.string.appURL), h.loadedUrl());
    }

    @Test
    public void startWithStoragePermissionWritesTheLogFileThroughLogcat() throws Exception {
        PosHarness h = PosHarness.start();
        // no portName: a post error, logged under POS2020 and answered through the handler
        h.send("{\"methodName\":\"openDrawer\",\"callbackId\":\"e1\"}");
        h.answer("e1", 5000);
        // A line logged under tag Printer, which must show up in the log file in the form
        // "E/Printer: not found".
        Log.e("Printer", "not found");
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.talnerix.pointofsale.posBaxiIris/files/PosLogs");
        String[] text = new String[1];
        // Polls for up to 10 s until there is exactly one log file whose text holds the line,
        // keeping that text in text[0] for the checks below.
        h.waitFor(() -> logs.list().length == 1 && (text[0] = read(logs.listFiles()[0])).contains("E/Printer: not found"), 10000);
        // The file is named "logcat", then two digits, two digits and four digits joined by
        // dashes, then two pairs of digits joined by underscores, then ".txt".
        assertTrue(logs.list()[0].matches("logcat\\d\\d-\\d\\d-\\d{4}_\\d\\d_\\d\\d\\.txt"));
        assertTrue(text[0], text[0].contains("I/posBaxi: Task post error\n"));
        assertFalse(text[0], text[0].contains("POS2020"));
    }

    /**
     * Reads the whole file as UTF-8. I/O failures are rethrown unchecked, so this can be used
     * inside the waitFor lambda.
     */
    private static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Asserts that the file did not exist yet, then backdates it. The reuse of "old" after a
     * cleanup relies on that file having really been deleted.
     */
    private static File file(File file, long lastModified) {
        try {
            assertTrue(file.createNewFile());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        assertTrue(file.setLastModified(lastModified));
        return file;
    }

    @Test
    public void recreatedActivityRestoresTheWebViewInsteadOfLoadingTheUrl() throws Exception {
        PosHarness h = PosHarness.start();
        String url = h.loadedUrl();
        // the engine's history of the page
        shadowOf(h.webView).pushEntryToHistory(url);
        shadowOf(h.webView).pushEntryToHistory(url + "#sale");

        // The recreated activity gets a new WebView. The test expects it to come back at the
        // current history entry ("#sale") and not to reload appURL.
        POSView recreated = h.controller.recreate().get();
        WebView view = recreated.findViewById(R.id.webview);
        h.idle();
        assertEquals(url + "#sale", view.getUrl());
        // The restored URL is also the last one loaded into the new view's shadow.
        assertEquals(url + "#sale", shadowOf(view).getLastLoadedUrl());
    }
}
