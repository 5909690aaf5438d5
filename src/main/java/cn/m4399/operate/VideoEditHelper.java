/*
 * Two static entry points for video editing. One opens the editing screen inside OperateActivity
 * with the input and output paths. The other processes a time range in the background through
 * VideoEditTask and reports only success or failure.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

public class VideoEditHelper {

    /**
     * 启动视频编辑界面
     * @param inputPath         处理前的原始视频路径
     * @param outputPath        导出视频路径
     */
    public static void startVideoEdit(Activity activity, String inputPath, String outputPath) {
        // The fullscreen theme is chosen when the compatNotchScreen option is set; otherwise a
        // plain no-title theme is used.
        AbsActivity.Launcher(activity, OperateActivity.class)
                .theme(AlContext.options().compatNotchScreen
                        ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar)
                .fragment(VideoEditFragment.class)
                .arg("input", inputPath)
                .arg("output", outputPath)
                .start();
    }

    /**
     * 后台处理视频
     * @param inputPath         处理前的原始视频路径
     * @param start             处理后的起始时间
     * @param end               处理后的结束时间
     * @param outputPath        导出视频路径
     * @param listener          导出回调监听
     */
    public static void processVideo(String inputPath, long start, long end, String outputPath, AlListener<Void> listener) {
        final VideoEditTask task = new VideoEditTask();
        // Start and progress events are ignored; only the final result is passed on.
        VideoEditListener videoEditListener = new VideoEditListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(boolean result, String msg) {
                // The task is released before the listener runs, and a null listener is allowed.
                // The message string is dropped, so only OK or BAD is reported.
                task.release();
                if (listener != null){
                    listener.onFinished(result ? AlResult.OK : AlResult.BAD);
                }
            }

            @Override
            public void onProgress(float progress) {

            }
        };
        task.process(inputPath, start, end, outputPath, videoEditListener);
    }
}
