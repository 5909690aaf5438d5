/*
 * Turns on the upgrade check with CoreRoutes.upgradeCheck, sets the release the server offers
 * through UpgradeRoutes, then starts the SDK with pt_init and follows the UpgradeDialog. sdk_init
 * is held while the dialog is open. It is dispatched once the dialog is dismissed, when no release
 * is offered, or when the check fails. reset() clears the static route settings after each test so
 * they do not carry into the next one.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import cn.m4399.operate.support.Res;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CoreRoutes;
import stubs.server.UpgradeRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's self-upgrade that init checks for, played from the script's pt_init. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    @After
    public void reset() {
        CoreRoutes.upgradeCheck = false;
        UpgradeRoutes.versionCode = 0;
        UpgradeRoutes.compel = false;
        UpgradeRoutes.checkFails = false;
    }

    /**
     * version is the version code the server offers, with 0 meaning no release; compel makes that
     * release compulsory.
     */
    private static AppRun init(int version, boolean compel) throws Exception {
        CoreRoutes.upgradeCheck = true;
        UpgradeRoutes.versionCode = version;
        UpgradeRoutes.compel = compel;
        AppRun run = AppRun.start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        return run;
    }

    private static TextView view(Dialog dialog, String id) {
        return dialog.findViewById(Res.id(id));
    }

    @Test
    public void initOffersTheReleaseDownloadsAndInstallsItThenGoesOn() throws Exception {
        AppRun run = init(25091002, false);
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(run.find("runtime_dispathEvent", "type", "sdk_init")); // init waits for the dialog
        TextView positive = view(dialog, "m4399_id_tv_positive");
        // The positive button's text moves from Update now to Download to Install now as the steps
        // go.
        assertEquals("Update now", positive.getText().toString());
        positive.performClick();
        run.waitUntil(() -> "Download".equals(positive.getText().toString()));
        positive.performClick(); // on mobile data the traffic warning asks first
        Dialog warning = ShadowDialog.getLatestDialog();
        view(warning, "m4399_id_tv_positive").performClick();
        // The install is started from the application context, so the test waits on the
        // application's queue. peek leaves the intent there for the next line to take.
        run.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The install intent carries the Android package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("Install now", positive.getText().toString());
        assertEquals("0.0M / 0.0M", view(dialog, "m4399_ope_upd_tv_completed_size").getText().toString()); // progress shown
        view(dialog, "m4399_id_tv_negative").performClick(); // next time
        assertFalse(dialog.isShowing());
        run.event("sdk_init");
    }

    @Test
    public void withoutAReleaseInitGoesOn() throws Exception {
        AppRun run = init(0, false);
        run.event("sdk_init");
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
    }

    @Test
    public void aFailedCheckLetsInitGoOn() throws Exception {
        UpgradeRoutes.checkFails = true;
        AppRun run = init(25091002, false);
        run.event("sdk_init");
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
    }

    @Test
    public void aCompulsoryReleaseCannotBeSkipped() throws Exception {
        AppRun run = init(25091002, true);
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A compulsory release has no negative button, so there is no way to skip it.
        assertNull(view(dialog, "m4399_id_tv_negative"));
        dialog.onBackPressed();
        run.idle(50);
        // Back is refused: the dialog stays open and a toast shows the force hint.
        assertTrue(dialog.isShowing());
        assertEquals(Res.getString(Res.string("m4399_ope_upd_force_hint")), ShadowToast.getTextOfLatestToast());
    }
}
