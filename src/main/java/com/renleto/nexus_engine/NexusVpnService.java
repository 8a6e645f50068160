/*
 * Runs a foreground service that brings a WireGuard tunnel up and down through GoBackend, and when
 * the transport is "stealth_ws" it points WireGuard at a local StealthWsRelay. onStartCommand
 * dispatches on the intent action. Disconnects cancel pending jobs and clear the active peer;
 * quick connect and the default path post the foreground notification and launch a connect routine
 * on the service scope; mode updates rewrite DNS in the cached config and reconnect. startTunnel
 * turns a loosely typed config map into a WireGuard Config, publishes TunnelStatus updates to
 * QuickConnectDelegate and starts a monitor job. stopTunnel and onDestroy undo the shared state
 * held in connectJob, tunnelJob, stealthTunnel and connectedSinceMillis.
 */
package com.renleto.nexus_engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import unnamed.AppContextUtils;
import unnamed.ConfigRoutine;
import unnamed.CoroutineDispatchers;
import unnamed.CoroutineUtils;
import unnamed.DisconnectRoutine;
import unnamed.EncryptedPrefs;
import unnamed.ForegroundServiceCompat;
import unnamed.JobRef;
import unnamed.KeyGenBuilder;
import unnamed.KeyPair;
import unnamed.MasterKeyHelper;
import unnamed.NotificationCompatBuilder;
import unnamed.NotificationStyle;
import unnamed.QuickConnectDelegate;
import unnamed.QuickDisconnectRoutine;
import unnamed.RelayListener;
import unnamed.ScopeJob;
import unnamed.ScopeUtils;
import unnamed.ServiceFactory;
import unnamed.ServiceScope;
import unnamed.SessionStore;
import unnamed.StealthWsRelay;
import unnamed.TunnelHandle;
import unnamed.TunnelMonitorRoutine;
import unnamed.TunnelStatus;
import unnamed.VpnConnectRoutine;

/**
 * WireGuard (GoBackend) tünelini ve isteğe bağlı Stealth TLS rölesini yöneten ön plan servisi.
 */
public final class NexusVpnService extends Service {

    public static final int STABLE = 0;

    private static final String TAG = "NexusVpnService";
    /**
     * Id of the ongoing VPN notification, used by startForeground below API 29 and by later notify
     * calls that replace its text.
     */
    private static final int NOTIF_ID_VPN = 44301;
    /**
     * Id of the connection-lost alert, also used as the request code of its PendingIntent.
     */
    private static final int NOTIF_ID_ALERT = 44302;
    /**
     * Channel for the ongoing notification, created with low importance when missing.
     */
    private static final String VPN_CHANNEL_ID = "ns_nexus_vpn";
    /**
     * Separate high-importance channel so connection-lost alerts can interrupt, unlike the quiet
     * ongoing notification.
     */
    private static final String ALERT_CHANNEL_ID = "ns_nexus_alerts";

    /**
     * Action strings handled in onStartCommand; an intent with any other action, or no intent at
     * all, falls through to the default reconnect path.
     */
    private static final String A_UPDATE_MODE = "com.renleto.nexus_engine.UPDATE_MODE";
    private static final String A_QUICK_DISCONNECT = "com.renleto.nexus_engine.QUICK_DISCONNECT";
    private static final String A_QUICK_CONNECT = "com.renleto.nexus_engine.QUICK_CONNECT";
    private static final String A_DISCONNECT = "com.renleto.nexus_engine.DISCONNECT";

    /**
     * Every routine in this service is launched on this background scope, which onDestroy cancels.
     */
    public final ServiceScope scope =
        ScopeUtils.create(CoroutineUtils.plus(new ScopeJob(), CoroutineDispatchers.BACKGROUND));
    /**
     * Created on first access; each use casts the value to GoBackend.
     */
    public final Lazy backendHolder = LazyKt.lazy(new ServiceFactory(2, this));
    /**
     * The same handle is passed to every setState call, so UP and DOWN act on one tunnel.
     */
    public final TunnelHandle tunnelState = new TunnelHandle();
    /**
     * Monitor job started by startTunnel; it is cancelled before a replacement is launched and in
     * stopTunnel.
     */
    public JobRef tunnelJob = null;
    /**
     * Current connect or config routine; each new launch cancels the previous one first, so only
     * the latest is tracked.
     */
    public JobRef connectJob = null;
    /**
     * Zero means not connected; startTunnel sets it only when it is zero, so auto restarts keep
     * the first start time, and stopTunnel resets it.
     */
    public long connectedSinceMillis = 0;

    /**
     * Relay used only for the stealth_ws transport; closed and set to null on a non-stealth start,
     * on stop and on destroy.
     */
    public StealthWsRelay stealthTunnel = null;

    /**
     * Binding is not offered; clients control the service only through start intents.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Set before any branch so routines launched below can use it; onDestroy clears it.
        QuickConnectDelegate.appContext = getApplicationContext();

        // A null intent, which Android passes when restarting a sticky service, yields a null
        // action and takes the default path.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case A_DISCONNECT:
                    // Both jobs are cancelled before DisconnectRoutine runs so an in-flight
                    // connect or monitor does not race the teardown.
                    if (connectJob != null) connectJob.cancel(null);
                    if (tunnelJob != null) tunnelJob.cancel(null);
                    // The active peer is cleared both in memory and in SessionStore, so a later
                    // quick disconnect finds no peer here.
                    QuickConnectDelegate.activePeerId = null;
                    (new SessionStore(java.util.Objects.requireNonNull(getApplicationContext()), 0))
                        .setActivePeerId(null);
                    CoroutineUtils.launch(scope, new DisconnectRoutine(this, null), 3);
                    // Not sticky, so the system will not restart the service after this
                    // disconnect.
                    return START_NOT_STICKY;

                case A_QUICK_DISCONNECT:
                    if (connectJob != null) connectJob.cancel(null);
                    if (tunnelJob != null) tunnelJob.cancel(null);

                    // The peer id passed to QuickDisconnectRoutine is read from memory first, then
                    // from the encrypted store.
                    String quickPeerId = QuickConnectDelegate.activePeerId;
                    if (quickPeerId == null) {
                        // Bellekte yoksa son hızlı bağlantı peer'ı şifreli depodan okunur
                        Context appContext = java.util.Objects.requireNonNull(getApplicationContext());
                        Context baseContext = java.util.Objects.requireNonNull(appContext.getApplicationContext());
                        // Double-checked creation of the shared encrypted prefs: the cached value
                        // is re-read under prefsLock so two threads do not both create the
                        // "ns_nexus_keystore" store.
                        EncryptedPrefs prefs = SessionStore.cachedPrefs;
                        if (prefs == null) {
                            synchronized (SessionStore.prefsLock) {
                                prefs = SessionStore.cachedPrefs;
                                if (prefs == null) {
                                    KeyGenBuilder keyBuilder = new KeyGenBuilder();
                                    baseContext.getApplicationContext();
                                    keyBuilder.useDefaultScheme();
                                    prefs = SessionStore.cachedPrefs = EncryptedPrefs.create(baseContext,
                                        "ns_nexus_keystore", MasterKeyHelper.build(keyBuilder));
                                }
                            }
                        }
                        quickPeerId = prefs.getString("quick_active_peer_id", null);
                        // A blank stored value such as "  " is treated the same as a missing one.
                        if (quickPeerId == null || StringsKt.isBlank(quickPeerId)) quickPeerId = null;
                    }
                    // State is cleared only after the peer id was captured above, since the
                    // routine still needs it.
                    QuickConnectDelegate.activePeerId = null;
                    (new SessionStore(java.util.Objects.requireNonNull(getApplicationContext()), 0))
                        .setActivePeerId(null);
                    // Dropping lastConfig makes a later default start call stopSelf instead of
                    // reconnecting.
                    QuickConnectDelegate.lastConfig = null;
                    // Passing true publishes a "disconnected" status before the notification is
                    // removed and the routine is launched.
                    stopTunnel(true);
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    CoroutineUtils.launch(scope, new QuickDisconnectRoutine(quickPeerId, this, null, 7), 3);
                    return START_NOT_STICKY;

                case A_QUICK_CONNECT: {
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    // The channel must exist before startForeground can post on it, so it is
                    // created on first use.
                    if (nm.getNotificationChannel(VPN_CHANNEL_ID) == null) {
                        NotificationChannel ch = new NotificationChannel(VPN_CHANNEL_ID,
                            "Corvalia Nexus VPN", NotificationManager.IMPORTANCE_LOW);
                        nm.createNotificationChannel(ch);
                    }
                    startForegroundNotification("Stealth TLS bağlanıyor…");
                    // Connected is set and a "connecting" status is published before
                    // VpnConnectRoutine starts, so observers see progress immediately.
                    QuickConnectDelegate.connected.set(true);
                    QuickConnectDelegate.publish(new TunnelStatus("connecting", 0L, 0L, 0L, 0L, 0L,
                        null, null, null, "stealth_ws", "direct", 510));
                    if (connectJob != null) connectJob.cancel(null);
                    connectJob = CoroutineUtils.launch(scope, new VpnConnectRoutine(1, this), 3);
                    // Sticky, so the system may restart the service; a restart with a null intent
                    // then reconnects from lastConfig.
                    return START_STICKY;
                }
                case A_UPDATE_MODE: {
                    String mode = intent.getStringExtra("mode");
                    // A missing "mode" extra falls back to "direct".
                    if (mode == null) mode = "direct";
                    // Only the top level of lastConfig is copied here; the nested wireguard map is
                    // copied separately below.
                    Map<String, Object> cfg = QuickConnectDelegate.lastConfig != null
                        ? new LinkedHashMap<>(QuickConnectDelegate.lastConfig) : null;
                    // Without a cached config there is nothing to reconnect, so the request is
                    // ignored.
                    if (cfg == null) return START_STICKY;

                    String baseDnsStr = "1.1.1.1";
                    String extraDnsStr = "9.9.9.9";
                    List<String> nextDns = mode.equals("tor")
                        ? CollectionsKt.listOf("10.8.0.1")
                        : CollectionsKt.listOf(new String[]{baseDnsStr, extraDnsStr});
                    cfg.put("mode", mode);
                    cfg.put("dns", nextDns);
                    // startTunnel reads dns from the nested "wireguard" map when one exists, so
                    // the new list must also be written there or the top-level change would have
                    // no effect.
                    Object wg = cfg.get("wireguard");
                    Map<String, Object> wgMap = null;
                    if (wg instanceof Map<?, ?>) wgMap = (Map<String, Object>) wg;
                    if (wgMap != null) {
                        // A copy is written back so the nested map of the previous config object
                        // is not mutated.
                        Map<String, Object> wgCopy = new LinkedHashMap<>(wgMap);
                        wgCopy.put("dns", nextDns);
                        cfg.put("wireguard", wgCopy);
                    }
                    // Stored so a later default restart uses the new mode and DNS.
                    QuickConnectDelegate.lastConfig = cfg;
                    if (connectJob != null) connectJob.cancel(null);
                    connectJob = CoroutineUtils.launch(scope,
                        new ConfigRoutine(this, cfg, null, 4), 3);
                    return START_STICKY;
                }
            }
        }

        // Default path: the cached config is reused; with none, the service stops itself instead
        // of staying in the foreground with nothing to run.
        Map<String, Object> cfg = QuickConnectDelegate.lastConfig;
        if (cfg == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(VPN_CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(VPN_CHANNEL_ID,
                "Corvalia Nexus VPN", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        startForegroundNotification("Nexus VPN bağlanıyor…");
        QuickConnectDelegate.connected.set(true);
        if (connectJob != null) connectJob.cancel(null);
        // ConfigRoutine receives the cached map itself, not a copy.
        connectJob = CoroutineUtils.launch(scope, new ConfigRoutine(this, cfg, null, 5), 3);
        return START_STICKY;
    }

    /**
     * On API 34 and later the special-use service type is passed through the compat helper; on 29
     * to 33 the same helper variant gets type 0; below 29 plain startForeground is used with
     * NOTIF_ID_VPN.
     */
    public final void startForegroundNotification(String text) {
        int serviceTypeConst = 0;
        if (Build.VERSION.SDK_INT >= 34) {
            serviceTypeConst = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }
        Notification notif = buildNotification(text);
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundServiceCompat.startForegroundApi34(this, notif, serviceTypeConst);
        } else if (Build.VERSION.SDK_INT >= 29) {
            ForegroundServiceCompat.startForegroundApi29(this, notif, serviceTypeConst);
        } else {
            startForeground(NOTIF_ID_VPN, notif);
        }
    }

    /**
     * Builds the ongoing notification on the VPN channel with FLAG_ONGOING_EVENT; startTunnel
     * reposts it under NOTIF_ID_VPN to replace the text.
     */
    public final Notification buildNotification(String text) {
        NotificationCompatBuilder builder = new NotificationCompatBuilder(this, VPN_CHANNEL_ID);
        builder.contentTitle = NotificationCompatBuilder.fromText("Corvalia Nexus");
        builder.contentText = NotificationCompatBuilder.fromText(text);
        builder.notification.icon = android.R.drawable.ic_lock_lock;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT);
        return java.util.Objects.requireNonNull(builder.build());
    }

    // ── WireGuard tünel yaşam döngüsü ────────────────────────────────────────

    @SuppressWarnings({"unchecked", "null"})
    public final void startTunnel(Map<String, Object> config, boolean isAutoRestart) {
        String peerId = null;
        String transport = null;
        // Values of the wrong type are treated as missing, so transport defaults to "wireguard"
        // and mode to "direct".
        try {
            Object peerIdObj = config.get("peerId");
            peerId = peerIdObj instanceof String ? (String) peerIdObj : null;
            Object transportObj = config.get("transport");
            transport = transportObj instanceof String ? (String) transportObj : null;
            if (transport == null) transport = "wireguard";
            Object modeObj = config.get("mode");
            String mode = (modeObj instanceof String ? (String) modeObj : null);
            if (mode == null) mode = "direct";
            // The peer is recorded before the tunnel is built; the catch block clears it again if
            // any step fails.
            QuickConnectDelegate.activePeerId = peerId;
            (new SessionStore(java.util.Objects.requireNonNull(getApplicationContext()), 0))
                .setActivePeerId(peerId);

            QuickConnectDelegate.publish(new TunnelStatus(
                "connecting", 0L, 0L, 0L, 0L, 0L, null, null, peerId, transport, mode, 254));

            // A nested "wireguard" map is preferred; otherwise the WireGuard fields are read from
            // the top-level config itself.
            Object cfgObj = config.get("wireguard");
            Map<String, Object> cfg = null;
            if (cfgObj instanceof Map<?, ?>) {
                cfg = (Map<String, Object>) cfgObj;
            }
            if (cfg == null) cfg = config;

            // The client key pair comes from SessionStore; its privateKey is used below as a key
            // string.
            KeyPair keys = (new SessionStore(java.util.Objects.requireNonNull(getApplicationContext()), 0))
                .loadKeyPair();

            Object addrObj = cfg.get("addressCidr");
            String addressCidr = (addrObj instanceof String ? (String) addrObj : null);
            if (addressCidr == null) addressCidr = "10.8.0.2/32";
            String ipOnly = StringsKt.substringBefore(addressCidr, "/", addressCidr);

            Object mtuObj = cfg.get("mtu");
            // Any Number is accepted and truncated, so 1380.0 becomes 1380; otherwise 1420.
            int mtu = (mtuObj instanceof Number ? ((Number) mtuObj).intValue() : 1420);

            Object pubKeyObj = cfg.get("serverPublicKey");
            // Required fields: a missing key throws NullPointerException and a non-string throws
            // ClassCastException, and both end in the catch block as an "error" status.
            String serverPublicKey = (String) java.util.Objects.requireNonNull(pubKeyObj);
            Object psKeyObj = cfg.get("presharedKey");
            String presharedKey = (String) java.util.Objects.requireNonNull(psKeyObj);
            Object kaObj = cfg.get("persistentKeepaliveSec");
            // Keepalive interval in seconds, 25 unless the config gives a number.
            int keepalive = (kaObj instanceof Number ? ((Number) kaObj).intValue() : 25);

            Object dnsObj = cfg.get("dns");
            List<String> dnsList = null;
            if (dnsObj instanceof List<?>) {
                dnsList = (List<String>) dnsObj;
            }
            if (dnsList == null) dnsList = CollectionsKt.listOf(new String[]{"1.1.1.1", "9.9.9.9"});
            
            Object ipsObj = cfg.get("allowedIps");
            List<String> allowedIps = null;
            if (ipsObj instanceof List<?>) {
                allowedIps = (List<String>) ipsObj;
            }
            if (allowedIps == null) allowedIps = CollectionsKt.listOf("0.0.0.0/0");

            String endpoint;
            if (transport.equals("stealth_ws")) {
                StealthWsRelay relay = stealthTunnel;
                // An existing relay is reused on a normal start; an auto restart or a missing
                // relay closes the old one and builds a new one.
                if (isAutoRestart || relay == null) {
                    if (stealthTunnel != null) stealthTunnel.close();
                    stealthTunnel = null;
                    
                    Object stealthObj = config.get("stealth");
                    Map<String, Object> stealth = null;
                    if (stealthObj instanceof Map<?, ?>) {
                        stealth = (Map<String, Object>) stealthObj;
                    }
                    if (stealth == null) {
                        // The stealth transport cannot work without its settings, so this throws
                        // into the catch block below.
                        throw new IllegalStateException("Stealth TLS yapılandırması eksik.");
                    }
                    
                    Object targetObj = stealth.get("targetUdp");
                    String targetUdpStr = (targetObj instanceof String ? (String) targetObj : null);
                    if (targetUdpStr == null) targetUdpStr = "127.0.0.1:443";
                    String targetHost = StringsKt.substringBefore(targetUdpStr, ":", targetUdpStr);
                    Integer parsedPort = StringsKt.toIntOrNull(StringsKt.substringAfter(targetUdpStr, ":", "443"));
                    int targetPort = (parsedPort != null ? parsedPort.intValue() : 443);

                    Object urlObj = stealth.get("url");
                    // url, vlessUuid and both auth header fields are required, the same way as the
                    // keys above.
                    String url = (String) java.util.Objects.requireNonNull(urlObj);
                    Object uuidObj = stealth.get("vlessUuid");
                    String uuid = (String) java.util.Objects.requireNonNull(uuidObj);
                    Object apObj = stealth.get("authHeaderPeerId");
                    String ap = (String) java.util.Objects.requireNonNull(apObj);
                    Object atObj = stealth.get("authHeaderToken");
                    String at = (String) java.util.Objects.requireNonNull(atObj);

                    relay = new StealthWsRelay(url, uuid, ap, at, targetHost, targetPort, new RelayListener(3, this));
                    StealthWsRelay.start(relay);
                    stealthTunnel = relay;
                }
                // WireGuard's peer endpoint becomes the relay's local UDP socket on loopback.
                endpoint = "127.0.0.1:" + relay.udpSocket.getLocalPort();
            } else {
                // A leftover relay from an earlier stealth session is closed, and the endpoint
                // must come from the config.
                if (stealthTunnel != null) stealthTunnel.close();
                stealthTunnel = null;
                Object epObj = cfg.get("endpoint");
                endpoint = (String) java.util.Objects.requireNonNull(epObj);
            }

            // The interface below also excludes this app's own package from the tunnel, keeping
            // its own sockets, such as the relay's, outside it.
            String privateKeyB64 = (String) keys.privateKey;

            // --- WireGuard GoBackend Tanımlama ---
            Interface.Builder ifaceBuilder = new Interface.Builder()
                .parsePrivateKey(privateKeyB64)
                .addAddress(InetNetwork.parse(addressCidr))
                .setMtu(mtu)
                .excludeApplication(getApplicationContext().getPackageName());
            for (String dns : dnsList) {
                // Each DNS entry is resolved with InetAddress.getByName; an IP literal needs no
                // lookup, and an invalid entry throws into the catch block.
                addrObj = InetAddress.getByName(dns);
                ifaceBuilder.addDnsServer(java.util.Objects.requireNonNull((InetAddress) addrObj));
            }

            Peer.Builder peerBuilder = new Peer.Builder()
                .parsePublicKey(serverPublicKey)
                .parsePreSharedKey(presharedKey)
                .parseEndpoint(endpoint)
                .setPersistentKeepalive(keepalive);
            for (String ip : allowedIps) {
                // Each allowed IP must parse as a CIDR network or the whole start fails.
                peerBuilder.addAllowedIp(java.util.Objects.requireNonNull(InetNetwork.parse(ip)));
            }
            Interface iface = ifaceBuilder.build();
            Peer peer = peerBuilder.build();

            Config wgConfig = new Config.Builder()
                .setInterface(java.util.Objects.requireNonNull(iface))
                .addPeer(java.util.Objects.requireNonNull(peer))
                .build();

            Log.i(TAG, "Starting GoBackend tunnel transport=" + transport + " ip=" + ipOnly + " endpoint=" + endpoint);
            // A fresh start forces the tunnel DOWN first so UP applies the new config; errors are
            // ignored because the tunnel may not be up yet. Auto restarts skip this step.
            if (!isAutoRestart) {
                try { ((GoBackend) backendHolder.getValue()).setState(tunnelState, Tunnel.State.DOWN, null); }
                catch (Throwable ignore) {}
            }
            ((GoBackend) backendHolder.getValue()).setState(tunnelState, Tunnel.State.UP, wgConfig);

            // Kept from the first connect so uptime spans auto restarts.
            if (connectedSinceMillis == 0) connectedSinceMillis = System.currentTimeMillis();
            QuickConnectDelegate.connected.set(true);
            QuickConnectDelegate.publish(new TunnelStatus(
                "connected", 0L, 0L, 0L, 0L, 0L, ipOnly, null, peerId, transport, mode, 158));

            String transportLabel = transport.equals("stealth_ws") ? "Stealth TLS" : "WireGuard";
            String modeLabel = mode.equals("tor") ? "Tor" : "Doğrudan";
            String notifText = transportLabel + " · " + modeLabel + " · " + ipOnly;
            getSystemService(NotificationManager.class).notify(NOTIF_ID_VPN, buildNotification(notifText));

            // Any previous monitor is cancelled so only the monitor for the current tunnel runs.
            if (tunnelJob != null) tunnelJob.cancel(null);
            tunnelJob = CoroutineUtils.launch(scope,
                new TunnelMonitorRoutine(this, ipOnly, peerId, transport, mode, null), 3);

        } catch (Throwable failure) {
            Log.e(TAG, "Tunnel startup failed", failure);
            // A null or blank exception message is replaced with the default error text.
            String message = failure.getMessage();
            if (message != null) {
                if (StringsKt.isBlank(message)) message = null;
                if (message == null) message = "VPN başlatma hatası";
            } else {
                message = "VPN başlatma hatası";
            }
            QuickConnectDelegate.activePeerId = null;
            (new SessionStore(java.util.Objects.requireNonNull(getApplicationContext()), 0))
                .setActivePeerId(null);
            QuickConnectDelegate.publish(new TunnelStatus(
                "error", 0L, 0L, 0L, 0L, 0L, null, message, null, null, null, 1918));
            // Passing false keeps stopTunnel from publishing "disconnected" over the "error"
            // status just published.
            stopTunnel(false);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Stops the monitor, brings the backend DOWN ignoring errors, closes the relay and resets
     * uptime; only user-initiated stops publish "disconnected". connectJob and the foreground
     * state are left to the caller.
     */
    public final void stopTunnel(boolean userInitiated) {
        QuickConnectDelegate.connected.set(false);
        if (tunnelJob != null) tunnelJob.cancel(null);
        tunnelJob = null;
        try { ((GoBackend) backendHolder.getValue()).setState(tunnelState, Tunnel.State.DOWN, null); }
        catch (Throwable ignore) {}
        if (stealthTunnel != null) stealthTunnel.close();
        stealthTunnel = null;
        connectedSinceMillis = 0;
        if (userInitiated) {
            QuickConnectDelegate.publish(new TunnelStatus(
                "disconnected", 0L, 0L, 0L, 0L, 0L, null, null, null, null, null, 2046));
        }
    }

    public final void showConnectionLostAlert(String reason) {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            if (nm.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(ALERT_CHANNEL_ID,
                    "Nexus VPN Uyarıları", NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(ch);
            }
            // Tapping the alert opens the app's launch activity when one exists; without it the
            // alert has no content intent.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pi = null;
            if (launchIntent != null) {
                pi = PendingIntent.getActivity(this, NOTIF_ID_ALERT, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            NotificationCompatBuilder alertBuilder = new NotificationCompatBuilder(this, ALERT_CHANNEL_ID);
            alertBuilder.contentTitle = NotificationCompatBuilder.fromText("Nexus VPN Bağlantısı Kesildi");
            alertBuilder.contentText = NotificationCompatBuilder.fromText(reason);
            NotificationStyle style = new NotificationStyle(24, false);
            style.bigText = NotificationCompatBuilder.fromText(reason);
            alertBuilder.setStyle(style);
            alertBuilder.notification.icon = android.R.drawable.stat_sys_warning;
            alertBuilder.priority = Notification.PRIORITY_HIGH;
            // Auto-cancel removes the alert once it is tapped.
            alertBuilder.setFlag(Notification.FLAG_AUTO_CANCEL);
            if (pi != null) {
                alertBuilder.contentIntent = pi;
            }
            Notification alertNotif = java.util.Objects.requireNonNull(alertBuilder.build());
            nm.notify(NOTIF_ID_ALERT, alertNotif);
        } catch (Throwable ignore) {}
    }

    /**
     * Tears down jobs, tunnel and relay without publishing a status, then cancels the scope and
     * clears the app context that onStartCommand set.
     */
    @Override public final void onDestroy() {
        QuickConnectDelegate.connected.set(false);
        QuickConnectDelegate.activePeerId = null;
        if (connectJob != null) connectJob.cancel(null);
        if (tunnelJob != null) tunnelJob.cancel(null);
        try { ((GoBackend) backendHolder.getValue()).setState(tunnelState, Tunnel.State.DOWN, null); }
        catch (Throwable ignore) {}
        if (stealthTunnel != null) {
            stealthTunnel.close();
        }
        stealthTunnel = null;
        ScopeUtils.cancel(scope);
        AppContextUtils.clearAppContext(QuickConnectDelegate.appContext);
        super.onDestroy();
    }
}
