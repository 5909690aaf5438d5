/*
 * Shows a server-provided notice dialog and then hands off to the coupon popups. showIfNeeded
 * first checks a locally stored opt-out. While that opt-out is still open it goes straight to
 * CouponPopups. Otherwise it asks NoticeApi for the notice list and shows a NoticeDialog. When
 * that dialog closes with its "do not remind" view selected, the choice is either reported to the
 * server or stored as a preference flag plus an expiry, and the coupon popups follow. As an
 * Observer of SdkProvider, the singleton also closes an open dialog when a new UserModel is
 * published.
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.operate.coupon.CouponPopups;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.ErrorHandler;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Observable;
import java.util.Observer;

public class ExpireNotice implements Observer {
    /**
     * Preference flag set when the user opts out of the notice; it is honoured only together with
     * NOTICE_TIME_KEY.
     */
    private static final String NOTICE_KEY = "key_expire_notice";
    /**
     * Expiry of the opt-out in epoch seconds, compared against currentTimeMillis()/1000.
     */
    private static final String NOTICE_TIME_KEY = "key_expire_notice_time";

    /**
     * Eagerly built singleton whose constructor registers it with SdkProvider, so update receives
     * that provider's notifications from class load on.
     */
    private static final ExpireNotice instance = new ExpireNotice();

    /**
     * The dialog from the last successful fetch, kept so update can close it; null before any
     * fetch and after update clears it.
     */
    NoticeDialog dialog;

    private ExpireNotice() {
        SdkProvider.getInstance().addObserver(this);
    }

    public static ExpireNotice getInstance() {
        return instance;
    }

    public void showIfNeeded() {
        ErrorHandler.init();

        // The fetch is skipped only while the flag is set and now is before the expiry. For
        // example, an expiry of 5000 with now at 4000 skips it, while an expiry of 0 (the default)
        // never suppresses.
        if (SdkPreference.get(NOTICE_KEY, false) && System.currentTimeMillis() / 1000 < SdkPreference.instance().getLong(NOTICE_TIME_KEY, 0)) {
            new CouponPopups().checkAndShow();
            return;
        }

        NoticeApi.fetchNotices(new AlListener<NoticeApi.NoticeList>() {
            @Override
            public void onFinished(AlResult<NoticeApi.NoticeList> result) {
                // On a failed fetch no dialog appears and the coupon popups run at once.
                if (result.success()) {
                    final NoticeApi.NoticeList list = result.data();
                    dialog = new NoticeDialog(list);
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The shown dialog itself: a user change may have cleared the field by now.
                            final ImageView view = ((NoticeDialog) dialog).findViewById(Res.id("m4399_ope_id_cb_select_not_tip"));
                            ((NoticeDialog) dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (view != null) {
                                        final boolean isChecked = view.isSelected();
                                        if (isChecked) {
                                            // A switch value of 2 leaves suppression to the server
                                            // by reporting the shown notice ids; any other value
                                            // stores the opt-out and its expiry locally.
                                            if (list.config.frequency.switched == 2) {
                                                NoticeApi.reportClosed(list.ids.toString());
                                            } else {
                                                SdkPreference.set(NOTICE_KEY, true);
                                                SdkPreference.set(NOTICE_TIME_KEY, list.config.frequency.expire);
                                            }

                                            StatsReporter.report(166);

                                        }
                                    }

                                    // Runs on every dismissal, including the one update triggers
                                    // on a user change, so coupons follow the notice whatever the
                                    // checkbox state.
                                    new CouponPopups().checkAndShow();
                                    CouponManager.getInstance().onNoticeClosed();
                                }
                            });
                        }
                    });

                    dialog.show();
                } else {
                    new CouponPopups().checkAndShow();
                }

            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only UserModel notifications count; dismissing fires the dismiss listener above before
        // the field is cleared.
        if (data instanceof UserModel && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
