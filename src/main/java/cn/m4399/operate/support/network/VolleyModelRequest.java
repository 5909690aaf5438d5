/*
 * Sends a Request through the shared Volley queue and turns the JSON reply into a typed AlResult
 * for an AlListener. request wraps the call in ModelRequest, which supplies headers and form
 * params from the Request, decodes the body as JSON during parsing, and on delivery converts it
 * with Response.toResult using the status saved during parsing. Any Volley failure, including a
 * body that is not valid JSON, goes to errorResult, which logs when verbose and maps the error
 * type to a numeric code and a localized message; VolleyRawRequest reuses it.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyModelRequest {

    public <T extends ResponseModel> void request(Request request,
                                                  Class<T> cls,
                                                  AlListener<T> listener) {
        request.print();
        NetworkContext.requestQueue.add(new ModelRequest<T>(request, cls, listener));
    }

    /**
     * The statusCode field carries the status from parseNetworkResponse to deliverResponse, since
     * Volley passes only the parsed JSONObject between them.
     */
    private static class ModelRequest<T extends ResponseModel> extends com.android.volley.Request<JSONObject> {

        final Request request;
        final AlListener<T> listener;
        final Class<T> responseClass;
        int statusCode;

        ModelRequest(final Request request, final Class<T> cls, final AlListener<T> listener) {
            super(request.method(), request.url(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The listener is told first, and the status is reported only when the server
                    // answered, so timeouts and failed connections report nothing.
                    listener.onFinished(new AlResult<>(errorResult(request.verbose, error)));
                    if (null != error.networkResponse) {
                        NetworkContext.recovery().reportHttp(request.host,
                                error.networkResponse.statusCode);
                    }
                }
            });
            this.request = request;
            this.listener = listener;
            this.responseClass = cls;

            // All instances share the retry policy held in NetworkContext.
            setRetryPolicy(NetworkContext.retryPolicy);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a new map on each call instead of the Request's own map.
            return new HashMap<String, String>(request.headers());
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley encodes this map as a form body for methods that send one.
            return request.body();
        }

        @Override
        protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

            // An empty body or non-JSON text throws JSONException, becomes a ParseError and
            // reaches the error listener as code 185.
            try {
                // A HEAD reply has no body
                String contents = request.method() == com.android.volley.Request.Method.HEAD ? "{}" :
                        new String(response.data, HttpHeaderParser.parseCharset(
                                response.headers, "UTF-8"));
                if (request.verbose) NetworkContext.networkLog.v("Response: {0},"
                                + " \n\tContent-length: {1} \n\tHeaders:{2} \n\tBody: {3}",
                        response.statusCode, contents.length(), response.headers, contents);
                // Written only after decoding, so a failed parse leaves it unchanged and
                // deliverResponse is not called.
                statusCode = response.statusCode;
                return com.android.volley.Response.success(new JSONObject(contents),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return com.android.volley.Response.error(new ParseError(e));
            } catch (JSONException je) {
                return com.android.volley.Response.error(new ParseError(je));
            }
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            // With a null listener the parsed reply is dropped.
            if (listener != null) {
                AlResult<T> result = Response.toResult(statusCode, response, responseClass);
                listener.onFinished(result);
            }
        }
    }

    /**
     * Always yields a failed AlResult. When verbose it logs the decoded error body, or only the
     * network time if no response arrived; decoding problems during logging are swallowed so they
     * cannot change the result.
     */
    static AlResult<?> errorResult(boolean verbose, VolleyError error) {
        error.printStackTrace();
        NetworkResponse response = error.networkResponse;
        if (verbose) {
            if (response != null) {
                try {
                    String content = new String(response.data, HttpHeaderParser.parseCharset(
                            response.headers, "UTF-8"));
                    NetworkContext.networkLog.v("\nVolleyError: {0}, \n\tContent-length: {1}"
                                    + " \n\tNetworkTime(ms): {2} \n\tHeaders:{3} \n\tBody: {4}",
                            response.statusCode, content.length(),
                            error.getNetworkTimeMs(), response.headers, content);
                } catch (Exception e1) {
                    // Logging only, decoding failures are ignored
                }
            } else {
                NetworkContext.networkLog.v("VolleyError: NetworkTime {0} ms",
                        error.getNetworkTimeMs());
            }
        }

        // Order matters because in Volley NoConnectionError is a NetworkError and ClientError is a
        // ServerError, so the subclasses are tested first; a 404 arrives as ClientError and gives
        // 182, and a 500 as ServerError gives 186.
        if (error instanceof AuthFailureError) {
            return new AlResult<Object>(181, false,
                    Res.string("m4399_network_error_auth_failure"));
        } else if (error instanceof ClientError) {
            return new AlResult<Object>(182, false,
                    Res.string("m4399_network_error_client"));
        } else if (error instanceof NoConnectionError) {
            return new AlResult<Object>(184, false,
                    Res.string("m4399_network_error_no_connection"));
        } else if (error instanceof NetworkError) {
            return new AlResult<Object>(183, false,
                    Res.string("m4399_network_error_network"));
        } else if (error instanceof ParseError) {
            return new AlResult<Object>(185, false,
                    Res.string("m4399_network_error_parse"));
        } else if (error instanceof ServerError) {
            return new AlResult<Object>(186, false,
                    Res.string("m4399_network_error_server"));
        } else if (error instanceof TimeoutError) {
            return new AlResult<Object>(187, false,
                    Res.string("m4399_network_error_timeout"));
        }
        // Any other VolleyError type falls back to 188.
        return new AlResult<Object>(188, false,
                Res.string("m4399_network_error_normal"));
    }
}
