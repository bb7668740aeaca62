/*
 * Keeps one shared registry of providers, created on first use. addProvider skips any provider
 * whose runtime class is already registered. init and deinit call each provider's initialize or
 * deinitialize in insertion order. getProvider finds a provider by its exact class.
 */
package com.pelsavio.vpn.providers;

import android.content.Context;

import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;

public class ProviderManager {

    private static final String TAG = "ProviderManager";
    private static ProviderManager pm = null;
    public ArrayList<IProvider> providers;

    public static ProviderManager getInstance() {
        if (pm == null) {
            pm = new ProviderManager();
        }

        return pm;
    }

    protected ProviderManager() {
        providers = new ArrayList<IProvider>();
    }

    public void addProvider(IProvider provider) {
        if (isExistProvider(provider) == false) {
            providers.add(provider);
        }
    }

    public void init(Context context) {
        for (IProvider provider : providers) {
            provider.initialize(context);
        }
    }

    public void deinit() {
        for (IProvider provider : providers) {
            provider.deinitialize();
        }
    }

    public <T> Object getProvider(Class<T> tClass) throws ClassNotFoundException {

       Log.d(TAG, "current providers : " + providers.size());
       for (IProvider provider : providers) {
           // Only the exact runtime class matches, so asking for a superclass or interface finds
           // nothing and ends in ClassNotFoundException.
           if (provider.getClass().equals(tClass)) {
               return provider;
           }
       }

       throw new ClassNotFoundException();
    }

    public ArrayList<IProvider> getProviders() {
        return providers;
    }

    /**
     * Duplicates are judged by runtime class, not by equals, so two instances of the same class
     * count as one provider.
     */
    public boolean isExistProvider(IProvider<Object> p) {
        for (IProvider provider : providers) {
            if(provider.getClass().equals(p.getClass())) {
                return true;
            }
        }
        return false;
    }
}
