/*
 * Robolectric tests of VideoEditHelper, covering both the edit page opened in OperateActivity and
 * the background trim done by processVideo. video() writes a tiny file and registers a 320×240 AVC
 * track and a 3000 ms duration for its path with Robolectric's media shadows, so the helper sees a
 * three-second video even though the bytes are not an MP4. Each test boots the SDK with init, then
 * waits on the run until the page finishes or the callbacks arrive.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSON;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.egret.launcher.king4399.AppRun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video edit page and the background trim; the run supplies the recorded video's tracks. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditHelperTest {
    /**
     * Holds the result of the valid trim; the failing trim reports into a separate list so the two
     * never mix.
     */
    private final List<AlResult<Void>> results = new ArrayList<>();

    /**
     * The three bytes only have to exist on disk; the shadows key the track and the metadata by
     * DataSource path, so the extractor and the retriever both answer for this file.
     */
    private static File video(AppRun run) throws Exception {
        File in = new File(run.activity.getFilesDir(), "record.mp4");
        Files.write(in.toPath(), new byte[]{1, 2, 3});
        DataSource source = DataSource.toDataSource(in.getPath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[4096]);
        // The 3000 ms duration leaves room for the 0 to 1000 ms trim used below.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        return in;
    }

    private static AppRun init() throws Exception {
        AppRun run = AppRun.start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        return run;
    }

    @Test
    public void editPageExportsTheVideo() throws Exception {
        AppRun run = init();
        File out = new File(run.activity.getFilesDir(), "clip.mp4");
        VideoEditHelper.startVideoEdit(run.activity, video(run).getPath(), out.getPath());
        // startVideoEdit only records an intent on the game's activity, so the page is created
        // from that intent the way Android would.
        Activity page = Robolectric.buildActivity(OperateActivity.class, shadowOf(run.activity).getNextStartedActivity()).setup().get();
        page.findViewById(Res.id("m4399_ope_video_edit_export")).performClick();
        // Export runs in the background and the page finishing marks its end; only after that are
        // the toast and a non-empty output file checked.
        run.waitUntil(page::isFinishing);
        assertEquals(Res.getString(Res.string("m4399_ope_video_edit_done")), ShadowToast.getTextOfLatestToast());
        assertTrue(out.length() > 0);
    }

    @Test
    public void processVideoReportsOkOrBad() throws Exception {
        AppRun run = init();
        File in = video(run), out = new File(in.getParent(), "a.mp4");
        List<AlResult<Void>> bad = new ArrayList<>();
        // Both trims start before the wait, and each reports into its own list, so the order in
        // which they finish does not matter; the second asks for start 2000 and end 1000.
        VideoEditHelper.processVideo(in.getPath(), 0, 1000, out.getPath(), results::add);
        VideoEditHelper.processVideo(in.getPath(), 2000, 1000, new File(in.getParent(), "b.mp4").getPath(), bad::add);
        run.waitUntil(() -> results.size() == 1 && bad.size() == 1);
        assertTrue(results.get(0).success());
        assertTrue(out.length() > 0);
        assertFalse(bad.get(0).success()); // the end before the start
    }
}
