/*
 * Runs screen recording as a device would. The test answers the screen-capture request with a
 * projection token and starts the recording service itself. It reaches the stop button through the
 * decor view and through the user centre page's JavaScript interface. The result of each
 * startRecording call is collected in results in the order it arrives.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.container.RecordService;

import org.egret.launcher.king4399.AppRun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen recording through RecordHelper; the run answers for the device (screen share, storage). */
@RunWith(RobolectricTestRunner.class)
public class RecordHelperTest {
    private final List<AlResult<Void>> results = new ArrayList<>();

    private static View stopButton(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // When the stop button is shown it is the last child of the decor view; any other last
        // child gives null.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof TextView && Res.getString(Res.string("m4399_ope_record_stop")).equals(((TextView) last).getText().toString()) ? last : null;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Searches depth-first, so the first WebView found in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void recordsUntilStoppedThenDeletesTheFile() throws Exception {
        AppRun run = AppRun.start();
        assertTrue(run.login("tester", "123456").getBooleanValue("success"));
        File video = new File(run.activity.getFilesDir(), "clips/one.mp4");
        // Registers free space for the target folder so the storage check passes; the low-storage
        // test registers none for its folder and is refused.
        ShadowStatFs.registerStats(video.getParentFile(), 100000, 100000, 100000);
        RecordHelper.startRecording(run.activity, video.getPath(), results::add);
        run.idle(50);
        Intent ask = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        Bundle token = new Bundle();
        // A binder under the projection extra is what the result intent carries when sharing is
        // granted.
        token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder()); // the user shares the screen
        shadowOf(run.activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtras(token));
        Intent service = shadowOf(run.activity).getNextStartedService();
        // The framework does not run the recording service here, so the test builds and starts it
        // from the intent the activity sent.
        Robolectric.buildService(RecordService.class, service).create().startCommand(0, 1);
        assertTrue(RecordHelper.isRecording());
        RecordHelper.startRecording(run.activity, video.getPath(), results::add);
        assertFalse(results.get(0).success()); // one recording at a time
        RecordHelper.deleteRecordFile();
        // The file is present while recording, and deleteRecordFile leaves it in place.
        assertTrue(video.exists()); // not while recording

        View stop = stopButton(run.activity);
        OperateFacade.showMenu(run.activity); // the user centre page asks for the stop button
        run.waitUntil(() -> ShadowDialog.getLatestDialog() != null && webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        UserCenterJsInterface page = (UserCenterJsInterface) shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                .getJavascriptInterface("opeNativeApi");
        assertTrue(JSON.parseObject(page.sdk()).getBooleanValue("screenRecordSupport"));
        // Toggling from the page replaces the stop button: the old view is detached and a
        // different view is now last in the decor view.
        page.screenRecordAct();
        run.idle(50);
        assertNull(stop.getParent());
        assertNotSame(stop, stopButton(run.activity));

        stopButton(run.activity).performClick();
        // results[1] comes from the first start, answered only when stop is clicked; results[0]
        // was the refused second start.
        assertTrue(results.get(1).success());
        RecordHelper.deleteRecordFile();
        assertFalse(video.exists());
    }

    @Test
    public void lowStorageRefusesAndAsksToFreeSpace() throws Exception {
        AppRun run = AppRun.start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        RecordHelper.startRecording(run.activity, new File(run.activity.getFilesDir(), "full/one.mp4").getPath(), results::add);
        // The refusal is added synchronously, before any idle time.
        assertFalse(results.get(0).success());
        run.idle(50);
        InsufficientSpaceDialog dialog = (InsufficientSpaceDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick(); // to the storage settings
        assertEquals("android.settings.INTERNAL_STORAGE_SETTINGS", shadowOf(run.activity).getNextStartedActivity().getAction());
        // Opening the settings leaves the dialog open; only the close button hides it.
        assertTrue(dialog.isShowing());
        dialog.findViewById(Res.id("m4399_ope_id_ib_close")).performClick();
        assertFalse(dialog.isShowing());
    }
}
