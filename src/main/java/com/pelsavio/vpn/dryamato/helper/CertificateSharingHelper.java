/*
 * Copies five certificate items exposed by another app's content provider into this app's private
 * files. getSharingCertificates builds one content URI per YamatoCertManager.CERT_TYPE value.
 * saveCertFiles streams each item to a file named after this package plus the type. The call
 * succeeds only when all five files end up present.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CertificateSharingHelper {
    private static final String TAG = "CertHandler";

    private static CertificateSharingHelper certHelper = null;
    private static Context context;

    /**
     * ctx is stored only when the instance is first created; later calls ignore their argument.
     */
    public static CertificateSharingHelper getInstance(Context ctx) {
        if (certHelper == null) {
            certHelper = new CertificateSharingHelper();
            context = ctx;
        }

        return certHelper;
    }

    public boolean getSharingCertificates(String uri) {
        // uri is appended to the authority prefix, so an argument "foo" gives the authority
        // share.certificate.foo, followed by /CERT/ and the type's string.
        String caCert = "content://share.certificate." + uri + "/CERT/" + YamatoCertManager.CERT_TYPE.CA_CERT.toString();
        String costumerCert = "content://share.certificate." + uri + "/CERT/" + YamatoCertManager.CERT_TYPE.CLIENT_CERT_YAMATO.toString();
        String costumerKey = "content://share.certificate." + uri + "/CERT/" + YamatoCertManager.CERT_TYPE.CLIENT_KEY.toString();
        String p12Cert = "content://share.certificate." + uri + "/CERT/" + YamatoCertManager.CERT_TYPE.P12_FILE.toString();
        String certCredential = "content://share.certificate." + uri + "/CERT/" + YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL.toString();

        // Every copy runs before the results are combined, so one failure does not stop the rest.
        // Files already copied remain even when the method returns false.
        boolean caCertResult = saveCertFiles(caCert, context.getPackageName() + YamatoCertManager.CERT_TYPE.CA_CERT.toString());
        boolean clientCertResult = saveCertFiles(costumerCert, context.getPackageName() + YamatoCertManager.CERT_TYPE.CLIENT_CERT_YAMATO.toString());
        boolean clientKeyResult = saveCertFiles(costumerKey, context.getPackageName() + YamatoCertManager.CERT_TYPE.CLIENT_KEY.toString());
        boolean p12Result = saveCertFiles(p12Cert, context.getPackageName() + YamatoCertManager.CERT_TYPE.P12_FILE.toString());
        boolean certCredentialResult = saveCertFiles(certCredential, context.getPackageName() + YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL.toString());


        if (caCertResult && clientCertResult && clientKeyResult && p12Result && certCredentialResult) {
            return true;

        } else {
            Log.d(TAG, "##### caCert:" + caCertResult);
            Log.d(TAG, "##### clientCertResult:" + clientCertResult);
            Log.d(TAG, "##### clientKeyResult:" + clientKeyResult);
            Log.d(TAG, "##### p12Result:" + p12Result);
            Log.d(TAG, "##### certCredentialResult:" + certCredentialResult);
            return false;
        }
    }

    /**
     * Returns true only when the copy completed without an exception and the target file then
     * exists. Any exception leaves result false.
     */
    private boolean saveCertFiles(String uri, String filename) {
        Uri certUri = Uri.parse(uri);
        boolean result = false;
        ParcelFileDescriptor sourceFd = null;
        FileInputStream fis = null;
        FileOutputStream fout2 = null;
        try {
            // Opened read-only. A missing provider or item surfaces as FileNotFoundException and
            // leads to false.
            sourceFd = context.getContentResolver().openFileDescriptor(certUri, "r");
            fis = new FileInputStream(sourceFd.getFileDescriptor());
            // The mode has no append flag, so an existing file with the same name is overwritten.
            fout2 = context.openFileOutput(filename, Context.MODE_MULTI_PROCESS);

            byte[] data = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop; data moves in chunks of up to
            // 1024 bytes.
            while ((count = fis.read(data)) > 0) {
                fout2.write(data, 0, count);
            }

            fout2.flush();
            // Closed here on success so the file is complete before the existence check. The
            // finally block closes the streams again, which has no further effect.
            fis.close();
            fout2.close();

            // openFileOutput writes into the app's private files directory
            File file = context.getFileStreamPath(filename);
            if (file.exists() && file.isFile()) {
                result = true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            closeQuietly(fis);
            closeQuietly(fout2);
            closeQuietly(sourceFd);
        }

        return result;
    }

    /**
     * Accepts null for streams never opened. It prints a close failure instead of throwing it, so
     * the remaining closes still run.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
