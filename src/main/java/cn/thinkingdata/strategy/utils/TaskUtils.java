package cn.thinkingdata.strategy.utils;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.rules.api.EventContext;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task helpers: the preset events that tasks never match, trigger reports, channel tasks, user
 * ids and the time.
 */
public final class TaskUtils {

    public static final String[] presetEvents = {"ta_app_start", "ta_app_end", "ta_app_install"};

    /** The event that the test push of a test-channel task is dispatched with. */
    public static final String CHANNEL_TEST_EVENT = "ta_channel_test_event";

    /** The event that reports each trigger status. */
    public static final String TRIGGER_EVENT = "ta_strategy_trigger";

    /**
     * Tracks the entity's task, status, event and times through TDAnalytics.
     */
    public static void reportTrigger(TriggerEntity entity) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("task_id", entity.taskId);
            properties.put("task_version", entity.version);
            properties.put("channel_type", entity.channelType);
            properties.put("status", entity.status);
            properties.put("trigger_event", entity.triggerEvent);
            properties.put("trigger_properties", entity.triggerProperties);
            properties.put("trigger_time", entity.triggerTime == null ? null : entity.triggerTime.getTime());
            properties.put("push_time", entity.pushTime == null ? null : entity.pushTime.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TDAnalytics.track(TRIGGER_EVENT, properties);
    }

    public static void checkChannelTasks(String appId, ArrayList taskIds) {
        Logger.log("Channel tasks of " + appId + ": " + taskIds);
    }

    public static EventContext getChannelTestContext(String appId) {
        return new EventContext(CHANNEL_TEST_EVENT, new JSONObject(), new Date(currentTime()));
    }

    public static String getAccountId(String appId) {
        return TDAnalytics.getAccountId();
    }

    public static String getDistinctId(String appId) {
        return TDAnalytics.getDistinctId();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
