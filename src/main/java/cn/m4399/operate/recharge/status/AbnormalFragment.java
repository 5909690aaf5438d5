/*
 * Shows a payment status page and, once the payment result is known, swaps itself for the matching
 * next page. `prepare()` reads `KEY_NEED_REFRESH` from the arguments and builds `statusPage`
 * through `StatusPageFactory`; `layoutId()` and `loadContent()` both use that page, so they depend
 * on `prepare()` having built it. `showStatusPage()` is the `StatusHost` callback. When the
 * session result code is 0 it replaces the container with a `SuccessFragment` that loads the
 * session's result URL; for any other code it replaces the container with a fresh
 * `AbnormalFragment`. `onResume()` asks a refreshable page to query the status again while
 * `needRefresh` is set.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.ChannelResult;
import cn.m4399.operate.StatusHost;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

public class AbnormalFragment extends OperateFragment implements StatusHost {
    /**
     * Argument key read in prepare(); a true value picks the refreshable page variant and causes a
     * re-query on every resume.
     */
    public static final String KEY_NEED_REFRESH = "AbnormalFragment.KEY_NEED_REFRESH";

    /**
     * Stays null until prepare() gets past the pending-session check; layoutId() and loadContent()
     * dereference it without a null check.
     */
    StatusPage statusPage;
    /**
     * 标记页面恢复时是否需要重新查询支付状态
     */
    private boolean needRefresh;

    @Override
    public void showStatusPage() {
        // getActivity() is null once the fragment is detached, so a late callback returns without
        // doing anything.
        AbsActivity ctx = (AbsActivity) getActivity();
        if (ctx == null) {
            return;
        }

        ChannelResult orderResult = PaySession.instance().result();
        FragmentTransaction ft = ctx.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Code 0 is the success case; clearing needRefresh stops this instance's onResume from
        // querying again.
        if (orderResult.code == 0) {
            needRefresh = false;
            SuccessFragment successFragment = (SuccessFragment) HtmlFragment.Creator()
                    .clazz(SuccessFragment.class)
                    .title(Res.string("m4399_ope_pay_status"))
                    .url(PaySession.instance().session().resultUrl)
                    .create();
            ft.replace(Res.id("m4399_ope_fragment_container"), successFragment);
        } else {
            // The new instance has no arguments, so its prepare() sets needRefresh to false and it
            // will not refresh itself.
            ft.replace(Res.id("m4399_ope_fragment_container"), new AbnormalFragment());
        }
        // Allowing state loss lets the swap go through even if the callback arrives after the
        // activity saved its state; the transaction may then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected int layoutId() {
        return statusPage.layoutId;
    }

    @Override
    protected boolean prepare() {
        // While the session reports something pending, this returns false before reading
        // arguments, leaving statusPage null.
        if (PaySession.instance().hasPending()) {
            return false;
        }

        Bundle args = getArguments();
        if (args != null) {
            // A missing key also yields false.
            needRefresh = args.getBoolean(KEY_NEED_REFRESH, false);
        } else {
            needRefresh = false;
        }
        statusPage = StatusPageFactory.create(needRefresh);
        return super.prepare();
    }

    @Override
    protected void loadContent() {
        statusPage.load((AbsActivity) getActivity(), rootView, this);
    }

    @Override
    public void onActivityFinish() {
        // Finishing the host activity discards the whole payment session.
        PaySession.instance().clearSession();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, so the page closes through close() instead of
        // the default handling.
        close();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the existing view so a re-created view hierarchy skips inflating a new layout.
        if (rootView != null) {
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 需要刷新时，重新查询最新的支付状态
        if (needRefresh && statusPage instanceof StatusPageFactory.RefreshablePage) {
            ((StatusPageFactory.RefreshablePage) statusPage).refresh(getActivity(), this);
        }
    }
}
