package cn.thinkingdata.strategy.utils;

import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.rules.api.EventContext;

import java.util.Date;

import org.json.JSONObject;

/**
 * The module's switch per app, the channel types and the event context of a tracked event.
 */
public final class StrategyUtils {

    /** Channel type of tasks delivered in the app. */
    public static final int CHANNEL_APP = 1;

    /** Channel type of the in-app channel's test tasks, pushed once when synced. */
    public static final int CHANNEL_APP_TEST = 2;

    public static boolean isDisabled(String appId) {
        return appId == null || !TDStrategy.appIds.contains(appId);
    }

    public static boolean isChannelTask(int channelType) {
        return channelType == CHANNEL_APP || channelType == CHANNEL_APP_TEST;
    }

    public static boolean isTestChannel(int channelType) {
        return channelType == CHANNEL_APP_TEST;
    }

    /**
     * The event's name, properties and "#time" (epoch ms; absent: now).
     */
    public static EventContext toEventContext(JSONObject event) {
        JSONObject properties = event.optJSONObject("properties");
        return new EventContext(event.optString("#event_name"), properties == null ? new JSONObject() : properties,
                new Date(event.optLong("#time", TaskUtils.currentTime())));
    }
}
