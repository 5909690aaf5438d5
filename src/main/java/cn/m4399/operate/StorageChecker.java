/*
 * Compares the free bytes at a filesystem path with a minimum, 50,000,000 bytes by default.
 * checkSpace reports OK at once when there is room. Otherwise it reports BAD and queues an
 * InsufficientSpaceDialog on the main thread. That dialog's button opens the system storage
 * settings, and the dialog checks space again through this same checker.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class StorageChecker {
    /**
     * Decimal megabyte, so DEFAULT_MIN_SPACE equals 50 of these.
     */
    public static final long MEGABYTE = 1000000L;
    public static final long DEFAULT_MIN_SPACE = 50000000L;
    private final long minSpace;

    public StorageChecker(long minSpace) {
        this.minSpace = minSpace;
    }

    public StorageChecker() {
        this(DEFAULT_MIN_SPACE);
    }

    public boolean hasEnoughSpace(String path) {
        try {
            StatFs fs = new StatFs(path);
            // The long block methods are used from API 18 on. The older path casts to long before
            // multiplying, so large volumes do not overflow int: 4096-byte blocks times 1,000,000
            // blocks gives 4,096,000,000.
            long available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? fs.getBlockSizeLong() * fs.getAvailableBlocksLong() : (long) fs.getBlockSize() * fs.getAvailableBlocks();
            return available >= this.minSpace;
        } catch (Throwable e) {
            e.printStackTrace();
            // a failed check does not block the caller
            return true;
        }
    }

    private void showInsufficientDialog(final Activity activity, String path) {
        AbsDialog.Builder builder = (new AbsDialog.Builder()).width(Res.dimen("m4399_dialog_width_medium")).layout(Res.layout("m4399_ope_insufficient_storage_space_dialog")).cancelable(false).positiveButton(Res.string("m4399_ope_video_clean_space"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent();
                it.setAction("android.settings.INTERNAL_STORAGE_SETTINGS");
                ActivityExt.start(activity, it);
            }
        });
        (new InsufficientSpaceDialog(this, activity, builder, activity, path)).show();
    }

    public void checkSpace(final Activity activity, final String path, final AlListener<Void> callback) {
        if (this.hasEnoughSpace(path)) {
            callback.onFinished(AlResult.OK);
        } else {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    StorageChecker.this.showInsufficientDialog(activity, path);
                }
            });
            callback.onFinished(AlResult.BAD);
        }
    }
}
