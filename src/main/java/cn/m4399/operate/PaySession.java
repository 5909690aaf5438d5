package cn.m4399.operate;

import android.app.Activity;
import android.widget.Toast;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pay session: the current order with its channels, its result and paid flag, and what the
 * cashier keeps between recharges (pay info, coupons, entry type).
 */
public class PaySession {
    public static final JULLogger logger = JUL.getLogger("Pay");
    private static final PaySession INSTANCE = new PaySession();
    /**
     * Appended so that ids made in the same millisecond still differ within the process.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final Entry entry = new Entry();
    private final PayInfoManager payInfo = new PayInfoManager();
    private final List<PayInfo.CouponSet.Coupon> coupons = new ArrayList<>();
    private GameSession session;
    private ChannelRequest order;
    private ChannelResult result;
    private boolean paid, pending, rechargeChanged;

    public static PaySession instance() {
        return INSTANCE;
    }

    /**
     * Fetches the logged-in user's pay info (VIP level, retain texts) ahead of a recharge.
     */
    public void prefetch() {
        if (SdkProvider.getInstance().isValid()) {
            // Runs only for a valid user; the answer is ignored here.
            payInfo.fetchPayInfo(0, new AlListener<PayInfo>() {
                @Override
                public void onFinished(AlResult<PayInfo> result) {
                }
            });
        }
    }

    /**
     * Resets result, paid and coupons for the new order; pending, rechargeChanged and the entry
     * type carry over.
     */
    void begin(GameSession session, ChannelRequest order) {
        this.session = session;
        this.order = order;
        result = null;
        paid = false;
        coupons.clear();
    }

    public Entry getEntry() {
        return entry;
    }

    public GameSession session() {
        return session;
    }

    public ChannelRequest getOrder() {
        return order;
    }

    public ChannelResult result() {
        return result;
    }

    void setResult(ChannelResult result) {
        this.result = result;
    }

    public PayInfoManager user() {
        return payInfo;
    }

    public List<PayInfo.CouponSet.Coupon> getCoupons() {
        return coupons;
    }

    /**
     * -1 while the balance is unknown.
     */
    public int getYoubiBalance() {
        return session == null ? -1 : session.balance;
    }

    public String newOrderId(String channelId) {
        // Plain concatenation: channel "ali", time 1234 and sequence 7 give "ali12347".
        return channelId + System.currentTimeMillis() + SEQUENCE.incrementAndGet();
    }

    public void showToast(Activity activity, int strRes) {
        Toast.makeText(activity, strRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * A pay request still waiting for its order blocks another one.
     */
    public boolean interceptPay(AbsActivity activity) {
        // While pending, every attempt shows the processing toast and is refused.
        if (pending) {
            showToast(activity, Res.string("m4399_ope_pay_status_processing_details"));
        }
        return pending;
    }

    public boolean hasPending() {
        return pending;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * rechargeChanged stays true until setRechargeChanged(false); marking unpaid does not clear
     * it.
     */
    public void markPaid(boolean paid) {
        this.paid = paid;
        if (paid) {
            rechargeChanged = true;
        }
    }

    public boolean isRechargeChanged() {
        return rechargeChanged;
    }

    public void setRechargeChanged(boolean changed) {
        rechargeChanged = changed;
    }

    /**
     * Ends the current recharge once: the game hears whether it was paid, with the last result
     * (none means the cashier was left, code 1).
     */
    public void clearSession() {
        // A second call finds no order and returns, so the game hears of each recharge once.
        if (order == null) {
            return;
        }
        ChannelResult last = result;
        // Cleared before onFinished, so a clearSession reached from that callback returns at once.
        order = null;
        result = null;
        RechargeCenter.getInstance().onFinished(paid, last == null ? 1 : last.code, last == null
                ? Res.getString(Res.string("m4399_ope_pay_status_cancelled_details")) : last.details);
        // Reset only after the game was told.
        paid = false;
    }

    public void release() {
        clearSession();
        // The entry type survives clearSession and is reset only here.
        entry.type = 0;
    }

    /**
     * The cashier's entry type, kept across recharges until release.
     */
    public static class Entry {
        public int type;

        public void setType(int type) {
            this.type = type;
        }
    }
}
