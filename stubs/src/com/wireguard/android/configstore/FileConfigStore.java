// Stand-in for com.wireguard.android.configstore.FileConfigStore (the WireGuard app's config store, customised for
// this app and absent from the checkout): the WireGuard config of each region is the template that YamatoCertManager
// saves as filesDir/<package>WG_TEMPLATE<region>.
package com.wireguard.android.configstore;

import android.content.Context;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.wireguard.config.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * load throws FileNotFoundException for a region with no file, and enumerate skips a file named
 * exactly the prefix, since it would give an empty region.
 */
public final class FileConfigStore {
    private final Context context;

    public FileConfigStore(Context context) {
        this.context = context;
    }

    private String prefix() {
        return context.getPackageName() + YamatoCertManager.TEMPLATE_TYPE.WG_TEMPLATE;
    }

    /** The regions that have a stored config. */
    public List<String> enumerate() {
        List<String> names = new ArrayList<>();
        String[] files = context.getFilesDir().list();
        if (files != null) {
            for (String file : files) {
                if (file.startsWith(prefix()) && file.length() > prefix().length()) {
                    names.add(file.substring(prefix().length()));
                }
            }
        }
        return names;
    }

    public Config load(String name) throws IOException {
        File file = new File(context.getFilesDir(), prefix() + name);
        if (!file.isFile()) {
            throw new FileNotFoundException("No WireGuard config for " + name);
        }
        return Config.parse(readFile(file));
    }

    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
