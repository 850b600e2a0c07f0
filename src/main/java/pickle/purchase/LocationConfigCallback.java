/*
 * Receives looked-up longitude and latitude, writes both onto the held config request, and sends
 * it to the game tools config service with a PayLockConfigCallback on the same context.
 */
package pickle.purchase;

import android.content.Context;

import com.meta.game.tools.MetaGameTools;
import com.meta.game.tools.control.model.ConfigRequest;

public final class LocationConfigCallback implements PurchaseUtils.LocationListener {
    public final ConfigRequest request;
    public final Context context;

    public LocationConfigCallback(ConfigRequest request, Context context) {
        this.request = request;
        this.context = context;
    }

    public void onLocationResult(String longitude, String latitude) {
        PurchaseLog.log("onResult:"+longitude+"  "+latitude);
        request.setLongitude(longitude);
        request.setLatitude(latitude);
        MetaGameTools.getConfig(request, new PayLockConfigCallback(context));
    }
}
