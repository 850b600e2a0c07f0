package cn.thinkingdata.strategy.core.trigger.entity;

import java.util.Date;

import org.json.JSONObject;

/**
 * What one dispatch of a task reports: the task, the event that matched and the status.
 */
public final class TriggerEntity {

    public final String taskId;
    public final long version;
    public int channelType;
    public String triggerEvent;
    public JSONObject triggerProperties;
    public Date triggerTime;
    public Date pushTime;
    public int status = -1;

    public TriggerEntity(String taskId, long version) {
        this.taskId = taskId;
        this.version = version;
    }
}
