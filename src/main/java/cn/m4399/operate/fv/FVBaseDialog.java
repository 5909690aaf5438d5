/*
 * Builds a non-cancelable popup from a server config, setting the title and buttons at
 * construction and the message, link, service and close parts in initView. A button whose text is
 * empty gets a null label, and a part whose text is empty is hidden. The close icon shows only
 * when the close action has a value. The chainable setters are read in initView, so they must be
 * called before it runs.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A face-verify popup: its text, two buttons, and the close, link and service parts; a part the
 * server leaves without text is hidden.
 */
public class FVBaseDialog extends AbsDialog {
    private final FvDialogInfo info;
    private View.OnClickListener closeListener;
    private View.OnClickListener linkListener;
    private View.OnClickListener serviceListener;

    public FVBaseDialog(Activity activity, FvDialogInfo info, DialogInterface.OnClickListener positive,
                        DialogInterface.OnClickListener negative) {
        // info and each of its actions must be non-null, because their fields are read here and in
        // initView.
        super(activity, new Builder().title(info.title).layout(Res.layout("m4399_ope_fv_dialog")).cancelable(false)
                .positiveButton(TextUtils.isEmpty(info.positiveAction.text) ? null : info.positiveAction.text, positive)
                .negativeButton(TextUtils.isEmpty(info.negativeAction.text) ? null : info.negativeAction.text, negative));
        this.info = info;
    }

    public FVBaseDialog setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    public FVBaseDialog setLinkListener(View.OnClickListener listener) {
        linkListener = listener;
        return this;
    }

    public FVBaseDialog setServiceListener(View.OnClickListener listener) {
        serviceListener = listener;
        return this;
    }

    @Override
    protected void initView() {
        setViewText(Res.id("m4399_ope_id_tv_message"), info.content);
        setViewText(Res.id("m4399_ope_id_tv_fv_link"), info.linkAction.text);
        setViewText(Res.id("m4399_ope_id_tv_fv_service"), info.customerService.text);
        setViewVisible(Res.id("m4399_ope_id_tv_fv_link"), !TextUtils.isEmpty(info.linkAction.text));
        setViewVisible(Res.id("m4399_ope_id_tv_fv_service"), !TextUtils.isEmpty(info.customerService.text));
        setViewVisible(Res.id("m4399_ope_id_iv_close"), !TextUtils.isEmpty(info.closeAction.value));
        // When a setter was never called, its null listener is passed on as it is.
        bindClick(Res.id("m4399_ope_id_iv_close"), closeListener);
        bindClick(Res.id("m4399_ope_id_tv_fv_link"), linkListener);
        bindClick(Res.id("m4399_ope_id_tv_fv_service"), serviceListener);
    }
}
