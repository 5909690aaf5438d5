/*
 * Lets the user trim a video. prepare() checks the arguments, and loadContent() reads the
 * duration, sets two seek bars over it and shows a preview. The export button hands the chosen
 * start and end, in milliseconds, to VideoEditTask, which reports progress and the result back to
 * this page. The two bars share one listener that keeps the start at or before the end, and the
 * task is released when the fragment is destroyed.
 */
package cn.m4399.operate.video.edit.ui;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.m4399.operate.VideoEditListener;
import cn.m4399.operate.VideoEditTask;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;

import java.io.File;
import java.util.Locale;

/**
 * Page to choose the part of the video at "input" to keep and export it to "output".
 */
public class VideoEditFragment extends AbsFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Owned by this fragment and released in onDestroy.
     */
    private final VideoEditTask task = new VideoEditTask();
    private SeekBar startBar;
    private SeekBar endBar;

    @Override
    protected int layoutId() {
        return Res.layout("m4399_ope_video_edit_fragment");
    }

    @Override
    protected boolean prepare() {
        // Requires arguments, an existing file at input and a non-empty output path.
        return getArguments() != null && new File(String.valueOf(getArguments().getString("input"))).isFile()
                && !TextUtils.isEmpty(getArguments().getString("output"));
    }

    @Override
    protected void loadContent() {
        String input = getArguments().getString("input");
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input);
            // The duration is in milliseconds. A bad source or a missing value (parseInt of null
            // throws) is caught, which leaves 0 and shows the failure toast.
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            ActivityExt.toast(Res.string("m4399_ope_video_edit_failed"));
        } finally {
            try {
                // Released in finally whether or not reading worked; errors on release are
                // ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        VideoView preview = findView(Res.id("m4399_ope_video_edit_preview"));
        preview.setVideoPath(input);
        startBar = findView(Res.id("m4399_ope_video_edit_start"));
        endBar = findView(Res.id("m4399_ope_video_edit_end"));
        // Both bars run from 0 to the duration in milliseconds and start out covering the whole
        // video.
        startBar.setMax(duration);
        endBar.setMax(duration);
        endBar.setProgress(duration);
        // Listeners are attached after the initial progress is set, so setup triggers no
        // callbacks, and showRange() is called directly instead.
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        showRange();
        setOnClick(Res.id("m4399_ope_video_edit_export"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });
    }

    private void export() {
        final View button = findView(Res.id("m4399_ope_video_edit_export"));
        final ProgressBar progressBar = findView(Res.id("m4399_ope_video_edit_progress"));
        // Stays disabled until onFinished, so a second export cannot start while one is running.
        button.setEnabled(false);
        task.process(getArguments().getString("input"), startBar.getProgress(), endBar.getProgress(),
                getArguments().getString("output"), new VideoEditListener() {
                    @Override
                    public void onStart() {
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinished(boolean result, String msg) {
                        progressBar.setVisibility(View.GONE);
                        button.setEnabled(true);
                        ActivityExt.toast(Res.string(result ? "m4399_ope_video_edit_done" : "m4399_ope_video_edit_failed"));
                        if (result) {
                            // Only a successful export closes the page; after a failure the bars
                            // keep their values and export can be tried again.
                            close();
                        }
                    }

                    @Override
                    public void onProgress(float progress) {
                        // The reported progress is scaled by 100 for the bar, so 0.42 shows as 42.
                        progressBar.setProgress((int) (progress * 100));
                    }
                });
    }

    /**
     * The end never comes before the start.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moving one bar past the other pushes the other along: with end at 5000, dragging start
        // to 6000 sets end to 6000. That setProgress calls back here for the other bar, where the
        // two values are now equal, so nothing more moves.
        if (seekBar == startBar && progress > endBar.getProgress()) {
            endBar.setProgress(progress);
        } else if (seekBar == endBar && progress < startBar.getProgress()) {
            startBar.setProgress(progress);
        }
        showRange();
    }

    private void showRange() {
        ((TextView) findView(Res.id("m4399_ope_video_edit_range"))).setText(Res.getString(
                Res.string("m4399_ope_video_edit_range"), time(startBar.getProgress()), time(endBar.getProgress())));
    }

    private static String time(int ms) {
        // Formats minutes, seconds and tenths: 75340 ms gives 1, 75 % 60 = 15 and 753 % 10 = 3,
        // shown as "01:15.3". Minutes are not capped at 59.
        return String.format(Locale.getDefault(), "%02d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task is released after the base class teardown has run.
        task.release();
    }
}
