/*
 * Robolectric tests of the remote-config client against a stub HTTP server whose answers are files
 * written under a temporary folder. Each test writes answers, then starts a client for its own app
 * id through TDRemoteConfig.init. It then drives fetchConfig and getConfigs and checks the stub's
 * recorded requests, the per-template RemoteConfigStore, the task scheduler's queues and
 * observers. The server and folder are new for every test, while the scheduler, executor and
 * observables come from getInstance.
 */
package cn.thinkingdata.remoteconfig;

import static cn.thinkingdata.remoteconfig.TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
import static cn.thinkingdata.remoteconfig.TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
import static org.junit.Assert.*;

import android.app.Application;
import android.util.Pair;

import cn.thinkingdata.core.receiver.TDNetWorkObservable;
import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings.TDRemoteConfigMode;
import cn.thinkingdata.remoteconfig.core.ClientNetworkObserver;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.RemoteConfigStore;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.task.ConfigFetchTask;
import cn.thinkingdata.remoteconfig.task.ConfigTaskExecutor;
import cn.thinkingdata.remoteconfig.task.ConfigTaskScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.server.RemoteConfigRoute;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Checks on its queues use contains, not their exact contents.
     */
    private final ConfigTaskScheduler scheduler = ConfigTaskScheduler.getInstance();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // The stub serves files from the temporary folder, and settings() points clients at
        // server.url().
        server = new StubServer(folder.getRoot()).start(0);
        server.routes.put(RemoteConfigRoute.PATH, new RemoteConfigRoute());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Files land under v1/remote-config/, so "get/default.json" is the answer for template default
     * on the get path that later tests assert.
     */
    private void write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), "v1/remote-config/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Builds a success envelope with code 0, the config, a type entry marking items as an array,
     * and templateInfo with the given strategy and an expirationPeriod of 100.
     */
    private static String answer(String strategy, String config) {
        return "{\"code\":0,\"data\":{\"config\":" + config + ",\"type\":{\"items\":\"array\"},"
                + "\"templateInfo\":{\"activationStrategy\":\"" + strategy + "\",\"expirationPeriod\":100}}}";
    }

    /**
     * Only appId and serverUrl are set; start() adds the mode, and other callers keep the default.
     */
    private TDRemoteConfigSettings settings(String appId) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        return settings;
    }

    /** Sets the client up through TDRemoteConfig and waits for its tasks. */
    private RemoteConfigClient start(String appId, TDRemoteConfigMode mode) throws Exception {
        TDRemoteConfigSettings settings = settings(appId);
        settings.mode = mode;
        TDRemoteConfig.init(app, settings);
        // Runs two rounds of a latch task on the executor. The assertions rely on these running
        // after the work init queued and after the work that work queued. Each wait fails the test
        // after 20 seconds.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            ConfigTaskExecutor.getInstance().execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        return RemoteConfigClient.getInstance(appId);
    }

    /**
     * Returns the body of the stub's most recent request, parsed as JSON.
     */
    private JSONObject lastBody() throws Exception {
        return new JSONObject(server.requests.get(server.requests.size() - 1).body);
    }

    @Test
    public void fetchAppliesAtOnceOrOnlyStores() throws Exception {
        write("get/default.json", answer("immediately", "{\"items\":\"[1,2]\"}"));
        write("get/later.json", answer("restart", "{\"k\":\"v\"}"));
        List<String> applied = new CopyOnWriteArrayList<>();
        // Each applied config is recorded as appId, template and user id joined together.
        TDRemoteConfigObservable.getInstance().registerObserver((appId, template, user) -> applied.add(appId + template + user));
        RemoteConfigClient client = start("app1", NORMAL);

        // The string "[1,2]" comes back as a two-element array because the type entry marks items
        // as an array.
        assertEquals(2, TDRemoteConfig.getData("app1", "default").get("items").arrayValue().length());
        // Only default was applied during start: one entry, carrying the client's clientUserId.
        assertEquals(List.of("app1default" + client.identity.clientUserId), applied);
        // expiresAt is in seconds: now plus the expirationPeriod of 100, within 2.
        assertEquals(System.currentTimeMillis() / 1000 + 100, client.identity.getStore("default").expiresAt, 2);
        // Drains main-looper messages first, so the listener added next hears only the refetch
        // below.
        ShadowLooper.idleMainLooper();
        List<JSONObject> heard = new CopyOnWriteArrayList<>();
        TDRemoteConfig.addConfigFetchListener("app1", heard::add);
        client.fetchConfig("default", 1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());

        client.fetchConfig("later", 1, false);
        assertEquals(0, client.getConfigs("later").first.length());
        // Under restart the fetched config stays out of this client's getConfigs, but a new client
        // for the same app id returns it.
        assertEquals("v", new RemoteConfigClient(app, settings("app1")).getConfigs("later").first.get("k"));
    }

    @Test
    public void failedFetchesRetryRescheduleOrAreThrottled() throws Exception {
        write("get/retry.json", "{\"code\":-150}");
        write("get/other.json", "{\"code\":-300}");
        write("get/down.json.status", "503");
        write("get/broken.json", "not an answer");
        RemoteConfigClient client = start("app2", NORMAL);
        server.requests.clear();
        // Answer code -150 is tried again; with a count of 2, the stub sees exactly two requests.
        client.fetchConfig("retry", 2, false);
        assertEquals(2, server.requests.size());

        // The -300 answer, HTTP 503 and an unparseable body are each fetched once. Only the -300
        // template is put back into normalTasks.
        for (String template : List.of("other", "down", "broken")) {
            client.fetchConfig(template, 1, false);
        }
        // contains matches a fresh ConfigFetchTask against the queued one for the same app id and
        // template.
        assertTrue(scheduler.normalTasks.contains(new ConfigFetchTask("app2", "other")));
        assertFalse(scheduler.normalTasks.contains(new ConfigFetchTask("app2", "down")));
        assertFalse(scheduler.normalTasks.contains(new ConfigFetchTask("app2", "broken")));

        RemoteConfigStore store = client.identity.getStore("other");
        // Records three fetches already made in the current minute, so the fetch with true sends
        // nothing and the scheduler's handler holds message 3.
        store.lastFetchMinute = System.currentTimeMillis() / 60000;
        store.fetchCountThisMinute = 3;
        server.requests.clear();
        client.fetchConfig("other", 1, true);
        assertEquals(0, server.requests.size());
        assertTrue(scheduler.handler.hasMessages(3));
    }

    @Test
    public void endOfDebugMovesTaskToNormalQueue() throws Exception {
        write("debug/default.json", "{\"code\":-202}");
        // In DEBUG mode the first request goes to the debug path. Answer -202 switches the store
        // to NORMAL and queues a normal task, and the next fetch uses the get path.
        RemoteConfigClient client = start("app2d", DEBUG);
        assertEquals(NORMAL, client.identity.getStore("default").settings.mode);
        assertTrue(scheduler.normalTasks.contains(new ConfigFetchTask("app2d", "default")));
        assertEquals("/v1/remote-config/debug", server.requests.get(0).path);
        client.fetchConfig("default", 1, false);
        assertEquals("/v1/remote-config/get", server.requests.get(1).path);
    }

    @Test
    public void getConfigsGivesCopiesAndDefaultsWhenNothingIsLive() throws Exception {
        write("get/default.json", answer("immediately", "{\"a\":\"1\"}"));
        RemoteConfigClient client = start("app3", NORMAL);
        RemoteConfigStore store = client.identity.getStore("default");
        store.saveDefaultConfig(new JSONObject("{\"d\":2}"));
        // first holds the live config and second the defaults. Both are copies, so the edits below
        // do not show in the next call.
        Pair<JSONObject, JSONObject> configs = client.getConfigs("default");
        configs.first.remove("a");
        configs.second.put("x", 1);
        configs = client.getConfigs("default");
        assertEquals("1", configs.first.get("a"));
        assertFalse(configs.second.has("x"));

        // A template that was never fetched gives an empty config.
        assertEquals(0, client.getConfigs("unfetched").first.length());
        // An expiresAt one second in the past hides the config but keeps the defaults.
        store.expiresAt = System.currentTimeMillis() / 1000 - 1;
        configs = client.getConfigs("default");
        assertEquals(0, configs.first.length());
        assertEquals(2, configs.second.get("d"));
        // With strategy next, the expired config is returned again.
        store.activationStrategy = "next";
        assertEquals("1", client.getConfigs("default").first.get("a"));
    }

    @Test
    public void defaultsMergeAndReadBackTyped() throws Exception {
        RemoteConfigStore store = start("app4", NORMAL).identity.getStore("default");
        store.saveDefaultConfig(new JSONObject("{\"a\":1.5,\"s\":\"2\"}"));
        // The second call merges: a stays 1.5, s becomes "3", and b is added. A fresh client then
        // reads all three back with their types.
        store.saveDefaultConfig(new JSONObject().put("b", new JSONArray("[1]")).put("s", "3"));
        JSONObject defaults = new RemoteConfigClient(app, settings("app4")).getConfigs("default").second;
        assertEquals(1.5, defaults.get("a"));
        assertEquals("3", defaults.get("s"));
        assertEquals(1, ((JSONArray) defaults.get("b")).length());
    }

    @Test
    public void localUserIdIsSentUntilItExpires() throws Exception {
        // The answer carries localUserId L1, valid for 3600 seconds.
        write("get/default.json", "{\"code\":0,\"data\":{\"localUserId\":\"L1\",\"localUserIdExpiration\":3600}}");
        RemoteConfigClient client = start("app5", NORMAL);
        // The request made during start had no id yet and sent an empty string; the next request
        // sends L1.
        assertEquals("", lastBody().get("local_user_id"));
        client.fetchConfig("default", 1, false);
        assertEquals("L1", lastBody().get("local_user_id"));

        AbstractStoragePlugin storage = client.identity.storagePlugin;
        // Putting a seconds value one second in the past under key 1007 ends L1's use. The next
        // request then sends an empty id, and storage resets 1007 to -1 and 1010 to an empty
        // string.
        storage.save(1007, System.currentTimeMillis() / 1000 - 1);
        write("get/default.json", "{\"code\":0,\"data\":{}}");
        client.fetchConfig("default", 1, false);
        assertEquals("", lastBody().get("local_user_id"));
        assertEquals(-1L, storage.get(1007));
        assertEquals("", storage.get(1010));
    }

    @Test
    public void defaultClientAndOneNetworkObserverPerClient() throws Exception {
        // Clearing defaultAppId lets app6 become the default, which getInstance("") returns; an
        // unknown id gives null.
        RemoteConfigClient.defaultAppId = null;
        RemoteConfigClient client = start("app6", NORMAL);
        assertSame(client, RemoteConfigClient.getInstance(""));
        assertNull(RemoteConfigClient.getInstance("unknown"));
        // After init and this explicit call, exactly one ClientNetworkObserver points at this
        // client.
        RemoteConfigClient.registerNetworkObserver(client);
        assertEquals(1, TDNetWorkObservable.getInstance(app).observers.stream()
                .filter(o -> o instanceof ClientNetworkObserver && ((ClientNetworkObserver) o).client == client).count());
    }
}
