/*
 * Volley request that sends a multipart/form-data body built with Apache HttpMime. It holds a
 * UTF-8 text part for each parameter and, if the file exists, a JPEG part named "Photo". Replies
 * are decoded and parsed into T the same way as in GsonRequest. setParams or setParamsWithFile
 * must be called before the request is queued: getBodyContentType and getBody both read the built
 * entity, which stays null until then. Calling either setter again replaces the whole body.
 */
package net.ib.autalk.api;

import com.android.volley.VolleyLog;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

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

public class MultipartRequest<T> extends Request<T> {

    private final com.google.gson.Gson gson;
    private final Class<T> clazz;
    private final Type type;
    private final Response.Listener<T> listener;
    private HttpEntity entity;

    public MultipartRequest(int method, String url, Class<T> clazz, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
        this.type = type;

        // At least one of the class or the type must be given to parse the reply.
        if (clazz == null && type == null) {
            throw new NullPointerException("class or type should not be null.");
        }

        gson = new com.google.gson.Gson();
    }

    private HttpEntity buildEntity(File file, Map<String, String> params) {
        // UTF-8 is set for the multipart headers. Lax (browser-compatible) mode writes only the
        // minimal per-part headers.
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(Charset.forName("UTF-8"));
        builder.setLaxMode();

        // A null or missing file is left out without error, so the request falls back to text
        // fields only.
        if (file != null && file.exists()) {
            builder.addPart("Photo", new FileBody(file, ContentType.parse("image/jpeg"), file.getName()));
        }

        // The params map must not be null. The entries become parts in the map's own iteration
        // order, which is not fixed for a HashMap.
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
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json;
        Response<T> parseResponse;
        try {
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if (clazz != null) {
                // If a class is given it takes precedence over the type; otherwise the generic
                // type is used.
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
        // Text-only body: the null file skips the Photo part.
        entity = buildEntity(null, params);
    }

    public void setParamsWithFile(Map<String, String> params, File file) {
        // Same as setParams, plus the Photo part when the file exists.
        entity = buildEntity(file, params);
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        // The value includes the generated boundary, for example "multipart/form-data;
        // boundary=...". It must come from the same entity as getBody so the server can split the
        // parts.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        // The entity is written out again on each call. If writing fails, the error is logged and
        // whatever bytes were written, possibly none, are sent.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            e.printStackTrace();
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

}
