package com.pelsavio.androidmup;

import java.util.HashMap;

/*
 * Receives a result as a key/value map.
 */
public interface ResultListener {
    public void onResult(HashMap<String, String> map);
}
