/*
 * Shows one payment channel screen and takes it from confirm to result. The model built in prepare
 * supplies the layout, inflater, button text and confirm action. The inflated view reports back
 * through onStateChanged on a channel switch and through onResult with the order id and fallback
 * mode. A confirm result is shown as a success or abnormal fragment, and one that arrives while
 * the fragment is not resumed waits in pendingResult until onResume.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.ChannelRequest;
import cn.m4399.operate.ChannelResult;
import cn.m4399.operate.ChannelUtils;
import cn.m4399.operate.RechargeRetainHelper;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.StateListener;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.recharge.status.AbnormalFragment;
import cn.m4399.operate.recharge.status.SuccessFragment;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.HtmlFragment;

public class ChannelFragment extends AbsPayFragment implements
        StateListener, ResultCallback {
    private String orderId;
    /**
     * Set once onResult reports an existing order; after that, channel switches keep the current
     * order id instead of requesting a new one.
     */
    boolean fallbackMode;
    boolean needCardAuth;
    /**
     * Holds the latest result delivered while not resumed; a later result overwrites an earlier
     * one.
     */
    AlResult<ChannelResult> pendingResult;

    @Override
    protected int layoutId() {
        // With no model, a broken-state toast is shown and 0 is returned in place of a layout id.
        if (channelModel == null) {
            PaySession.instance().showToast(getActivity(), Res.string("m4399_error_broken_state"));
            return 0;
        }
        return channelModel.getLayoutId();
    }

    @Override
    protected void loadContent() {
        AbsActivity activity = (AbsActivity) getActivity();
        // The fragment passes itself as both StateListener and ResultCallback, so channel changes
        // and order-id reports from the inflated view come back to onStateChanged and onResult.
        channelModel.getLayoutInflater().inflate(
                activity, rootView,
                needCardAuth, fallbackMode, this, this);

        // Only the first load reads the id from the session order; later loads keep whatever
        // onResult or onStateChanged stored.
        if (orderId == null) {
            ChannelRequest order = PaySession.instance().getOrder();
            orderId = order.getOrderId();
        }

        bindConfirmButton();

        StatsReporter.report(101);
    }

    protected void bindConfirmButton() {
        setText(Res.id("m4399_ope_pay_view_confirm_text"), channelModel.getConfirmTextId());
        setOnClick(Res.id("m4399_ope_pay_view_confirm_text"), new View.OnClickListener() {
            long lastClickTime;

            @Override
            public void onClick(View v) {
                long currentTimeMillis = SystemClock.elapsedRealtime();
                // A click runs the confirm action only when more than 2000 ms have passed since
                // the previous click; lastClickTime is updated on every click, so taps closer
                // together than that keep being ignored.
                if (currentTimeMillis - lastClickTime > 2000) {

                    AbsActivity activity = (AbsActivity) getActivity();
                    // The listener can be called while the fragment is not resumed, so the result
                    // is either shown at once or parked for onResume.
                    channelModel.getConfirmAction().onConfirm(activity, payOrder,
                            new AlListener<ChannelResult>() {
                                @Override
                                public void onFinished(AlResult<ChannelResult> closingResult) {
                                    PaySession.logger.v("*************: {0}, fragment resumed? {1}, isForeground: {2}",
                                            closingResult, isResumed(), App.isForeground());

                                    // Defer the result until the fragment is resumed.
                                    if (isResumed()) {
                                        showResult(closingResult);
                                    } else {
                                        pendingResult = closingResult;
                                    }
                                }
                            }
                    );

                    StatsReporter.report(114);
                }
                lastClickTime = currentTimeMillis;
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        int previous = PaySession.instance().getEntry().type;
        // The retain dialog appears only on a first-level screen in a flow whose entry type is -1,
        // as RechargeActivity sets it. Returning true consumes the back press, and the screen
        // closes only if the dialog reports success. Otherwise false leaves back handling to the
        // default.
        if (fragmentLevel == ChmodFactory.LEVEL_FIRST
                && previous == -1) {
            new RechargeRetainHelper().showRetainDialog(getActivity(), new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> closingResult) {
                    if (closingResult.success()) {
                        close();
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared after showing so the same result is not replayed on the next resume.
        if (pendingResult != null) {
            showResult(pendingResult);
            pendingResult = null;
        }
    }

    @Override
    public void onStateChanged(String channelId, boolean cardAuth) {
        ChannelRequest payOrder = PaySession.instance().getOrder();
        payOrder.setChannelId(channelId);

        // In fallback mode the order id from onResult is reused; otherwise each channel switch
        // gets a fresh id for the new channel.
        if (!fallbackMode) {
            orderId = PaySession.instance().newOrderId(payOrder.getChannelId());
        }
        // An empty channel id leaves the session order without an order id.
        payOrder.setOrderId(ChannelUtils.isEmpty(channelId) ? null : orderId);
        this.needCardAuth = cardAuth;
        // The model is rebuilt at LEVEL_FIRST for the new channel and the button rebound, so the
        // button text and action follow the selection.
        channelModel = new ChmodFactory().createModel(this.payOrder.getChannelId(), ChmodFactory.LEVEL_FIRST);

        bindConfirmButton();
    }

    private void showResult(AlResult<ChannelResult> result) {
        ChannelResult data = result.data();

        // The result can arrive after the fragment has detached; with no activity nothing is
        // replaced.
        if (getActivity() == null) {
            return;
        }

        // Code 0 opens the HTML success page at the session's resultUrl; any other code opens
        // AbnormalFragment.
        if (data.code == 0) {
            AbsFragment fragment = HtmlFragment.Creator()
                    .clazz(SuccessFragment.class)
                    .title(Res.string("m4399_ope_pay_status"))
                    .url(PaySession.instance().session().resultUrl)
                    .create();
            replace(fragment, false);
        } else {
            Bundle args = new Bundle();
            // Refresh is requested for card channels, or when the request succeeded but returned a
            // non-zero code: success() true with code 3 gives true, while a failed result on a
            // non-card channel gives false.
            args.putBoolean(AbnormalFragment.KEY_NEED_REFRESH,
                    ChannelUtils.isCardChannel(payOrder.getChannelId()) || result.success());
            AbsFragment fragment = AbsFragment.create(AbnormalFragment.class, args);
            replace(fragment, false);
        }
    }

    @Override
    public void onResult(boolean newOrder, String orderId) {
        this.orderId = orderId;

        // A false newOrder turns fallback mode on for the rest of this fragment's life; true
        // leaves the mode as it was.
        if (!newOrder) {
            fallbackMode = true;
        }
    }
}
