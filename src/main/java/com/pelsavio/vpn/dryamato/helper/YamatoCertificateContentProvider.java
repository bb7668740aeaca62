/*
 * Serves certificate and key files to other apps as file descriptors. openFile compares the URI's
 * last path segment with the text of each CERT_TYPE constant and opens the file path that
 * YamatoCertManager gives for that type. onCreate registers a UriMatcher under the authority
 * "share.certificate." plus the package name, but openFile does not consult it. Query, insert,
 * update, delete and type lookup return null or 0.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager.CERT_TYPE;
import com.pelsavio.vpn.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class YamatoCertificateContentProvider extends ContentProvider {
    /**
     * In onCreate this prefix is joined with the package name, so each installing package gets its
     * own authority.
     */
    public static final String AUTHORITY = "share.certificate";
    public static final String PATH = "CERT";
    /**
     * This field is static and is rebuilt each time a provider instance is created.
     */
    private static UriMatcher mUriMatcher;
    public static final int CLIENT_CERTIFICATE = 1;
    public static final int CA_CERTIFICATE = 2;
    public static final int PRIVATE_KEY = 3;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.d("yamatoProvider", "openFile, uri:" + uri.toString());
        String fragment = uri.getFragment();
        // A URI with no path segment gives null here, and the equals calls below would then throw
        // NullPointerException.
        String lastSegment = uri.getLastPathSegment();

        //parse the uri here
        if (lastSegment.equals(CERT_TYPE.CA_CERT.toString())) {
            CERT_TYPE caCert = CERT_TYPE.CA_CERT;
            String caFileName = YamatoCertManager.getShareFileName(getContext(), CERT_TYPE.CA_CERT);
            Log.d("yamatoProvider", "ca cert:" + caFileName);
            // If the file at that path does not exist, ParcelFileDescriptor.open throws
            // FileNotFoundException, which reaches the caller.
            return ParcelFileDescriptor.open(new File(caFileName),
                    ParcelFileDescriptor.MODE_READ_WRITE);
        }
        if (lastSegment.equals(CERT_TYPE.CLIENT_CERT_YAMATO.toString())) {
            CERT_TYPE clientCert = CERT_TYPE.CLIENT_CERT_YAMATO;
            String clientCertFileName = YamatoCertManager.getShareFileName(getContext(), CERT_TYPE.CLIENT_CERT_YAMATO);
            Log.d("yamatoProvider", "client cert:" + clientCertFileName);
            return ParcelFileDescriptor.open(new File(clientCertFileName),
                    ParcelFileDescriptor.MODE_READ_WRITE);
        }

        if (lastSegment.equals(CERT_TYPE.CLIENT_KEY.toString())) {
            CERT_TYPE clientKey = CERT_TYPE.CLIENT_KEY;
            String clientKeyFileName = YamatoCertManager.getShareFileName(getContext(), CERT_TYPE.CLIENT_KEY);
            Log.d("yamatoProvider", "key:" + clientKeyFileName);
            return ParcelFileDescriptor.open(new File(clientKeyFileName),
                    ParcelFileDescriptor.MODE_READ_WRITE);
        }

        if (lastSegment.equals(CERT_TYPE.P12_FILE.toString())) {
            CERT_TYPE clientKey = CERT_TYPE.P12_FILE;
            String clientKeyFileName = YamatoCertManager.getShareFileName(getContext(), CERT_TYPE.P12_FILE);
            Log.d("yamatoProvider", "key:" + clientKeyFileName);
            return ParcelFileDescriptor.open(new File(clientKeyFileName),
                    ParcelFileDescriptor.MODE_READ_WRITE);
        }

        if (lastSegment.equals(CERT_TYPE.CERT_CRENDENTIAL.toString())) {
            CERT_TYPE clientKey = CERT_TYPE.P12_FILE;
            // The file name comes from CERT_CRENDENTIAL, the same type the segment was matched
            // against.
            String clientKeyFileName = YamatoCertManager.getShareFileName(getContext(), CERT_TYPE.CERT_CRENDENTIAL);
            Log.d("yamatoProvider", "key:" + clientKeyFileName);
            return ParcelFileDescriptor.open(new File(clientKeyFileName),
                    ParcelFileDescriptor.MODE_READ_WRITE);
        }

        Log.d("yamatoProvider", "fragment:" + fragment + " lastSegment:" + lastSegment);
        // ContentProvider's default openFile throws FileNotFoundException, so an unrecognised
        // segment ends as that exception.
        return super.openFile(uri, mode);
    }

    @Override
    public boolean onCreate() {
        Log.d("yamatoProvider", "onCreate");
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // All three codes are registered for the same authority and path "CERT".
        mUriMatcher.addURI(AUTHORITY + "." + getContext().getPackageName(), PATH, CLIENT_CERTIFICATE);
        mUriMatcher.addURI(AUTHORITY + "." + getContext().getPackageName(), PATH, CA_CERTIFICATE);
        mUriMatcher.addURI(AUTHORITY + "." + getContext().getPackageName(), PATH, PRIVATE_KEY);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Whatever the segment, "PWD", "GATEWAY" or another, every query returns null.
        String fragment = uri.getFragment();
        String lastSegment = uri.getLastPathSegment();

        if (lastSegment.equals("PWD")) {
        } else if (lastSegment.equals("GATEWAY")) {
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
