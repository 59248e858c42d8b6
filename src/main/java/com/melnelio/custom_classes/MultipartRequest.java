package com.melnelio.custom_classes;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * POST of multipart/form-data: each entry of params is a form field, a File value a file part.
 * The reply body is delivered as a String.
 */
public class MultipartRequest extends Request<String> {

    private static final String BOUNDARY = "----MultipartBoundary" + System.currentTimeMillis();

    private final Map<String, Object> params;
    private final Response.Listener<? super String> listener;
    private final MultipartProgressListener progressListener;

    public MultipartRequest(String url, Map<String, Object> params, Response.Listener<? super String> listener,
                            Response.ErrorListener errorListener, MultipartProgressListener progressListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
        this.progressListener = progressListener;
        setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            long total = 0, done = 0;
            for (Object v : params.values()) total += v instanceof File ? ((File) v).length() : 0;
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object v = e.getValue();
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\""
                        + (v instanceof File ? "; filename=\"" + ((File) v).getName() + "\"\r\nContent-Type: application/octet-stream" : "")
                        + "\r\n\r\n").getBytes("UTF-8"));
                if (v instanceof File) {
                    try (InputStream in = new FileInputStream((File) v)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; done += n) out.write(buf, 0, n);
                    }
                    final long sent = done, all = total;
                    if (progressListener != null) new Handler(Looper.getMainLooper()).post(() ->
                            progressListener.transferred(sent, all > 0 ? (int) (sent * 100 / all) : 100));
                } else out.write((v == null ? "" : String.valueOf(v)).getBytes("UTF-8"));
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (Exception e) {
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    public interface MultipartProgressListener {
        void transferred(long transfered, int progress);
    }
}
