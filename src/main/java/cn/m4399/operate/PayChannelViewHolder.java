/*
 * Binds a PayChannel to a list row: icon, name, selection radio and a label area drawn by
 * ChannelLabelRenderer. Disabled channels are drawn at half opacity, and the channel with id "0"
 * gets a styled name that includes the youbi balance.
 */
package cn.m4399.operate;

import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageView;

class PayChannelViewHolder extends AlViewHolder<PayChannel> {
    NetworkImageView icon;
    TextView name;
    ImageView radio;
    FrameLayout labelContainer;

    ChannelLabelRenderer labelHelper;

    @Override
    protected void initView(View convertView) {
        icon = convertView.findViewById(Res.id("m4399_ope_pay_channel_ico"));
        name = convertView.findViewById(Res.id("m4399_ope_pay_channel_name"));
        labelContainer = convertView.findViewById(Res.id("m4399_ope_pay_channel_label_container"));
        radio = convertView.findViewById(Res.id("m4399_ope_pay_channel_radio"));

        // Each holder owns its own renderer, reused for every item bound to this row.
        labelHelper = new ChannelLabelRenderer();
    }

    @Override
    protected void bindData(int position, PayChannel item) {
        icon.setAlpha(item.isEnabled() ? 1f : 0.5f);
        name.setAlpha(item.isEnabled() ? 1f : 0.5f);
        radio.setAlpha(item.isEnabled() ? 1f : 0.5f);

        icon.setImageUrl(item.iconUrl);

        CharSequence channelName = item.getId().equals("0") ? buildYoubiLabel(item.name) : item.name;

        name.setText(channelName);

        labelHelper.render(labelContainer, item);
    }

    /**
     * Returns the plain name unless the balance is zero or more. In that case the formatter
     * resource joins the name at 14sp with the balance text at 12sp in a fainter color, each piece
     * carrying its own spans through AlText.spanFormat.
     */
    private CharSequence buildYoubiLabel(String name) {
        CharSequence channelName = name;

        // 优币渠道做特殊处理,设置文字大小以及颜色
        int balance = (int) PaySession.instance().getYoubiBalance();
        // The balance is truncated to int first; a negative value such as -1 leaves the name
        // unstyled.
        if (balance > -1) {
            int formatRes = Res.string("m4399_ope_pay_channel_youbi_name_formatter");

            Pair<String, CharacterStyle[]> styledName = new Pair<>(name, new CharacterStyle[]
                    {
                            new ForegroundColorSpan(0xDE000000),
                            new AbsoluteSizeSpan(spToPx(14))
                    });

            String balanceText = Res.getString(Res.string("m4399_ope_pay_channel_youbi_value_formatter"), balance);
            Pair<String, CharacterStyle[]> styledBalance = new Pair<>(balanceText, new CharacterStyle[]{
                    new ForegroundColorSpan(0x66000000),
                    new AbsoluteSizeSpan(spToPx(12))
            });

            channelName = AlText.spanFormat(formatRes, styledName
                    , styledBalance);
        }
        return channelName;
    }

    /**
     * Converts sp to pixels with the resource display metrics, so font scaling applies: at a
     * scaled density of 2.0, 14sp becomes 28px, and the float result is truncated.
     */
    private static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Res.resource().getDisplayMetrics());
    }
}
