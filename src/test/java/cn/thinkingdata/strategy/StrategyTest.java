/*
 * Drives the strategy module end to end under Robolectric. A stub HTTP server answers the
 * td_strategy remote config, init() starts analytics and the core app for one app id, and settle()
 * waits until the config, strategy and main-thread work queued by a call has run. Each test then
 * checks four things: the tasks TaskManager holds in memory, the rows and counters in
 * StrategyDbHelper, the content ids the trigger listener collects in results, and the task id plus
 * status of each trigger report in reports. A restart is simulated by removing the manager from
 * TaskManager.instances and calling init() again while the server answers 503, so only stored data
 * is available.
 */
package cn.thinkingdata.strategy;

import static org.junit.Assert.*;

import android.app.Application;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.core.TDApp;
import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.task.ConfigTaskExecutor;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.storage.db.StrategyDbHelper;
import cn.thinkingdata.strategy.storage.db.StrategyRecord;
import cn.thinkingdata.strategy.utils.StrategyCache;
import cn.thinkingdata.strategy.utils.TaskUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowSystemClock;

import stub.server.RemoteConfigRoute;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StrategyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ids of the content objects handed to the trigger listener, in arrival order; both lists are
     * appended from listener callbacks rather than from the test's own code, hence the thread-safe
     * list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Each trigger report is stored as task_id followed by status, so task c reported with status
     * 6 becomes "c6".
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private StubServer server;
    private String appId;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, and its data folder is the per-test temporary
        // folder that serve() writes into.
        server = new StubServer(folder.getRoot()).start(0);
        server.routes.put(RemoteConfigRoute.PATH, new RemoteConfigRoute());
        TDStrategy.setTriggerListener(result -> results.add(result.content.optString("id")));
        TDAnalyticsObservable.getInstance().registerObserver((id, event) -> {
            JSONObject p = event.optJSONObject("properties");
            // The observable is shared by all app ids, so events of other ids and non-trigger
            // events are skipped; init() sets appId before anything is tracked.
            if (id.equals(appId) && event.optString("#event_name").equals(TaskUtils.TRIGGER_EVENT)) {
                reports.add(p.optString("task_id") + p.optInt("status"));
            }
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String task(String id, int version, int status, String more) {
        // triggerEvent and content.id both equal the task id, so tracking an event named "a"
        // targets task "a" and the listener records "a"; more is pasted just before the closing
        // brace, so it must start with a comma, as in ",\"times\":2".
        return "{\"taskId\":\"" + id + "\",\"currentVersion\":" + version + ",\"status\":" + status
                + ",\"triggerEvent\":\"" + id + "\",\"content\":{\"id\":\"" + id + "\"}" + more + "}";
    }

    /** The td_strategy config that the stub server answers with; 503 when no task is given. */
    private void serve(String... tasks) throws Exception {
        File file = new File(folder.getRoot(), "v1/remote-config/get/td_strategy.json");
        file.getParentFile().mkdirs();
        // String.join over no tasks gives an empty td_strategy_info array, so the body stays valid
        // JSON even when the status file says 503.
        Files.writeString(file.toPath(), "{\"code\":0,\"data\":{\"config\":{\"td_strategy_info\":[" + String.join(",", tasks)
                + "]},\"type\":{\"td_strategy_info\":\"array\"},\"templateInfo\":{\"activationStrategy\":\"immediately\"}}}");
        Files.writeString(new File(file.getPath() + ".status").toPath(), tasks.length == 0 ? "503" : "200");
    }

    private TaskManager init(String id) throws Exception {
        // Set first so the observer registered in start() already matches events produced during
        // initialization.
        appId = id;
        TDAnalytics.init(TDConfig.getInstance(app, id, server.url()));
        TDSettings settings = new TDSettings();
        settings.appId = id;
        settings.serverUrl = server.url();
        TDApp.init(app, settings);
        // Waits for the work the two init calls queued before the manager is read.
        settle();
        return TaskManager.getInstance(id);
    }

    private void settle() throws Exception {
        // Three stages are waited on in turn: a no-op on ConfigTaskExecutor, then one on
        // TDStrategy.executor, then the queued main-looper tasks. Each marker is queued only after
        // the previous stage's marker ran, so work an earlier stage hands on has been submitted
        // before the later stage is waited on. A stage not done within 20 seconds fails the test
        // through assertTrue or a TimeoutException.
        CountDownLatch done = new CountDownLatch(1);
        ConfigTaskExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        TDStrategy.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private void track(String event, String properties) throws Exception {
        TDAnalytics.track(event, new JSONObject(properties));
        settle();
    }

    private void fetch() throws Exception {
        RemoteConfigClient.getInstance(appId).fetchConfig("td_strategy", 1, false);
        settle();
    }

    private String user() {
        // Per-user key that, together with appId, selects the stored task rows and counters.
        return RemoteConfigClient.getInstance(appId).identity.clientUserId;
    }

    @Test
    public void syncStoresChangesDropsUnlistedKeepsDisabledAndPushesTestTaskOnce() throws Exception {
        serve(task("a", 1, 1, ",\"counter\":{\"limit\":5}"), task("b", 1, 1, ""), task("t", 1, 1, ",\"channelType\":2"));
        TaskManager manager = init("sync");
        // The channelType 2 task t reaches the listener during the first sync without any event
        // being tracked.
        assertEquals(List.of("t"), results);
        track("a", "{}");
        StrategyDbHelper db = StrategyDbHelper.getInstance();
        // One event named a raises the stored count of counter task a from 0 to 1.
        assertEquals(1, db.getState(appId, user(), "a", "count"));

        serve(task("a", 2, 1, ",\"counter\":{\"limit\":5}"), task("b", 1, 0, ""), task("t", 1, 1, ",\"channelType\":2"));
        fetch();
        // After the second sync all three rows stay stored: a at version 2 with its count back to
        // 0, and the disabled b with its content emptied. Only the enabled a and t remain in the
        // manager.
        Map<String, StrategyRecord> rows = db.queryTasks(appId, user());
        assertEquals(Set.of("a", "b", "t"), rows.keySet());
        assertEquals(2, rows.get("a").version);
        assertEquals("", rows.get("b").content);
        assertEquals(0, db.getState(appId, user(), "a", "count"));
        assertEquals(Set.of("a", "t"), manager.tasks.keySet());
        assertEquals(2, ((StrategyTask) manager.tasks.get("a")).version);

        serve(task("t", 1, 1, ",\"channelType\":2"));
        fetch();
        // A sync that no longer lists a and b removes their rows.
        assertEquals(Set.of("t"), db.queryTasks(appId, user()).keySet());
        // t was not pushed again by the two later syncs; the only other entry is a, from the event
        // tracked after the first sync.
        assertEquals(List.of("t", "a"), results);
    }

    @Test
    public void restartRestoresTasksAndReplaysBufferedEventsWithinMaxDelay() throws Exception {
        serve(task("e", 1, 1, ",\"maxDelay\":3000"));
        init("restart");
        // Dropping the cached manager makes the next init() build a new one, and the 503 answer
        // leaves it only the stored tasks.
        TaskManager.instances.remove(appId);
        serve();
        TaskManager manager = init(appId);
        assertTrue(manager.hasCache && manager.loaded);
        assertEquals(Set.of("e"), manager.tasks.keySet());

        serve(task("e", 1, 0, ""));
        fetch();
        TaskManager.instances.remove(appId);
        serve();
        manager = init(appId);
        // With e stored as disabled, a restart still finds cached data, but the manager is
        // expected not to count as loaded.
        assertTrue(manager.hasCache);
        assertFalse(manager.loaded);
        track("e", "{}");
        // The 5-second step is longer than e's 3000 ms maxDelay, so at the next sync the first
        // event is older than maxDelay while the 20 tracked after it are not. That gives 21 events
        // tracked in all, against 20 buffered and 19 delivered.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        for (int i = 0; i < 20; i++) {
            track("e", "{}");
        }
        assertEquals(20, manager.pendingEvents.size());
        serve(task("e", 2, 1, ",\"maxDelay\":3000"));
        fetch();
        assertEquals(19, results.size());
    }

    @Test
    public void eventsTriggerReportOrAreIgnoredByTheRules() throws Exception {
        serve(task("c", 1, 1, ",\"counter\":{\"limit\":1}"), task("t", 1, 1, ",\"timer\":{\"interval\":3600000}"),
                task("x", 1, 1, ",\"experiment\":{\"enabled\":true,\"eliminated\":true}"),
                task("y", 1, 1, ",\"experiment\":{\"enabled\":true,\"pushEnabled\":false}"),
                task("ta_app_start", 1, 1, ""), task("f", 1, 1, ""), task("k", 1, 1, ",\"times\":2"),
                task("g", 1, 1, ",\"filter\":{\"mode\":\"hard\"},\"conditions\":[{\"property\":\"level\",\"operator\":\">=\",\"value\":3}]"));
        init("trigger");
        for (String event : List.of("c", "c", "t", "t", "x", "y", "ta_app_start", "k", "k")) {
            track(event, "{}");
        }
        // Of the three g events only the last passes both the hard-mode filter and level >= 3:
        // level 2 fails the condition and mode easy fails the filter.
        track("g", "{\"mode\":\"hard\",\"level\":2}");
        track("g", "{\"mode\":\"easy\",\"level\":5}");
        track("g", "{\"mode\":\"hard\",\"level\":3}");
        // f is sent straight through the observable with a #first_check_id property, and the
        // expected lists show neither a delivery nor a report for it.
        TDAnalyticsObservable.getInstance().notifyObservers(appId,
                new JSONObject("{\"#type\":\"track\",\"#event_name\":\"f\",\"#first_check_id\":\"1\"}"));
        settle();
        assertEquals(List.of("c", "t", "k", "g"), results);
        TDStrategy.setTriggerListener(null);
        track("f", "{}");
        // Reports follow event order. The second c and the second t report 2 and 3 after their
        // first triggers report 6. x and y report 8 and 9 without reaching the listener, the two k
        // events give a single report, and ta_app_start gives none. f, tracked with no listener
        // set, reports 5.
        assertEquals(List.of("c6", "c2", "t6", "t3", "x8", "y9", "k6", "g6", "f5"), reports);
        assertEquals(4, results.size());
    }

    @Test
    public void twoCallersForOneAppIdShareOneManager() throws Exception {
        TaskManager[] other = new TaskManager[1];
        TaskManager mine;
        Thread thread = new Thread(() -> other[0] = TaskManager.getInstance("race"));
        // While this thread holds the TaskManager class monitor, the loop ends only once the other
        // thread is blocked inside getInstance. This thread's call then runs first, and the other
        // thread must receive the instance it created.
        synchronized (TaskManager.class) {
            thread.start();
            while (thread.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            mine = TaskManager.getInstance("race");
        }
        thread.join();
        assertSame(mine, other[0]);
    }

    @Test
    public void resetIgnoresEventsUntilTheNextSync() throws Exception {
        serve(task("a", 1, 1, ""));
        TaskManager manager = init("reset");
        // reset clears the in-memory tasks and the cached flag for appId plus user; until the next
        // fetch, a tracked event neither triggers nor is buffered.
        manager.reset("td_strategy", user());
        assertTrue(manager.tasks.isEmpty());
        assertFalse(StrategyCache.getInstance().getBoolean(appId + user()));
        track("a", "{}");
        assertTrue(results.isEmpty() && manager.pendingEvents.isEmpty());
        fetch();
        track("a", "{}");
        assertEquals(List.of("a"), results);
    }
}
