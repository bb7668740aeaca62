package com.pelsavio.util;

import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;

/**
 * Plays the main screen's map animation for the VPN state: connecting loops, connected and
 * disconnected play once. The server code names the region the map shows.
 */
public class LottieUtil {
    private static final String TAG = LogInformation.makeLogTag(LottieUtil.class);

    /**
     * Parses the three animations into Lottie's cache, so the first switch does not wait for them.
     */
    public static void init(Context context) {
        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_map_connecting);
        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_map_connected);
        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_map_disconnected);
    }

    /**
     * Shows the first frame of the disconnected map without playing it.
     */
    public void resetMap(LottieAnimationView view) {
        view.cancelAnimation();
        view.setAnimation(R.raw.lottie_map_disconnected);
        view.setRepeatCount(0);
        view.setProgress(0f);
    }

    public void playConnecting(LottieAnimationView view, String serverCode) {
        play(view, R.raw.lottie_map_connecting, LottieDrawable.INFINITE, serverCode);
    }

    public void playConnected(LottieAnimationView view, String serverCode) {
        play(view, R.raw.lottie_map_connected, 0, serverCode);
    }

    public void playDisconnect(LottieAnimationView view, String serverCode) {
        play(view, R.raw.lottie_map_disconnected, 0, serverCode);
    }

    /**
     * Keeps the region that was shown before.
     */
    public void playDisconnect(LottieAnimationView view) {
        play(view, R.raw.lottie_map_disconnected, 0, null);
    }

    private void play(LottieAnimationView view, int rawRes, int repeatCount, String serverCode) {
        Log.d(TAG, "play map " + view.getResources().getResourceEntryName(rawRes) + ", server: " + serverCode);
        view.cancelAnimation();
        view.setAnimation(rawRes);
        view.setRepeatCount(repeatCount);
        if (serverCode != null) {
            view.setContentDescription(ServerListHelper.convertCode2Name(serverCode));
        }
        view.playAnimation();
    }
}
