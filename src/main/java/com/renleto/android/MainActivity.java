/*
 * Main screen of a Flutter app that answers one method channel for the Flutter side: deep links, a
 * document picker, notification permission, a QR scanner, and chunked file reads and download
 * writes. Requests that finish later keep their ResultCallback in a field until onActivityResult
 * or onRequestPermissionsResult answers and clears it. Stream work runs on a cached thread pool.
 * Open streams sit in two concurrent maps keyed by random UUID strings, so callers open a stream,
 * then write or read with the returned id, then close it. onDestroy closes whatever is still open
 * and shuts the pool down.
 */
package com.renleto.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import standin.QrScannerActivity;
import unnamed.BaseActivity;
import unnamed.DownloadTarget;
import unnamed.FlutterEngine;
import unnamed.MethodBridge;
import unnamed.NexusVpnPlugin;
import unnamed.NotificationAccess;
import unnamed.PermissionUtil;
import unnamed.ResultCallback;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * These request codes tell the picker, the QR scanner and the permission prompt apart in the
     * result callbacks, so the three values must stay distinct.
     */
    private static final int REQ_FILE_PICK = 9101;
    private static final int REQ_NOTIF_PERMISSION = 9103;
    private static final int REQ_QR_SCAN = 9102;
    /**
     * Each callback field holds at most one pending reply. A second request made before the first
     * returns replaces the stored callback, and only the newer one is answered.
     */
    public ResultCallback filePickCallback;
    public ResultCallback permissionCallback;
    public ResultCallback qrScanCallback;
    public MethodBridge webBridge;
    /**
     * Holds a deep link that came with the launch intent, or arrived while the channel did not
     * exist yet. getPendingLink hands it out once and then clears it.
     */
    public String pendingLink = null;
    /**
     * A cached pool runs tasks in parallel, so stream operations sent back to back may run
     * concurrently.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Maps an id from openFile to its InputStream, while outputStreams maps an id from
     * openDownload to its DownloadTarget. Both are concurrent maps because pool threads and
     * onDestroy on the main thread both use them.
     */
    public final ConcurrentHashMap inputStreams = new ConcurrentHashMap();
    public final ConcurrentHashMap outputStreams = new ConcurrentHashMap();

    /**
     * Returns the full Uri string only for a VIEW intent whose data is an https Uri on one fixed
     * host with a path starting with "/r/", and null otherwise. A null path is treated as empty,
     * so it gives null, and so does a path such as "/x/1".
     */
    public static String extractDeepLink(Intent intent) {
        Uri data;
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.VIEW") && (data = intent.getData()) != null && Intrinsics.areEqual(data.getScheme(), "https") && Intrinsics.areEqual(data.getHost(), "links.examplesoft.example")) {
            String path = data.getPath();
            if (StringsKt.startsWith(path != null ? path : "", "/r/", false)) {
                return data.toString();
            }
        }
        return null;
    }

    /**
     * If the app-level notification switch is off, this returns false on every API level. Below
     * API 33 that switch alone decides, because the POST_NOTIFICATIONS runtime permission is only
     * checked from 33 on.
     */
    public final boolean canPostNotifications() {
        if (!new NotificationAccess(this).manager.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        return PermissionUtil.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 29 and up, inserts a pending MediaStore Downloads row and opens it for writing. The
     * returned path is the display string "Downloads/" plus the name, and the Uri is kept so
     * closeDownload can clear the pending flag. Below 29 it writes straight to a file in the
     * public Downloads directory, and the Uri is null.
     */
    public final DownloadTarget openDownloadStream(String name, String mimeType) throws FileNotFoundException {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", name);
            contentValues.put("mime_type", mimeType);
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            // The item stays pending until closeDownload sets is_pending back to 0.
            contentValues.put("is_pending", 1);
            Uri insert = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            if (insert == null) {
                throw new IllegalStateException("MediaStore Downloads kaydı oluşturulamadı.");
            }
            OutputStream openOutputStream = getContentResolver().openOutputStream(insert);
            if (openOutputStream != null) {
                return new DownloadTarget(openOutputStream, "Downloads/".concat(name), insert);
            }
            throw new IllegalStateException("MediaStore çıkış akışı açılamadı.");
        }
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The mkdirs result is ignored, so an existing directory is fine. On this path an existing
        // file with the same name is overwritten by FileOutputStream.
        externalStoragePublicDirectory.mkdirs();
        File file = new File(externalStoragePublicDirectory, name);
        String absolutePath = file.getAbsolutePath();
        Objects.requireNonNull(absolutePath);
        return new DownloadTarget(new FileOutputStream(file), absolutePath, null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            String name;
            ResultCallback callback;
            String displayName;
            super.onActivityResult(requestCode, resultCode, intent);
            if (requestCode == REQ_FILE_PICK) {
                callback = this.filePickCallback;
                this.filePickCallback = null;
                if (callback != null) {
                    // A cancel, or a result without data, replies null.
                    if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                        Uri data = intent.getData();
                        // The name falls back to "dosya" when the cursor is null or empty, or the
                        // display-name column is missing or null. The size stays 0 when its column
                        // is missing or null.
                        String[] columns = {"_display_name", "_size"};
                        long length = 0;
                        long size = 0;
                        Cursor query = getContentResolver().query(data, columns, null, null, null);
                        if (query != null) {
                            try {
                                if (query.moveToFirst()) {
                                    int columnIndex = query.getColumnIndex("_display_name");
                                    if (columnIndex >= 0 && (displayName = query.getString(columnIndex)) != null) {
                                        name = displayName;
                                    } else {
                                        name = "dosya";
                                    }
                                    int columnIndex2 = query.getColumnIndex("_size");
                                    if (columnIndex2 >= 0 && !query.isNull(columnIndex2)) {
                                        size = query.getLong(columnIndex2);
                                    }
                                } else {
                                    name = "dosya";
                                }
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(query, th);
                                throw th;
                            }
                            query.close();
                        } else {
                            name = "dosya";
                        }
                        // When the provider reports no size, the descriptor length is used
                        // instead. For example, a provider size of 0 with a descriptor length of
                        // 2048 gives sizeBytes 2048. A null descriptor leaves the size at 0, and
                        // an unknown length (AssetFileDescriptor.UNKNOWN_LENGTH, -1) is passed on
                        // as is.
                        if (size <= 0) {
                            AssetFileDescriptor openAssetFileDescriptor = getContentResolver().openAssetFileDescriptor(data, "r");
                            if (openAssetFileDescriptor != null) {
                                try {
                                    length = openAssetFileDescriptor.getLength();
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(openAssetFileDescriptor, th);
                                    throw th;
                                }
                                openAssetFileDescriptor.close();
                            }
                            size = length;
                        }
                        String type = getContentResolver().getType(data);
                        // A missing MIME type is reported as the generic binary type.
                        if (type == null) {
                            type = "application/octet-stream";
                        }
                        // The reply map has the keys uri, name, sizeBytes and mimeType. The uri
                        // string is what openFile later parses.
                        Pair[] entries = new Pair[4];
                        entries[0] = new Pair("uri", data.toString());
                        entries[1] = new Pair("name", name);
                        entries[2] = new Pair("sizeBytes", Long.valueOf(size));
                        entries[3] = new Pair("mimeType", type);
                        callback.reply(MapsKt.mapOf(entries));
                        return;
                    }
                    callback.reply(null);
                    return;
                }
                return;
            } else if (requestCode == REQ_QR_SCAN) {
                callback = this.qrScanCallback;
                this.qrScanCallback = null;
                if (callback != null) {
                    // On RESULT_OK the "qr_value" extra is returned, or null when there is no
                    // intent or no such extra. A cancel also replies null.
                    if (resultCode == RESULT_OK) {
                        callback.reply(intent != null ? intent.getStringExtra("qr_value") : null);
                        return;
                    }
                    callback.reply(null);
                    return;
                }
                return;
            } else {
                return;
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws on its own, so this outer throw never runs. It only lets the
            // method end without returning.
            throw sneakyThrow(thrown);
        }
    }

    /** The app's start: registers the VPN plug-in and answers the app's own channel. */
    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        engine.add(new NexusVpnPlugin());
        // The channel name must match the one used on the Flutter side, and onNewIntent uses this
        // same bridge to push links.
        webBridge = new MethodBridge(engine.binding.messenger, "com.renleto.android/app");
        webBridge.setCallHandler((call, result) -> {
            // The method name is read from call.second, and unknown names get notImplemented.
            switch ((String) call.second) {
                case "getPendingLink":
                    String link = pendingLink;
                    pendingLink = null;
                    result.success(link);
                    return;
                case "pickFile":
                    // The reply comes later from onActivityResult. The picker allows any MIME type
                    // but only documents that can be opened as streams.
                    filePickCallback = result;
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_FILE_PICK);
                    return;
                case "requestNotificationPermission":
                    // Replies true at once if notifications can already be posted. On API 33 and
                    // up it shows the prompt and answers in onRequestPermissionsResult. Below 33
                    // there is no prompt to show, so the app-level switch being off replies false.
                    if (canPostNotifications()) {
                        result.success(true);
                    } else if (Build.VERSION.SDK_INT >= 33) {
                        permissionCallback = result;
                        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_NOTIF_PERMISSION);
                    } else {
                        result.success(false);
                    }
                    return;
                case "scanQr":
                    qrScanCallback = result;
                    startActivityForResult(new Intent(this, QrScannerActivity.class), REQ_QR_SCAN);
                    return;
                case "openDownload":
                    onExecutor(result, () -> {
                        // Returns id and path. The id must be passed to every writeDownload and to
                        // the final closeDownload.
                        DownloadTarget target = openDownloadStream(call.argument("name"), call.argument("mimeType"));
                        String id = UUID.randomUUID().toString();
                        outputStreams.put(id, target);
                        return MapsKt.mapOf(new Pair[]{new Pair("id", id), new Pair("path", target.path)});
                    });
                    return;
                case "writeDownload":
                    onExecutor(result, () -> {
                        ((DownloadTarget) outputStreams.get(call.argument("id"))).stream.write((byte[]) call.argument("bytes"));
                        return null;
                    });
                    return;
                case "closeDownload":
                    onExecutor(result, () -> {
                        // The entry is removed before closing, so the id cannot be used again. On
                        // API 29 and up, is_pending is then set to 0 to make the file final, and
                        // the path is returned.
                        DownloadTarget target = (DownloadTarget) outputStreams.remove(call.argument("id"));
                        target.stream.close();
                        if (target.uri != null) {
                            ContentValues values = new ContentValues();
                            values.put("is_pending", 0);
                            getContentResolver().update(target.uri, values, null, null);
                        }
                        return target.path;
                    });
                    return;
                case "openFile":
                    onExecutor(result, () -> {
                        // Opens the content Uri returned by pickFile and returns an id for
                        // readFile and closeFile.
                        InputStream input = getContentResolver().openInputStream(Uri.parse(call.argument("uri")));
                        String id = UUID.randomUUID().toString();
                        inputStreams.put(id, input);
                        return id;
                    });
                    return;
                case "readFile":
                    onExecutor(result, () -> {
                        // Reads up to size bytes into a new buffer and returns a copy trimmed to
                        // the bytes read, or null at end of stream. For example, with size 65536
                        // and 1000 bytes left it returns a 1000-byte array, then null on the next
                        // call. A short read does not mean the end; only null does, and a size of
                        // 0 gives an empty array.
                        byte[] buffer = new byte[(Integer) call.argument("size")];
                        int read = ((InputStream) inputStreams.get(call.argument("id"))).read(buffer);
                        return read < 0 ? null : Arrays.copyOf(buffer, read);
                    });
                    return;
                case "closeFile":
                    onExecutor(result, () -> {
                        ((InputStream) inputStreams.remove(call.argument("id"))).close();
                        return null;
                    });
                    return;
                default:
                    result.notImplemented();
            }
        });
    }

    /** Runs stream work on executor and replies on the main thread. */
    private void onExecutor(ResultCallback result, Callable<Object> work) {
        executor.execute(() -> {
            try {
                // Any throwable becomes error code IO_ERROR. The message is the string "null" when
                // the throwable has no message.
                Object value = work.call();
                // Both success and error replies are posted back to the UI thread.
                runOnUiThread(() -> result.success(value));
            } catch (Throwable thrown) {
                runOnUiThread(() -> result.error("IO_ERROR", String.valueOf(thrown.getMessage()), null));
            }
        });
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The channel is created on every launch, so it exists before any notification is posted.
        createNotificationChannel();
        // A launch link is stored rather than sent, and the Flutter side fetches it with
        // getPendingLink.
        String extractDeepLink = extractDeepLink(getIntent());
        if (extractDeepLink != null) {
            this.pendingLink = extractDeepLink;
        }
    }

    @Override
    public final void onDestroy() {
        // Close failures are swallowed so one bad stream does not stop the rest from closing.
        // Downloads closed here keep is_pending at 1, because only closeDownload clears it.
        Iterator it = this.inputStreams.values().iterator();
        while (it.hasNext()) {
            try {
                ((InputStream) it.next()).close();
            } catch (Throwable th) {
            }
        }
        this.inputStreams.clear();
        Iterator it2 = this.outputStreams.values().iterator();
        while (it2.hasNext()) {
            try {
                ((DownloadTarget) it2.next()).stream.close();
            } catch (Throwable th2) {
            }
        }
        this.outputStreams.clear();
        // shutdown lets tasks already queued finish but accepts no new ones.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent rather than the launch
        // one.
        setIntent(intent);
        String extractDeepLink = extractDeepLink(intent);
        if (extractDeepLink == null) {
            return;
        }
        // With the channel set up, the link is pushed at once as "onLink". Otherwise it is stored
        // the same way as a launch link.
        MethodBridge bridge = this.webBridge;
        if (bridge != null) {
            bridge.invokeMethod("onLink", extractDeepLink, null);
        } else {
            this.pendingLink = extractDeepLink;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ResultCallback callback;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_NOTIF_PERMISSION && (callback = this.permissionCallback) != null) {
            this.permissionCallback = null;
            boolean granted = true;
            // An empty grantResults array, as from an interrupted request, gives false. A granted
            // permission also gives false while the app-level switch is off, because
            // canPostNotifications is checked again.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || !canPostNotifications()) {
                granted = false;
            }
            callback.reply(Boolean.valueOf(granted));
        }
    }

    public final void createNotificationChannel() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Skipped when the channel already exists, so settings the user changed on it stay.
        if (notificationManager.getNotificationChannel("pegasus_mail") == null) {
            NotificationChannel notificationChannel = new NotificationChannel("pegasus_mail", "Pegasus E-posta", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Yeni Examplesoft Pegasus e-posta bildirimleri");
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so no ClassCastException happens and the original
        // throwable propagates unchanged.
        throw (T) thrown;
    }
}
