package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * The light start-up: only the server config is fetched, once; a new login resets it so the next
 * call fetches again. The listener gets code 0 on success, else the failure's code.
 */
public class ConfigInitializer {
    private static boolean loaded;

    public static void init(Activity activity, OperateConfig config, final OpeResultListener listener) {
        // Once loaded, later calls answer 0 at once and use neither the activity nor the config.
        if (loaded) {
            if (listener != null) {
                listener.onResult(0, "");
            }
            return;
        }
        OperateInitializer.setupAlContext(activity, config);
        SdkProvider.getInstance().init(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // A failure leaves loaded false, so the next call fetches again.
                loaded = result.success();
                if (listener != null) {
                    listener.onResult(result.success() ? 0 : result.code(), result.message());
                }
            }
        });
    }

    public static void reset() {
        loaded = false;
    }
}
