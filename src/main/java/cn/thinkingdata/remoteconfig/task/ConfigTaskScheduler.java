package cn.thinkingdata.remoteconfig.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Later fetches: message 1 runs the normal queue and message 2 the debug queue, 30 s after a task
 * is queued; message 3 runs the task in its obj (a throttled fetch).
 */
public final class ConfigTaskScheduler {

    private static final ConfigTaskScheduler INSTANCE = new ConfigTaskScheduler();
    public final List<ConfigFetchTask> normalTasks = new CopyOnWriteArrayList<>();
    public final List<ConfigFetchTask> debugTasks = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 3) {
                ConfigTaskExecutor.getInstance().execute((ConfigFetchTask) message.obj);
                return;
            }
            List<ConfigFetchTask> queue = message.what == 1 ? normalTasks : debugTasks;
            for (ConfigFetchTask task : queue) {
                queue.remove(task);
                ConfigTaskExecutor.getInstance().execute(task);
            }
        }
    };

    public static ConfigTaskScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Queues a later fetch of the template, in the debug queue while its store is in debug mode.
     */
    public void scheduleFetch(String appId, String templateCode) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return;
        }
        ConfigFetchTask task = new ConfigFetchTask(appId, templateCode);
        task.debug = RemoteConfigClient.getIdentity(client).getStore(templateCode).settings.mode
                == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        List<ConfigFetchTask> queue = task.debug ? debugTasks : normalTasks;
        if (!queue.contains(task)) {
            queue.add(task);
        }
        int what = task.debug ? 2 : 1;
        if (!handler.hasMessages(what)) {
            handler.sendEmptyMessageDelayed(what, 30000L);
        }
    }
}
