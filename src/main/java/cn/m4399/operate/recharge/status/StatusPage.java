/*
 * Builds the status page of an unpaid result. load fills the details from the pay session's result
 * and wires the close button to finish the activity. It then fetches the follow-up status
 * asynchronously. Only a successful answer for which hasVisibleStatus holds reaches showFollowUp,
 * which fills the VIP line, the activity link and the first coupon. Every row goes through text(),
 * so any empty value leaves its row hidden.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.ChannelResult;
import cn.m4399.operate.StatusHost;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * The page of an unpaid result: its details, then what the follow-up query offers (VIP progress,
 * an activity, a coupon to claim).
 */
public class StatusPage {
    /**
     * Resolved once per instance when the page is created.
     */
    int layoutId = Res.layout("m4399_ope_pay_status_fragment");

    void load(final AbsActivity activity, final View contentView, StatusHost host) {
        ChannelResult result = PaySession.instance().result();
        // With no result in the session the details are empty, and text() hides that row.
        text(contentView, "m4399_ope_pay_status_details", result == null ? "" : result.details);
        contentView.findViewById(Res.id("m4399_ope_pay_status_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // The same StatusApi instance is kept for showFollowUp, so a later coupon claim goes
        // through it.
        final StatusApi api = new StatusApi();
        api.fetchStatus(new AlListener<RechargeStatus>() {
            @Override
            public void onFinished(AlResult<RechargeStatus> result) {
                // A failed query or one with nothing visible leaves only the details and the close
                // button on screen.
                if (result.success() && api.hasVisibleStatus()) {
                    showFollowUp(activity, contentView, api, result.data());
                }
            }
        });
    }

    /**
     * Returns the view so callers can attach click listeners. Visibility is set both ways, so a
     * row that was hidden becomes visible again when text arrives.
     */
    private static TextView text(View root, String id, String text) {
        TextView view = root.findViewById(Res.id(id));
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return view;
    }

    private void showFollowUp(final AbsActivity activity, View root, final StatusApi api, final RechargeStatus status) {
        text(root, "m4399_ope_pay_status_vip", status.vip.content);
        // An empty activity title hides the row, so the link cannot be tapped without a title. A
        // tap opens the activity URL in CommonHtmlFragment inside OperateActivity.
        text(root, "m4399_ope_pay_status_activity", status.activity.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlFragment.Creator().clazz(CommonHtmlFragment.class).navigation(2)
                        .title(status.activity.title).url(status.activity.url)
                        .start(activity, OperateActivity.class);
            }
        });
        // With no coupon the coupon row is not touched, so it keeps the visibility the layout gave
        // it.
        if (status.primaryCoupons.isEmpty()) {
            return;
        }
        // Only the first primary coupon is offered.
        final RechargeStatus.Coupon coupon = status.primaryCoupons.get(0);
        final TextView claim = text(root, "m4399_ope_pay_status_coupon", coupon.name);
        claim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.fetchCoupon(coupon.id, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // A claim counts only when the request succeeded and the server code is
                        // 200. Otherwise the server's message is shown.
                        boolean got = result.success() && result.code() == 200;
                        ActivityExt.toast(got ? Res.getString(Res.string("m4399_ope_account_coupon_dialog_get_success"))
                                : result.message());
                        // A claimed coupon's button disappears so it cannot be claimed again,
                        // while a failed claim leaves it there to retry.
                        claim.setVisibility(got ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });
    }
}
