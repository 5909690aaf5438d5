package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import java.net.URL;

/**
 * Shows one image of a page over the whole screen; a tap closes it.
 */
public class FullscreenImgDialog extends AbsDialog {
    private final String pageUrl;
    private final String image;

    /**
     * @param image the image's url, absolute or relative to the page.
     */
    public FullscreenImgDialog(Activity activity, String pageUrl, String image) {
        super(activity, new Builder().layout(Res.layout("m4399_ope_fullscreen_img_dialog")).width(-1)
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.pageUrl = pageUrl;
        this.image = image;
    }

    @Override
    protected void initView() {
        NetworkImageView view = findViewById(Res.id("m4399_ope_id_fullscreen_img"));
        view.setImageUrl(resolve());
        view.setOnClickListener(v -> dismiss());
    }

    /**
     * Resolves image against the page, so page .../x/y.html with image img/1.png gives
     * .../x/img/1.png. An absolute image stays as it is.
     */
    private String resolve() {
        try {
            return new URL(new URL(pageUrl), image).toString();
        } catch (Exception e) {
            // If the url cannot be resolved, for example because the page url is malformed, the
            // image string is used as given.
            return image;
        }
    }
}
