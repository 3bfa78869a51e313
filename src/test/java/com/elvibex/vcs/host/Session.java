package com.elvibex.vcs.host;

import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.model.LoginUserBean;
import com.elvibex.vcs.model.http.HttpRequestResultBean;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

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
