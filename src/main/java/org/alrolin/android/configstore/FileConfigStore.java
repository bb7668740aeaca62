/*
 * Loads a region's OpenVPN profile template from the app's files directory as UTF-8 text. readFile
 * copies the file into memory in 4096-byte chunks. A read failure is logged and becomes an empty
 * string, so callers must take "" to mean no template.
 */
package org.alrolin.android.configstore;

import android.content.Context;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the OpenVPN profile template of a region (data center), which
 * YamatoCertManager.saveYamatoFile(ctx, template, PROFILE_TEMPLATE, dataCenter) stores as
 * filesDir/&lt;package&gt;PROFILE_TEMPLATE&lt;dataCenter&gt;.
 */
public class FileConfigStore {
    private final static String TAG = "FileConfigStore";
    private final Context context;

    public FileConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Returns "" when the template cannot be read.
     */
    public String load(String region) {
        // The three parts are joined with no separator, so the name has to match the one the
        // template was saved under exactly; a null region gives a name ending in "null".
        File file = new File(context.getFilesDir(), context.getPackageName()
                + YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE + region);
        try {
            return readFile(file);
        } catch (IOException e) {
            Log.e(TAG, "load " + file.getName() + " failed: " + e.getMessage());
        }
        return "";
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
            // Closing in finally frees the file handle even when a read throws.
            in.close();
        }
    }
}
