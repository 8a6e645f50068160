/*
 * Connects the host engine's method and event channels to the Android VPN service. Method calls
 * start or stop the tunnel, switch the DNS mode while connected, and store or clear quick-tile
 * credentials in encrypted preferences; the event stream forwards tunnel status.
 * onAttachedToEngine must run first, because it sets appContext, which almost every handler reads
 * and which throws when it is unset. A "connect" call can pause on the system VPN consent prompt,
 * in which case its result and arguments are parked and finished in onActivityResult. State shared
 * with code outside the plugin goes through QuickConnectDelegate statics and SessionStore.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import com.renleto.nexus_engine.NexusVpnService;

import java.util.HashSet;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class NexusVpnPlugin implements EnginePlugin, MethodHandler, EventStreamHandler, ActivityAwarePlugin, ActivityResultHandler {
    /**
     * Set in onAttachedToEngine; every read below checks for null and throws through
     * throwUninitialized instead of continuing.
     */
    public Context appContext;
    public BaseActivity activity;
    public MethodBridge methodChannel;
    public ChannelObject eventChannel;
    /**
     * Coroutine that feeds the event stream; onListen cancels any previous one first, so at most
     * one runs at a time.
     */
    public JobRef vpnJob;
    /**
     * Runs on the main immediate dispatcher under its own ScopeJob; onDetachedFromEngine cancels
     * the whole scope.
     */
    public final ServiceScope scope = ScopeUtils.create(CoroutineUtils.plus(new ScopeJob(), MainDispatcherHolder.dispatcher.immediate));
    /**
     * Hold a "connect" call while it waits for the consent prompt; a later "connect" during the
     * prompt overwrites both fields.
     */
    public ResultCallback pendingResult;
    public Map pendingArgs;
    public ActivityBinding activityBinding;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 44300 is the request code of the VPN permission prompt started in "connect"
        if (requestCode != 44300) return false;
        // Both fields are read and cleared before acting, so a repeated callback with the same
        // code finds nothing left to reuse.
        ResultCallback result = pendingResult;
        Map args = pendingArgs;
        pendingResult = null;
        pendingArgs = null;
        // The tunnel starts only on approval with arguments still present; a cancel, or lost
        // arguments, is reported as denial. Both branches return true, which claims the request
        // code.
        if (resultCode == Activity.RESULT_OK && args != null) {
            startVpn(args);
            if (result != null) result.success(null);
        } else {
            if (result != null) result.error("VPN_PERMISSION_DENIED", "Kullanıcı Android VPN iznini reddetti.", null);
        }
        return true;
    }

    /**
     * Records the config and peer in QuickConnectDelegate, saves the peer in SessionStore, then
     * asks the VPN service to connect through a CONNECT action intent.
     */
    public void startVpn(Map args) {
        QuickConnectDelegate.lastConfig = args;
        Object peerId = args.get("peerId");
        // Only a String peerId is kept; an Integer such as 42, or a missing key, leaves
        // activePeerId null.
        QuickConnectDelegate.activePeerId = peerId instanceof String ? (String) peerId : null;
        Context context = appContext;
        if (context == null) {
            KotlinSupport.throwUninitialized("appContext");
            throw null;
        }
        new SessionStore(context, 0).setActivePeerId(QuickConnectDelegate.activePeerId);
        Context cxt = appContext;
        if (cxt == null) {
            KotlinSupport.throwUninitialized("appContext");
            throw null;
        }
        Intent intent = new Intent(cxt, (Class<?>) NexusVpnService.class);
        intent.setAction("com.renleto.nexus_engine.CONNECT");
        cxt = appContext;
        if (cxt == null) {
            KotlinSupport.throwUninitialized("appContext");
            throw null;
        }
        // A foreground start is used here; Android requires a service started this way to call
        // startForeground promptly.
        cxt.startForegroundService(intent);
    }

    @Override
    public void onMethodCall(ChannelObject call, ResultCallback result) {
        // call.second carries the method name and call.first carries the arguments.
        switch ((String) call.second) {
            case "connect": {
                Object args = call.first;
                // Anything other than a Map, such as null or a list, is rejected with an empty
                // error code.
                Map argsMap = args instanceof Map ? (Map) args : null;

                if (argsMap == null) {
                    result.error("", "Geçersiz tünel yapılandırması.", null);
                    return;
                } else {
                    Context context = appContext;
                    if (context == null) {
                        KotlinSupport.throwUninitialized("appContext");
                        throw null;
                    } else {
                        // prepare returns null when the app already holds VPN consent, so the
                        // tunnel starts at once; otherwise the intent it returns opens the system
                        // consent dialog.
                        Intent intent = VpnService.prepare(context);
                        if (intent != null) {
                            Activity currentActivity = activity;
                            // Without an attached activity, the consent dialog cannot be shown.
                            if (currentActivity == null) {
                                result.error("NO_ACTIVITY", "VPN izni için aktif ekran gerekiyor.", null);
                                return;
                            } else {
                                // This result is answered later in onActivityResult, not in this
                                // method.
                                pendingResult = result;
                                pendingArgs = argsMap;
                                currentActivity.startActivityForResult(intent, 44300);
                                return;
                            }
                        }
                        startVpn(argsMap);
                        result.success(null);
                        return;
                    }
                }
            }
            case "disconnect": {
                // The active peer is cleared in memory and in storage whether or not a tunnel is
                // up.
                QuickConnectDelegate.activePeerId = null;
                Context context = appContext;
                if (context == null) {
                    KotlinSupport.throwUninitialized("appContext");
                    throw null;
                }
                new SessionStore(context, 0).setActivePeerId(null);
                // While connected, the service receives a DISCONNECT action; otherwise a
                // disconnected status is published directly, so listeners still get a final state.
                if (QuickConnectDelegate.connected.get()) {
                    Context context2 = appContext;
                    if (context2 == null) {
                        KotlinSupport.throwUninitialized("appContext");
                        throw null;
                    }
                    Intent intent = new Intent(context2, (Class<?>) NexusVpnService.class);
                    intent.setAction("com.renleto.nexus_engine.DISCONNECT");
                    Context context3 = appContext;
                    if (context3 == null) {
                        KotlinSupport.throwUninitialized("appContext");
                        throw null;
                    } else {
                        context3.startService(intent);
                    }
                } else {
                    // The status carries zero counters and null remaining fields.
                    QuickConnectDelegate.publish(new TunnelStatus("disconnected", 0L, 0L, 0L, 0L, 0L, null, null, null, null, null, 2046));
                }
                result.success(null);
                return;
            }
            case "getOrCreateDevicePublicKey": {
                // Any Throwable from opening the store or loading the key pair becomes a KEY_ERROR
                // carrying its message.
                try {
                    Context context = appContext;
                    if (context == null) {
                        KotlinSupport.throwUninitialized("appContext");
                        throw null;
                    } else {
                        SessionStore store = new SessionStore(context, 0);
                        result.success((String) store.loadKeyPair().publicKey);
                        return;
                    }
                } catch (Throwable t) {
                    result.error("KEY_ERROR", t.getMessage(), null);
                    return;
                }
            }
            case "syncQuickTileAuth": {
                String str = (String) call.argument("apiOrigin");
                // Falls back to a built-in origin when none is given; a missing version code
                // becomes 1.
                String apiOrigin = str == null ? "https://api.vendor.example" : str;

                Number num = (Number) call.argument("appVersionCode");
                int versionCode = num != null ? num.intValue() : 1;
                String access = (String) call.argument("accessToken");
                String refresh = (String) call.argument("refreshToken");

                // A missing or blank access token keeps the previous one; the token is held only
                // in memory here, not in the preferences.
                if (access != null && !StringsKt.isBlank(access)) {
                    QuickConnectDelegate.accessToken = access;
                }
                Context context = appContext;
                if (context == null) {
                    KotlinSupport.throwUninitialized("appContext");
                    throw null;
                }
                Context applicationContext = context.getApplicationContext();
                // Lazily create the shared encrypted preferences
                EncryptedPrefs prefs = SessionStore.cachedPrefs;
                // Double-checked creation: the cache is read again inside prefsLock, so two
                // concurrent first calls build only one preferences instance.
                if (prefs == null) {
                    synchronized (SessionStore.prefsLock) {
                        prefs = SessionStore.cachedPrefs;
                        if (prefs == null) {
                            KeyGenBuilder keySpec = new KeyGenBuilder();
                            applicationContext.getApplicationContext();
                            keySpec.useDefaultScheme();
                            prefs = SessionStore.cachedPrefs = EncryptedPrefs.create(applicationContext, "ns_nexus_keystore", MasterKeyHelper.build(keySpec));
                        }
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                String origin = StringsKt.trimEnd(apiOrigin, new char[]{'/'});
                EncryptedPrefsEditor prefsEditor = (EncryptedPrefsEditor) editor;
                prefsEditor.putString("quick_api_origin", origin);
                // The version is clamped to at least 1, so 0 or -5 is stored as 1.
                prefsEditor.putInt("quick_app_version_code", versionCode >= 1 ? versionCode : 1);
                // Storing a new refresh token resets the rotated flag, so readNativeAuthState will
                // not hand this same token back as rotated.
                if (refresh != null && !StringsKt.isBlank(refresh)) {
                    prefsEditor.putString("quick_refresh_token", refresh);
                    prefsEditor.putBoolean("quick_refresh_rotated", false);
                }
                // apply writes asynchronously, and the refresh steps below do not wait for it.
                prefsEditor.apply();
                Context context2 = appContext;
                if (context2 == null) {
                    KotlinSupport.throwUninitialized("appContext");
                    throw null;
                } else {
                    // After saving, the quick tile is asked to refresh and peer registration
                    // starts in the background.
                    SharedUtils.requestTileRefresh(context2);
                    Context context3 = appContext;
                    if (context3 == null) {
                        KotlinSupport.throwUninitialized("appContext");
                        throw null;
                    } else {
                        NexusPeers.INSTANCE.registerInBackground(context3);
                        result.success(null);
                        return;
                    }
                }
            }
            case "readNativeAuthState": {
                Context context = appContext;
                if (context == null) {
                    KotlinSupport.throwUninitialized("appContext");
                    throw null;
                }
                SessionStore store = new SessionStore(context, 0);
                // The refresh token is returned only while the rotated flag is true, and the flag
                // is then reset. A second call therefore gets null until the flag is set again.
                String str = store.prefs().getBoolean("quick_refresh_rotated", false) ? store.refreshToken() : null;
                if (str != null) {
                    EncryptedPrefsEditor o = (EncryptedPrefsEditor) store.prefs().edit();
                    o.putBoolean("quick_refresh_rotated", false);
                    o.apply();
                }
                // Either value in the returned map can be null.
                result.success(MapsKt.mapOf(new Pair[]{
                        new Pair("accessToken", QuickConnectDelegate.accessToken),
                        new Pair("rotatedRefreshToken", str)
                }));
                return;
            }
            case "updateDnsForMode": {
                // The mode is forwarded only while connected, defaulting to "direct"; when
                // disconnected the call still succeeds and does nothing.
                if (QuickConnectDelegate.connected.get()) {
                    String stringMode = (String) call.argument("mode");
                    if (stringMode == null) stringMode = "direct";

                    Context context = appContext;
                    if (context == null) {
                        KotlinSupport.throwUninitialized("appContext");
                        throw null;
                    }
                    Intent intent = new Intent(context, (Class<?>) NexusVpnService.class);
                    intent.setAction("com.renleto.nexus_engine.UPDATE_MODE");
                    intent.putExtra("mode", stringMode);
                    Context context2 = appContext;
                    if (context2 == null) {
                        KotlinSupport.throwUninitialized("appContext");
                        throw null;
                    } else {
                        context2.startService(intent);
                    }
                }
                result.success(null);
                return;
            }
            case "clearQuickTileAuth": {
                // Drops the in-memory token and clears the whole SessionStore, then refreshes the
                // tile so it reflects the signed-out state.
                QuickConnectDelegate.accessToken = null;
                Context context = appContext;
                if (context == null) {
                    KotlinSupport.throwUninitialized("appContext");
                    throw null;
                }
                new SessionStore(context, 0).clear();
                Context context2 = appContext;
                if (context2 == null) {
                    KotlinSupport.throwUninitialized("appContext");
                    throw null;
                } else {
                    SharedUtils.requestTileRefresh(context2);
                    result.success(null);
                    return;
                }
            }
            default: {
                // Any method name not listed above is answered with notImplemented.
                result.notImplemented();
                return;
            }
        }
    }

    /** Sends each new status to Flutter as a map while Flutter listens. */
    @Override
    public void onListen(Object arguments, EventSink events) {
        // Listening again replaces the old collector instead of adding a second one.
        if (vpnJob != null) vpnJob.cancel(null);
        vpnJob = CoroutineUtils.launch(scope, new VpnConnectRoutine(0, (StatusSubscriber) events::success), 3);
    }

    @Override
    public void onCancel(Object arguments) {
        // Stops forwarding status; the scope itself stays alive for later listens.
        if (vpnJob != null) vpnJob.cancel(null);
        vpnJob = null;
    }

    @Override
    public void onAttachedToEngine(EngineBinding binding) {
        Context context = binding.applicationContext;
        appContext = context;
        // The context is also published to QuickConnectDelegate for use outside the plugin.
        QuickConnectDelegate.appContext = context;
        Context ctx = appContext;
        if (ctx == null) {
            KotlinSupport.throwUninitialized("appContext");
            throw null;
        }
        // Prepare the secure store in the background when it is not ready yet
        if (SessionStore.cachedPrefs == null || SessionStore.keyInstance == null) {
            Context applicationContext = ctx.getApplicationContext();
            CoroutineUtils.launch(ScopeUtils.create(CoroutineDispatchers.BACKGROUND), new SecureStoreInitTask(applicationContext, null, 0), 3);
        }
        // The channel names must match the ones used on the calling side.
        methodChannel = new MethodBridge(binding.messenger, "com.renleto.nexus_engine/methods");
        methodChannel.setCallHandler(this);
        eventChannel = new ChannelObject(binding.messenger);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(EngineBinding binding) {
        // Unregisters both handlers, then cancels the stream job and the whole scope; this throws
        // if attach never ran.
        MethodBridge method = methodChannel;
        if (method == null) {
            KotlinSupport.throwUninitialized("methodChannel");
            throw null;
        }
        method.setCallHandler(null);
        ChannelObject event = eventChannel;
        if (event == null) {
            KotlinSupport.throwUninitialized("eventChannel");
            throw null;
        }
        event.setStreamHandler(null);
        JobRef vpn = vpnJob;
        if (vpn != null) vpn.cancel(null);
        ScopeUtils.cancel(scope);
    }

    @Override
    public void onAttachedToActivity(ActivityBinding binding) {
        // Assumes the concrete binding type; adding this object to its listener set is what routes
        // onActivityResult here.
        ActivityBindingImpl bindingImpl = (ActivityBindingImpl) binding;
        this.activity = (BaseActivity) bindingImpl.activity;
        activityBinding = binding;
        ((HashSet) bindingImpl.listeners).add(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // After this, "connect" reports NO_ACTIVITY whenever consent is needed, until an activity
        // attaches again.
        ActivityBinding binding = activityBinding;
        if (binding != null) {
            ((HashSet) ((ActivityBindingImpl) binding).listeners).remove(this);
        }
        activityBinding = null;
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
        // Reattaching repeats the full attach, including registering this object as a listener
        // again.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // A full detach uses the same cleanup as a configuration-change detach.
        onDetachedFromActivityForConfigChanges();
    }
}
