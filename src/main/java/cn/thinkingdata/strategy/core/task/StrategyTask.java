package cn.thinkingdata.strategy.core.task;

import android.text.TextUtils;

import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.rules.api.EventContext;
import cn.thinkingdata.strategy.storage.db.StrategyDbHelper;
import cn.thinkingdata.strategy.utils.StrategyUtils;
import cn.thinkingdata.strategy.utils.TaskUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task of a user, built from its JSON, an item of the "td_strategy_info" array of the
 * "td_strategy" config (times in epoch ms, durations in ms):
 * <pre>
 * {"taskId": "t1", "currentVersion": 1, "status": 1 (else disabled),
 *  "channelType": 0 (1: the in-app channel, 2: its test channel, pushed once when synced),
 *  "triggerEvent": "level_up", "maxDelay": 60000 (how long an event may wait; absent: no limit),
 *  "startTime": 0, "endTime": 0 (0 or absent: open),
 *  "filter": {"property": value} (each equal to the event's),
 *  "conditions": [{"property": "level", "operator": ">=", "value": 3}] (numbers; > >= < <= == !=),
 *  "times": 1 (fires on every n-th matching event), "counter": {"limit": 3} (pushes per version),
 *  "timer": {"interval": 60000} (least time between pushes),
 *  "experiment": {"enabled": true, "finished": false, "eliminated": false, "pushEnabled": true},
 *  "content": {...} (the result; absent: no result)}
 * </pre>
 */
public final class StrategyTask {

    public final String appId;
    public final String userId;
    public final String taskId;
    public final long version;
    public final int channelType;
    public final long maxDelay;
    public final TriggerEntity triggerEntity;
    public final Counter counter;
    public final Timer timer;
    public final Experiment experiment;
    public final ResultBuilder resultBuilder;
    private final JSONObject json;

    public StrategyTask(String appId, String userId, JSONObject json) {
        this.appId = appId;
        this.userId = userId;
        this.json = json;
        this.taskId = json.optString("taskId");
        this.version = json.optLong("currentVersion");
        this.channelType = json.optInt("channelType");
        this.maxDelay = json.optLong("maxDelay", Long.MAX_VALUE);
        this.triggerEntity = new TriggerEntity(taskId, version);
        JSONObject item = json.optJSONObject("counter");
        this.counter = item == null ? null : new Counter(item.optInt("limit"));
        item = json.optJSONObject("timer");
        this.timer = item == null ? null : new Timer(item.optLong("interval"));
        item = json.optJSONObject("experiment");
        this.experiment = item == null ? null : new Experiment(item);
        item = json.optJSONObject("content");
        this.resultBuilder = item == null ? null : new ResultBuilder(item);
    }

    /**
     * The task's trigger event, or for a test-channel task also the test push.
     */
    public boolean matchesEvent(String eventName) {
        boolean matches = TextUtils.equals(eventName, json.optString("triggerEvent"))
                || (StrategyUtils.isTestChannel(channelType) && TextUtils.equals(eventName, TaskUtils.CHANNEL_TEST_EVENT));
        if (matches) {
            triggerEntity.triggerEvent = eventName;
        }
        return matches;
    }

    public boolean isValid() {
        long now = TaskUtils.currentTime();
        long endTime = json.optLong("endTime");
        return now >= json.optLong("startTime") && (endTime == 0 || now <= endTime);
    }

    public boolean matchesFilter(EventContext eventContext) {
        triggerEntity.triggerProperties = eventContext.properties;
        triggerEntity.triggerTime = eventContext.time;
        JSONObject filter = json.optJSONObject("filter");
        if (filter == null) {
            return true;
        }
        for (Iterator<String> keys = filter.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!String.valueOf(filter.opt(key)).equals(String.valueOf(eventContext.properties.opt(key)))) {
                return false;
            }
        }
        return true;
    }

    public boolean matchesCondition(EventContext eventContext) {
        JSONArray conditions = json.optJSONArray("conditions");
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.optJSONObject(i);
            double value = eventContext.properties.optDouble(condition.optString("property"));
            if (Double.isNaN(value)) {
                return false;
            }
            int diff = Double.compare(value, condition.optDouble("value"));
            String operator = condition.optString("operator");
            boolean holds = ">".equals(operator) ? diff > 0 : ">=".equals(operator) ? diff >= 0
                    : "<".equals(operator) ? diff < 0 : "<=".equals(operator) ? diff <= 0
                    : "!=".equals(operator) ? diff != 0 : diff == 0;
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts this matching event in the records; true on every "times"-th one, which starts the
     * count again.
     */
    public boolean canTrigger() {
        int times = json.optInt("times", 1);
        if (times <= 1) {
            return true;
        }
        StrategyDbHelper db = StrategyDbHelper.getInstance();
        if (db.countRecords(appId, userId, taskId) + 1 < times) {
            db.insertRecord(appId, userId, taskId);
            return false;
        }
        db.deleteRecords(appId, userId, taskId);
        return true;
    }

    /**
     * The pushes of this version, kept in the task's state "count".
     */
    public final class Counter {
        private final int limit;
        private long count;

        Counter(int limit) {
            this.limit = limit;
            this.count = StrategyDbHelper.getInstance().getState(appId, userId, taskId, "count");
        }

        public boolean isLimitReached() {
            return count >= limit;
        }

        public void increase() {
            count++;
            StrategyDbHelper.getInstance().saveState(appId, userId, taskId, "count", count);
        }
    }

    /**
     * The time of the last push of this version, kept in the task's state "last_time".
     */
    public final class Timer {
        private final long interval;
        private long lastTime;

        Timer(long interval) {
            this.interval = interval;
            this.lastTime = StrategyDbHelper.getInstance().getState(appId, userId, taskId, "last_time");
        }

        public boolean isLimitReached() {
            return TaskUtils.currentTime() - lastTime < interval;
        }

        public void update() {
            lastTime = TaskUtils.currentTime();
            StrategyDbHelper.getInstance().saveState(appId, userId, taskId, "last_time", lastTime);
        }
    }

    /**
     * The user's place in the task's experiment, as the server gives it for the fetching user.
     */
    public static final class Experiment {
        public final boolean enabled;
        public final boolean finished;
        public final boolean eliminated;
        public final boolean pushEnabled;

        Experiment(JSONObject json) {
            this.enabled = json.optBoolean("enabled");
            this.finished = json.optBoolean("finished");
            this.eliminated = json.optBoolean("eliminated");
            this.pushEnabled = json.optBoolean("pushEnabled", true);
        }
    }

    /**
     * Makes each result from a copy of the task's content.
     */
    public static final class ResultBuilder {
        private final JSONObject content;

        ResultBuilder(JSONObject content) {
            this.content = content;
        }

        public TDStrategyResult build(EventContext eventContext) {
            try {
                return new TDStrategyResult(new JSONObject(content.toString()));
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
