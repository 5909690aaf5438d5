package cn.m4399.operate.extension.fab;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;

import org.egret.launcher.king4399.AppRun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating ball from the script's login: where it shows, how it follows the finger, how it goes. */
@RunWith(RobolectricTestRunner.class)
public class FabTest {
    private AppRun run;

    /** pt_init with the ball's style and side, then pt_login as this known account (AccountRoutes). */
    public static AppRun login(String style, String side, String name, String password) throws Exception {
        AppRun run = AppRun.start();
        run.ask("pt_init", JSON.parseObject("{cbData:{},popLogoStyle:'" + style + "',popWinPosition:'" + side + "'}"));
        run.event("sdk_init");
        assertTrue(run.login(name, password).getBooleanValue("success"));
        // The login page closed: the game's activity shows again.
        run.controller.pause().resume();
        run.idle(300);
        return run;
    }

    /** The ball window added to the activity, or null. */
    public static View ball() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v instanceof FabView)
                return v;
        return null;
    }

    /** One finger event at a raw screen point, then a short wait. */
    public static void touch(AppRun run, View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        run.idle(30);
    }

    private FabView drag(int fromX, int fromY, int... to) {
        FabView b = (FabView) ball();
        touch(run, b, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 0; i < to.length; i += 2)
            touch(run, b, MotionEvent.ACTION_MOVE, to[i], to[i + 1]);
        touch(run, b, MotionEvent.ACTION_UP, to[to.length - 2], to[to.length - 1]);
        run.idle(400);
        return b;
    }

    @Test
    public void loginShowsBallAtConfiguredSideAndStyle() throws Exception {
        run = login("POPLOGOSTYLE_THREE", "POS_RIGHT", "tester", "123456");
        FabView b = (FabView) ball();
        assertNotNull(b);
        FabBallView.FabStyle style = ReflectionHelpers.getField(b, "style");
        assertEquals(2, style.icons.iconType);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) b.getLayoutParams();
        assertEquals(b.getScreenWidth() - b.getBallSize(), lp.x);
        assertEquals((b.getScreenHeight() - b.getBallSize()) / 2, lp.y);
    }

    @Test
    public void dragSnapsBallToNearestEdgeThenDocksHalfOff() throws Exception {
        run = login("POPLOGOSTYLE_ONE", "POS_LEFT", "tester", "123456");
        FabView b = drag(20, 230, 120, 230, 220, 240);
        assertEquals(b.getScreenWidth() - b.getBallSize(), b.getPosX());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        run.idle(300);
        assertEquals(b.getScreenWidth() - b.getBallSize() / 2, b.getPosX());
        assertEquals(178, (int) ReflectionHelpers.getField(b, "alpha"));
        // The top sixth of the screen goes to the top edge, whatever the side.
        drag(b.getPosX() + 30, b.getPosY() + 20, b.getPosX() - 30, 40, b.getPosX() - 60, 30);
        assertEquals(0, b.getPosY());
    }

    @Test
    public void droppingBallOnCloseAreaPutsItAway() throws Exception {
        run = login("POPLOGOSTYLE_ONE", "POS_RIGHT", "tester", "123456");
        View b = ball();
        drag(290, 230, 200, 300, 152, 401, 152, 402);
        assertNull(ball());
        assertTrue(FabPrefs.isClosed());
        assertTrue(b.getVisibility() == View.GONE);
    }

    @Test
    public void logoutFromScriptHidesBall() throws Exception {
        run = login("POPLOGOSTYLE_TWO", "POS_TOP", "tester", "123456");
        assertNotNull(ball());
        run.ask("pt_logout", null);
        run.event("pt_logout");
        assertNull(ball());
    }
}
