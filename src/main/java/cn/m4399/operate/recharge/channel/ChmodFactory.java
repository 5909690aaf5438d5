/*
 * Maps a channel id and screen level to a ChannelModel subclass and creates it by reflection.
 * Level-first ids resolve through CHANNEL_ALIASES and all other levels through CARD_ALIASES; ids
 * missing from the chosen table give no class. The models differ in layout, button text and
 * confirm action. The default model starts payment, the next-step model opens a second-level
 * ChannelFragment, and the card model uses a card layout whose action also pays.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.CardPayAction;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.ChannelRequest;
import cn.m4399.operate.ChannelResult;
import cn.m4399.operate.DefaultLayoutInflater;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

public class ChmodFactory {
    public static final int LEVEL_FIRST = 0;
    public static final int LEVEL_SECOND = 1;

    /**
     * First-level table. "222" and "160" get the next-step model, which leads the flow to the card
     * table at the second level.
     */
    private static final ChannelModelAlias CHANNEL_ALIASES = new ChannelModelAlias().
            chain("0", DefaultChannelModel.class).
            chain("39", DefaultChannelModel.class).
            chain("54", DefaultChannelModel.class).
            chain("55", DefaultChannelModel.class).
            chain("77", DefaultChannelModel.class).
            chain("126", DefaultChannelModel.class).
            chain("136", DefaultChannelModel.class).
            chain("222", NextStepChannelModel.class).
            chain("160", NextStepChannelModel.class);

    /**
     * Second-level table; only these two ids have a card model.
     */
    private static final ChannelModelAlias CARD_ALIASES = new ChannelModelAlias().
            chain("222", CardChannelModel.class).
            chain("160", CardChannelModel.class);

    public ChannelModel createModel(String channelId, int level) {
        // Any level other than LEVEL_FIRST selects the card table. "222" at LEVEL_FIRST gives
        // NextStepChannelModel, "222" at LEVEL_SECOND gives CardChannelModel, and "39" at
        // LEVEL_SECOND is absent, so the lookup gives null.
        ChannelModelAlias refs = level == LEVEL_FIRST ? CHANNEL_ALIASES : CARD_ALIASES;
        Class<?> channelModelReference = refs.opt(channelId, null);

        ChannelModel chmod = (ChannelModel) Reflect.newInstance(channelModelReference);
        // AbsPayFragment.prepare treats a null model as failure; the channel id is set only on a
        // created instance.
        if (chmod != null) {
            chmod.setChannelId(channelId);
        }
        return chmod;
    }

    private static class ChannelModelAlias
            extends ChainedMap<String, Class<? extends ChannelModel>> {
        /**
         * Overridden with a narrowed return type so the static chain calls keep the
         * ChannelModelAlias type.
         */
        @Override  // To chained return the objects of this type.
        public ChannelModelAlias chain(
                String key, Class<? extends ChannelModel> channelModelClass) {
            super.chain(key, channelModelClass);
            return this;
        }
    }

    private static class DefaultChannelModel extends ChannelModel {

        public DefaultChannelModel() {
            layoutId = Res.layout("m4399_ope_pay_channel_fragment");
            layoutInflater = new DefaultLayoutInflater();
            confirmTextId = Res.string("m4399_ope_pay_now");
            confirmAction = new ConfirmAction() {
                @Override
                public void onConfirm(AbsActivity activity,
                                      ChannelRequest payOrder, AlListener<ChannelResult> listener) {
                    startPayment(activity, payOrder, listener);
                }
            };
        }

        protected final void startPayment(AbsActivity activity,
                                          ChannelRequest payOrder, AlListener<ChannelResult> listener) {
            // When the session intercepts the payment, no request is sent and this method does not
            // call the listener.
            if (PaySession.instance().interceptPay(activity)) {
                return;
            }
            getPayImpl().request(activity, payOrder, listener);
        }
    }

    /**
     * Keeps the default layout and inflater but replaces the button text and the confirm action.
     */
    private static class NextStepChannelModel extends DefaultChannelModel {
        public NextStepChannelModel() {
            confirmTextId = Res.string("m4399_ope_pay_next_step");
            confirmAction = new ConfirmAction() {
                @Override
                public void onConfirm(AbsActivity activity,
                                      ChannelRequest payOrder, AlListener<ChannelResult> listener) {
                    Bundle argument = new Bundle();
                    // LEVEL_SECOND in the arguments makes the new fragment's prepare build the
                    // card model for the same channel.
                    argument.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, LEVEL_SECOND);

                    AbsFragment fragment = AbsFragment.create(ChannelFragment.class, argument);
                    // If the fragment cannot be created, a toast is shown and the current screen
                    // stays.
                    if (fragment == null) {
                        PaySession.instance().showToast(activity, Res.string(
                                "m4399_ope_pay_channel_create_error"));
                        return;
                    }
                    activity.replaceFragment(fragment, true);
                }
            };
        }
    }

    private static class CardChannelModel extends DefaultChannelModel {
        public CardChannelModel() {
            layoutId = Res.layout("m4399_ope_pay_card_fragment");
            // One CardPayAction instance serves as both layout inflater and confirm action, and
            // its pay step goes through startPayment, so session interception applies here too.
            CardPayAction cardAction = new CardPayAction() {
                @Override
                public void pay(AbsActivity activity,
                                ChannelRequest payOrder, AlListener<ChannelResult> listener) {
                    startPayment(activity, payOrder, listener);
                }
            };
            layoutInflater = cardAction;
            confirmTextId = Res.string("m4399_ope_pay_confirm");
            confirmAction = cardAction;
        }
    }
}
