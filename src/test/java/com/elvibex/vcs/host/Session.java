package com.elvibex.vcs.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.provider.Settings;

import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.model.LoginUserBean;
import com.elvibex.vcs.model.http.HttpRequestResultBean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the server stand-in on the app's port, a signed-in session stored as the sign-in page
 * stores it, and waiting for the app's background work.
 */
public class Session {

    public static StubServer startServer() throws Exception {
        File dir = Files.createTempDirectory("stub-data").toFile();
        return StubServer.start(8360, dir);
    }

    /** Creates the account on the server, signs in through the app's API and caches the session. */
    public static LoginUserBean signIn(StubServer server, String name, String password) {
        server.addUser(name, password, name + " cn");
        ApiService api = RetrofitManage.getInstance().create(ApiService.class);
        HttpRequestResultBean result = api.signIn(name, password).toBlocking().first();
        LoginUserBean login = result.getContentInstance(LoginUserBean.class);
        YHSLApplication app = YHSLApplication.getInstance();
        ACache cache = ACache.get(app);
        cache.put("is_first_init", "false");
        cache.put("user", login.getUser());
        cache.put("token", login.getToken());
        app.userBean = login.getUser();
        app.token = login.getToken();
        return login;
    }

    /**
     * Started activities must be declared in the manifest, as on a device; the system's own screens that the app
     * asks for (camera, album, settings, share sheet) are installed there too.
     */
    public static void checkActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT, Settings.ACTION_SETTINGS,
                Intent.ACTION_CHOOSER}) {
            ComponentName system = new ComponentName("android", "system." + action);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (Intent.ACTION_GET_CONTENT.equals(action)) {
                filter.addCategory(Intent.CATEGORY_OPENABLE);
                filter.addDataType("image/*");
            }
            pm.addActivityIfNotPresent(system);
            pm.addIntentFilterForActivity(system, filter);
        }
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean await(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }
}
