/*
 * Volley request that decodes the response body using the charset from its headers and maps the
 * JSON to T with Gson. If a Class is given it wins; otherwise the generic Type is used. Parsing
 * runs on Volley's network thread, and the typed result goes to the listener through
 * deliverResponse. A bad charset or malformed JSON becomes a ParseError for the error listener.
 * POST fields given to setParams are returned from getParams, which Volley form-encodes into the
 * body.
 */
package net.ib.autalk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {

    private final com.google.gson.Gson gson;
    private final Class<T> clazz;
    private final Type type;
    private final Response.Listener<T> listener;
    private Map<String, String> params;
    private Map<String, String> headers;
    private byte[] body;

    public GsonRequest(int method, String url, Class<T> clazz, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
        this.type = type;

        // At least one target must be given; with both null, parseNetworkResponse would have
        // nothing to parse into.
        if (clazz == null && type == null) {
            throw new NullPointerException("class or type should not be null.");
        }

        gson = new com.google.gson.Gson();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json;
        Response<T> parseResponse;
        try {
            // The charset comes from the Content-Type header. Volley's parser falls back to
            // ISO-8859-1 when none is named.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if (clazz != null) {
                // The cache entry built from the response headers lets Volley's cache honour the
                // server's caching rules.
                parseResponse = Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                parseResponse = Response.success(gson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
        return parseResponse;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // When no params were set, the Volley default is used, which sends no form body.
        return params != null ? params : super.getParams();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body != null ? body : super.getBody();
    }
}
