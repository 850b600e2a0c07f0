/*
 * Tests the purchase code against StubServer, which serves files from a new temporary folder for
 * each test, so a test writes the response files it needs. The pay lock is fetched from config
 * with the device location; login stores the user and starts PurchaseResponseService; that service
 * queues only paid orders and retries the upload after an error. PurchaseUtils.hit and the
 * PicklePaySDK instance are shared statics, so tests set them explicitly.
 */
package pickle.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.meta.android.mpg.account.MetaAccountApi;
import com.meta.android.mpg.account.model.UserInfo;
import com.meta.android.mpg.payment.MetaPayApi;
import com.meta.game.tools.MetaGameTools;
import com.meta.game.tools.control.model.ConfigRequest;
import com.meta.purchase.PicklePaySDK;
import com.meta.purchase.PurchaseResponseService;
import com.meta.purchase.bean.OrderInfo;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PicklePurchaseTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PicklePaySDK sdk = PicklePaySDK.getInstance();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(data.getRoot()).start(0);
        // Both URLs point at this test's server, so location and config requests read the files
        // written below.
        PurchaseUtils.locationUrl = server.url() + "/ip2location.json";
        MetaGameTools.configServerUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(new File(data.getRoot(), name).toPath(), text);
    }

    /**
     * Writes the config response: one result for key mod_pay_lock with the given isHit and
     * banPkgList. The folders are made first because Files.writeString does not create missing
     * parent folders.
     */
    private void payLock(int isHit, String banPkgList) throws Exception {
        new File(data.getRoot(), "tools/v1").mkdirs();
        write("tools/v1/config", "{\"code\":200,\"data\":{\"results\":[{\"key\":\"mod_pay_lock\",\"isHit\":" + isHit
                + ",\"params\":{\"banPkgList\":\"" + banPkgList + "\"}}]}}");
    }

    /**
     * Parses the body of the last request the server received; with no request at all, get(-1)
     * throws.
     */
    private JSONObject lastConfigRequest() throws Exception {
        List<StubServer.Request> requests = server.requests;
        return new JSONObject(requests.get(requests.size() - 1).body);
    }

    private static List<String> ids(List<OrderInfo> orders) {
        // Keeps the orders' sequence.
        return orders.stream().map(OrderInfo::getOrderId).toList();
    }

    @Test
    public void payLockComesFromConfigWithLocation() throws Exception {
        write("ip2location.json", "{\"longitude\":\"126.97\",\"latitude\":\"37.56\"}");
        payLock(0, "x.not.installed");
        // hit starts true, so the loop can see the background fetch set it to false.
        PurchaseUtils.hit = true;
        // Creating the Unity activity is expected to start the fetch; the loop polls every 25 ms
        // for at most 800 rounds, about 20 seconds.
        Robolectric.buildActivity(UnityPlayerActivity.class).create();
        for (int i = 0; i < 800 && PurchaseUtils.hit; i++) {
            Thread.sleep(25);
        }
        assertFalse(PurchaseUtils.hit);
        JSONObject body = lastConfigRequest();
        assertEquals("126.97", body.getString("longitude"));
        assertEquals("37.56", body.getString("latitude"));
        assertEquals("mod_pay_lock", body.getJSONArray("keys").getString(0));

        LocationConfigCallback listener = new LocationConfigCallback(new ConfigRequest(app.getPackageName(),
                List.of("mod_pay_lock")), app);
        // Listing the app's own package sets hit even with isHit 0; with isHit 1 it is set even
        // though no listed package is installed. Both checks come right after fetchLocation
        // returns.
        payLock(0, "x.not.installed," + app.getPackageName());
        PurchaseUtils.fetchLocation(listener);
        assertTrue(PurchaseUtils.hit);
        payLock(1, "x.not.installed");
        PurchaseUtils.hit = false;
        PurchaseUtils.fetchLocation(listener);
        assertTrue(PurchaseUtils.hit);

        // Without the location file the config request is still sent, only without longitude and
        // latitude.
        new File(data.getRoot(), "ip2location.json").delete();
        PurchaseUtils.fetchLocation(new LocationConfigCallback(new ConfigRequest(app.getPackageName(),
                List.of("mod_pay_lock")), app));
        assertEquals("/tools/v1/config", server.requests.get(server.requests.size() - 1).path);
        assertFalse(lastConfigRequest().has("longitude"));
    }

    @Test
    public void loginStoresUserAndStartsResponseService() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        // With no signed-in user, login leaves userInfo null and starts no service.
        sdk.userInfo = null;
        MetaAccountApi.signedInUser = null;
        MetaAccountApi.login(activity, new PurchaseLoginCallback(sdk, activity));
        assertNull(sdk.userInfo);
        assertNull(shadowOf(app).getNextStartedService());

        MetaAccountApi.signedInUser = new UserInfo("u2");
        MetaAccountApi.login(activity, new PurchaseLoginCallback(sdk, activity));
        // The very UserInfo object from the account API is stored.
        assertSame(MetaAccountApi.signedInUser, sdk.userInfo);
        assertEquals(PurchaseResponseService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onlyPaidOrdersAwaitUpload() {
        sdk.userInfo = new UserInfo("u3");
        MetaPayApi.placeOrder("u3", "o3-paid");
        MetaPayApi.placeOrder("u3", "o3-unpaid");
        MetaPayApi.setPaid("o3-paid");
        // Starting the service is what collects the orders; only the one marked paid is queued for
        // upload.
        Robolectric.buildService(PurchaseResponseService.class).create().startCommand(0, 1);
        List<String> upload = ids(sdk.getUploadOrders());
        assertTrue(upload.contains("o3-paid"));
        assertFalse(upload.contains("o3-unpaid"));
    }

    @Test
    public void uploadTaskUploadsAndRunsAgainAfterAnError() {
        sdk.userInfo = new UserInfo("u4");
        MetaPayApi.placeOrder("u4", "o4");
        MetaPayApi.setPaid("o4");
        Robolectric.buildService(PurchaseResponseService.class).create().startCommand(0, 1);
        // Clearing the user after the start makes the upload run at 5 s fail, so the order stays
        // queued.
        sdk.userInfo = null;
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(ids(sdk.getUploadOrders()).contains("o4"));

        // With the user back, the run 5 s later uploads "u4/o4" and removes it from the queue.
        sdk.userInfo = new UserInfo("u4");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(MetaPayApi.uploadedOrders.contains("u4/o4"));
        assertFalse(ids(sdk.getUploadOrders()).contains("o4"));
    }

    @Test
    public void md5AndInstalledPackages() {
        // The digest is expected as uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", PurchaseUtils.md5("abc"));
        // The list is comma-separated, and one installed entry is enough; the app's own package
        // counts as installed.
        assertTrue(PurchaseUtils.isAnyPackageInstalled(app, "x.not.installed," + app.getPackageName()));
        assertFalse(PurchaseUtils.isAnyPackageInstalled(app, "x.not.installed,y.not.installed"));
    }
}
