package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.my.tracker.MyTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.internal.TransferManager;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.internal.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTracker;
import ru.pelraro.mrgservice.tracker.MRGSTrackerChatMessageEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvents;
import ru.pelraro.mrgservice.internal.utils.TransferUtils;
import ru.pelraro.mrgservice.tracker.MRGSTrackerUserProfile;
import ru.pelraro.mrgservice.utils.MRGSJson;

import games.my.mrgs.backend.MRGSBackend;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<MRGSMap> serverData = new ArrayList<>();
    private MRGSBackend backend;

    private final MRGSServerData.MRGSServerDataDelegate delegate = new MRGSServerData.MRGSServerDataDelegate() {
        @Override
        public void loadServerDataDidFinished(MRGSMap data) {
            serverData.add(data);
        }

        @Override
        public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = MRGSTestSupport.backend();
        backend.recover();
        backend.setConfig(new JSONObject().put("bundleId", "com.example.game").put("gdprVersion", 7));
        MRGSTestSupport.reset();
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, delegate);
    }

    private MRGSBackend.Request awaitRequest(final String action, final String key, final String value) throws Exception {
        final MRGSBackend.Request[] found = new MRGSBackend.Request[1];
        MRGSTestSupport.waitFor(action + " with " + key + "=" + value, () -> {
            for (MRGSBackend.Request request : backend.requests(action)) {
                if (value.equals(request.post.get(key))) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void serverDataReachesTheDelegate() throws Exception {
        backend.setServerData(Collections.<String, Object>singletonMap("coins", 100));
        MRGSUsers.getInstance().setUserId("data-user");

        MRGSTestSupport.waitFor("server data", () -> !serverData.isEmpty());
        assertEquals(100, (int) serverData.get(0).<Integer>get("coins"));

        MRGSServerData.getInstance().bonusInformer("bonus-7");
        awaitRequest("BonusInformer", "BonusId", "bonus-7");
    }

    @Test
    public void usersLogInAndOut() throws Exception {
        MRGSUsers.getInstance().setUserId("u1");

        MRGSBackend.Request login = awaitRequest("userLogin", "user[userId]", "u1");
        assertEquals("u1", login.post.get("userId"));
        assertEquals("u1", MRGSUsers.getInstance().getCurrentUserId());

        MRGSUsers.getInstance().markUserAsCheater(10, 99, "speed hack");
        MRGSUsers.getInstance().sendUserJsonData("{\"level\":3}");
        awaitRequest("userCheater", "params[comment]", "speed hack");
        awaitRequest("userJsonData", "jsonDada", "{\"level\":3}");

        MRGSUsers.getInstance().logoutCurrentUser();
        assertNull(MRGSUsers.getInstance().getCurrentUserId());
    }

    private List<JSONObject> sentItems(String endpoint) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (MRGSBackend.Request request : backend.requests(endpoint)) {
            JSONArray array = request.jsonArray();
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getJSONObject(i));
            }
        }
        return items;
    }

    private boolean sent(String endpoint, String key, Object value) throws Exception {
        for (JSONObject item : sentItems(endpoint)) {
            if (String.valueOf(value).equals(item.optString(key))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void metricsArriveAtTheMetricsEndpoint() throws Exception {
        // metrics go out five at a time (the first one may go alone), so the first five are sure to be sent
        for (int id = 501; id <= 510; id++) {
            MRGSMetrics.addMetric(id, id * 10, 2, 7);
        }

        MRGSTestSupport.waitFor("metrics 501-505", () -> {
            Set<Integer> ids = new HashSet<>();
            for (JSONObject item : sentItems("event/metrics/add/")) {
                if (item.optInt("value") == item.optInt("metricId") * 10 && item.optInt("level") == 2 && item.optInt("objectId") == 7) {
                    ids.add(item.optInt("metricId"));
                }
            }
            return ids.containsAll(java.util.Arrays.asList(501, 502, 503, 504, 505));
        });
    }

    @Test
    public void reusedMetricBuilderLeavesBuiltEventsAlone() throws Exception {
        MetricEvent.Builder builder = MetricEvent.newEvent(601).setValue(1);
        MetricEvent first = builder.build();
        MetricEvent second = builder.setValue(2).build();

        assertEquals(1, first.toJson().getInt("value"));
        assertEquals(2, second.toJson().getInt("value"));
    }

    @Test
    public void jsonConvertsNestedCollections() throws Exception {
        MRGSMap item = new MRGSMap();
        item.put("id", 1);
        MRGSMap map = new MRGSMap();
        map.put("items", Collections.singletonList(item));

        JSONObject json = (JSONObject) MRGSJson.toJSON(map);
        assertEquals(1, json.getJSONArray("items").getJSONObject(0).getInt("id"));
    }

    @Test
    public void trackerEventsArriveAtTheirEndpoints() throws Exception {
        MRGSUsers.getInstance().setUserId("profile-user");
        org.robolectric.android.controller.ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        MRGSTracker.trackEvent(new MRGSTrackerEvents.CustomEvent("level_up"));
        MRGSTracker.trackEvent(new MRGSTrackerChatMessageEvent("hello",
                Collections.singletonList(new MRGSTrackerChatMessageEvent.Recipient("friend-1"))));
        MRGSTrackerUserProfile profile = new MRGSTrackerUserProfile();
        profile.setProfileString1("knight");
        MRGSTracker.trackUserProfile(profile);
        activity.pause().stop();

        MRGSTestSupport.waitFor("tracker events", () -> sent("event/custom/add/", "eventName", "level_up")
                && sent("event/chat/add/", "message", "hello")
                && sent("event/custom/profile/", "profileString_1", "knight"));
        assertEquals("friend-1", sentItems("event/chat/add/").get(0).getJSONArray("recipients").getJSONObject(0).getString("userId"));
    }

    @Test
    public void remoteConfigIsLoadedAndReachesListeners() throws Exception {
        final List<MRGSConfig> updates = new ArrayList<>();
        MRGSTestSupport.waitFor("config", () -> MRGSRemoteConfig.getInstance().getConfig() != null);
        assertEquals("com.example.game", MRGSRemoteConfig.getInstance().getConfig().getBundleId());
        assertEquals(7, MRGSRemoteConfig.getInstance().getConfig().getGdprVersion());

        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(updates::add);
        MRGSRemoteConfig.getInstance().updateConfig();
        MRGSTestSupport.waitFor("config listener", () -> !updates.isEmpty());
        assertEquals("com.example.game", updates.get(0).getBundleId());
    }

    @Test
    public void handledExceptionsReachTheBackend() throws Exception {
        MRGSCrashReports.sendHandleException("inventory overflow", "GameLogic");

        MRGSBackend.Request request = awaitRequest("HandleException", "Description", "inventory overflow");
        assertEquals("GameLogic", request.post.get("Reason"));
    }

    @Test
    public void integrationCheckReportsTheBackendsAnswer() throws Exception {
        backend.setIntegrationResult(Collections.<String, Object>singletonMap("invalidPlatform", true));
        final List<MRGSIntegrationCheckResult> results = new ArrayList<>();

        MRGService.getInstance().checkIntegration(results::add);

        MRGSTestSupport.waitFor("integration check", () -> !results.isEmpty());
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, results.get(0).getStatus());
        assertTrue(results.get(0).getCheckResult().contains("MRGSAppIdPlatformIsValid: false"));
        assertTrue(results.get(0).getCheckResult().contains("MRGS appId is incorrect"));
    }

    @Test
    public void deviceAnswersFromTheDevice() throws Exception {
        MRGSDevice device = MRGSDevice.getInstance();
        assertEquals(android.os.Build.VERSION.RELEASE, device.getSystemVersion());
        assertEquals("Android", device.getPlatform());
        assertTrue(device.getReachability() > 0);
        assertTrue(device.getScreenWidth() > 0);

        final List<String> ids = new ArrayList<>();
        device.getOpenUDID(ids::add);
        device.getOpenUDID(ids::add);
        MRGSTestSupport.waitFor("two OpenUDIDs", () -> ids.size() == 2);
        assertTrue(ids.get(0) != null && ids.get(0).equals(ids.get(1)));

        final List<String> advertisingIds = new ArrayList<>();
        device.getAdvertisingId(context, new MRGSDevice.AdvertisingIdCallback() {
            @Override
            public void onSuccess(String advertisingId) {
                advertisingIds.add(advertisingId);
            }

            @Override
            public void onFailure(Exception exception) {
                advertisingIds.add("failed: " + exception);
            }
        });
        MRGSTestSupport.waitFor("advertising id", () -> !advertisingIds.isEmpty());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), advertisingIds.get(0));
    }

    @Test
    public void myTrackerGetsEventsAndTheUser() throws Exception {
        MRGSMyTracker.getInstance().trackEvent("tutorial_done", Collections.singletonMap("step", "3"));
        MRGSUsers.getInstance().setUserId("tracked-user");

        assertEquals("tracker-app-id", MyTracker.getAppId());
        assertEquals("tracked-user", MyTracker.getTrackerParams().getCustomUserId());
        boolean found = false;
        for (MyTracker.Event event : MyTracker.getTrackedEvents()) {
            found |= event.name.equals("tutorial_done") && "3".equals(event.attributes.get("step"));
        }
        assertTrue(found);

        MRGSMetrics.addMetric(601, 40, 2, 7);
        assertTrue(metricTracked("601", "40", "2", "7"));
        MRGSTestSupport.reset();
        MRGSExternalSDKParams sdkParams = MRGSExternalSDKParams.newInstance();
        sdkParams.myTrackerParams = MRGSExternalSDKParams.MyTrackerParams.init("tracker-app-id");
        sdkParams.myTrackerParams.setForwardMetricsEnabled(false);
        MRGService.service(context, MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.ANDROID), sdkParams, delegate);
        MRGSMetrics.addMetric(602, 40, 2, 7);
        assertFalse(metricTracked("602", "40", "2", "7"));
    }

    private boolean metricTracked(String metricId, String value, String level, String objectId) {
        for (MyTracker.Event event : MyTracker.getTrackedEvents()) {
            if (event.name.equals("mrgs_metric") && metricId.equals(event.attributes.get("metricId")) && value.equals(event.attributes.get("value"))
                    && level.equals(event.attributes.get("level")) && objectId.equals(event.attributes.get("objectId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void activityStartsAndStopsSendSessionMetrics() throws Exception {
        org.robolectric.android.controller.ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MRGService.getInstance().isAppActive());
        assertEquals(activity.get(), MRGService.getInstance().getCurrentActivity());
        MRGSTestSupport.waitFor("install metric", () -> sessionMetricKnown(1));
        activity.pause().stop();
        assertFalse(MRGService.getInstance().isAppActive());
        MRGSTestSupport.waitFor("install metric sent", () -> sent("event/metrics/add/", "objectId", 1));

        activity.restart().resume();
        MRGSTestSupport.waitFor("resume metric", () -> sessionMetricKnown(2));
        activity.pause().stop();
        MRGSTestSupport.waitFor("resume metric sent", () -> sent("event/metrics/add/", "objectId", 2));
    }

    private boolean sessionMetricKnown(int objectId) throws Exception {
        String stored = context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE).getString("events", "");
        return String.valueOf(stored).contains("\"objectId\":" + objectId) || sent("event/metrics/add/", "objectId", objectId);
    }

    @Test
    public void failedRequestsAreKeptAndErrorsNotDelivered() throws Exception {
        backend.setServerData(Collections.<String, Object>singletonMap("gems", 5));
        backend.answerError("ServerData", "no data for you");
        MRGSUsers.getInstance().setUserId("error-user");
        MRGSTestSupport.waitFor("answered ServerData", () -> !backend.requests("ServerData").isEmpty());
        Thread.sleep(300);
        MRGSTestSupport.waitFor("main looper", () -> true);
        assertTrue(serverData.isEmpty());

        backend.recover();
        backend.failWith("ServerData", 500);
        final int before = backend.requests("ServerData").size();
        MRGSServerData.getInstance().loadData();
        MRGSTestSupport.waitFor("a resent ServerData", () -> backend.requests("ServerData").size() >= before + 2);
        assertTrue(serverData.isEmpty());

        backend.recover();
        MRGSTestSupport.waitFor("server data after recovery", () -> !serverData.isEmpty());
        assertEquals(5, (int) serverData.get(0).<Integer>get("gems"));
    }

    /** A server on 127.0.0.1 that answers each connection with the same raw HTTP answer and keeps the request lines. */
    private static ServerSocket rawServer(final String answer, final List<String> requestLines) throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line = reader.readLine();
                    synchronized (requestLines) {
                        requestLines.add(line);
                    }
                    while (line != null && !line.isEmpty()) {
                        line = reader.readLine();
                    }
                    socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void restClientSendsHeadAndRefusesACutAnswer() throws Exception {
        List<String> lines = new ArrayList<>();
        try (ServerSocket server = rawServer("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n", lines)) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/status";
            HttpResponse response = TransferManager.getClient().newCall(new HttpRequest.Builder().url(url).head().build()).execute();
            assertEquals(200, response.code());
            assertTrue(lines.get(0), lines.get(0).startsWith("HEAD /status"));
        }

        // the answer says more follows, then the connection ends
        try (ServerSocket server = rawServer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n", lines)) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/data";
            try {
                HttpResponse response = TransferManager.getClient().newCall(new HttpRequest.Builder().url(url).get().build()).execute();
                fail("a cut answer came back as " + response.code() + " " + response.body());
            } catch (IOException expected) {
            }
            MRGSRestClient client = new MRGSRestClient(url);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            assertNull(client.getResponse());
        }
    }

    @Test
    public void multipartTextKeepsNonAsciiCharacters() throws Exception {
        backend.addPage("/upload.php", request -> "OK");
        MRGSRestClient client = new MRGSRestClient(backend.url() + "upload.php");
        client.AddParam("title", "Меч героя");
        client.Execute(MRGSRestClient.RequestMethod.POST);

        assertEquals(200, client.getResponseCode());
        assertTrue(backend.requests("/upload.php").get(0).body.contains("\r\n\r\nМеч героя\r\n"));
    }

    @Test
    public void requestWithAValuelessQueryParameterIsRead() throws Exception {
        HttpRequest request = new HttpRequest.Builder().url(backend.url() + "api/test-app/config/?debug&level=&mode=a=b").get().build();

        MRGSMap get = (MRGSMap) ((MRGSMap) TransferUtils.toMRGSMap(request).get("params")).get("GET");
        assertEquals("config", get.get("action"));
        assertEquals("", get.get("debug"));
        assertEquals("", get.get("level"));
        assertEquals("a=b", get.get("mode"));
    }
}
