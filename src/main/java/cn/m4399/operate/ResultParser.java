package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * Reads the order's "status" from a pay server answer: the paid value gives code 0, anything else
 * "processing" (code 2), to be settled by a status query.
 */
public class ResultParser {
    private final String paidValue;

    private ResultParser(String paidValue) {
        this.paidValue = paidValue;
    }

    public static ResultParser of(String paidValue) {
        return new ResultParser(paidValue);
    }

    public AlResult<Void> parse(JSONObject json) {
        // A null JSON or any other status gives 2. Both results are successes, so the caller goes
        // on to a status query rather than failing.
        return json != null && paidValue.equals(json.optString("status"))
                ? new AlResult<Void>(0, true, Res.string("m4399_ope_pay_status_success_details"))
                : new AlResult<Void>(2, true, Res.string("m4399_ope_pay_status_processing_details"));
    }
}
