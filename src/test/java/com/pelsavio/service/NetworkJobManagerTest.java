/*
 * Queues jobs through the NetworkJobManager singleton and checks what comes back: the .succ or
 * .erro broadcast for each job type, the paths logged by StubServers and the row left in JobStore.
 * listen records matching broadcasts in received. only idles the main looper and demands exactly
 * one broadcast of an action, and result unwraps its JobResult payload. whileServersDown stops the
 * servers so connections are refused, which drives the error and retry paths. Retries are then run
 * by firing the next alarm from Robolectric's AlarmManager shadow.
 */
package com.pelsavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.SharedFileControl;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs queued through NetworkJobManager, run by NetworkCommunicationService against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobManagerTest {
    /**
     * Job type used both to queue push-token registrations and to insert a raw JobStore row.
     */
    private static final String REGISTER_PUSH = "com.pelsavio.start.RegisterDestinationIDRequest";
    private StubServers servers;
    private NetworkJobManager jobs;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        jobs = NetworkJobManager.getInstance(AppHost.app());
    }

    /**
     * Registers one receiver for all the given actions, limited to the app-package category that
     * job broadcasts carry.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(AppHost.app().getPackageName());
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Idles first so pending jobs and broadcasts finish. It then fails, with the whole received
     * list as the message, unless exactly one intent has the action.
     */
    private Intent only(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> of = received.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
        assertEquals(received.toString(), 1, of.size());
        return of.get(0);
    }

    private static Object result(Intent intent) {
        return JobResult.getJobResult(intent.getExtras()).result;
    }

    private List<String> paths(String prefix) {
        return servers.requests(prefix).stream().map(r -> r.get("path")).collect(Collectors.toList());
    }

    /**
     * Passes false, the token and the job ID as the job's arguments, and queues it under
     * REGISTER_PUSH with the same ID so the test can look the job up in JobStore.
     */
    private String queuePushRegistration(String token) {
        String jobID = NetworkJobManager.genJobID(NetworkJobManager.JobTrigType.UI);
        NetworkJobManager.JobArguments args = new NetworkJobManager.JobArguments();
        args.arguments = new Object[]{false, token, jobID};
        jobs.runJob(args, REGISTER_PUSH, jobID);
        return jobID;
    }

    /** Runs the test body with the servers down (connections refused), then starts them again. */
    private void whileServersDown(Runnable body) throws Exception {
        servers.stop();
        try {
            body.run();
            // Idling inside the try lets the queued job fail while the servers are still down; the
            // finally block starts them again even if the body throws.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            servers = StubServers.start();
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void registerSeatGetsATokenThenReportsTheRefusalOnItsOwnErrorBroadcast() {
        listen("com.pelsavio.RegisterSeatRequest.succ", "com.pelsavio.RegisterSeatRequest.erro");
        // startRegisterSeat returns the job ID that the error broadcast must echo in EXTRA_JOB_ID.
        String jobID = jobs.startRegisterSeat(true);

        Intent error = only("com.pelsavio.RegisterSeatRequest.erro");
        assertTrue(error.hasCategory(AppHost.app().getPackageName()));
        assertEquals(jobID, error.getStringExtra(JobIdManager.EXTRA_JOB_ID));
        assertEquals(402, result(error));
        // The first two Omega requests must be the access-token call and then the seat call, in
        // that order.
        List<String> omega = paths("/omega/");
        assertTrue(omega.toString(), omega.get(0).endsWith("api_auth.access_token"));
        assertTrue(omega.toString(), omega.get(1).endsWith("license.seats"));
        // After its error broadcast the job is gone from JobStore, so this refusal is not queued
        // for a retry.
        assertNull(JobStore.getInstance(AppHost.app()).getJob(jobID));
    }

    @Test
    public void signInChainsTheCredentialAndTheTrialLicenceOnGenerateAccessTokenBroadcasts() {
        servers.omega.createAccount("chain@example.com", "Secret-1", "A", "B");
        listen("com.pelsavio.GenerateAccessTokenRequest.succ", "com.pelsavio.GenerateAccessTokenRequest.erro");

        // A wrong password must fail with 403 on the GenerateAccessToken error action and never
        // reach a license.* path.
        jobs.startCreateCredentialWithoutToken(true, "chain@example.com", "Wrong-1");
        assertEquals(403, result(only("com.pelsavio.GenerateAccessTokenRequest.erro")));
        assertTrue(paths("/omega/").stream().noneMatch(p -> p.contains("license.")));

        // Clearing received lets only() count just the second sign-in's broadcast.
        received.clear();
        jobs.startCreateCredentialWithoutToken(true, "chain@example.com", "Secret-1");
        assertEquals(402, result(only("com.pelsavio.GenerateAccessTokenRequest.erro")));
        List<String> omega = paths("/omega/");
        assertTrue(omega.toString(), omega.stream().anyMatch(p -> p.endsWith("account.credentials")));
        // The right password gets past account.credentials, and the last Omega path being a
        // licence call shows the licence step ran after it; its 402 comes on the same error
        // action.
        assertTrue(omega.toString(), omega.get(omega.size() - 1).contains("license."));
    }

    @Test
    public void unreachableOmegaFailsTheTokenStepWithErrno1009OnBothErrorBroadcasts() throws Exception {
        listen("com.pelsavio.OmegaManagerRequest.erro", "com.pelsavio.RegisterSeatRequest.erro");
        // With connections refused, the token step fails with 1009, and that code is broadcast on
        // both the Omega manager's and the seat job's error actions.
        whileServersDown(() -> jobs.startRegisterSeat(true));
        assertEquals(1009, result(only("com.pelsavio.OmegaManagerRequest.erro")));
        assertEquals(1009, result(only("com.pelsavio.RegisterSeatRequest.erro")));
    }

    @Test
    public void aRecoverableErrorWaitsAndTheRetryAlarmRunsTheJobAgain() throws Exception {
        listen("com.pelsavio.RegisterDestinationIDRequest.succ", "com.pelsavio.RegisterDestinationIDRequest.erro");
        String[] jobID = new String[1];
        // The array holds the job ID because a lambda can only capture effectively final locals.
        whileServersDown(() -> jobID[0] = queuePushRegistration("push-token-1"));
        shadowOf(Looper.getMainLooper()).idle();
        // A recoverable failure sends no broadcast and leaves the job as status_waitretry until an
        // alarm fires.
        assertTrue(received.isEmpty());
        assertEquals("status_waitretry", JobStore.getInstance(AppHost.app()).getJob(jobID[0]).jobStatus);

        // Firing the next scheduled alarm runs the waiting job again, now with the servers up. It
        // must succeed with the token, store that token as a pmac destination and remove the row.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        assertEquals("push-token-1", result(only("com.pelsavio.RegisterDestinationIDRequest.succ")));
        assertTrue(servers.pmac.destinations.containsValue("push-token-1"));
        assertNull(JobStore.getInstance(AppHost.app()).getJob(jobID[0]));
    }

    @Test
    public void aSingleJobActionKeepsOnlyTheNewestWaitingJobAndACancelledOneIsDropped() throws Exception {
        JobStore store = JobStore.getInstance(AppHost.app());
        String[] ids = new String[2];
        whileServersDown(() -> {
            ids[0] = queuePushRegistration("push-token-old");
            ids[1] = queuePushRegistration("push-token-new");
        });
        // Queuing the second registration under the same action removes the first one's row, so
        // only the newer token waits.
        assertNull(store.getJob(ids[0]));
        assertEquals("status_waitretry", store.getJob(ids[1]).jobStatus);

        // After cancelLogin on the waiting job, the alarm runs nothing: no /pmac/ request is made
        // and the row is gone.
        jobs.cancelLogin(ids[1]);
        // Clearing the log first keeps the earlier failed attempts from counting.
        servers.clearRequests();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(servers.requests("/pmac/").isEmpty());
        assertNull(store.getJob(ids[1]));
    }

    @Test
    public void theWiFiUploadSendsThePendingNetworksToTheRegistryAndClearsThem() throws Exception {
        // The pending map is keyed by the network's address. A successful upload must empty it to
        // "" and move the address to the posted list.
        SharedFileControl.setWiFiTempSavePostList("{\"aa:bb:cc:dd:ee:ff\":{\"ssid\":\"Cafe\",\"IsPassword\":\"0\","
                + "\"AuthType\":\"OPEN\",\"IsSSLbump\":\"\",\"meta\":{}}}");
        jobs.startPostWiFiInformation(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(servers.maven.wifiNetworks.containsKey("aa:bb:cc:dd:ee:ff"));
        assertEquals("", SharedFileControl.getWiFiTempSavePostList());
        assertTrue(SharedFileControl.getWiFiPostedList().contains("aa:bb:cc:dd:ee:ff"));
    }

    @Test
    public void aStoredJobWithoutArgumentsReadsAsMissing() {
        JobStore store = JobStore.getInstance(AppHost.app());
        // Reflection reaches JobStore's private database so that a row with a null job_para1 can
        // be written directly.
        SQLiteDatabase db = ReflectionHelpers.getField(store, "jobStoreDatabase");
        db.execSQL("INSERT INTO jobStore (job_id, job_status, job_type, job_para1) VALUES (?, ?, ?, NULL)",
                new Object[]{"no-arguments", "status_initial", REGISTER_PUSH});
        // getJob answers null for such a row rather than returning a job without arguments.
        assertNull(store.getJob("no-arguments"));
    }
}
