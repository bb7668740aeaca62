/*
 * Starts the bundled OpenVPN executable as a child process for the current region and streams its
 * output into the log. run assembles a configuration from three management-socket lines plus the
 * region's template, which is loaded from the file config store. It substitutes the cache path and
 * three certificate files read from shared storage. It then writes the result to android.conf in
 * the cache directory, launches the binary from the native library directory with LD_LIBRARY_PATH
 * set, and blocks until the process closes its output. run should execute on a worker thread,
 * because it does not return while the process is alive.
 */
package org.alrolin.android;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.alrolin.android.configstore.FileConfigStore;

/**
 * VPN Core Application
 */
public class OvpnBinaryCore implements Runnable {
    private final static String TAG = "OvpnBinaryCore";
    private Context context = null;
    private FileConfigStore fileConfigStore;

    public OvpnBinaryCore(Context context) {
        this.context = context;
        fileConfigStore = new FileConfigStore(context);
    }


    /**
     * Every line is re-terminated with "\n", so the result always ends with a newline when the
     * file has content; removeLastChar later strips that final one. Any read failure yields "",
     * and the stream is not closed on that path.
     */
    private String getProfileValues( YamatoCertManager.CERT_TYPE certType) {
        try {
            String certType_location = YamatoCertManager.getShareFileName(context,certType);
            File file = new File(certType_location);
            FileInputStream in = new FileInputStream(file);
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            reader.close();
            return stringBuilder.toString();
        } catch (IOException e) {
        }
        return "";

    }


    private String getProfileTemplateValues(Context context,String region) {
        return fileConfigStore.load(region);
    }


    @Override
    public void run() {
        try {

            // args
            String targetOvpnSock = context.getCacheDir().getPath();
            // The executable name embeds the ABI reported by NativeAPI, so one such library must
            // ship in the APK's native library directory for this device.
            String BinaryName = "libpie_openvpn." + NativeAPI.getTargetArchABI() + ".so";
            File binaryFile = new File(context.getApplicationInfo().nativeLibraryDir, BinaryName);
            String targetOvpnBinary = binaryFile.getPath();
            String region = PreferenceUtils.getCurrentRegion(context);
            String template = getProfileTemplateValues(context,region);
            String caCert = getProfileValues(YamatoCertManager.CERT_TYPE.CA_CERT);
            String clientCert = getProfileValues(YamatoCertManager.CERT_TYPE.CLIENT_CERT_YAMATO);
            String clientKey = getProfileValues(YamatoCertManager.CERT_TYPE.CLIENT_KEY);


            // The management directives ask the binary to expose a Unix socket in the cache
            // directory and wait on hold, so some other component must connect to that socket
            // before the tunnel starts.
            String config = "management DST_FOLDER_PATH/mgmtsocket unix\n" + "management-client\n" + "management-hold\n"
                    + template;

            config = config.replace("DST_FOLDER_PATH", targetOvpnSock);
            // Placeholders are replaced literally wherever they appear in the template. A missing
            // certificate file turns its placeholder into an empty string rather than stopping the
            // launch.
            config = config.replace("YMT_SRV_CA", removeLastChar(caCert));
            config = config.replace("YMT_CLT_CERT", removeLastChar(clientCert));
            config = config.replace("YMT_CLT_KEY", removeLastChar(clientKey));


            // android.conf
            File dstOvpn = new File(targetOvpnSock, "android.conf");
            InputStream srcOvpn = new ByteArrayInputStream(config.getBytes());
            String targetOvpnConfig = dstOvpn.getPath();
            // cloneFile swallows write errors, so the written length is checked before the binary
            // is started.
            cloneFile(srcOvpn, dstOvpn);
            // Both lengths come from getBytes() with the platform default charset, so the
            // comparison is byte-for-byte consistent with what cloneFile received.
            if (dstOvpn.length() != config.getBytes().length) {
                Log.e(TAG, "Failed to write config file " + targetOvpnConfig);
                return;
            }

            // args
            String[] args = null;
            Vector<String> v = new Vector<String>();

            v.add(targetOvpnBinary);
            v.add("--config");
            v.add(targetOvpnConfig);
            // This block only logs; no temporary-directory option is added to the argument list,
            // so the process runs with exactly the binary path, --config and the config path.
            if (context != null) {
                // Determine the main temporary directory to use (typically the cache directory)
                File tmpDir = context.getCacheDir();
                // If the internal cache directory is null for some reason, try the external cache directory
                if (tmpDir == null) {
                    tmpDir = context.getExternalCacheDir();
                }
                // If we have a valid temporary directory, only report it
                if (tmpDir != null) {
                    // Log the available temporary directory
                    Log.d(TAG, "Temporary directory available: " + tmpDir.getAbsolutePath() + " (not setting --tmp-dir due to version compatibility)");
                } else {
                    // Log an error message if it was not possible to create a temporary directory, and notify that the default options will be used
                    Log.e(TAG, String.format("Error: Unable to create temporary directory in context %s. Using default options.", context));
                }
            }
            args = v.toArray(new String[v.size()]);


            List<String> argv = new LinkedList<String>();
            Collections.addAll(argv, args);
            ProcessBuilder pb = new ProcessBuilder(argv);
            setLdLibraryPath(context, targetOvpnBinary, pb);
            // Merging stderr into stdout lets the single read loop below drain both streams, so
            // the child cannot stall on a full error pipe.
            pb.redirectErrorStream(true);

            Process p = pb.start();
            // Closing stdin immediately tells the child that no console input will arrive.
            p.getOutputStream().close();
            InputStream is = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // The loop ends only when the process closes its output, normally at exit. run returns
            // afterwards without waiting for or checking the exit code.
            for (String line = null; (line = reader.readLine()) != null;) {
                Log.i(TAG, line);
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

    }

    private static void cloneFile(InputStream src, File dst) {
        try (OutputStream out = new FileOutputStream(dst)) {
            byte buf[] = new byte[4096];
            // Stops when read returns 0 or -1. Errors are dropped silently.
            for (int len = src.read(buf); len > 0; len = src.read(buf)) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
        }
    }

    private static void setLdLibraryPath(Context context, String binary, ProcessBuilder pb) {
        String nativeLibPath = context.getApplicationInfo().nativeLibraryDir;
        // When the binary path contains no "/cache/" segment, which is the case for a binary under
        // nativeLibraryDir, libPath is the binary path itself. It then differs from nativeLibPath,
        // so the native directory is put first. For example, the result is nativeLibDir + ":" +
        // binaryPath, followed by any inherited value.
        String libPath = binary.replaceFirst("/cache/.*$", "/lib");
        String ldPath = pb.environment().get("LD_LIBRARY_PATH");
        if (ldPath == null) {
            ldPath = libPath;
        } else {
            ldPath = libPath + ":" + ldPath;
        }

        if (!libPath.equals(nativeLibPath)) {
            ldPath = nativeLibPath + ":" + ldPath;
        }

        pb.environment().put("LD_LIBRARY_PATH", ldPath);
    }
    /**
     * Returns "" for null or empty input instead of throwing; otherwise drops exactly one trailing
     * character, which here is the newline added by getProfileValues.
     */
    private static String removeLastChar(String str) {
        if (TextUtils.isEmpty(str))
        {
            Log.e(TAG,"str is empty");
            return "";
        }
        return str.substring(0, str.length() - 1);
    }


}
