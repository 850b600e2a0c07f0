package cn.thinkingdata.strategy.rules.api;

import java.util.Date;

import org.json.JSONObject;

/**
 * The event that a task's rules are checked against.
 */
public final class EventContext {

    public final String eventName;
    public final JSONObject properties;
    public final Date time;

    public EventContext(String eventName, JSONObject properties, Date time) {
        this.eventName = eventName;
        this.properties = properties;
        this.time = time;
    }
}
