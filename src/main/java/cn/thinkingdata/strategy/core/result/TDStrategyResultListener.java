package cn.thinkingdata.strategy.core.result;

/**
 * Hears each result of a triggered task, on the main thread.
 */
public interface TDStrategyResultListener {

    void onTrigger(TDStrategyResult result);
}
