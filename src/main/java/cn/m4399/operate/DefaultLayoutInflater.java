/*
 * Fills the first cashier screen from the order held in PaySession: goods and money texts, a
 * coupon line, and a single-choice list of pay channels. The chosen coupon lives in the order's
 * extras under KEY_COUPON, while couponChanged is shared by the async coupon load and the selector
 * dialog, so a pick the user made is not replaced by the loaded best coupon. Channel clicks go to
 * the StateListener, and "more" reveals overflow channels in place. Last, the ResultCallback
 * learns whether the order is new or the reused one.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.PayInfo.CouponSet.Coupon;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.List;

/**
 * The first cashier screen: product and amount, the coupon for the order (picked in the coupon
 * selector) and the channel list, overflow channels behind "more".
 */
public class DefaultLayoutInflater implements ChannelLayout {
    /**
     * Key in the order's extras that holds the chosen coupon id; when the key is absent the order
     * carries no coupon.
     */
    private static final String KEY_COUPON = "coupon_id";
    /**
     * Becomes true on the user's first answer in the selector and is never reset, so every later
     * load of this inflater leaves the stored coupon alone.
     */
    private boolean couponChanged;

    @Override
    public void inflate(final AbsActivity activity, View rootView, boolean needCardAuth, boolean fallbackMode,
                        final StateListener stateListener, ResultCallback resultCallback) {
        // Every view below reads this order, so PaySession must already hold it when inflate runs.
        final ChannelRequest request = PaySession.instance().getOrder();
        GameSession session = PaySession.instance().session();
        ((TextView) rootView.findViewById(Res.id("m4399_ope_pay_view_goods"))).setText(request.order.commodity());
        ((TextView) rootView.findViewById(Res.id("m4399_ope_pay_view_money"))).setText(
                Res.getString(Res.string("m4399_ope_pay_money_formatter"), request.money()));
        // Starts the coupon load without waiting for it, so the channel list is built while
        // coupons are still loading.
        bindCoupons(activity, rootView.findViewById(Res.id("m4399_ope_pay_view_coupon")), request);

        // The adapter shows the list returned here; it is passed as is.
        final ChannelList channelList = new ChannelList(session.age);
        final List<PayChannel> channels = channelList.getChannels(false);
        final ListView listView = rootView.findViewById(Res.id("m4399_ope_pay_view_channels"));
        final BaseAdapter adapter = new ChannelAdapter(channels);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        for (int i = 0; i < channels.size(); i++) {
            // Checks only the row whose id equals the order's channel id; if none match, no row
            // starts checked.
            listView.setItemChecked(i, TextUtils.equals(channels.get(i).getId(), request.getChannelId()));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the same list the adapter shows, so rows added by "more" resolve
                // here too.
                String channelId = channels.get(position).getId();
                stateListener.onStateChanged(channelId, ChannelUtils.isCardChannel(channelId));
            }
        });

        final View more = rootView.findViewById(Res.id("m4399_ope_pay_view_more"));
        // With no overflow channels the button is never shown.
        more.setVisibility(channelList.overflowChannels.isEmpty() ? View.GONE : View.VISIBLE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                more.setVisibility(View.GONE);
                // The return value is dropped and only notifyDataSetChanged follows, so the
                // expansion must show up in the list the adapter already holds.
                channelList.getChannels(true);
                adapter.notifyDataSetChanged();
            }
        });

        // True when the order is not the reused one: reusedOrderId "A1" with order id "A1" gives
        // false, with "B2" gives true.
        resultCallback.onResult(!TextUtils.equals(session.reusedOrderId, request.getOrderId()),
                request.getOrderId());
    }

    /**
     * The best usable coupon is taken until the user picks one in the selector.
     */
    private void bindCoupons(final AbsActivity activity, final TextView couponView, final ChannelRequest request) {
        // One loader serves the first load, every refresh from the dialog and the lookups in
        // showCoupon.
        final CouponListLoader loader = new CouponListLoader();
        // Kept in a variable because the dialog's refresh reruns the same listener.
        final AlListener<Void> loaded = new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                Coupon best = loader.getCouponList().best;
                // The best coupon applies only until the user has picked; a null best keeps
                // whatever id is already stored.
                if (!couponChanged && best != null) {
                    request.extras.put(KEY_COUPON, best.id);
                }
                // Shows the stored id, which may come from an earlier pick rather than from this
                // load.
                showCoupon(couponView, loader, request.extras.get(KEY_COUPON));
            }
        };
        loader.requestCoupons(request.money(), loaded);
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CouponSelectorDialog(activity, request.extras.get(KEY_COUPON), couponChanged,
                        new AlListener<String>() {
                            @Override
                            public void onFinished(AlResult<String> selected) {
                                // Any answer counts as a pick, an empty one too, so choosing no
                                // coupon also survives later loads.
                                couponChanged = true;
                                if (TextUtils.isEmpty(selected.data())) {
                                    // No coupon is stored as a missing key rather than as an empty
                                    // value.
                                    request.extras.remove(KEY_COUPON);
                                } else {
                                    request.extras.put(KEY_COUPON, selected.data());
                                }
                                showCoupon(couponView, loader, selected.data());
                            }
                        },
                        new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                // The selector's second listener reloads the list for the same
                                // money; the loaded listener then keeps the user's pick, since
                                // couponChanged is true once they have answered.
                                loader.requestCoupons(request.money(), loaded);
                            }
                        }).show();
            }
        });
    }

    private static void showCoupon(TextView couponView, CouponListLoader loader, String couponId) {
        // The loader's list is checked first. The loop falls back to the session's coupons and
        // stops replacing after the first match, so the earliest matching id wins.
        Coupon coupon = loader.findCoupon(couponId);
        for (Coupon picked : PaySession.instance().getCoupons()) {
            if (coupon == null && TextUtils.equals(couponId, picked.id)) {
                coupon = picked;
            }
        }
        // A blank id or an id found nowhere shows the "none" text; otherwise the coupon's quota
        // goes through the formatter.
        couponView.setText(coupon == null || TextUtils.isEmpty(couponId)
                ? Res.getString(Res.string("m4399_ope_pay_coupon_none"))
                : Res.getString(Res.string("m4399_ope_pay_coupon_formatter"), coupon.quota));
    }

    /**
     * Holds the caller's list by reference, so changes to it appear after notifyDataSetChanged.
     */
    private static class ChannelAdapter extends BaseAdapter {
        private final List<PayChannel> channels;

        ChannelAdapter(List<PayChannel> channels) {
            this.channels = channels;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public PayChannel getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows of disabled channels get no item clicks from the ListView.
            return channels.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows inflate and build a holder; recycled rows reuse the holder in their
            // tag, and bindData runs on every call.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), Res.layout("m4399_ope_pay_channel_item"), null);
                PayChannelViewHolder holder = new PayChannelViewHolder();
                holder.initView(convertView);
                convertView.setTag(holder);
            }
            ((PayChannelViewHolder) convertView.getTag()).bindData(position, channels.get(position));
            return convertView;
        }
    }
}
