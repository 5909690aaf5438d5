/*
 * Sends a Request through the shared Volley queue and returns the reply as a raw Response, without
 * JSON parsing. RawRequest copies the status, headers and body bytes into a Response, and delivery
 * wraps it in AlResult.OK or AlResult.BAD. Volley failures go through
 * VolleyModelRequest.errorResult, as with model requests.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class VolleyRawRequest {

    public void request(Request request, AlListener<Response> listener) {
        request.print();
        NetworkContext.requestQueue.add(new RawRequest(request, listener));
    }

    private static class RawRequest extends com.android.volley.Request<Response> {

        final Request request;
        final AlListener<Response> listener;

        RawRequest(final Request request, final AlListener<Response> listener) {
            super(request.method(), request.url(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // As in the model request, the listener is told first and a status is reported
                    // only when the server answered.
                    listener.onFinished(new AlResult<>(VolleyModelRequest.errorResult(request.verbose, error)));
                    if (null != error.networkResponse) {
                        NetworkContext.recovery().reportHttp(request.host,
                                error.networkResponse.statusCode);
                    }
                }
            });
            this.request = request;
            this.listener = listener;

            setRetryPolicy(NetworkContext.retryPolicy);
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<String, String>(request.headers());
        }

        @Override
        protected Map<String, String> getParams() {
            return request.body();
        }

        @Override
        protected com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse response) {
            Response resp = new Response();
            // Here code holds the HTTP status itself, not a failure code, and only 200 counts as
            // success, so another 2xx such as 204 is delivered as BAD.
            resp.code(response.statusCode)
                    .succeeded(response.statusCode == HttpURLConnection.HTTP_OK)
                    .headers(response.headers)
                    .body(response.data, response.data.length);
            resp.print(request.verbose);
            return com.android.volley.Response.success(resp,
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected synchronized void deliverResponse(Response response) {
            // The Response goes out in both cases, so callers can read its status and body even
            // when it is marked unsuccessful.
            AlResult<Response> result = response.success()
                    ? new AlResult<Response>(AlResult.OK, response)
                    : new AlResult<Response>(AlResult.BAD, response);
            listener.onFinished(result);
        }
    }
}
