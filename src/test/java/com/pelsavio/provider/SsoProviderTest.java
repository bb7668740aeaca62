package com.pelsavio.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.pelsavio.host.AppHost;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.util.SsoUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own SSO provider (/token, /oidc, /protection) as SsoUtils and the Wi-Fi service use it. */
@RunWith(RobolectricTestRunner.class)
public class SsoProviderTest {
    private Context context;

    @Before
    public void setUp() {
        new AppHost();
        context = AppHost.app();
    }

    @Test
    public void theClientTokenIsKeptEncodedAndComesBackDecoded() {
        assertFalse(SsoUtils.isTokenExistSync(context));
        assertEquals("", SsoUtils.getClientToken(context));
        SsoUtils.inputTokenContentLocalPorvider(context, TmEncrypt.encryptStr("client-token-1", 14));
        SsoUtils.inputTokenContentLocalPorvider(context, TmEncrypt.encryptStr("client-token-2", 14));
        assertTrue(SsoUtils.isTokenExistSync(context));
        assertEquals("client-token-2", SsoUtils.getClientToken(context));
    }

    @Test
    public void theOidcTokenIsInsertedUpdatedAndDeleted() {
        assertNull(SsoUtils.queryOIDCTokenFromLocal(context));
        SsoUtils.updateLocalOIDCToken(context, "access-1");
        SsoUtils.updateLocalOIDCToken(context, "access-2");
        assertEquals("access-2", SsoUtils.queryOIDCTokenFromLocal(context));
        assertTrue(SsoUtils.deleteOIDCToken(context, SsoTokenMetaData.OIDC_URI));
        assertNull(SsoUtils.queryOIDCTokenFromLocal(context));
        assertFalse(SsoUtils.deleteOIDCToken(context, SsoTokenMetaData.OIDC_URI));
    }

    @Test
    public void theProtectionStateIsWrittenByUpdateAndReadBySisterApps() {
        ContentValues values = new ContentValues();
        values.put("ProtectionEnable", TmEncrypt.encryptStr("1", 1));
        context.getContentResolver().update(ProtectionMetaData.CONTENT_URI, values, null, null);
        try (Cursor c = context.getContentResolver().query(ProtectionMetaData.CONTENT_URI,
                new String[]{"ProtectionEnable"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("1", TmEncrypt.decryptStr(c.getString(0)));
            assertEquals(1, c.getCount());
        }
    }
}
