/*
 * Wraps a WireGuard tunnel manager so callers can start, stop and watch VPN tunnels through RxJava
 * streams. The constructor builds a Go-based backend, a tunnel manager with file-backed
 * configuration, and loads the gateway list. If any of that throws, the exception is logged and
 * the fields stay null; of the methods here, only getStateObservable checks for that. Tunnel
 * changes run on the single-thread scheduler, reachability probing runs on the I/O scheduler, and
 * every result is delivered on the Android main thread.
 */
package com.wireguard.android;

import android.content.Context;

import com.pelsavio.vpn.utils.Log;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.configstore.FileConfigStore;
import com.wireguard.android.model.TunnelManager;
import com.wireguard.android.model.YamatoTunnel;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import j$.util.Optional;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class WGManager {
    private final static String TAG = "WGManager";
    private Backend backend;
    private TunnelManager tunnelManager;


    private final static int RETRY_COUNT = 3;
    /**
     * Shared by every isServerReachable stream, so overlapping calls draw from, and reset, the
     * same attempt budget.
     */
    private final AtomicInteger retryCount = new AtomicInteger(RETRY_COUNT);

    public WGManager(Context context) {
        try {
            backend = new GoBackend(context);
            tunnelManager = new TunnelManager(context,backend,new FileConfigStore(context));
            TunnelManager.loadGatewayList(context);
        } catch (Exception e) {
            Log.d(TAG, "init: " + e.getMessage());
        }

    }

    /**
     * Because toggle and stop both subscribe on Schedulers.single(), their work runs one at a time
     * on the same thread, in subscription order.
     */
    public Observable<Tunnel.State> toggle(final String serverRegion){

        return this.tunnelManager.toggle(serverRegion)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Tunnel.State> stop(){
        // Emits the state returned by turnDown once and never completes, so subscribers must
        // dispose of it themselves.
        return Observable.<Tunnel.State>create(emitter -> {
            emitter.onNext(tunnelManager.turnDown());
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }


    public Observable<Boolean> isServerReachable(){
        // The counter is reset when this method is called, not when the stream is subscribed.
        // Disposing sets it to 0, which makes the probe loop stop before its next attempt.
        retryCount.getAndSet(RETRY_COUNT);
        return Observable.<Boolean>create(emitter -> {
            // The cast assumes the running tunnel is a YamatoTunnel. Only the first peer's
            // endpoint host is probed.
            YamatoTunnel tunnel = (YamatoTunnel) tunnelManager.getRunningTunnel();
            if (tunnel!=null) {
                List<Peer> peers = tunnel.getConfig().getPeers();
                if (peers.size()>0){
                    Optional<InetEndpoint> endpoint = peers.get(0).getEndpoint();
                    if (endpoint.isPresent()){
                        // Host resolution runs on the I/O scheduler. An unknown host throws out of
                        // the emitter, which RxJava delivers as an error.
                        InetAddress inetAddress = InetAddress.getByName(endpoint.get().getHost());
                        boolean isReachable = false;
                        int timeout = 2500;

                        // getAndDecrement sees 3, 2 and 1 before reaching 0, so there are at most
                        // three 2500 ms probes, up to about 7.5 seconds. An IOException counts as
                        // a failed attempt rather than ending the loop.
                        while (retryCount.getAndDecrement()> 0) {
                            try {
                                if (!inetAddress.isReachable(timeout)) {
                                    Log.d(TAG, inetAddress + " timeout");
                                } else {
                                    isReachable = true;
                                    Log.d(TAG, inetAddress + " reachable");
                                    break;
                                }
                            } catch (IOException e) {
                                Log.d(TAG, inetAddress + " timeout: " + e.getMessage());
                            }
                        }
                        // Exactly one boolean is emitted when an endpoint exists. When the first
                        // peer has no endpoint, nothing is emitted and the stream neither
                        // completes nor fails.
                        emitter.onNext(isReachable);

                    }
                } else {
                    emitter.onError(new RuntimeException("peers empty"));
                }
            } else {
                emitter.onError(new RuntimeException("running tunnel null"));
            }
        }).doOnDispose(() -> retryCount.getAndSet(0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }


    public boolean isRegionSupport(String region) {
        return tunnelManager.isRegionSupported(region);
    }

    /**
     * Unlike the other methods, this one tolerates a failed constructor by returning an empty
     * stream instead of touching a null manager.
     */
    public Observable<Tunnel.State> getStateObservable() {
        if (tunnelManager != null)
            return tunnelManager.getStateObservable();
        else
            return Observable.empty();
    }
}
