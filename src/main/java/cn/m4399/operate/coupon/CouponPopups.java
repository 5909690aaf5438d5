/*
 * Asks the coupon manager for a popup answer on behalf of an activity, then shows that answer's
 * popups one at a time as dialogs on the activity. show stores the activity in a static weak
 * reference and sends the request, and onResponse starts the walk. Each dialog's dismissal calls
 * showNext again, so the tracker hands out the next non-null popup until none is left or the
 * activity is gone.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.lang.ref.WeakReference;

/**
 * Asks the coupon server for popups (after login, after a payment) and shows them one after
 * another on the activity that asked, each with its coupons and its button.
 */
public class CouponPopups {
    static final int MAX_ROWS = 4;
    /**
     * Static and weak so that the static showNext can reach the requesting activity without
     * keeping it alive; a later show replaces it.
     */
    private static WeakReference<Activity> host = new WeakReference<>(null);

    public void checkAndShow() {
        show(SdkProvider.getInstance().getActivity());
    }

    public void show(Activity activity) {
        CouponManager manager = CouponManager.getInstance();
        // Nothing is requested without an activity or when the manager says no popup may show.
        if (activity == null || !manager.canShow()) {
            return;
        }
        host = new WeakReference<>(activity);
        manager.requestPopup();
    }

    /**
     * A popup answer arrived.
     */
    static void onResponse() {
        showNext();
    }

    private static void showNext() {
        final CouponManager manager = CouponManager.getInstance();
        final CouponResponse.CouponData data = manager.getTracker().next(manager.getResponse());
        Activity activity = host.get();
        // No second request while popups of this answer are on screen.
        manager.setEnabled(data == null || !AlChecker.isActivityValid(activity));
        if (data == null || !AlChecker.isActivityValid(activity)) {
            return;
        }
        // At most MAX_ROWS coupon rows: 6 coupons give a limit of 4, and 2 coupons a limit of 2.
        // bindExtras loops to this limit, so its index never passes the end of the list.
        manager.setLimit(Math.min(data.coupons.size(), MAX_ROWS));
        CouponDialog dialog = new CouponDialog(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_coupon_dialog"))
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .cancelable(false), data) {
            @Override
            protected void bindExtras() {
                LinearLayout list = findViewById(Res.id("m4399_ope_id_ll_coupon_list"));
                for (int i = 0; i < manager.getLimit(); i++) {
                    View row = getLayoutInflater().inflate(Res.layout("m4399_ope_coupon_item"), list, false);
                    CouponItemHolder holder = new CouponItemHolder();
                    holder.initView(row);
                    holder.bindData(i, data.coupons.get(i));
                    list.addView(row);
                }
                bindClick(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        report(201, data.buttonFunc, null);
                        // The first coupon goes along with the button's function and link; an
                        // empty coupon list passes null.
                        handleClick(data.coupons.isEmpty() ? null : data.coupons.get(0),
                                data.buttonFunc, data.buttonUrl, true);
                    }
                });
            }
        };
        // Chains the popups: closing this one, by the button or otherwise, asks the tracker for
        // the next.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showNext();
            }
        });
        dialog.show();
        manager.setShown(true);
    }
}
