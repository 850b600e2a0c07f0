// Small replacement for ThinkingData core's network observable (outside code): tells the added observers
// each time the default network becomes available.
package cn.thinkingdata.core.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process-wide instance registers a default-network callback on the first getInstance call and
 * calls each added observer whenever that network becomes available.
 */
public class TDNetWorkObservable {

    public interface NetWorkObserver {
        void onNetworkAvailable();
    }

    private static TDNetWorkObservable instance;
    public final List<NetWorkObserver> observers = new CopyOnWriteArrayList<>();

    private TDNetWorkObservable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                for (NetWorkObserver observer : observers) {
                    observer.onNetworkAvailable();
                }
            }
        });
    }

    public static synchronized TDNetWorkObservable getInstance(Context context) {
        if (instance == null) {
            instance = new TDNetWorkObservable(context.getApplicationContext());
        }
        return instance;
    }

    public void addNetWorkObserver(NetWorkObserver observer) {
        observers.add(observer);
    }
}
