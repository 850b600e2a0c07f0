/*
 * Pairs one listener with one result so the delivery can run later as a Runnable, where run makes
 * a single onTrigger call.
 */
package cn.thinkingdata.strategy.core.result;

/**
 * Hands one result to one listener.
 */
public final class ResultRunnable implements Runnable {

    private final TDStrategyResultListener listener;
    private final TDStrategyResult result;

    public ResultRunnable(TDStrategyResultListener listener, TDStrategyResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        listener.onTrigger(result);
    }
}
