/*
 * Checks where the dispatch screen sends the user on launch and how the three-page guide ends.
 * launch() builds DispatchActivity, expects it to finish at once and returns the activity intent
 * it started, still queued. The cache entries a test writes decide which screen that intent names.
 * setUp runs Session.checkActivities() before each test.
 */
package com.elvibex.vcs.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.elvibex.vcs.DispatchActivity;
import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.SplashActivity;
import com.elvibex.vcs.UserCenterActivity;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.host.Screen;
import com.elvibex.vcs.host.Session;
import com.elvibex.vcs.model.UserBean;
import com.google.gson.Gson;
import com.elvibex.vcs.springindicator.viewpager.ScrollerViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 launch dispatch and J2 guide pages, from the launcher as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndGuideTest {

    @Before
    public void setUp() throws Exception {
        Session.checkActivities();
    }

    private Intent launch() {
        Activity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        // The dispatch screen only routes, so it has to be finishing once setup() returns.
        assertTrue(dispatch.isFinishing());
        // peek leaves the intent queued, so the guide test can follow it with Screen.followNext().
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsGuideThenSignIn() {
        assertEquals(SplashActivity.class.getName(), launch().getComponent().getClassName());
        // The queue is cleared so that the next peek returns the second launch's intent. Sign-in
        // on that launch shows the first launch changed what the second one chooses.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent second = launch();
        assertEquals(UserCenterActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(UserCenterActivity.TARGET_PAGE_SING_IN, second.getStringExtra(UserCenterActivity.EXTRA_TARGET_PAGE));
    }

    @Test
    public void cachedSessionLandsOnMain() {
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        // With all three entries in the cache, launch goes to main. Removing only the user sends
        // the next launch to the user centre.
        cache.put("is_first_init", "false");
        cache.put("user", new Gson().fromJson("{\"name\":\"u1\"}", UserBean.class));
        cache.put("token", "t");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        cache.remove("user");
        assertEquals(UserCenterActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void guidePagesEndInContinueToSignUp() {
        launch();
        SplashActivity splash = (SplashActivity) Screen.followNext();
        ScrollerViewPager pager = (ScrollerViewPager) splash.findViewById(R.id.mScrollerViewPager);
        View indicator = splash.findViewById(R.id.mSpringIndicator);
        View next = splash.findViewById(R.id.btnContinue);
        assertEquals(3, pager.getAdapter().getCount());
        // Only the first line of the multi-line guide text is looked for among the screen's texts.
        assertTrue(Screen.texts(splash).contains(splash.getString(R.string.splash_guide_text_first).split("\n")[0]));
        // Pages 1 and 2: the indicator shows on page 1 and is hidden on the last page, index 2.
        for (int page = 1; page < 3; page++) {
            pager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            assertEquals(page < 2, indicator.getVisibility() == View.VISIBLE);
        }
        assertEquals(View.VISIBLE, next.getVisibility());
        // Back is consumed on the guide without finishing it; only the continue button leaves.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        next.performClick();
        assertTrue(splash.isFinishing());
        Intent signUp = shadowOf(splash).getNextStartedActivity();
        assertNotNull(signUp);
        assertEquals(UserCenterActivity.TARGET_PAGE_SING_UP, signUp.getStringExtra(UserCenterActivity.EXTRA_TARGET_PAGE));
    }
}
