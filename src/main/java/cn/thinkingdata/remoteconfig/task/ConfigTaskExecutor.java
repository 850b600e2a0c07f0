package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread that fetches and saves remote config, so its tasks run in order.
 */
public final class ConfigTaskExecutor {

    private static final ConfigTaskExecutor INSTANCE = new ConfigTaskExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ConfigTaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
