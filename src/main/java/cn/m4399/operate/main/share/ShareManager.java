package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkProvider;

/**
 * Shares the game through the system share sheet, with the text and link the server config gives.
 */
public class ShareManager {

    public static void share(Activity activity) {
        // share and its content must be non-null.
        ProviderConfig.ShareSetting share = SdkProvider.getInstance().getConfig().share;
        // The link follows after one space only when set. For example, content "Come play" with
        // link U gives "Come play U".
        String text = TextUtils.isEmpty(share.url) ? share.content : share.content + " " + share.url;
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, share.title)
                .putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is titled with share.title as well as carrying it as the subject.
        activity.startActivity(Intent.createChooser(intent, share.title));
    }
}
