package com.pelsavio.util;

import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Lets a screen draw behind the system bars while its content stays clear of them.
 */
public class EdgeToEdgeHelper {

    /**
     * The window stops fitting the system windows, and contentRoot is padded by the system bar
     * insets each time they change. The insets are passed on, so children still receive them.
     */
    public static void enableEdgeToEdge(Window window, View contentRoot) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }
}
