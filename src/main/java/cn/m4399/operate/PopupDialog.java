/*
 * Shows an intercept popup built from a PopupConfig: its content text, optional tips, an optional
 * detail link and two buttons whose click handling the caller supplies. Links tapped inside the
 * content come back to this dialog as an AlListener and are routed with UrlRouter. The detail link
 * opens a game box page when the game box can route to it, and otherwise an in-app web page.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.aga.anti.BBSFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class PopupDialog extends ActionDialog implements AlListener<String> {
    private final PopupConfig interceptData;

    PopupDialog(Activity activity,
                PopupConfig interceptData,
                DialogInterface.OnClickListener negativeListener,
                DialogInterface.OnClickListener positiveListener) {
        // Non-empty tips select the big dialog width; empty or null tips keep the normal width.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_pay_index_intercept_dialog"))
                .width(Res.dimen(TextUtils.isEmpty(interceptData.tips)
                        ? "m4399_dialog_width_normal" : "m4399_ope_dialog_width_big"))
                // negative
                .negativeButton(interceptData.negative.text, negativeListener)
                // positive
                .positiveButton(interceptData.positive.text, positiveListener));
        // The owner activity is kept because link and detail clicks later fetch it with
        // getOwnerActivity.
        setOwnerActivity(activity);
        this.interceptData = interceptData;
    }

    @Override
    protected void initView() {
        AlignTextView content = findViewById(Res.id("m4399_ope_id_atv_content"));
        TextView tips = findViewById(Res.id("m4399_ope_id_tv_tips"));
        View detailLayout = findViewById(Res.id("m4399_ope_id_ll_detail"));
        TextView detail = findViewById(Res.id("m4399_ope_id_tv_detail"));

        content.setContent(interceptData.content, Res.color("m4399_ope_color_333333"), 4f, 14);
        tips.setText(interceptData.tips);

        // The detail row is hidden when the detail has no title.
        detailLayout.setVisibility(TextUtils.isEmpty(interceptData.detail.title) ? View.GONE : View.VISIBLE);
        detail.setText(interceptData.detail.title);

        // Labels clicked in the content call onFinished on this dialog.
        content.setOnALabelClick(this);
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(getOwnerActivity(), interceptData.detail);
            }
        });
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The clicked link target in result.data is routed from the owner activity, with this
        // dialog passed along.
        UrlRouter.route(getOwnerActivity(), this, result.data());
    }

    private void openDetail(Activity context, PopupConfig.InterceptDetail detail) {
        // Without a valid activity or a detail entry, the click is only logged and nothing opens.
        if (!AlChecker.isActivityValid(context)) {
            PaySession.logger.e("WARNING:  error for activity is null");
            return;
        }
        if (detail == null) {
            PaySession.logger.e("WARNING:  error for entity is null");
            return;
        }
        // Open in the game box when it can route to the target.
        if (AlChecker.isActionSupported("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter")
                && detail.routeId != 0) {
            // Taken only when the game box handles its router action and the detail has a non-zero
            // routeId; the route id and extra become the target.
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_fv"))
                    .target(detail.routeId, detail.routeExtra, "extra_main_anti")
                    .start(context);
        } else {
            // Otherwise the detail url opens full screen in OperateActivity, shown by BBSFragment
            // under the detail title.
            HtmlFullScreenFragment54.Creator()
                    .clazz(BBSFragment.class)
                    .title(detail.title)
                    .navigation(1)
                    .url(detail.url)
                    .start(context, OperateActivity.class);
        }
    }
}
