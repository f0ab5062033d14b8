/*
 * Reads a Volley reply with Gson. parseNetworkResponse turns the raw body into a clazz instance,
 * or a List of them when the body starts with "[". deliverResponse hands the result to the
 * listener. Bad encoding or JSON becomes a ParseError for the error listener.
 */
package it.dortevio.mobile.lamiera.manager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Volley request whose reply is read with Gson into clazz; a top-level JSON array is delivered as a
 * List of clazz.
 */
public class GsonRequest<T> extends Request<T> {
    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with utf-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // trim ignores leading whitespace. Because of the unchecked cast, a listener typed for
            // clazz receives a List when the body is an array.
            Object result = json.trim().startsWith("[")
                    ? gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType())
                    : gson.fromJson(json, clazz);
            // Cache headers from the response decide how Volley caches this result.
            return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Only these two exceptions are caught; any other exception thrown while parsing is
            // not caught here.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
