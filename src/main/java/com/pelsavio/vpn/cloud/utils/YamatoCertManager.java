/*
 * Stores, checks and removes the certificate files and per-data-center profile templates
 * downloaded for the VPN, all kept in the app's private files directory. A certificate lives in a
 * file named package name plus the CERT_TYPE name, and a template in package name plus
 * TEMPLATE_TYPE name plus data center, so saves, existence checks and deletes must build names the
 * same way. Each save also records an obtain time through PreferenceUtils, which the expiry checks
 * compare against a 60-day limit (12 minutes for WG_TEMPLATE). The gateway-aware saves also
 * record, in a separate preferences store, which key and gateway own each file.
 */
package com.pelsavio.vpn.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class YamatoCertManager {
    private static final String TAG = "YamatoCertManager";
    /**
     * Age limit in whole days. A file obtained 59 days ago is still fresh; one obtained 60 days
     * ago is expired.
     */
    private static final int APP_FORCE_UPDATE_DAY_DIFF = 60;


    /**
     * Constant names become part of file names, so renaming one makes existing files unreachable.
     */
    public enum TEMPLATE_TYPE {
        PROFILE_TEMPLATE,
        WG_TEMPLATE,
    }

    /**
     * Each name is used verbatim in the stored file name. isAllCertsReady, deleteExpiredCerts and
     * clearAllFiles loop over all five values.
     */
    public enum CERT_TYPE {
        CA_CERT,
        CLIENT_KEY,
        CLIENT_CERT_YAMATO,
        P12_FILE,
        CERT_CRENDENTIAL,
    }

    /**
     * Recording an obtain time of 0 on failure makes the expiry checks treat the type as expired,
     * since its age then equals the whole current epoch time, far beyond 60 days.
     */
    public static boolean saveYamatoFile(Context context, String content, CERT_TYPE type) {
        boolean result = saveFile(context, context.getPackageName() + type.toString(),
                content);
        if (result) {
            PreferenceUtils.setCertFileObtainTime(context, type, System.currentTimeMillis());
        } else {
            PreferenceUtils.setCertFileObtainTime(context, type, 0);
        }
        return result;
    }

    /**
     * Same recording as the certificate variant, but the time is kept per template type and data
     * center.
     */
    public static boolean saveYamatoFile(Context context, String content,
                                         TEMPLATE_TYPE templateType, String dataCenter) {
        boolean result = saveFile(context, context.getPackageName() + templateType.toString()
                + dataCenter, content);
        if (result) {
            PreferenceUtils.setTemplateObtainTime(context, templateType, dataCenter,
                    System.currentTimeMillis());
        } else {
            PreferenceUtils.setTemplateObtainTime(context, templateType, dataCenter, 0);
        }
        return result;
    }

    public static boolean saveYamatoFile(Context context, byte[] content, CERT_TYPE type) {
        // Writes a copy of the bytes. Content must not be null, since its length is read here.
        byte[] contentCopy = Arrays.copyOf(content, content.length);
        boolean result = saveFile(context, context.getPackageName() + type.toString(),
                contentCopy);
        if (result) {
            PreferenceUtils.setCertFileObtainTime(context, type, System.currentTimeMillis());
        } else {
            PreferenceUtils.setCertFileObtainTime(context, type, 0);
        }
        return result;
    }

    /**
     * Builds the same absolute path that isCertFileExist and deleteCertFile use, for code that
     * needs to open the file directly.
     */
    public static String getShareFileName(Context context, CERT_TYPE type)
    {
        return context.getFilesDir().getAbsolutePath() + "/" + context.getPackageName()
                + type.toString();
    }

    /**
     * Saved without a data center: the template is kept for the current region, the name that
     * isProfileTemplateExist and FileConfigStore.load read.
     */
    public static boolean saveYamatoFile(Context context, String content, TEMPLATE_TYPE templateType) {
        String region = PreferenceUtils.getCurrentRegion(context);
        // A null region becomes an empty suffix, so the file is named package name plus template
        // type alone.
        return saveYamatoFile(context, content, templateType, region == null ? "" : region);
    }

    /**
     * The backend that serves certificates for this gateway: the catalogue's server for a known
     * gateway, otherwise the gateway host itself.
     */
    public static String getCurrentUseVpnDomain(String gateway) {
        // A profile without a certServerURL is handled like an unknown gateway.
        YamatoVPNProfile profile = YamatoVPNProfileManager.getVPNProfile(gateway);
        if (profile != null && !TextUtils.isEmpty(profile.certServerURL)) {
            return profile.certServerURL;
        }
        return "https://" + gateway;
    }

    /**
     * The key that certificates downloaded for this gateway are saved under.
     */
    public static String getCurrentUseKey(String gateway) {
        return gateway;
    }

    /**
     * Writes the shared file of the type (package name plus type, the name every reader uses) and
     * records key as the owner of that file, with the obtain time.
     */
    public static boolean saveFile(Context context, String key, String content, CERT_TYPE type,
                                   String gateway) {
        // The text is written first; the owner record depends only on whether that write
        // succeeded.
        return recordSave(context, key, type, gateway, saveYamatoFile(context, content, type));
    }

    public static boolean saveFile(Context context, String key, byte[] content, CERT_TYPE type,
                                   String gateway) {
        // Null content is treated as a failed save without writing anything or touching the obtain
        // time.
        boolean result = content != null && saveYamatoFile(context, content, type);
        return recordSave(context, key, type, gateway, result);
    }

    private static boolean recordSave(Context context, String key, CERT_TYPE type, String gateway,
                                      boolean saved) {
        // Owner and gateway are written only after a successful save, so a failed download keeps
        // the previous owner record. apply writes asynchronously.
        if (saved) {
            getOwnerPref(context).edit()
                    .putString(type.toString(), key)
                    .putString(type.toString() + "_GATEWAY", gateway)
                    .apply();
        }
        Log.d(TAG, "saveFile " + type + " for gateway " + gateway + ": " + saved);
        return saved;
    }

    private static SharedPreferences getOwnerPref(Context context) {
        return context.getSharedPreferences("YAMATO_CERT_OWNER", Context.MODE_PRIVATE);
    }

    /**
     * True when the shared file of the type exists and was saved under this key.
     */
    public static boolean isCertFileExist(Context context, String key, CERT_TYPE type) {
        // A null key never matches. Key-less saveYamatoFile calls overwrite the file without
        // updating the owner, so the recorded key may describe an earlier download.
        return isCertFileExist(context, type)
                && key != null && key.equals(getOwnerPref(context).getString(type.toString(), null));
    }

    /**
     * All certificate files of this package are present and unexpired.
     */
    public static boolean isAllCertsExistByPkgName(Context context) {
        return isAllCertsReady(context);
    }

    /**
     * The certificate files (CA, client key, client cert, p12) exist and were downloaded from
     * this certificate server.
     */
    public static boolean isAllCertsExistByGateway(Context context, String certServerURL) {
        CERT_TYPE[] types = {CERT_TYPE.CA_CERT, CERT_TYPE.CLIENT_KEY, CERT_TYPE.CLIENT_CERT_YAMATO,
                CERT_TYPE.P12_FILE};
        for (CERT_TYPE type : types) {
            // Reads the gateway stored by recordSave under the type name plus _GATEWAY.
            String gateway = getOwnerPref(context).getString(type.toString() + "_GATEWAY", null);
            if (!isCertFileExist(context, type) || gateway == null
                    || !getCurrentUseVpnDomain(gateway).equals(certServerURL)) {
                Log.d(TAG, "isAllCertsExistByGateway: " + type + " missing for " + certServerURL);
                return false;
            }
        }
        return true;
    }

    /**
     * The whole file as text, or null when it cannot be read.
     */
    public static String readFile(Context context, String absolutePath) {
        try {
            File file = new File(absolutePath);
            // The buffer is sized from the file length, and reading stops at end of stream, so a
            // file that shrinks meanwhile yields only the bytes read. A missing file raises
            // FileNotFoundException, which is an IOException, and null is returned.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            try (FileInputStream fis = new FileInputStream(file)) {
                while (read < data.length) {
                    int n = fis.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readFile: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only existence is checked, not owner or age.
     */
    public static boolean isCertFileExist(Context context, CERT_TYPE type) {
        final File certFile = new File(context.getFilesDir().getAbsolutePath() + "/"
                + context.getPackageName() + type.toString());
        boolean exist = certFile.exists();
        Log.d(TAG, "isCertFileExist file: " + certFile + " : " + exist);
        return exist;
    }

    public static void deleteCertFile(Context context, CERT_TYPE type) {
        final File certFile = new File(context.getFilesDir().getAbsolutePath() + "/"
                + context.getPackageName() + type.toString());
        // A missing file is only logged, so deleting twice has no further effect.
        if (certFile.exists()) {
            boolean result = certFile.delete();
            Log.d(TAG, "delete cert file: " + certFile + " : " + result);
        } else {
            Log.d(TAG, "delete cert file: " + certFile + " not exists");
        }
    }

    /**
     * templateName is the data-center suffix used when saving; an empty name checks the
     * region-less file.
     */
    public static boolean isProfileTemplateExist(Context context, TEMPLATE_TYPE type, String templateName) {
        final File file = new File(context.getFilesDir(),
                context.getPackageName() + type + templateName);
        boolean exist = file.exists();
        Log.d(TAG, "isProfileTemplateExist: " + file + " : " + exist);
        return exist;
    }

    public static void deleteProfileTemplateFile(Context context, TEMPLATE_TYPE type, String templateName) {
        final File templateFile = new File(context.getFilesDir(),
                context.getPackageName() + type + templateName);
        if (templateFile.exists()) {
            boolean result = templateFile.delete();
            Log.d(TAG, "delete template file: " + templateFile.getName() + " : " + result);
        } else {
            Log.d(TAG, "delete template file: " + templateFile.getName() + " not exists");
        }
    }

    /**
     * Empty content is only logged and is still written, leaving an empty file. openFileOutput
     * with MODE_PRIVATE replaces any existing file.
     */
    private static boolean saveFile(Context context, String fileName, String content) {
        if (TextUtils.isEmpty(content)) {
            Log.i(TAG, "saveFile: content is empty");
        }
        boolean saveSuccess = false;
        try {
            try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // getBytes uses the default charset, which is UTF-8 on Android and matches the
                // decoding in readFile.
                fos.write(content.getBytes());
            }
            saveSuccess = true;
        } catch (IOException e) {
            Log.e(TAG, "saveFile: " + e.getMessage(), e);
        }
        Log.d(TAG, "write file " + context.getFilesDir().getPath() + "/" + fileName + ": " + saveSuccess);
        return saveSuccess;
    }

    /**
     * Same overwrite behaviour as the text variant, without the empty-content log.
     */
    private static boolean saveFile(Context context, String fileName, byte[] byteContent) {
        boolean saveSuccess = false;
        try {
            try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fos.write(byteContent);
                fos.flush();
            }
            saveSuccess = true;
        } catch (IOException e) {
            Log.e(TAG, "saveFile: " + e.getMessage(), e);
        }
        Log.d(TAG, " write file " + context.getFilesDir().getPath() + "/" + fileName + ": " + saveSuccess);
        return saveSuccess;
    }

    private static boolean isCertExpire(long fileObtainTime) {
        boolean expired = true;
        // Days are truncated, so 59 days 23 hours counts as 59 and is fresh. An obtain time in the
        // future gives negative days and is treated as expired, as is an obtain time of 0.
        long timeDiff = System.currentTimeMillis() - fileObtainTime;
        long daysForCertExpire = TimeUnit.MILLISECONDS.toDays(timeDiff);
        Log.d(TAG, "isCertExpire - days to previous cert download:" + daysForCertExpire);
        if (daysForCertExpire >= 0 && daysForCertExpire < APP_FORCE_UPDATE_DAY_DIFF) {
            expired = false;
        }
        return expired;
    }

    public static boolean deleteExpiredCerts(Context context) {
        boolean isDeleted = false;
        try {
            // A file is removed when its recorded obtain time is expired, whatever the
            // certificate's own dates say.
            for (CERT_TYPE type: CERT_TYPE.values()) {
                long fileObtainTime = PreferenceUtils.getCertFileObtainTime(context, type);
                if (isCertExpire(fileObtainTime)) {
                    if (isCertFileExist(context, type)) {
                        deleteCertFile(context, type);
                        isDeleted = true;
                    }
                }
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("NETWORK_PREF",
                    Context.MODE_PRIVATE);
            // Templates can only be cleaned for data centers listed in this preference. An empty
            // list is logged and skips template cleanup.
            Set<String> dataCenterList = sharedPreferences.getStringSet("PWP_DATACENTER_LIST", new HashSet<>());
            if (dataCenterList.size() > 0) {
                for (String dataCenter : dataCenterList) {
                    // The template's obtain time is read with the key PROFILE_TEMPLATE plus the
                    // data-center name.
                    if(isCertExpire(PreferenceUtils.getCertFileObtainTime(context, TEMPLATE_TYPE.PROFILE_TEMPLATE + dataCenter))
                            && isProfileTemplateExist(context, TEMPLATE_TYPE.PROFILE_TEMPLATE, dataCenter)) {
                        deleteProfileTemplateFile(context, TEMPLATE_TYPE.PROFILE_TEMPLATE, dataCenter);
                        isDeleted = true;
                    }
                }
            } else {
                Log.d(TAG, "deleteExpiredCerts: Fatal Error! Could not get datacenter list!");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        Log.d(TAG, "deleteExpiredCerts: " + isDeleted);
        return isDeleted;
    }

    public static boolean isAllCertsReady(Context context) {
        boolean isAllCertsReady = true;
        String clientCertPath = "";
        // Every type is checked without stopping at the first failure, so each missing or expired
        // file is logged.
        for(CERT_TYPE type : CERT_TYPE.values()) {
            final File certFile = new File(context.getFilesDir().getAbsolutePath() + "/"
                    + context.getPackageName() + type.toString());
            if (type == CERT_TYPE.CLIENT_CERT_YAMATO) {
                // The CLIENT_CERT_YAMATO path is kept for the date check below.
                clientCertPath = certFile.toString();
            }
            Log.d(TAG, "isAllCertsReady >> check " + type);
            // check if file exists
            if (!certFile.exists()) {
                isAllCertsReady = false;
                Log.d(TAG, "isAllCertsReady >> " + certFile + " not exist");
            } else {
                // check if cert is expired
                if (isCertExpire(context, type)) {
                    isAllCertsReady = false;

                    Log.d(TAG, "isAllCertsReady >> " + certFile + " expired");
                }
            }
        }

        // The client certificate's own validity dates are checked only when every file passed the
        // existence and age checks.
        if (isAllCertsReady) {
            if(!clientCertPath.equals("")) {
                // check client cert validation
                boolean isClientCertValid = isExtractCertValid(clientCertPath);
                if (!isClientCertValid) {
                    isAllCertsReady = false;
                }
            }
        }

        Log.d(TAG, "isAllCertsReady: " + isAllCertsReady);
        return isAllCertsReady;
    }

    public static void clearAllFiles(Context context) {
        Log.d(TAG, "clearAllFiles");
        try {
            // Obtain times and owner records are left in place; only files are removed.
            for (CERT_TYPE type : CERT_TYPE.values()) {
                //remove certs
                File certFile = new File(context.getFilesDir().getAbsolutePath() + "/"
                        + context.getPackageName() + type.toString());
                if (certFile.exists()) {
                    Log.d(TAG, "file " + certFile.getAbsolutePath() + " removed: " + certFile.delete());
                }

            }

            //remove profile template files
            File f = new File(context.getFilesDir().getAbsolutePath());
            File[] files = f.listFiles();
            // Deletes every plain file whose name starts with package name plus PROFILE_TEMPLATE
            // and is longer than that prefix, meaning any template saved with a data-center
            // suffix. A region-less template, whose name equals the prefix, is kept, as are
            // WG_TEMPLATE files.
            String prefix = context.getPackageName() + TEMPLATE_TYPE.PROFILE_TEMPLATE;
            int prefixLength = prefix.length();
            for (File certFile: files) {
                if (!certFile.isDirectory()) {
                    String fileName = certFile.getName();
                    if (fileName.length() > prefixLength && fileName.substring(0, prefixLength).equals(prefix)) {
                        Log.d(TAG, "file " + certFile.getAbsolutePath() + " removed: " + certFile.delete());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "clearAllFiles fail: " + ex.toString());
        }
    }

    /**
     * Same 60-day rule as isCertExpire(long), reading the obtain time stored for this type.
     */
    private static boolean isCertExpire(Context context, CERT_TYPE type) {
        boolean expired = false;
        long fileObtainTime = PreferenceUtils.getCertFileObtainTime(context, type);
        long timeDiff = System.currentTimeMillis() - fileObtainTime;
        long daysForCertExpire = TimeUnit.MILLISECONDS.toDays(timeDiff);
        if (daysForCertExpire >= 0 && daysForCertExpire < APP_FORCE_UPDATE_DAY_DIFF) {
            expired = false;
        } else {
            expired = true;
        }
        Log.d(TAG, "isCertExpire type: " + type + " expired: "
                + expired + ", days: " + daysForCertExpire);
        return expired;
    }

    /**
     * Returns false only when the file was parsed and the current time lies before notBefore or
     * after notAfter.
     */
    private static boolean isExtractCertValid(String certPath) {
        boolean isCertValid = true;
        Log.d(TAG, "isExtractCertValid: " + certPath);
        try {
            // Load the client certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert;
            try (FileInputStream fis = new FileInputStream(certPath)) {
                cert = (X509Certificate) cf.generateCertificate(fis);
            }

            // Check cert validation
            Date now = new Date();
            Date before = cert.getNotBefore();
            Date after = cert.getNotAfter();
            Log.d(TAG, "isExtractCertValid: cert Date " + before.toString() + " - " + after.toString());
            Log.d(TAG, "isExtractCertValid: current Date " + now.toString());

            if(now.before(before) || now.after(after)) {
                Log.d(TAG, "isExtractCertValid: invalid");
                isCertValid = false;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isCertValid;
    }

    /**
     * Returns true once an existing file was passed to the delete, whatever delete() itself
     * returned.
     */
    public static boolean delProfileTemplate(Context context, TEMPLATE_TYPE type, String dataCenter) {
        boolean isDeleted = false;
        try{
            if (isProfileTemplateExist(context,type, dataCenter)) {
                deleteProfileTemplateFile(context, type, dataCenter);
                isDeleted = true;
                Log.d(TAG, String.format("delete %s profile success (%s)", type.toString(), dataCenter));
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("delete %s profile fail (%s): ", type.toString(), dataCenter) + ex.getMessage());
        }
        return isDeleted;
    }

    /**
     * A missing template counts as expired; otherwise the 60-day rule applies to its recorded
     * time.
     */
    public static boolean isOvpnProfileTemplateExpire(Context context, String dataCenter) {
        boolean isExpired = true;
        if (isProfileTemplateExist(context, TEMPLATE_TYPE.PROFILE_TEMPLATE, dataCenter)) {
            // The obtain time is read by the string key of template type plus data center, the
            // same form deleteExpiredCerts uses.
            long fileObtainTime = PreferenceUtils.getCertFileObtainTime(
                    context, TEMPLATE_TYPE.PROFILE_TEMPLATE + dataCenter);
            isExpired = isCertExpire(fileObtainTime);
        }
        return isExpired;
    }

    /**
     * Minutes are truncated and the test is strictly greater than 12. A template 12 minutes 59
     * seconds old is still fresh, one 13 minutes old is expired, and a missing template is
     * expired.
     */
    public static boolean isWGProfileTemplateExpire(Context context, String dataCenter) {
        boolean isExpired = true;
        if (isProfileTemplateExist(context, TEMPLATE_TYPE.WG_TEMPLATE, dataCenter)) {
            long fileObtainTime = PreferenceUtils.getCertFileObtainTime(
                    context, TEMPLATE_TYPE.WG_TEMPLATE + dataCenter);
            long timeDiff = System.currentTimeMillis() - fileObtainTime;
            final long minutesWGTemplateAlive = TimeUnit.MILLISECONDS.toMinutes(timeDiff);
            isExpired = minutesWGTemplateAlive > 12;
        }
        return isExpired;
    }
}
