package cn.thinkingdata.strategy.storage.db;

/**
 * One stored task of a user: its version and JSON (empty while the task is disabled).
 */
public final class StrategyRecord {

    public String appId;
    public String userId;
    public String taskId;
    public long version;
    public String content;
}
