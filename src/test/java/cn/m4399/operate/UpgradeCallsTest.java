/*
 * Robolectric tests of the SDK's upgrade and game box download paths, driven through OperateFacade
 * against the UpgradeRoutes server routes. The static fields of those routes decide whether a
 * release is offered and whether the box is required, and reset puts them back after every test.
 * Each test boots an AppRun with init before calling the facade. Every callback appends to the
 * shared results list, and result(run, n) blocks until the n-th reply has arrived, so replies are
 * counted cumulatively across calls within a test.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.WebkitDownloader;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.UpgradeRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The public upgrade calls of OperateFacade and the game box downloads that login and server actions offer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCallsTest {
    /**
     * Three-argument progress callbacks add {code, message, data} and two-argument listeners add
     * {code, message}; the list is never cleared inside a test, so slot n-1 always holds the n-th
     * reply.
     */
    private final List<Object[]> results = new ArrayList<>();

    /**
     * UpgradeRoutes keeps its settings in statics that outlive a test, so without this a later
     * test would still be offered a release or see a required box.
     */
    @After
    public void reset() {
        UpgradeRoutes.versionCode = 0;
        UpgradeRoutes.boxRequired = false;
    }

    /**
     * pt_init with an empty cbData object has to come before the sdk_init event, and both come
     * before any facade call.
     */
    private static AppRun init() throws Exception {
        AppRun run = AppRun.start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        return run;
    }

    /**
     * Generic so that one collector serves both the check, whose data is an UpgradeInfo, and the
     * download calls.
     */
    private <T> UpgradeProgress<T> progress() {
        return new UpgradeProgress<T>() {
            @Override
            public void onFinished(int code, String message, T data) {
                results.add(new Object[]{code, message, data});
            }
        };
    }

    /**
     * Polls the run until at least count replies exist, then returns the count-th one (1-based):
     * after three replies, result(run, 3) returns results.get(2).
     */
    private Object[] result(AppRun run, int count) {
        run.waitUntil(() -> results.size() >= count);
        return results.get(count - 1);
    }

    /**
     * Looks the id up by resource name; it gives null when the dialog has no such view, which the
     * polling in the retry test relies on.
     */
    private static TextView view(Dialog dialog, String id) {
        return dialog.findViewById(Res.id(id));
    }

    @Test
    public void facadeChecksDownloadsAndInstallsTheRelease() throws Exception {
        // A non-zero versionCode makes the server offer a release, so the check replies 200 and
        // carries an UpgradeInfo as its data.
        UpgradeRoutes.versionCode = 25091003;
        AppRun run = init();
        OperateFacade.checkUpgrade(run.activity, progress());
        Object[] checked = result(run, 1);
        assertEquals(200, checked[0]);
        UpgradeInfo info = (UpgradeInfo) checked[2];
        OperateFacade.upgradeGameAsync(info, progress());
        assertEquals(0, result(run, 2)[0]);
        // After the async download has succeeded, the blocking call also reports 0 and starts an
        // install activity from the application context.
        OperateFacade.upgradeGame(info, progress());
        assertEquals(0, result(run, 3)[0]);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        SdkProvider.getInstance().getConfig().upgradeSetting.disabled = true; // the game upgrades itself
        // Once upgradeSetting.disabled is set, the same check gives 199 as the fourth reply.
        OperateFacade.checkUpgrade(run.activity, progress());
        assertEquals(199, result(run, 4)[0]);
    }

    @Test
    public void anInterruptedDownloadCompletesWhenTheServerSendsTheWholeFile() throws Exception {
        UpgradeRoutes.versionCode = 25091003;
        AppRun run = init();
        // A partial file already sits at mainDir/upgrade/<versionCode>.apk, so the download
        // resumes from its length rather than starting empty.
        File part = new File(AlContext.options().mainDir(), "upgrade" + File.separator + "25091003.apk");
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) { // the first line of the release, then the network went
            out.write("game release 25091003 0\n".getBytes(StandardCharsets.UTF_8));
        }
        OperateFacade.checkUpgrade(run.activity, progress());
        UpgradeInfo info = (UpgradeInfo) result(run, 1)[2];
        OperateFacade.upgradeGameAsync(info, progress()); // the stand-in server answers a range with the whole file
        // Code 0 shows the resumed download still completes even though the range request is
        // answered with the full body.
        assertEquals(0, result(run, 2)[0]);
    }

    @Test
    public void upgradeInGameBoxOffersTheBoxOrARetry() throws Exception {
        UpgradeRoutes.versionCode = 25091003;
        AppRun run = init();
        // With no box installed the listener first receives code 3 with the unavailable text, and
        // a DownloadDialog titled "Game box" is shown.
        OperateFacade.upgradeInGameBox(run.activity, (code, message) -> results.add(new Object[]{code, message}));
        assertEquals(3, result(run, 1)[0]); // the box is absent: its download is offered
        assertEquals(Res.getString(Res.string("m4399_ope_game_box_unavailable")), result(run, 1)[1]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        assertEquals("Game box", view(ShadowDialog.getLatestDialog(), "m4399_id_tv_title").getText().toString());

        // No release and no active network make the second call fail; its dialog appears
        // asynchronously, so the test polls for the negative button, and clicking it sends the
        // network error tip as the second reply.
        UpgradeRoutes.versionCode = 0;
        shadowOf((ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OperateFacade.upgradeInGameBox(run.activity, (code, message) -> results.add(new Object[]{code, message}));
        run.waitUntil(() -> view(ShadowDialog.getLatestDialog(), "m4399_id_tv_negative") != null);
        view(ShadowDialog.getLatestDialog(), "m4399_id_tv_negative").performClick();
        assertEquals(Res.getString(Res.string("m4399_ope_game_box_net_error_tip")), result(run, 2)[1]);
    }

    @Test
    public void loginWithARequiredBoxOffersItsDownload() throws Exception {
        // A required box makes pt_login open the box DownloadDialog, and its positive button
        // queues exactly one DownloadManager request.
        UpgradeRoutes.boxRequired = true;
        AppRun run = init();
        run.call("pt_login", new com.alibaba.fastjson.JSONObject());
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        view(dialog, "m4399_id_tv_positive").performClick();
        DownloadManager manager = (DownloadManager) run.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void theBoxStatusWithNoFileIsNotDownloaded() throws Exception {
        init();
        // The base URL comes from the remote.host system property; for a path with no file,
        // status(true) reports 1.
        assertEquals(1, WebkitDownloader.getProjection(System.getProperty("remote.host") + "/download/none.apk").status(true));
    }

    @Test
    public void boxDownloadCallsBeforeTheBoxInfoLoadsDoNothing() throws Exception {
        AppRun run = init();
        // cachedInfo is a private static, so it is read and cleared by reflection; the finally
        // block puts back the loaded value so later tests see it. The test passes as long as
        // neither call throws.
        Field info = GameBoxDownloader.class.getDeclaredField("cachedInfo");
        info.setAccessible(true);
        Object loaded = info.get(null);
        info.set(null, null); // a config with no game box info
        try {
            new GameBoxDownloader().resolveDownloadUrl();
            new GameBoxDownloader().downloadWithTip(run.activity, false, Res.string("m4399_ope_game_box_from_switch"));
        } finally {
            info.set(null, loaded);
        }
    }

    @Test
    public void theServerDownloadActionOffersTheBox() throws Exception {
        AppRun run = init();
        // The download action first replies 0; handleWechatIntent then returns 34 and the box
        // DownloadDialog follows, whose positive button queues one download.
        OperateFacade.startWechatAction("download", (code, message) -> results.add(new Object[]{code, message}));
        assertEquals(0, result(run, 1)[0]);
        assertEquals(34, OperateFacade.handleWechatIntent("download", null));
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        view(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive").performClick();
        DownloadManager manager = (DownloadManager) run.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }
}
