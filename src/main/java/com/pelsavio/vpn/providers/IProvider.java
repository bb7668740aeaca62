package com.pelsavio.vpn.providers;

import android.content.Context;

/**
 * A data provider registered in ProviderManager.
 */
public interface IProvider<T> {
    void initialize(Context context);

    void deinitialize();

    T getData();

    void update();
}
