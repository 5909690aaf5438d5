/*
 * Checks that CouponResponse.parse still reads a popup whose button lists are empty, keeping its
 * title and coupon ids.
 */
package cn.m4399.operate.coupon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CouponResponseTest {
    @Test
    public void popupWithEmptyButtonListsIsStillRead() throws Exception {
        CouponResponse response = new CouponResponse();
        // org.json accepts the single quotes and unquoted keys; with both button lists empty,
        // buttonName stays null.
        response.parse(new JSONObject("{'0':{type:3,config:{title:'gift',buttons:[],buttons_use:[]},coupons:[{coupon_ids:['C2'],quota:2}]}}"));
        assertEquals("gift", response.firstPopup.title);
        assertNull(response.firstPopup.buttonName);
        assertEquals("", response.firstPopup.tipsFunc); // no tips: its button does nothing
        assertEquals("[C2]", response.firstPopup.couponIds.toString());
    }
}
