package cn.m4399.operate.fv;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

/**
 * The popup that tells the outcome of a face verification (key) for the place it was asked from
 * (type). It replaces the given popup; a failed fetch leaves that one and only toasts.
 */
public class FVStatusProvider {
    private static final String STATUS_URL = "https://m.4399api.com/openapiv2/fv-status.html";

    public enum Key {success, limit, fail, maintain}

    public enum Type {
        setting(1), pay(2);

        public final int type;

        Type(int type) {
            this.type = type;
        }
    }

    /**
     * dialog may be null, and a signed-in user is required for its uid. A failed fetch only toasts
     * and never calls the listener.
     */
    public static void fetch(final DialogInterface dialog, String key, int type, final AlListener<FvDialogInfo> listener) {
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        params.put("key", key);
        params.put("type", String.valueOf(type));
        Request.post().api(STATUS_URL).body(params).execute(FvDialogInfo.class, new AlListener<FvDialogInfo>() {
            @Override
            public void onFinished(AlResult<FvDialogInfo> result) {
                if (!result.success()) {
                    ActivityExt.toast(result.message());
                    return;
                }
                // The old popup is dismissed before the listener runs, so the next popup follows
                // it.
                if (dialog != null) {
                    dialog.dismiss();
                }
                listener.onFinished(result);
            }
        });
    }
}
