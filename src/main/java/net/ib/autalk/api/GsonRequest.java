package net.ib.autalk.api;

import com.android.volley.l;
import com.android.volley.n;
import com.android.volley.o;
import com.android.volley.s;
import com.android.volley.t;
import com.android.volley.toolbox.h;
import com.android.volley.u;
import com.google.b.q;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

public class GsonRequest<T> extends o<T> {

    private final com.google.b.e gson;
    private final Class<T> clazz;
    private final Type type;
    private final u<T> listener;
    private Map<String, String> params;
    private Map<String, String> headers;
    private byte[] body;

    public GsonRequest(int method, String url, Class<T> clazz, Type type, u<T> listener, t errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
        this.type = type;

        if (clazz == null && type == null) {
            throw new NullPointerException("class or type should not be null.");
        }

        gson = new com.google.b.e();
    }

    @Override
    protected s<T> a(l response) {
        String json;
        s<T> parseResponse;
        try {
            json = new String(response.b, h.a(response.c));
            if (clazz != null) {
                parseResponse = s.a(gson.a(json, clazz), h.a(response));
            } else {
                parseResponse = s.a(gson.a(json, type), h.a(response));
            }
        } catch (UnsupportedEncodingException e) {
            return s.a(new n(e));
        } catch (q e) {
            return s.a(new n(e));
        }
        return parseResponse;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    protected void b(T response) {
        if (listener != null) {
            listener.a(response);
        }
    }

    @Override
    public Map<String, String> j() {
        return headers != null ? headers : super.j();
    }

    @Override
    protected Map<String, String> o() {
        return params != null ? params : super.o();
    }

    @Override
    public byte[] r() {
        return body != null ? body : super.r();
    }
}
