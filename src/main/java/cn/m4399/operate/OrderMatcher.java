/*
 * Records the logged-in uid, an order mark and an expected channel label and amount, then tests a
 * ChannelRequest against them.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;

class OrderMatcher {
  final int type;
  /**
   * Captured once at construction; matchesOrder compares it with the uid read at call time.
   */
  final String uid = SdkProvider.getInstance().getUser().uid;
  final String mark;

  int code;
  String label;

  OrderMatcher(int type, String mark) {
    this.type = type;
    this.mark = mark;
  }

  void setExpected(String label, int code) {
    this.label = label;
    this.code = code;
  }

  boolean matchesOrder(ChannelRequest order) {
    // 当前登录用户与创建时的用户需一致
    String currentUid = SdkProvider.getInstance().getUser().uid;
    // Mark and uid are joined before comparing, so a user switch since construction makes the
    // match fail.
    return TextUtils.equals(order.order.mark() + currentUid, this.mark + this.uid);
  }

  boolean matchesState(ChannelRequest order) {
    if (order.hasChannel()) {
      return TextUtils.equals(order.getChannelId(), this.label) && (this.code == order.money());
    }

    // Without a channel, an order matches only when no label was expected.
    return TextUtils.isEmpty(this.label);
  }
}
