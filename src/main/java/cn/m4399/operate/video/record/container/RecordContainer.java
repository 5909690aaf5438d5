/*
 * Records the screen into an MP4 file through one shared instance. start checks the state, creates
 * the output file and checks free space, then sets state 1 and adds a Permission fragment that
 * asks the user to share the screen. On consent the fragment puts up the stop button and starts
 * RecordService, which enters the foreground and calls record; record wires MediaRecorder,
 * MediaProjection and a VirtualDisplay together and sets state 2. stop, reached from the button or
 * from the projection's end, leads to finish, which releases everything, stops the service,
 * deletes the file on failure and reports once to the listener.
 */
package cn.m4399.operate.video.record.container;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

/**
 * Records the screen into a video file through MediaProjection and MediaRecorder. State: 0 idle, 1
 * asking the user, 2 recording, 4 finished (the file is there until deleted). While recording, a
 * stop button sits on the attached activity.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordContainer {
    /**
     * Permission and RecordService reach the same instance, so all recording state lives here.
     */
    private static final RecordContainer INSTANCE = new RecordContainer();

    /**
     * Once a path is set or generated it is kept, so a later start with no outputPath writes to
     * the same file.
     */
    public final Storage storage = new Storage();
    private int state;
    /**
     * Held from the consent step until finish, which clears it before calling it.
     */
    private AlListener<Void> listener;
    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay display;
    private View stopView;

    public static RecordContainer getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return state == 1 || state == 2;
    }

    /**
     * True once a recording started, until one fails.
     */
    public boolean isStarted() {
        // A good finish leaves state 4, so this stays true after the file is done; only a failure
        // returns to 0.
        return state != 0;
    }

    public boolean isRecording() {
        return state == 2;
    }

    public int getState() {
        return state;
    }

    public void setOutputPath(String path) {
        storage.path = path;
    }

    /**
     * Asks the user to share the screen, then records until the stop button or the system ends it.
     * The listener gets OK with the file at storage.getPath(false), else BAD.
     */
    public void start(final Activity activity, String outputPath, final AlListener<Void> listener) {
        // A second start while one is asking or recording, or an API level without
        // MediaProjection, gets BAD at once, before any file or state is touched.
        if (isActive() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listener.onFinished(AlResult.BAD);
            return;
        }
        if (outputPath != null) {
            storage.path = outputPath;
        }
        // With no path set, getPath generates one under the SDK folder; the file must exist before
        // the space check so its parent folder can be measured.
        String path = storage.getPath(false);
        if (!SdkFileIO.touchIfNeed(path)) {
            listener.onFinished(AlResult.BAD);
            return;
        }
        new StorageChecker().checkSpace(activity, new File(path).getParent(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (!result.success()) {
                    listener.onFinished(AlResult.BAD);
                    return;
                }
                // Listener and state are set only after the space check passes, so a failed check
                // leaves state 0.
                RecordContainer.this.listener = listener;
                state = 1;
                activity.getFragmentManager().beginTransaction().add(new Permission(), "RecordContainer").commitAllowingStateLoss();
            }
        });
    }

    /**
     * Puts the stop button on this activity.
     */
    public void attach(Activity activity) {
        // Removing any earlier button first keeps a single stop button when attach runs again.
        detach();
        TextView stop = new TextView(activity);
        stop.setText(Res.string("m4399_ope_record_stop"));
        stop.setTextColor(0xFFFFFFFF);
        stop.setBackgroundColor(0xCCE53935);
        int padding = Res.dip2px(8);
        stop.setPadding(padding, padding, padding, padding);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(stop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        stopView = stop;
    }

    private void detach() {
        // The button may have left the window with its activity, so it is removed only while it
        // still has a parent.
        if (stopView != null && stopView.getParent() != null) {
            ((ViewGroup) stopView.getParent()).removeView(stopView);
        }
        stopView = null;
    }

    /**
     * Called by RecordService once it runs in the foreground, as the system requires before the
     * screen is shared.
     */
    void record(Context context, int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Clearing the lowest bit makes both sizes even, as 4:2:0 H.264 frames need; 1081 becomes
        // 1080.
        int width = metrics.widthPixels & ~1, height = metrics.heightPixels & ~1;
        try {
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then format, then encoder and its settings,
            // then prepare, which must come before getSurface.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            // About four bits per pixel per second; 1080 x 1920 gives 8,294,400 bit/s.
            recorder.setVideoEncodingBitRate(width * height * 4);
            // getPath(true) also creates the folder the recorder writes into.
            recorder.setOutputFile(storage.getPath(true));
            recorder.prepare();
            projection = manager.getMediaProjection(resultCode, data);
            // When the system or the user ends the sharing, recording stops as if the button were
            // pressed.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stop();
                }
            }, new Handler(Looper.getMainLooper()));
            // Mirrors the screen into the recorder's input surface at the screen's density.
            display = projection.createVirtualDisplay("RecordContainer", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            // Starting after the display exists means the first frames already reach the surface.
            recorder.start();
            state = 2;
        } catch (Exception e) {
            RecordHelper.logger.e("Start recording failed: {0}", e);
            finish(context, false);
        }
    }

    void stop() {
        // Only acts while recording, so a second call from the button or the projection callback
        // does nothing.
        if (state != 2) {
            return;
        }
        boolean ok = true;
        try {
            // MediaRecorder.stop throws when no frame was written.
            recorder.stop();
        } catch (RuntimeException e) {
            // Nothing was recorded.
            ok = false;
        }
        // The application context is used because stop can come from the callback, which has no
        // context of its own.
        finish(AlContext.appContext(), ok);
    }

    private void finish(Context context, boolean ok) {
        // State leaves 2 before projection.stop runs, so the onStop callback that call triggers
        // returns at once.
        state = ok ? 4 : 0;
        if (recorder != null) {
            recorder.release();
        }
        if (display != null) {
            display.release();
        }
        if (projection != null) {
            projection.stop();
        }
        recorder = null;
        display = null;
        projection = null;
        detach();
        context.stopService(new Intent(context, RecordService.class));
        if (!ok) {
            // A failed run removes the file, including the empty one created in start.
            SdkFileIO.rm(storage.getPath(false));
        }
        if (listener != null) {
            // Clearing the field before the call lets the callback start a new recording without
            // its listener being wiped.
            AlListener<Void> l = listener;
            listener = null;
            l.onFinished(ok ? AlResult.OK : AlResult.BAD);
        }
    }

    /**
     * Where the video goes: the path set last, or a new file under the SDK folder.
     */
    public static class Storage {
        String path;

        public String getPath(boolean create) {
            // An empty path counts as unset; the new name is the current time in milliseconds, as
            // record/<millis>.mp4 under the main folder.
            if (path == null || path.isEmpty()) {
                path = AlContext.options().mainDir() + File.separator + "record" + File.separator
                        + System.currentTimeMillis() + ".mp4";
            }
            if (create) {
                SdkFileIO.mkdirsIfNeed(new File(path).getParent());
            }
            return path;
        }
    }

    /**
     * Asks the user to share the screen and hands the answer to RecordService.
     */
    public static class Permission extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Opens the system's screen-sharing dialog as soon as the fragment is created.
            MediaProjectionManager manager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Activity activity = getActivity();
            // The fragment removes itself whatever the answer.
            activity.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (resultCode != Activity.RESULT_OK || data == null) {
                // A refusal ends the run as a failure: state 0, file deleted, listener gets BAD.
                INSTANCE.finish(activity, false);
                return;
            }
            INSTANCE.attach(activity);
            // RecordService reads the consent back from the extras "code" and "data".
            Intent service = new Intent(activity, RecordService.class).putExtra("code", resultCode).putExtra("data", data);
            // From Android O on, the service is started as a foreground service and must call
            // startForeground soon, which RecordService does first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(service);
            } else {
                activity.startService(service);
            }
        }
    }
}
