/*
 * Keeps the shared hit flag and helpers for the pay-lock check. requestLocation runs fetchLocation
 * on a new thread. fetchLocation reads coordinates from locationUrl and passes them to the
 * listener, or on any exception sends that listener's config request without them. Callers must
 * pass a LocationConfigCallback, since both paths cast to it.
 */
package pickle.purchase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meta.game.tools.MetaGameTools;
import com.meta.game.tools.control.model.ConfigRequest;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONObject;

public class PurchaseUtils {
    /**
     * Starts true, so until a config answer arrives through setHit the flag reads as hit.
     */
    public static boolean hit = true;
    // the location lookup's address; the app's start sets it from the shipped settings
    public static String locationUrl = "https://api.ip2location.io/";

    /**
     * Matches each comma-separated name exactly, untrimmed, against installed package names and
     * returns true on the first match; any error, such as a null list, is logged and gives false.
     */
    public static boolean isAnyPackageInstalled(Context context, String packageNames) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            String[] packageLis = packageNames.split(",");
            for (String p : packageLis) {
                for (PackageInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (Throwable throwable) {
            PurchaseLog.logThrowable(throwable);
        }

        return false;
    }

    public static boolean setHit(boolean hit) {
        PurchaseUtils.hit = hit;
        return hit;
    }


    /**
     * Returns at once; the lookup and the config request it leads to run on a background thread.
     */
    public static void requestLocation(LocationListener listener) {
        new Thread(()->{
            fetchLocation(listener);
        }).start();
    }

    public static void fetchLocation(LocationListener listener){
        try {
            StringBuffer buffer = new StringBuffer();
            URL url = new URL(locationUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.connect();
            // A non-200 reply leaves the buffer empty, so the JSON parse below throws and the
            // fallback path runs.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStreamReader is = new InputStreamReader(conn.getInputStream());

                char[] bytes = new char[8192];
                int length;
                while ((length = is.read(bytes)) != -1) {
                    buffer.append(new String(bytes, 0, length));
                }
            }

            // A key missing from the reply does not throw here, so the request still goes out
            // through onLocationResult.
            JSONObject o = new JSONObject(buffer.toString());
            String longitude = o.optString("longitude");
            String latitude = o.optString("latitude");
            ((LocationConfigCallback) listener).onLocationResult(longitude, latitude);
        } catch (Exception e) {
            // request the config without a location
            Context context = ((LocationConfigCallback) listener).context;
            ConfigRequest request = ((LocationConfigCallback) listener).request;
            MetaGameTools.getConfig(request, new PayLockConfigCallback(context));
        }
    }

    /**
     * Returns the MD5 digest as uppercase hex, two characters per byte, so always 32 characters;
     * the string is encoded with the platform default charset.
     */
    public static String md5(String str){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte[] tmpBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : tmpBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 算法不可用", e);
        }
    }

    public interface LocationListener {
    }

}
