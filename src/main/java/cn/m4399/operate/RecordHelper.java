/*
 * Static entry points over the RecordContainer singleton for screen recording: attach an activity,
 * start recording to a path, query the started and recording state, and delete the output file.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordContainer;

public class RecordHelper {
    public static final JULLogger logger = JUL.getLogger("Record");

    /**
     * Attaching only happens while the container reports itself active; otherwise the call does
     * nothing.
     */
    public static void attachActivity(Activity activity) {
        if (container().isActive()) {
            container().attach(activity);
        }
    }

    public static void deleteRecordFile() {
        // The file is removed only in container state 4; in any other state the call does nothing.
        if (container().getState() == 4) {
            SdkFileIO.rm(RecordContainer.getInstance().storage.getPath(false));
        }
    }

    private static RecordContainer container() {
        return RecordContainer.getInstance();
    }

    public static boolean isStarted() {
        return container().isStarted();
    }

    public static boolean isRecording() {
        return container().isRecording();
    }

    public static void startRecording(Activity activity, String outputPath, AlListener<Void> listener) {
        container().start(activity, outputPath, listener);
    }

    public static void setRecordPath(String path) {
        container().setOutputPath(path);
    }
}
