package net.ib.autalk.api;

import com.android.volley.aa;
import com.android.volley.l;
import com.android.volley.n;
import com.android.volley.o;
import com.android.volley.s;
import com.android.volley.t;
import com.android.volley.toolbox.h;
import com.android.volley.u;
import com.google.b.q;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class MultipartRequest<T> extends o<T> {

    private final com.google.b.e gson;
    private final Class<T> clazz;
    private final Type type;
    private final u<T> listener;
    private HttpEntity entity;

    public MultipartRequest(int method, String url, Class<T> clazz, Type type, u<T> listener, t errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
        this.type = type;

        if (clazz == null && type == null) {
            throw new NullPointerException("class or type should not be null.");
        }

        gson = new com.google.b.e();
    }

    private HttpEntity buildEntity(File file, Map<String, String> params) {
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(Charset.forName("UTF-8"));
        builder.setLaxMode();

        if (file != null && file.exists()) {
            builder.addPart("Photo", new FileBody(file, ContentType.parse("image/jpeg"), file.getName()));
        }

        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        ContentType textContentType = ContentType.create("text/plain", "UTF-8");

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String name = entry.getKey();
            String data = entry.getValue();
            builder.addTextBody(name, data, textContentType);
            // Only the field name is printed; values may hold credentials
            System.out.println(name);
        }

        return builder.build();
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
        entity = buildEntity(null, params);
    }

    public void setParamsWithFile(Map<String, String> params, File file) {
        entity = buildEntity(file, params);
    }

    @Override
    protected void b(T response) {
        if (listener != null) {
            listener.a(response);
        }
    }

    @Override
    public String q() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] r() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            e.printStackTrace();
            aa.c("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

}
