/*
 * Exercises the app's SSO content provider through SsoUtils and the content resolver: the client
 * token, the OIDC token, the protection state, and sharing the client token with other installed
 * apps. OtherAppProvider plays another app's provider: its query returns a single row with its
 * token and its update replaces that token. install registers a package with a chosen signature in
 * the shadow package manager and creates such a provider under that package's authority. The last
 * test sets this app's own signature first, so only a package signed the same way counts as a
 * sister app.
 */
package com.pelsavio.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import com.pelsavio.host.AppHost;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.util.SsoUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own SSO provider (/token, /oidc, /protection) as SsoUtils and the Wi-Fi service use it. */
@RunWith(RobolectricTestRunner.class)
public class SsoProviderTest {
    private Context context;

    @Before
    public void setUp() {
        // The AppHost is created only for what its construction sets up; the instance itself is
        // not kept.
        new AppHost();
        context = AppHost.app();
    }

    @Test
    public void theClientTokenIsKeptEncodedAndComesBackDecoded() {
        assertFalse(SsoUtils.isTokenExistSync(context));
        assertEquals("", SsoUtils.getClientToken(context));
        // Tokens go in encrypted; two inserts in a row leave only the second, which getClientToken
        // returns decrypted.
        SsoUtils.inputTokenContentLocalPorvider(context, TmEncrypt.encryptStr("client-token-1", 14));
        SsoUtils.inputTokenContentLocalPorvider(context, TmEncrypt.encryptStr("client-token-2", 14));
        assertTrue(SsoUtils.isTokenExistSync(context));
        assertEquals("client-token-2", SsoUtils.getClientToken(context));
    }

    @Test
    public void theOidcTokenIsInsertedUpdatedAndDeleted() {
        // With nothing stored the query gives null; updating twice then leaves only the latest
        // token.
        assertNull(SsoUtils.queryOIDCTokenFromLocal(context));
        SsoUtils.updateLocalOIDCToken(context, "access-1");
        SsoUtils.updateLocalOIDCToken(context, "access-2");
        assertEquals("access-2", SsoUtils.queryOIDCTokenFromLocal(context));
        // Deleting reports true while a token exists and false once the row is gone.
        assertTrue(SsoUtils.deleteOIDCToken(context, SsoTokenMetaData.OIDC_URI));
        assertNull(SsoUtils.queryOIDCTokenFromLocal(context));
        assertFalse(SsoUtils.deleteOIDCToken(context, SsoTokenMetaData.OIDC_URI));
    }

    @Test
    public void theProtectionStateIsWrittenByUpdateAndReadBySisterApps() {
        ContentValues values = new ContentValues();
        // The value is stored encrypted and read back through the same URI, decrypting to "1" in a
        // single row.
        values.put("ProtectionEnable", TmEncrypt.encryptStr("1", 1));
        context.getContentResolver().update(ProtectionMetaData.CONTENT_URI, values, null, null);
        try (Cursor c = context.getContentResolver().query(ProtectionMetaData.CONTENT_URI,
                new String[]{"ProtectionEnable"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("1", TmEncrypt.decryptStr(c.getString(0)));
            assertEquals(1, c.getCount());
        }
    }

    /** Another app's SSO provider, holding a client token and taking the one pushed to it. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * The token is held encrypted, as the app's own provider holds it, and starts as
         * other-token.
         */
        String token = TmEncrypt.encryptStr("other-token", 11);

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and order are ignored; every query answers one row holding the
         * current token.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"token"});
            cursor.addRow(new Object[]{token});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Whatever string arrives under "token" replaces the held one, and the update always
            // reports one row changed.
            token = values.getAsString("token");
            return 1;
        }
    }

    private OtherAppProvider install(String packageName, String signature) {
        ProviderInfo provider = new ProviderInfo();
        // Each fake app's provider is registered under its package name followed by .provider.sso.
        provider.authority = packageName + ".provider.sso";
        provider.packageName = packageName;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.providers = new ProviderInfo[]{provider};
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(context.getPackageManager()).installPackage(info);
        // The provider is created bound to this ProviderInfo, so the content resolver reaches it
        // through that authority.
        return Robolectric.buildContentProvider(OtherAppProvider.class).create(provider).get();
    }

    @Test
    public void theClientTokenIsSharedOnlyWithAppsSignedAsThisOne() {
        // This app's own signature is set to a known value so that only a package installed with
        // the same value counts as a sister.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        // A package signed differently is ignored: no token is found and none is read from it.
        OtherAppProvider foreign = install("com.pelsavio.other", "0c0d");
        assertFalse(SsoUtils.isTokenExistSync(context));
        assertEquals("", SsoUtils.getClientToken(context));

        OtherAppProvider sister = install("com.pelsavio.sister", "0a0b");
        // Once a package signed like this app exists, its token is read and comes back decrypted.
        assertEquals("other-token", SsoUtils.getClientToken(context));
        SsoUtils.updateSsoCenter(context, "client-token-3");
        // updateSsoCenter pushes the new token, encrypted, only to the sister; the foreign
        // provider keeps its own.
        assertEquals("client-token-3", TmEncrypt.decryptStr(sister.token));
        assertEquals("other-token", TmEncrypt.decryptStr(foreign.token));
    }
}
