/*
 * Polls a payment status url and turns each response into a result for BaseTask. Each
 * StatusCallable from createTask builds its GET request once and sends it on call. A zero response
 * code with JSON goes to the parser; missing JSON gives code 185 and a non-zero response code
 * gives 188, both not successful and carrying the processing message. queryPayResult returns the
 * parser's current result without making a request.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class PayStatusTask extends BaseTask {
    private final PayStatusParser statusParser;

    public PayStatusTask(String api, PayStatusParser parser, AlListener<Void> l) {
        super(l);

        this.api = api;
        statusParser = parser;

        PaySession.logger.v("======> {0}", toString());
    }

    @Override
    protected AlResult<Void> queryPayResult() {
        return statusParser.currentResult();
    }

    int getAttempts() {
        // Reads the attempt counter kept by BaseTask.
        return attempts.get();
    }

    @Override
    protected Callable<AlResult<Void>> createTask() {
        return new StatusCallable();
    }

    private class StatusCallable implements Callable<AlResult<Void>> {
        private final Request request;

        StatusCallable() {
            request = Request.get().api(api).loggable(PaySession.logger);
        }

        @Override
        public AlResult<Void> call() {
            final Response response = request.execute();
            // A non-zero code means the request failed
            if (response.code() == 0) {
                final JSONObject json = response.json();
                return null != json ? statusParser.parse(json) : new AlResult<Void>(
                        185, false,
                        Res.string("m4399_ope_pay_status_processing_details"));
            }
            return new AlResult<Void>(188, false,
                    Res.string("m4399_ope_pay_status_processing_details"));
        }
    }
}
