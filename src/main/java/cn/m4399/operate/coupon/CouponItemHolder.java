/*
 * Fills one coupon row of a list from a CouponItem: the HTML name, expiry text, quota amount, an
 * optional tag icon and an optional count. initView looks the views up once per holder, and
 * bindData sets them for each position. The description and count views may be absent from a
 * layout and are null-checked, while the other views are used without a check.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

class CouponItemHolder extends AlViewHolder<CouponResponse.CouponData.CouponItem> {

    private TextView nameView;
    private TextView descView;
    private TextView quotaView;
    private TextView yuanView;
    private TextView iconView;
    private TextView numView;

    @Override
    protected void initView(View parent) {
        iconView = parent.findViewById(Res.id("m4399_ope_new_coupon_icon"));
        quotaView = parent.findViewById(Res.id("m4399_ope_id_tv_coupon_quota"));
        nameView = parent.findViewById(Res.id("m4399_ope_id_tv_coupon_name"));
        descView = parent.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
        numView = parent.findViewById(Res.id("m4399_ope_id_tv_coupon_num"));
        yuanView = parent.findViewById(Res.id("m4399_ope_id_tv_coupon_yuan"));
    }

    @Override
    protected void bindData(int position, CouponResponse.CouponData.CouponItem item) {
        nameView.setText(Html.fromHtml(item.name));
        if (descView != null) descView.setText(item.expireTime);

        quotaView.setText(String.valueOf(item.quota));
        // 字号大小，判断依据：金额不同，展示效果不同。
        int length = String.valueOf(item.quota).length();
        // Only quotas of four or more digits switch to the smaller symbol and amount sizes, e.g.
        // 1000 (text "1000", length 4) does and 999 does not. The name size then depends on
        // whether the manager's limit equals CouponPopups.MAX_ROWS.
        if (length > 3) {
            yuanView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Res.getDimen(Res.dimen("m4399_ope_coupon_login_symbol_text")));
            quotaView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Res.getDimen(Res.dimen("m4399_ope_coupon_login_money_text")));
            int limit = CouponManager.getInstance().getLimit();
            if (limit == CouponPopups.MAX_ROWS) {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        Res.getDimen(Res.dimen("m4399_ope_coupon_login_expire_name_text")));
            } else
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        Res.getDimen(Res.dimen("m4399_ope_coupon_login_name_text")));
        }

        int iconType = item.iconType;
        // iconType 0 hides the tag; types 1, 3 and 9 use the item icon shape, and any other type
        // uses the VIP shape.
        iconView.setVisibility(iconType == 0 ? View.GONE : View.VISIBLE);
        iconView.setText(item.iconTitle);
        int drawable = iconType == 1 || iconType == 3 || iconType == 9
                ? Res.drawable("m4399_ope_shape_coupon_new_item_icon")
                : Res.drawable("m4399_ope_coupon_shape_new_icon_available_vip");
        iconView.setBackgroundResource(drawable);

        // Layouts without a count view stop here.
        if (numView == null) {
            return;
        }
        if (TextUtils.isEmpty(item.iconNum)) {
            numView.setVisibility(View.GONE);
        } else {
            // Shown again, as a recycled row may have hidden it for an empty iconNum.
            numView.setVisibility(View.VISIBLE);
            numView.setText(item.iconNum);
        }
    }
}
