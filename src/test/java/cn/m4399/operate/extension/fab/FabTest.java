/*
 * Drives the floating ball through the script. login() runs pt_init with a logo style and side,
 * waits for sdk_init and signs in. ball() then finds the ball's FabView among the windows held by
 * Robolectric's window manager. Tests feed touch paths through run.ball, let time pass so the snap
 * and dock animations end, and read the ball's position, style, alpha and angle, some of them
 * through reflection on private fields. login and ball are public static so that UserCenterTest
 * opens its user centre the same way.
 */
package cn.m4399.operate.extension.fab;

import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.NavBarHelper;

import com.alibaba.fastjson.JSON;

import org.egret.launcher.king4399.AppRun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The floating ball from the script's login: where it shows, how it follows the finger, how it goes. */
@RunWith(RobolectricTestRunner.class)
public class FabTest {
    private AppRun run;

    /** pt_init with the ball's style and side, then pt_login as this known account (AccountRoutes). */
    public static AppRun login(String style, String side, String name, String password) throws Exception {
        AppRun run = AppRun.start();
        // Style and side are pasted into fastjson's lenient single-quoted JSON, so neither value
        // may hold a single quote.
        run.ask("pt_init", JSON.parseObject("{cbData:{},popLogoStyle:'" + style + "',popWinPosition:'" + side + "'}"));
        run.event("sdk_init");
        assertTrue(run.login(name, password).getBooleanValue("success"));
        run.idle(300);
        return run;
    }

    /** The ball window added to the activity, or null. */
    public static View ball() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        // Returns the first FabView window found. It returns null when the ball was never added or
        // has been removed, which the close and logout tests rely on.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v instanceof FabView)
                return v;
        return null;
    }

    private FabView drag(int[]... points) {
        run.ball(points);
        // Allows 30 ms per touch point plus 400 ms for the snap to settle, so a four-point drag
        // idles 520 ms.
        run.idle(30L * points.length + 400);
        return (FabView) ball();
    }

    @Test
    public void loginShowsBallAtConfiguredSideAndStyle() throws Exception {
        run = login("POPLOGOSTYLE_THREE", "POS_RIGHT", "tester", "123456");
        FabView b = (FabView) ball();
        // The ball's window belongs to the game's activity, not to the application context.
        assertSame(run.activity, b.getContext());
        FabBallView.FabStyle style = ReflectionHelpers.getField(b, "style");
        assertEquals(2, style.icons.iconType);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) b.getLayoutParams();
        // On the right side the ball sits flush with the edge and is centred vertically. For
        // example, a 1080x1920 screen and a 150 px ball give x 930 and y (1920 - 150) / 2 = 885.
        assertEquals(b.getScreenWidth() - b.getBallSize(), lp.x);
        assertEquals((b.getScreenHeight() - b.getBallSize()) / 2, lp.y);
    }

    @Test
    public void dragSnapsBallToNearestEdgeThenDocksHalfOff() throws Exception {
        run = login("POPLOGOSTYLE_ONE", "POS_LEFT", "tester", "123456");
        FabView b = drag(new int[]{20, 230}, new int[]{120, 230}, new int[]{220, 240}, new int[]{220, 240});
        // Released near x 220, the ball snaps flush to the right edge.
        assertEquals(b.getScreenWidth() - b.getBallSize(), b.getPosX());
        // After three idle seconds the ball docks: it moves half off screen to width - size / 2,
        // which is 1005 in the example above, and its alpha is expected to be 178.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        run.idle(300);
        assertEquals(b.getScreenWidth() - b.getBallSize() / 2, b.getPosX());
        assertEquals(178, (int) ReflectionHelpers.getField(b, "alpha"));
        // The top sixth of the screen goes to the top edge, whatever the side.
        drag(new int[]{b.getPosX() + 30, b.getPosY() + 20}, new int[]{b.getPosX() - 30, 40}, new int[]{b.getPosX() - 60, 30}, new int[]{b.getPosX() - 60, 30});
        assertEquals(0, b.getPosY());
    }

    @Test
    public void ballPushedPastRightEdgeTurnsByItsOverhang() throws Exception {
        run = login("POPLOGOSTYLE_ONE", "POS_RIGHT", "tester", "123456");
        FabView b = (FabView) ball();
        int x = b.getScreenWidth() - b.getBallSize() / 2, y = b.getPosY() + b.getBallSize() / 2;
        // Touches go straight to the view rather than through run.ball, so the angle can be read
        // mid-drag before any snap or idle.
        b.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving by half a ball puts the finger exactly at the screen's right edge.
        b.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + b.getBallSize() / 2, y, 0));
        // Half the ball past the right edge, as far as it goes: the full turn, as on the left edge.
        assertEquals(-90, (int) ReflectionHelpers.getField(b, "angle"));
    }

    @Test
    public void navBarShowsOnAScreenWithGestureNavigation() throws Exception {
        // On Android, the secure setting navigation_mode with value 2 selects gesture navigation.
        // It is set before login so the SDK reads it at start.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "navigation_mode", 2);
        run = login("POPLOGOSTYLE_ONE", "POS_LEFT", "tester", "123456");
        assertTrue(NavBarHelper.isNavBarShown());
    }

    @Test
    public void droppingBallOnCloseAreaPutsItAway() throws Exception {
        run = login("POPLOGOSTYLE_ONE", "POS_RIGHT", "tester", "123456");
        View b = ball();
        // The drag ends with the finger held still at (152, 402). b was taken before the drag
        // because ball() returns null afterwards.
        drag(new int[]{290, 230}, new int[]{200, 300}, new int[]{152, 401}, new int[]{152, 402}, new int[]{152, 402});
        assertNull(ball());
        // Putting the ball away is stored in FabPrefs as well as removing the window.
        assertTrue(FabPrefs.isClosed());
        assertTrue(b.getVisibility() == View.GONE);
    }

    @Test
    public void logoutFromScriptHidesBall() throws Exception {
        run = login("POPLOGOSTYLE_TWO", "POS_TOP", "tester", "123456");
        assertNotNull(ball());
        // ask sends pt_logout, then event waits for the script's pt_logout event before the window
        // is checked.
        run.ask("pt_logout", null);
        run.event("pt_logout");
        assertNull(ball());
    }
}
