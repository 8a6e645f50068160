/*
 * Tests the activity's channel handlers under Robolectric. Each test launches MainActivity by a
 * deep link, plays the Dart side through activity.messenger, and checks reply arrays whose first
 * element is the outcome and whose second is the result. Replies that wait on another activity or
 * on a permission are completed by feeding results through Robolectric's shadows. The shadow
 * content resolver supplies the streams for downloads and opened files, and the Docs provider
 * serves the metadata of a picked document.
 */
package com.renleto.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.QrScannerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP = "com.renleto.android/app";
    private static final String LINK = "https://links.examplesoft.example/r/abc";

    /**
     * setup() runs create through resume, so the VIEW intent is the launch intent that the pending
     * link comes from.
     */
    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A Dart-side call; the main looper runs while it waits, as replies come back on it. */
    static Object[] call(MainActivity activity, String channel, String method, Object args) throws Exception {
        CompletableFuture<Object[]> reply = activity.messenger.invoke(channel, method, args);
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
        // round. get then waits one more second and throws TimeoutException if no reply came.
        for (int i = 0; i < 500 && !reply.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return reply.get(1, TimeUnit.SECONDS);
    }

    static Object[] app(MainActivity activity, String method, Object... keysAndValues) throws Exception {
        Map<String, Object> args = new HashMap<>();
        // Pairs alternating keys and values: ("id", 3, "size", 3) gives {id=3, size=3}. An odd
        // count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return call(activity, APP, method, args);
    }

    @Test
    public void launchLinkIsHandedOutOnceAndLaterLinksGoOutAsOnLink() throws Exception {
        MainActivity activity = launch();
        assertArrayEquals(new Object[]{"success", LINK}, call(activity, "com.renleto.android/app", "getPendingLink", null));
        // The launch link is handed out once, and a second ask gets null.
        assertArrayEquals(new Object[]{"success", null}, call(activity, "com.renleto.android/app", "getPendingLink", null));
        // A link that arrives while the activity runs goes to Dart as an onLink call. Element 1 of
        // a recorded call is its method name.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "2")));
        assertEquals("onLink", activity.messenger.dartCalls.get(0)[1]);
        // An unknown method answers notImplemented with no result element.
        assertArrayEquals(new Object[]{"notImplemented"}, call(activity, "com.renleto.android/app", "nope", null));
    }

    @Test
    public void devicePublicKeyIsMadeOnceAndKept() throws Exception {
        MainActivity activity = launch();
        Object[] first = call(activity, "com.renleto.nexus_engine/methods", "getOrCreateDevicePublicKey", null);
        assertEquals("success", first[0]);
        assertNotNull(first[1]);
        // Equal replies on the second call show that the key was kept rather than made again.
        assertArrayEquals(first, call(activity, "com.renleto.nexus_engine/methods", "getOrCreateDevicePublicKey", null));
    }

    @Test
    public void downloadIsWrittenThenPublished() throws Exception {
        MainActivity activity = launch();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The test expects the download's insert to get row 1 of MediaStore Downloads, so bytes
        // written there end up in saved.
        Uri entry = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(activity.getContentResolver()).registerOutputStream(entry, saved);
        Map<?, ?> opened = (Map<?, ?>) app(activity, "openDownload", "name", "notes.txt", "mimeType", "text/plain")[1];
        assertEquals("Downloads/notes.txt", opened.get("path"));
        app(activity, "writeDownload", "id", opened.get("id"), "bytes", "hello".getBytes());
        // closeDownload returns the same path, and the bytes are checked only after it.
        assertArrayEquals(new Object[]{"success", "Downloads/notes.txt"}, app(activity, "closeDownload", "id", opened.get("id")));
        assertEquals("hello", saved.toString());
        // The first update must set is_pending to 0, which makes the MediaStore entry visible to
        // other apps.
        ContentValues cleared = shadowOf(activity.getContentResolver()).getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) cleared.getAsInteger("is_pending"));
    }

    @Test
    public void fileIsReadInPiecesUntilItsEnd() throws Exception {
        MainActivity activity = launch();
        Uri picked = Uri.parse("content://docs/picked.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("hello".getBytes()));
        Object id = app(activity, "openFile", "uri", picked.toString())[1];
        // Reads of size 3 over five bytes give three bytes, then the two left, then null at the
        // end of the stream.
        assertArrayEquals("hel".getBytes(), (byte[]) app(activity, "readFile", "id", id, "size", 3)[1]);
        assertArrayEquals("lo".getBytes(), (byte[]) app(activity, "readFile", "id", id, "size", 3)[1]);
        assertNull(app(activity, "readFile", "id", id, "size", 3)[1]);
        assertArrayEquals(new Object[]{"success", null}, app(activity, "closeFile", "id", id));
    }

    /** A document provider holding one picked file. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the _display_name and _size columns whatever projection is asked for. The
            // pick reply's name and sizeBytes come from this row.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{"notes.txt", 5L});
            return cursor;
        }
        /**
         * getType supplies the mimeType that the pick reply reports.
         */
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedFileAndScannedTextAreAnswered() throws Exception {
        MainActivity activity = launch();
        Robolectric.setupContentProvider(Docs.class, "docs");
        CompletableFuture<Object[]> pick = activity.messenger.invoke(APP, "pickFile", null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers the picker's result to the activity as though the picker had finished, which
        // completes pick.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        Map<?, ?> picked = (Map<?, ?>) pick.get(1, TimeUnit.SECONDS)[1];
        assertEquals("content://docs/7", picked.get("uri"));
        assertEquals("notes.txt", picked.get("name"));
        // The size arrives as a Long, so 5L is compared and not a boxed int.
        assertEquals(5L, picked.get("sizeBytes"));
        assertEquals("text/plain", picked.get("mimeType"));

        CompletableFuture<Object[]> scan = activity.messenger.invoke(APP, "scanQr", null);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanner answers through the qr_value extra.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("qr_value", "nexus://peer"));
        assertArrayEquals(new Object[]{"success", "nexus://peer"}, scan.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void cancelledPickAndScanAnswerNull() throws Exception {
        MainActivity activity = launch();
        CompletableFuture<Object[]> pick = activity.messenger.invoke(APP, "pickFile", null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is the system document opener.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A cancelled pick answers success with a null result, not an error.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{"success", null}, pick.get(1, TimeUnit.SECONDS));

        CompletableFuture<Object[]> scan = activity.messenger.invoke(APP, "scanQr", null);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanner screen built from the same intent finishes during setup. Its result code and
        // data are then passed back to the waiting call.
        QrScannerActivity screen = Robolectric.buildActivity(QrScannerActivity.class, scanner).setup().get();
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(scanner, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertArrayEquals(new Object[]{"success", null}, scan.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void notificationPermissionAnswersFalseWhenDeniedAndTrueWhenGranted() throws Exception {
        MainActivity activity = launch();
        // With the permission denied, the call has to ask for it, so a request is recorded.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CompletableFuture<Object[]> asked = activity.messenger.invoke(APP, "requestNotificationPermission", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result has to come back with this request code to reach the waiting call.
        assertEquals(9103, request.requestCode);
        // Robolectric shows no dialog, so the denial is fed in by hand.
        activity.onRequestPermissionsResult(9103, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new Object[]{"success", false}, asked.get(1, TimeUnit.SECONDS));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, the same call answers true with no result fed in.
        assertArrayEquals(new Object[]{"success", true}, call(activity, APP, "requestNotificationPermission", null));
    }
}
