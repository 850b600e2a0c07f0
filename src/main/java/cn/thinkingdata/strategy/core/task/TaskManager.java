/*
 * Keeps one manager per app id that holds strategy tasks, mirrors them from the "td_strategy"
 * remote config into the local database, and runs tracked events through each task's checks to
 * post results to listeners. At startup, loadLocalStrategies restores tasks from the database;
 * syncStrategies then rebuilds them from remote config. handleEvent buffers events until either
 * load path sets loaded, and both load paths replay that buffer through handleEvent. dispatchTask
 * gates each task through a fixed chain of checks and reports the outcome through
 * TaskUtils.reportTrigger. The shared state is tasks, loaded, hasCache, pendingEvents and
 * pushedTaskIds.
 */
package cn.thinkingdata.strategy.core.task;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.result.ResultDispatcher;
import cn.thinkingdata.strategy.core.result.ResultRunnable;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.rules.api.EventContext;
import cn.thinkingdata.strategy.storage.db.StrategyDbHelper;
import cn.thinkingdata.strategy.storage.db.StrategyRecord;
import cn.thinkingdata.strategy.utils.StrategyCache;
import cn.thinkingdata.strategy.utils.StrategyUtils;
import cn.thinkingdata.strategy.utils.TaskUtils;
import cn.thinkingdata.strategy.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskManager {

    public final String appId;
    /**
     * Keyed by app id and filled by getInstance; a concurrent map lets lookups run without taking
     * the class lock.
     */
    public static final Map instances = new ConcurrentHashMap();

    /**
     * Set by syncStrategies, or by loadLocalStrategies when it restores at least one task; while
     * false, handleEvent buffers track events instead of dispatching them.
     */
    public boolean loaded = false;

    /**
     * While false, handleEvent drops every event; syncStrategies sets it, loadLocalStrategies
     * restores it from StrategyCache, and reset clears it.
     */
    public boolean hasCache = false;

    /**
     * Static, so it is shared by every manager; holds the elapsedRealtime reading taken when
     * loadLocalStrategies starts.
     */
    public static long lastLoadTime;

    public static long lastSyncTime = 0;

    /**
     * Holds ids of test-channel tasks that have already pushed; dispatchTask returns at once for
     * these, so each such task pushes at most once per manager.
     */
    public final ArrayList pushedTaskIds;

    /**
     * Maps task id to StrategyTask, and is the set of tasks that handleEvent walks.
     */
    public final HashMap tasks;

    // Events received before the tasks are loaded, buffered as (receive time, event)
    public final ArrayList pendingEvents;


    /**
     * Acts only for configId "td_strategy", so updates to other remote configs leave tasks
     * untouched.
     */
    public final void syncStrategies(String configId, String userId) {
        if (StrategyUtils.isDisabled(this.appId)) return;
        if(!TextUtils.equals(configId, "td_strategy")) return;

        // Once set, handleEvent starts accepting events; the flag is persisted per appId +
        // userId so loadLocalStrategies can restore it.
        hasCache = true;
        StrategyCache.getInstance().putBoolean(appId + userId, true);

        // With no array present, the loop below runs zero times, and the cleanup loops then delete
        // every stored task for this user and empty the in-memory map.
        JSONArray strategyArray = TDRemoteConfig.getData(appId, configId).get("td_strategy_info").arrayValue();
        if (strategyArray == null) strategyArray = new JSONArray();

        final HashMap allStrategies = StrategyDbHelper.getInstance().queryTasks(appId, userId);
        final ArrayList currentTaskIds = new ArrayList();
        final ArrayList disabledTaskIds = new ArrayList();
        ArrayList pushTaskIds = new ArrayList();

        for (int i = 0; i < strategyArray.length(); i++) {
            JSONObject item = strategyArray.optJSONObject(i);
            if (item == null) continue;

            String taskId = item.optString("taskId");
            long version = item.optLong("currentVersion");
            int status = item.optInt("status");

            StrategyRecord record = new StrategyRecord();
            record.appId = appId;
            record.userId = userId;
            record.taskId = taskId;
            record.version = version;

            // A status other than 1 keeps the row with empty content, which loadLocalStrategies
            // skips. The id stays out of currentTaskIds, so the in-memory task is dropped below,
            // but the row is not deleted there.
            if (status != 1) {
                disabledTaskIds.add(taskId);
                record.content = "";
                StrategyDbHelper.getInstance().updateTask(record);
                continue;
            }

            record.content = item.toString();
            StrategyRecord oldRecord = (StrategyRecord) allStrategies.get(taskId);
            // Example: stored version 3 and remote 4 updates the row and clears saved states;
            // remote 3 only updates the row; remote 2 leaves the database as it is, but the task
            // still counts as current.
            if (oldRecord == null) {
                StrategyDbHelper.getInstance().insertTask(record);
            } else if (version >= oldRecord.version) {
                StrategyDbHelper.getInstance().updateTask(record);
                if (version > oldRecord.version) {
                    StrategyDbHelper.getInstance().deleteStates(appId, userId, taskId);
                }
            }

            currentTaskIds.add(taskId);

            StrategyTask task = (StrategyTask) this.tasks.get(taskId);
            // An equal version also rebuilds the task, so the in-memory object is replaced with a
            // fresh one built from the remote item.
            if (task == null || version >= task.version) {
                task = new StrategyTask(this.appId, userId, item);
                this.tasks.put(taskId, task);
            }

            // Channel tasks are collected both for TaskUtils.checkChannelTasks and for the
            // immediate test-channel dispatch at the end.
            if (StrategyUtils.isChannelTask(task.channelType)) {
                pushTaskIds.add(taskId);
            }
        }

        // Remove stored tasks that the remote config no longer lists
        for (String taskId : (Set<String>) allStrategies.keySet()) {
            if (!currentTaskIds.contains(taskId) && !disabledTaskIds.contains(taskId)) {
                StrategyDbHelper.getInstance().deleteTask(appId, userId, taskId);
                StrategyDbHelper.getInstance().deleteStates(appId, userId, taskId);
                StrategyDbHelper.getInstance().deleteRecords(appId, userId, taskId);
            }
        }

        // Removing through the iterator avoids a ConcurrentModificationException while the HashMap
        // is being walked.
        for (Iterator<Map.Entry<String, StrategyTask>> it = this.tasks.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, StrategyTask> entry = it.next();
            if (!currentTaskIds.contains(entry.getKey())) {
                it.remove();
            }
        }

        // loaded must be true before the replay; otherwise handleEvent would buffer the events
        // again. Each event keeps its original receive time, so the maxDelay check measures its
        // real age.
        loaded = true;
        if (pendingEvents.size() > 0) {
            for (int i = 0; i < pendingEvents.size(); i++) {
                Pair item = (Pair) pendingEvents.get(i);
                handleEvent((JSONObject) item.second, ((Long) item.first).longValue());
            }
            pendingEvents.clear();
        }

        TaskUtils.checkChannelTasks(appId, pushTaskIds);

        // Test-channel tasks fire at once with a synthetic event and context; an eventTime of 0
        // skips the delay check.
        for (String taskId : (ArrayList<String>) pushTaskIds) {
            StrategyTask task = (StrategyTask) this.tasks.get(taskId);
            if (task == null) {
                continue;
            }
            if (!StrategyUtils.isTestChannel(task.channelType)) {
                continue;
            }

            dispatchTask(task, TaskUtils.CHANNEL_TEST_EVENT, TaskUtils.getChannelTestContext(appId), 0L);
        }
    }

    /**
     * Resolving the user id waits up to 3 seconds on the returned future. A timeout or any other
     * failure is caught and printed, keeping whatever tasks were restored before the failure.
     */
    public final void loadLocalStrategies() {
        if (StrategyUtils.isDisabled(appId)) {
            return;
        }

        try {
            lastLoadTime = SystemClock.elapsedRealtime();

            StrategyDbHelper.getInstance().cleanUpTasks();
            StrategyDbHelper.getInstance().cleanUpStates();
            StrategyDbHelper.getInstance().cleanUpRecords();

            String userId = ClientUserManager.getInstance(TDStrategy.mContext)
                    .getClientUserId(appId, TaskUtils.getAccountId(appId), TaskUtils.getDistinctId(appId))
                    .get(3, TimeUnit.SECONDS);

            // Reads the same appId + userId key that syncStrategies and reset write.
            hasCache = StrategyCache.getInstance().getBoolean(appId + userId);

            HashMap cachedStrategies = StrategyDbHelper.getInstance().queryTasks(appId, userId);
            for (String taskId : (Set<String>) cachedStrategies.keySet()) {
                StrategyRecord record = (StrategyRecord) cachedStrategies.get(taskId);
                if (record == null || TextUtils.isEmpty(record.content)) {
                    continue;
                }
                tasks.put(taskId, new StrategyTask(this.appId, userId, new JSONObject(record.content)));
            }

            // With no restored tasks, loaded stays false and events keep buffering until
            // syncStrategies runs.
            if (tasks.size() > 0) {
                loaded = true;
                if (this.pendingEvents.size() > 0) {
                    for (int i = 0; i < pendingEvents.size(); i++) {
                        Pair item = (Pair) pendingEvents.get(i);
                        handleEvent((JSONObject) item.second, ((Long) item.first).longValue());
                    }
                    this.pendingEvents.clear();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The checks run in order: event name, age, validity, filter, condition and canTrigger.
     * Failing any of these returns with no report. After that, each exit reports a status: 2 for
     * the counter limit, 8 for an eliminated experiment, 3 for the timer limit, 9 for a skipped
     * push, and 5 or 6 once pushed.
     */
    public final void dispatchTask(StrategyTask task, String eventName, EventContext eventContext, long eventTime) {
        if (pushedTaskIds.contains(task.taskId)) {
            return;
        }

        // The trigger entity is reused across dispatches, so its fields are cleared first;
        // otherwise values from an earlier dispatch would leak into this report.
        TriggerEntity event = task.triggerEntity;
        event.triggerEvent = null;
        event.triggerProperties = null;
        event.triggerTime = null;
        event.pushTime = null;
        event.status = -1;
        event.channelType = task.channelType;

        if (!task.matchesEvent(eventName)) return;

        // Buffered events carry elapsedRealtime times. Example: buffered at 10000 and dispatched
        // at 15000 gives a delay of 5000, so the event is dropped if maxDelay is below 5000.
        if (eventTime != 0) {
            long delayTime = SystemClock.elapsedRealtime() - eventTime;
            if (delayTime > task.maxDelay) {
                return;
            }
        }

        if (!task.isValid()) {
            return;
        }

        if (!task.matchesFilter(eventContext)) {
            return;
        }

        if (!task.matchesCondition(eventContext)) {
            return;
        }

        if (!task.canTrigger()) {
            return;
        }

        if (task.counter != null && task.counter.isLimitReached()) {
            event.status = 2;
            TaskUtils.reportTrigger(event);
            return;
        }

        if (null != task.experiment && task.experiment.enabled && !task.experiment.finished
                && task.experiment.eliminated) {
            event.status = 8;
            TaskUtils.reportTrigger(event);
            Logger.log("Task (" + task.taskId + ") is sampling and elimination");
            return;
        }


        if (task.timer != null && task.timer.isLimitReached()) {
            event.status = 3;
            TaskUtils.reportTrigger(event);
            return;
        }

        if (null != task.experiment && task.experiment.enabled && !task.experiment.finished
                && !task.experiment.pushEnabled) {
            event.status = 9;
            TaskUtils.reportTrigger(event);
            Logger.log("Task (" + task.taskId + ") is skip push");
            return;
        }

        // A missing builder or a null result ends the dispatch silently, with no report and no
        // counter change.
        TDStrategyResult result = (task.resultBuilder != null) ? task.resultBuilder.build(eventContext): null;

        if (result == null) {
            return;
        }

        Logger.log("Task (" + task.taskId + ") will be pushed soon");

        // Lazily creates the shared dispatcher with double-checked locking, so concurrent callers
        // end up with a single instance.
        if (ResultDispatcher.instance == null) {
            synchronized (ResultDispatcher.class) {
                if (ResultDispatcher.instance == null) {
                    ResultDispatcher.instance = new ResultDispatcher();
                }
            }
        }
        ResultDispatcher dispatcher = ResultDispatcher.instance;
        // The lock on the dispatcher guards the listener list during the loop. Each non-null
        // listener gets its own ResultRunnable posted to the dispatcher's handler, so callbacks
        // run on the handler's thread.
        synchronized (dispatcher) {
            for (TDStrategyResultListener listener : (ArrayList<TDStrategyResultListener>) dispatcher.listeners) {
                if (listener == null) {
                    continue;
                }
                dispatcher.handler.post(new ResultRunnable(listener, result));
            }
        }

        // Test channel tasks are pushed only once
        if (StrategyUtils.isTestChannel(task.channelType)) {
            pushedTaskIds.add(task.taskId);
        }

        // Recording the push after posting means the next dispatch's counter and timer checks
        // count this push.
        task.triggerEntity.pushTime = new Date(TaskUtils.currentTime());

        if (task.counter != null) task.counter.increase();
        if (task.timer != null) task.timer.update();

        if (ResultDispatcher.instance == null) {
            synchronized (ResultDispatcher.class) {
                if (ResultDispatcher.instance == null) {
                    ResultDispatcher.instance = new ResultDispatcher();
                }
            }
        }

        // event and task.triggerEntity are the same object. Status 5 means no listener was
        // registered and 6 means at least one was.
        event.status = ResultDispatcher.instance.listeners.isEmpty() ? 5 : 6;
        TaskUtils.reportTrigger(task.triggerEntity);
    }

    /**
     * Only "track" events with an empty "#first_check_id" are handled; everything else is ignored.
     * insertTime becomes dispatchTask's eventTime.
     */
    public final void handleEvent(JSONObject event, long insertTime) {
        if (StrategyUtils.isDisabled(appId)) {
            return;
        }

        if (event == null) return;

        if (!hasCache) return;

        String type = event.optString("#type");
        String firstCheckId = event.optString("#first_check_id");

        if (TextUtils.equals(type, "track") && TextUtils.isEmpty(firstCheckId)) {
            if (!loaded) {
                // At most 20 events are buffered; events arriving after that, before loading
                // finishes, are dropped.
                if (this.pendingEvents.size() < 20) {
                    this.pendingEvents.add(new Pair(SystemClock.elapsedRealtime(), event));
                }
                return;
            }

            String eventName = event.optString("#event_name");
            boolean isPreset = false;
            // Compares the name against the first three entries of TaskUtils.presetEvents; a
            // matching event reaches no task.
            for (int i=0; i<3; i++) {
                if (TaskUtils.presetEvents[i].equals(eventName)) {
                    isPreset = true;
                    break;
                }
            }
            if (isPreset) return;

            EventContext eventContext = StrategyUtils.toEventContext(event);
            Logger.log("Event received:" + eventName);

            // Every task is evaluated against the same event context built once above.
            for (String taskId : (Set<String>) tasks.keySet()) {
                StrategyTask task = (StrategyTask) tasks.get(taskId);
                if (task == null) {
                    continue;
                }

                dispatchTask(task, eventName, eventContext, insertTime);
            }
        }
    }

    /**
     * Clears in-memory tasks, hasCache and the persisted flag, so handleEvent ignores events until
     * the next sync. The loaded flag and the database rows are left as they are.
     */
    public final void reset(String configId, String userId) {
        if (StrategyUtils.isDisabled(this.appId)) {
            return;
        }
        if (!TextUtils.equals(configId, "td_strategy")) {
            return;
        }

        this.tasks.clear();

        hasCache = false;

        StrategyCache.getInstance().putBoolean(appId + userId, false);
    }


    /**
     * The unlocked first read keeps the common path lock-free; the second read under the class
     * lock stops two threads from creating two managers for the same appId.
     */
    public static TaskManager getInstance(String appId) {
        TaskManager instance = (TaskManager) instances.get(appId);
        if (instance == null) {
            synchronized (TaskManager.class) {
                instance = (TaskManager) instances.get(appId);
                if (instance == null) {
                    instance = new TaskManager(appId);
                    instances.put(appId, instance);
                }
            }
        }
        return instance;
    }

    public TaskManager(String appId) {
        this.appId = appId;

        this.pushedTaskIds = new ArrayList();
        this.pendingEvents = new ArrayList();

        StrategyDbHelper.setListener(new StrategyDbHelper.DbListener() {
        });

        this.tasks = new HashMap();
    }
}
