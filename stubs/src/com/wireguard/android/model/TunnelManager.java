// Stand-in for com.wireguard.android.model.TunnelManager (the WireGuard app's tunnel manager, customised for this
// app and absent from the checkout): brings the tunnel of a region up or down through the Backend, one region at a
// time, with the region configs from the FileConfigStore, and publishes each state change.
package com.wireguard.android.model;

import android.content.Context;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.configstore.FileConfigStore;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public final class TunnelManager {
    private static final List<String> gatewayList = new ArrayList<>();

    private final Backend backend;
    private final FileConfigStore configStore;
    private final BehaviorSubject<Tunnel.State> stateSubject = BehaviorSubject.createDefault(Tunnel.State.DOWN);
    private YamatoTunnel runningTunnel;

    public TunnelManager(Context context, Backend backend, FileConfigStore configStore) {
        this.backend = backend;
        this.configStore = configStore;
    }

    /** The regions with a stored WireGuard config. */
    public static void loadGatewayList(Context context) {
        List<String> regions = new FileConfigStore(context).enumerate();
        synchronized (gatewayList) {
            gatewayList.clear();
            gatewayList.addAll(regions);
        }
    }

    public boolean isRegionSupported(String region) {
        synchronized (gatewayList) {
            return gatewayList.contains(region);
        }
    }

    /** Takes the region's tunnel down when it is the running one, else brings it up in place of the running one. */
    public Observable<Tunnel.State> toggle(String region) {
        return Observable.fromCallable(() -> {
            synchronized (this) {
                if (runningTunnel != null && runningTunnel.getName().equals(region)) {
                    return turnDown();
                }
                YamatoTunnel tunnel = new YamatoTunnel(region, configStore.load(region));
                Tunnel.State state = backend.setState(tunnel, Tunnel.State.UP, tunnel.getConfig());
                runningTunnel = state == Tunnel.State.UP ? tunnel : null;
                stateSubject.onNext(state);
                return state;
            }
        });
    }

    public synchronized Tunnel.State turnDown() throws Exception {
        Tunnel.State state = Tunnel.State.DOWN;
        if (runningTunnel != null) {
            state = backend.setState(runningTunnel, Tunnel.State.DOWN, runningTunnel.getConfig());
            runningTunnel = null;
        }
        stateSubject.onNext(state);
        return state;
    }

    public synchronized Tunnel getRunningTunnel() {
        return runningTunnel;
    }

    public Observable<Tunnel.State> getStateObservable() {
        return stateSubject;
    }
}
