/*
 * Builds a non-cancelable popup with the config's title and buttons, and puts its content in the
 * message view. A button whose text is empty gets a null label.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The popup a face-verify popup's link opens: a text and two buttons.
 */
public class FVNarrativeDialog extends AbsDialog {
    private final FvNarrativeInfo info;

    public FVNarrativeDialog(Activity activity, FvNarrativeInfo info, DialogInterface.OnClickListener positive,
                             DialogInterface.OnClickListener negative) {
        // info and both of its actions must be non-null, because their texts are read before the
        // dialog exists.
        super(activity, new Builder().title(info.title).layout(Res.layout("m4399_ope_fv_narrative_dialog")).cancelable(false)
                .positiveButton(TextUtils.isEmpty(info.positiveAction.text) ? null : info.positiveAction.text, positive)
                .negativeButton(TextUtils.isEmpty(info.negativeAction.text) ? null : info.negativeAction.text, negative));
        this.info = info;
    }

    @Override
    protected void initView() {
        setViewText(Res.id("m4399_ope_id_tv_message"), info.content);
    }
}
