/*
 * Pays an order from the user's youbi balance through an exchange channel. precheck rejects the
 * order when the balance is below the amount, the response must carry a non-empty ordernum, and
 * launch finishes at once by parsing the response with ResultParser for "0".
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

class YoubiExchangePay extends BasePayChannel {
  @Override
  protected AlResult<Void> precheck(String ignore) {
    // A balance equal to the amount passes; a balance one unit lower fails with code 3.
    if (PaySession.instance().getYoubiBalance() < channelRequest().money()) {
      return new AlResult<>(3, false,
          Res.string("m4399_ope_pay_impl_youbi_not_affordable"));
    }

    return AlResult.OK;
  }

  @Override
  protected boolean validate(JSONObject response) {
    return new JSONLint().notEmpty("ordernum").on(response);
  }

  @Override
  protected Map<String, String> extraParams() {
    // Supplies ac=exchange as the only extra parameter.
    return new ChainedMap<String, String>().chain("ac", "exchange");
  }

  @Override
  protected void launch(FragmentActivity activity, JSONObject response,
                                AlListener<ChannelResult> listener) {
    // Opens no further UI; the listener is called synchronously inside launch.
    listener.onFinished(wrap(ResultParser.of("0").parse(response)));
  }
}
