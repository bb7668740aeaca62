/*
 * Runs the main screen end to end against local stub servers, checking what it requests and which
 * screens it opens. setUp resets the server stubs and the PreferenceHelper and NetworkJobManager
 * state that outlives each test's application, then creates a fresh AppHost. Tests start the
 * screen through startMain or host.launch, follow the activities it starts, and read server
 * requests by path prefix. joinWiFi, idleUntil and storeLicence are public and static so other
 * test classes can set up the same device, waiting and licence state.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.pelsavio.SettingPage.WiFiListTrustOrUnTrust;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.VersionControlBlockActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.VersionControl;
import com.pelsavio.stubs.OmegaServer;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.stubs.VersionControlServer;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.us.R;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import android.widget.ListView;
import com.pelsavio.uicomponent.ServerLocationSpinner;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The main screen after the EULA, with no licence (the licence server refuses every seat). */
@RunWith(RobolectricTestRunner.class)
public class TMPWPMainActivityTest {
    private StubServers servers;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        // The server object is shared, so its request log, probe answer and release list are reset
        // here. Otherwise paths() would also see requests made by earlier tests.
        servers.clearRequests();
        servers.probe.network = "open";
        // With no release listed, the version check blocks nothing unless a test sets one.
        servers.versionControl.releases.clear();
        PreferenceHelper prefs = PreferenceHelper.getInstance(AppHost.app());
        prefs.setEulaAccepted(true);
        prefs.setHasSeenNewTutorial();
        prefs.setDCListSyncTime(0);
        prefs.setIsFCMRegister(false);
        prefs.clearUserAccountLicense(); // PreferenceHelper outlives a test's application
        // A new process: the app-wide singletons do not carry the last test's push-registration time.
        ReflectionHelpers.setField(com.pelsavio.service.NetworkJobManager.getInstance(AppHost.app()), "lastCallTime", 0L);
        TMPWPApplication.supportRegionCode.clear();
        // A null prepare result makes VpnService.prepare report that VPN consent is already given,
        // so no consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        // The host is created last, after all the state above is in place.
        host = new AppHost();
    }

    /** The device on a Wi-Fi network with location on and allowed all the time. */
    public static void joinWiFi(String ssid, String bssid, int securityType) {
        android.app.Application app = AppHost.app();
        // Grants all three location permissions and turns GPS on, because on recent Android
        // versions the SSID and BSSID of the current network are only readable with location
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Reports the active network as connected Wi-Fi, so connectivity checks agree with the
        // WifiManager connection info set below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // The security type is set by calling WifiInfo's setCurrentSecurityType through
        // reflection. Callers pass constants such as SECURITY_TYPE_OPEN or SECURITY_TYPE_PSK.
        ReflectionHelpers.callInstanceMethod(info, "setCurrentSecurityType",
                ReflectionHelpers.ClassParameter.from(int.class, securityType));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds (background work such as WiFiDetection). */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits at most 30 seconds of real time. Each pass advances the looper clock by 100 ms,
        // running any tasks now due, then sleeps 20 ms so background threads can post their
        // results. For example, a result posted 250 ms of looper time after the call needs three
        // passes. The final assert fails the test if time ran out before the condition held.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private TMPWPMainActivity startMain() throws Exception {
        host.start(new Intent(AppHost.app(), TMPWPMainActivity.class));
        // Advancing 2 s of looper time runs only the start-up tasks due by then; later ones, such
        // as a check posted 3 s after start, stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.follow();
        // After host.follow runs, the first activity the host started is returned as the main
        // screen.
        return (TMPWPMainActivity) host.started.get(0);
    }

    private Class<?> topClass() {
        return host.top().getClass();
    }

    @Test
    public void startSendsTheBackgroundRequestsAndAsksAboutAutomaticVpn() throws Exception {
        startMain();
        // The first assert's message lists the paths that were seen, so a missing request shows
        // what was sent instead.
        assertTrue(paths("/yamato/").toString(), paths("/yamato/").containsAll(List.of("/yamato/1.0/datacenters", "/yamato/1.0/maintenance",
                "/yamato/1.0/securedns")));
        assertTrue(paths("/pmac/").containsAll(List.of("/pmac/RegisterDestinationID", "/pmac/GetPopupByDevice")));
        assertTrue(paths("/vc/").containsAll(List.of("/vc/client_authentication", "/vc/PWP/JP")));
        // With no automatic-protection answer saved, start-up leaves the first-ask screen on top.
        assertEquals(AutomaticVPNFirstAsk.class, topClass());
    }

    @Test
    public void aStoredClientTokenFillsTheCredentialListAtStart() throws Exception {
        // Places a credential on the account server under client token client-9. The same token is
        // stored encrypted through SsoUtils, so start-up can use it to fetch the credential list.
        OmegaServer.Credential held = new OmegaServer.Credential();
        held.credentialId = "c-1";
        held.consumerAccountId = servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee").consumerAccountId;
        held.clientToken = "client-9";
        servers.omega.credentials.put(held.credentialId, held);
        SsoUtils.inputTokenContentLocalPorvider(AppHost.app(), TmEncrypt.encryptStr("client-9", 8));

        startMain();
        // The list fills through background work, so the test waits until its string form contains
        // the account's email.
        idleUntil(() -> String.valueOf(SharedFileControl.getCredentiaList()).contains("ann@example.com"));
    }

    @Test
    public void startFetchesTheRemoteConfig() throws Exception {
        // The flag is set true first, so its turning false shows that start-up completed the
        // fetch.
        PreferenceHelper.getInstance(AppHost.app()).setIsFirstTimeFetchRC(true);
        startMain();
        idleUntil(() -> !PreferenceHelper.getInstance(AppHost.app()).getIsFirstTimeFetchRC());
    }

    @Test
    public void eachBlockingVersionControlAnswerOpensItsBlockScreen() throws Exception {
        String store = "http://127.0.0.1:18080/web/store";
        // A LinkedHashMap runs the cases in insertion order. Each key is the type name the block
        // screen must report for the release stored with it.
        Map<String, VersionControlServer.Release> releases = new java.util.LinkedHashMap<>();
        releases.put("force_upgrade", new VersionControlServer.Release("99.0", "99.0", "", store, "", false, ""));
        releases.put("app_eos", new VersionControlServer.Release("1.0", "1.0", "2020-01-31", store, "", false, ""));
        releases.put("app_eos_with_alternative_app",
                new VersionControlServer.Release("1.0", "1.0", "2020-01-31", store, store + "/new-app", false, ""));
        // Besides the versions, the releases differ by an end date, an alternative app address,
        // the maintenance flag, or an OS version equal to the device's own release.
        releases.put("server_in_maintenance", new VersionControlServer.Release("1.0", "1.0", "", store, "", true, ""));
        releases.put("cannot_support_new_os_upgraded",
                new VersionControlServer.Release("1.0", "1.0", "", store, "", false, Build.VERSION.RELEASE));
        for (Map.Entry<String, VersionControlServer.Release> release : releases.entrySet()) {
            servers.versionControl.setRelease("PWP", "JP", release.getValue());
            // Each case gets a fresh AppHost, so the block screen found below belongs to this case
            // and not to an earlier one.
            host = new AppHost();
            startMain();
            // The block screen need not be the first activity started, so the started list is
            // searched for it. get() fails the test if none was started.
            Activity block = host.started.stream().filter(a -> a instanceof VersionControlBlockActivity).findFirst().get();
            assertEquals(release.getKey(), ((VersionControl.VersionControlType) block.getIntent()
                    .getSerializableExtra("VersionControlType")).type);
        }
    }

    @Test
    public void connectWithoutAFullLicenceOpensThePurchasePage() throws Exception {
        TMPWPMainActivity main = startMain();
        main.findViewById(R.id.main_action_button).performClick();
        // host.follow takes up what the click started, so the top activity can be compared.
        host.follow();
        assertEquals(ExtendProtection.class, topClass());
        // No request under /yamato/ has certificate in its path, which shows no VPN certificate
        // was fetched.
        assertTrue(servers.requests("/yamato/").stream().noneMatch(r -> r.get("path").contains("certificate")));
    }

    @Test
    public void aSafeWiFiShowsTheSafeBubbleAfterTheProbes() throws Exception {
        joinWiFi("Home", "0a:00:00:00:00:11", WifiInfo.SECURITY_TYPE_PSK);
        TMPWPMainActivity main = startMain();
        TextView safe = main.findViewById(R.id.alarm_bubble_text_safe);
        // The safe bubble appears only after the probes finish on background work. The test then
        // checks that both probe paths were requested.
        idleUntil(() -> safe.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.wifi_detect_status_not_found), safe.getText().toString());
        assertTrue(paths("/probe/").containsAll(List.of("/probe/generate_204", "/probe/")));
    }

    @Test
    public void losingWiFiBeforeTheDelayedCheckRunsLeavesTheScreenUp() throws Exception {
        joinWiFi("Home", "0a:00:00:00:00:13", WifiInfo.SECURITY_TYPE_PSK);
        // Stores a check result for the same BSSID that the device joins.
        PreferenceHelper.getInstance(AppHost.app()).setLastWiFiDetectionResult("{\"bssid\":\"0a:00:00:00:00:13\"}");
        TMPWPMainActivity main = startMain(); // 2 s: the check posted 3 s after the start still waits
        // Drops the network and sends the Wi-Fi-lost state broadcast before the check posted at 3
        // s runs. The next 5 s carry the looper past that check, and the main screen must still
        // not be finishing.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.app().sendBroadcast(new Intent("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION")
                .putExtra("com.pelsavio.vpn.cloud.NETWORK_TYPE", 1)
                .putExtra("com.pelsavio.vpn.cloud.NETWORK_WIFI_CONNECTIVITY", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(main.isFinishing());
    }

    @Test
    public void anOpenCaptiveWiFiShowsTwoRisksAndTheIssueReport() throws Exception {
        servers.probe.network = "captive";
        // A network of its own: the app reuses a stored check result of the same BSSID.
        joinWiFi("Station", "0a:00:00:00:00:12", WifiInfo.SECURITY_TYPE_OPEN);
        TMPWPMainActivity main = startMain();
        TextView risks = main.findViewById(R.id.alarm_bubble_text);
        idleUntil(() -> risks.getVisibility() == View.VISIBLE);
        // The open network with the captive probe answer yields two findings, so the heading is
        // the count format filled with 2.
        assertEquals(main.getString(R.string.wifi_detect_title_more, 2), risks.getText().toString());

        // The header button must lead to IssueActivity once the started activities are followed.
        main.findViewById(R.id.alarm_header_btn).performClick();
        host.follow();
        assertEquals(IssueActivity.class, topClass());
    }

    /** The WebView engine's part that the host lacks: it keeps the page that the app loaded. */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        /**
         * Static so the test can reach the WebView the app built without holding a reference to
         * it; volatile for the reads made from the polling loop.
         */
        static volatile WebView loaded;
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            // The parent loadUrl still runs, so getUrl and the registered WebViewClient keep
            // working, and the real WebView is recorded afterwards.
            super.loadUrl(url);
            loaded = real;
        }
    }

    /**
     * The loading shadow applies to WebView only in this test.
     */
    @Test
    @Config(shadows = ShadowLoadingWebView.class)
    public void anOpenWiFiWithAFakeSignInPageSendsTheCaptiveFeedback() throws Exception {
        servers.probe.network = "captive";
        joinWiFi("Lounge", "0a:00:00:00:00:13", WifiInfo.SECURITY_TYPE_OPEN);
        startMain();
        idleUntil(() -> ShadowLoadingWebView.loaded != null);
        WebView page = ShadowLoadingWebView.loaded;
        WebViewClient client = shadowOf(page).getWebViewClient();
        // As the engine would: the sign-in form takes the test login, and the next page asks for no password.
        client.onPageFinished(page, page.getUrl());
        // Each evaluated-JavaScript callback is answered by hand, because the shadow never runs
        // the script itself.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        client.onPageFinished(page, page.getUrl());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("<html><p>Signed in</p></html>");
        idleUntil(() -> !servers.requests("/captive/").isEmpty());
        String body = servers.requests("/captive/").get(0).get("body");
        // The feedback body must contain the detect result 1 and this network's BSSID. The body is
        // also the assert message, so a failure shows what was sent.
        assertTrue(body, body.contains("\"captiveDetectResult\":\"1\"") && body.contains("0a:00:00:00:00:13"));
    }

    @Test
    public void theChosenServerRegionComesBackToTheSpinner() throws Exception {
        TMPWPMainActivity main = startMain();
        main.findViewById(R.id.layout_spinner).performClick();
        // The spinner asks for the server list with a result expected. The test builds that list
        // from the captured intent and later hands its result back by hand, as the framework
        // would.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ServerListActivity.class.getName(), asked.getComponent().getClassName());
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, asked).setup().get();
        ListView view = list.findViewById(R.id.list_view);
        int uk = -1;
        // Finds the adapter position of the server whose code is uk; if several match, the last
        // one is kept.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if ("uk".equals(((com.pelsavio.model.Server) view.getAdapter().getItem(i)).getServerCode())) {
                uk = i;
            }
        }
        view.performItemClick(null, uk, uk);
        // 200 ms of looper time lets the list run its click handling and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(list.isFinishing());
        // Delivers the list's result code and intent to the main screen as an activity result for
        // the captured request.
        shadowOf(main).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("uk", ((ServerLocationSpinner) main.findViewById(R.id.layout_spinner)).getSelectedServerCode());
        // The choice is also saved as the manual gateway in PreferenceHelper.
        assertEquals("uk", PreferenceHelper.getInstance(main).getManualGateway());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        TMPWPMainActivity main = startMain();
        Map<Integer, Class<?>> entries = new java.util.LinkedHashMap<>();
        entries.put(R.id.menu_protect_list, WiFiListTrustOrUnTrust.class);
        entries.put(R.id.menu_trust_list, WiFiListTrustOrUnTrust.class);
        entries.put(R.id.menu_purchase, ExtendProtection.class);
        entries.put(R.id.menu_account, com.pelsavio.Login.LoginOIDCActivity.class);
        entries.put(R.id.menu_setting, com.pelsavio.SettingPage.SettingsActivity.class);
        entries.put(R.id.menu_about, com.pelsavio.SettingPage.AboutPageActivity.class);
        entries.put(R.id.menu_more, CrossPromotionActivity.class);
        // Drains every activity start-up opened, so each click below is matched only against the
        // activity that click started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens the start opened
        }
        // The protect and trust entries both open the same list screen.
        for (Map.Entry<Integer, Class<?>> e : entries.entrySet()) {
            main.findViewById(e.getKey()).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(e.getValue().getName(), next.getComponent().getClassName());
        }
    }

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    /** A licence state as the licence server would have stored it (the stand-in never grants one); returns its expiry in ms. */
    public static long storeLicence(String bizType, int days) {
        // Rounds the expiry down to whole seconds, because it is stored as seconds and the
        // returned millisecond value must match alarms computed from it. For example, a current
        // time of 1000500 ms with 0 days gives 1000000 ms, stored as "1000". days times DAY is
        // computed as a long, so large day counts do not overflow int.
        long expiry = (System.currentTimeMillis() + days * DAY) / 1000 * 1000;
        PreferenceHelper.getInstance(AppHost.app()).setLicenseStatus(new com.pelsavio.service.NetworkJobManager.LicenseInformation(
                "L-1", "KEY-1", "A", bizType, String.valueOf(expiry / 1000), "N", String.valueOf(days), "UTC", ""));
        return expiry;
    }

    @Test
    public void theFifthLaunchWithAFullLicenceShowsTheRatingPopup() throws Exception {
        storeLicence("F", 365);
        SharedFileControl.setAppLaunchTimes(4); // four launches before this one
        // launch goes through a full app start, which is expected to count this launch as the
        // fifth and start RateDialogActivity.
        host.launch();
        assertEquals(5, SharedFileControl.getAppLaunchTimes());
        assertTrue(host.started.stream().anyMatch(a -> a instanceof RateDialogActivity));
    }

    @Test
    public void aStoredLicenceExpiringInFiveDaysGetsItsExpiryAlarms() throws Exception {
        long expiry = storeLicence("F", 5);
        host.launch();
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        // For a five-day licence, the expected alarm fires three days before expiry, two days from
        // now, and its saved intent carries the licence-notification action.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == expiry - 3 * DAY
                && "com.pelsavio.Notification4License".equals(shadowOf(a.operation).getSavedIntent().getAction())));
    }

    @Test
    public void aFullLicenceHolderOpeningPurchaseIsToldTheLicenceIsActive() throws Exception {
        storeLicence("F", 365);
        host.launch();
        // The main screen is looked up by type, because it need not be the first activity started.
        TMPWPMainActivity main = (TMPWPMainActivity) host.started.stream().filter(a -> a instanceof TMPWPMainActivity).findFirst().get();
        main.findViewById(R.id.menu_purchase).performClick();
        // host.follow returns the activity the purchase entry led to.
        Activity page = host.follow();
        assertEquals(com.pelsavio.billing.PurchaseSucceed.class, page.getClass());
        // Texts are read from the page's decor view. The list is used as the assert message so a
        // failure shows what was on the page.
        List<String> texts = AppHost.visibleTexts(page.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(page.getString(R.string.purchase_active_message)));
        assertTrue(!texts.contains(page.getString(R.string.purchase_unavailable_message)));
    }

    private List<String> paths(String prefix) {
        // Maps the recorded requests under the prefix to their path values, in the order the
        // server list returns them.
        return servers.requests(prefix).stream().map(r -> r.get("path")).collect(java.util.stream.Collectors.toList());
    }
}
