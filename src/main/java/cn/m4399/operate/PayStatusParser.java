package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * Keeps the latest answer of the order status query ("processing" until one says otherwise).
 */
public class PayStatusParser {
    /**
     * Code 2, processing, until a query answers 200.
     */
    private AlResult<Void> current = new AlResult<>(2, true, Res.string("m4399_ope_pay_status_processing_details"));

    public AlResult<Void> currentResult() {
        return current;
    }

    public AlResult<Void> parse(JSONObject json) {
        // Any other code leaves current as it was, so a failed query repeats the last result.
        if (json.optInt("code") == 200) {
            current = ResultParser.of("0").parse(json.optJSONObject("result"));
        }
        return current;
    }
}
