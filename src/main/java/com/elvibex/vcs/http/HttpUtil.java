/*
 * The static factories build an instance on the calling thread and hand execute to a shared pool
 * of daemon workers. The worker checks stopped, waits for the caller and, for an upload, for
 * setCookies, then builds the request and runs it on one shared OkHttpClient. The volatile fields
 * are the state shared between the caller, who may call stop or a setter at any time, and the
 * worker, which reads them.
 */
package com.elvibex.vcs.http;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Asynchronous HTTP requests. Each request runs on a worker thread, which also calls the
 * callback: onStart, then onSuccess (2xx, body parsed by the callback's getInstance; a HEAD has no
 * body and hands on null) or onError (other status, parse or network failure), then onComplete.
 * The request is built on the worker, so setCookies and setOnProgressListener chained on the
 * returned object take part. Cookies set by the response are added to getCookies().
 */
public class HttpUtil {

    /**
     * Every request uses this one client and so shares its connection pool. A read or write that
     * stalls for 60 s fails with an IOException, which reaches onError.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * A cached pool starts a thread whenever none is idle, so requests never queue behind each
     * other. Daemon threads don't keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpUtil");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final Map<String, Object> params;
    private final String filePath;
    private final HttpCallBack<?> callBack;
    /**
     * Written by the caller's thread and read by the worker, hence volatile; addCookies also
     * replaces it from the worker.
     */
    private volatile String cookies;
    private volatile OnProgressListener onProgressListener;
    private volatile Call call;
    private volatile boolean stopped;
    /** The thread that made the request (see awaitCaller). */
    private final Thread caller = Thread.currentThread();
    /** An upload gets its cookies only from the chained setCookies; its worker waits for it briefly. */
    private final CountDownLatch cookiesSet = new CountDownLatch(1);

    private HttpUtil(String url, String method, Map<String, String> headers, Map<String, Object> params,
                     String filePath, String cookies, HttpCallBack<?> callBack) {
        this.url = url;
        // Upper-cased because execute and buildRequest compare against "GET", "HEAD" and "DELETE":
        // "post" becomes "POST", and a null method means GET.
        this.method = method == null ? "GET" : method.toUpperCase();
        this.headers = headers;
        this.params = params;
        this.filePath = filePath;
        this.cookies = cookies;
        this.callBack = callBack;
    }

    /**
     * @param params query parameters for GET/HEAD/DELETE, a form body for the other methods
     * @param method GET, HEAD, POST, PUT, DELETE ...
     */
    public static <T> HttpUtil AsyncRequest(String url, Map<String, String> headers, Map<String, Object> params,
                                            String cookies, String method, HttpCallBack<T> callBack) {
        HttpUtil httpUtil = new HttpUtil(url, method, headers, params, null, cookies, callBack);
        // The worker starts before this returns. awaitCaller and, for uploads, cookiesSet give
        // chained setters time to land before buildRequest reads them.
        httpUtil.start();
        return httpUtil;
    }

    /**
     * Posts the file as the multipart part "file".
     */
    public static HttpUtil AsyncUploadFile(String url, String filePath, Map<String, String> headers,
                                           HttpCallBack<String> callBack) {
        HttpUtil httpUtil = new HttpUtil(url, "POST", headers, null, filePath, null, callBack);
        httpUtil.start();
        return httpUtil;
    }

    public HttpUtil setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        return this;
    }

    public HttpUtil setCookies(String cookies) {
        this.cookies = cookies;
        cookiesSet.countDown();
        return this;
    }

    public String getCookies() {
        return cookies;
    }

    /**
     * Cancels the request: it reports neither success nor error afterwards.
     */
    public void stop() {
        // The flag comes first so that a worker that has not yet reached newCall sees it.
        // Cancelling a running call makes execute fail with an IOException, which the stopped
        // check then swallows.
        stopped = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    private void start() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        // Stopped before the worker began: no callback runs at all, not even onStart or
        // onComplete.
        if (stopped) {
            return;
        }
        awaitCaller();
        if (filePath != null) {
            try {
                // Waits at most 200 ms for setCookies; after a timeout the upload goes out with no
                // Cookie header.
                cookiesSet.await(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        callBack.onStart();
        Request request;
        try {
            // buildRequest throws IllegalArgumentException for a URL OkHttp can't parse, such as
            // one with no scheme. That is reported as code -1, followed by onComplete, with no
            // network traffic.
            request = buildRequest();
        } catch (RuntimeException e) {
            callBack.onError(-1, e.getMessage(), e);
            callBack.onComplete();
            return;
        }
        try {
            // call is published before the stopped check, so a stop from here on can cancel it. A
            // stop before that check ends the worker without onError or onComplete.
            call = CLIENT.newCall(request);
            if (stopped) {
                return;
            }
            Response response = call.execute();
            HttpResponseData data = new HttpResponseData();
            data.code = response.code();
            data.headers = toMap(response.headers());
            addCookies(response.headers("Set-Cookie"));
            // The whole body is read into memory before close returns the connection to the pool;
            // a HEAD answer has no body to read.
            String body = "HEAD".equals(method) ? null : response.body().string();
            response.close();
            if (stopped) {
                return;
            }
            // Only status 200 to 299 counts as success. Any other status reaches onError with the
            // body text as its second argument.
            if (response.isSuccessful()) {
                deliverSuccess(body, data);
            } else {
                callBack.onError(data.code, body, new IOException("HTTP " + data.code + " " + response.message()));
            }
        } catch (IOException e) {
            // Covers timeouts, connection errors and cancellation; after stop nothing is reported.
            if (stopped) {
                return;
            }
            callBack.onError(-1, e.getMessage(), e);
        }
        callBack.onComplete();
    }

    /**
     * A caller may keep the returned object in a field that its callback reads (UploadService keeps
     * its profile request so), so the request waits until the calling thread has moved on from the
     * call: until it waits or blocks, at most 500 ms.
     */
    private void awaitCaller() {
        long end = System.currentTimeMillis() + 500;
        // A caller that sleeps, waits or blocks on a lock is no longer RUNNABLE and releases the
        // request at once. One that stays RUNNABLE delays it by up to 500 ms, polled every
        // millisecond.
        while (caller.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void deliverSuccess(String body, HttpResponseData data) {
        HttpCallBack<T> cb = (HttpCallBack<T>) callBack;
        T content = null;
        if (body != null) {
            try {
                // A parse failure turns a 2xx into onError with the real status: a 200 whose body
                // getInstance rejects gives onError(200, ...) and no onSuccess.
                content = cb.getInstance(body);
            } catch (Exception e) {
                cb.onError(data.code, e.getMessage(), e);
                return;
            }
        }
        cb.onSuccess(content, data);
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        // The cookie header is set after the caller's headers, so it replaces any "Cookie" entry
        // from that map. An empty string sends no cookie header.
        if (cookies != null && cookies.length() > 0) {
            builder.header("Cookie", cookies);
        }
        // An upload ignores method and params: it is always a multipart POST.
        if (filePath != null) {
            File file = new File(filePath);
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), new FileProgressBody(file))
                    .build();
            return builder.url(url).post(body).build();
        }
        // Every other method (POST, PUT, PATCH ...) carries the params as a form body.
        boolean hasBody = !("GET".equals(method) || "HEAD".equals(method) || "DELETE".equals(method));
        if (!hasBody) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                throw new IllegalArgumentException("unexpected url: " + url);
            }
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // Values go through String.valueOf, so {page=1, size=null} adds
                    // "page=1&size=null" after the URL's own query.
                    urlBuilder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
                }
            }
            return builder.url(urlBuilder.build()).method(method, null).build();
        }
        // With no params the form is empty but is still a body, which OkHttp requires for POST and
        // PUT.
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                form.add(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return builder.url(url).method(method, form.build()).build();
    }

    /**
     * Header names are case-insensitive in HTTP, so the map is too.
     */
    private static Map<String, List<String>> toMap(Headers headers) {
        Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.size(); i++) {
            List<String> values = map.get(headers.name(i));
            if (values == null) {
                values = new ArrayList<>();
                map.put(headers.name(i), values);
            }
            values.add(headers.value(i));
        }
        return map;
    }

    private synchronized void addCookies(List<String> setCookies) {
        if (setCookies.isEmpty()) {
            return;
        }
        // Old and new cookies are merged by name: a later value replaces an earlier one but keeps
        // its position. For example, cookies "a=1; b=2" with Set-Cookie "b=3; Path=/" and "c=4"
        // give "a=1; b=3; c=4".
        Map<String, String> jar = new LinkedHashMap<>();
        if (cookies != null) {
            for (String pair : cookies.split(";")) {
                int eq = pair.indexOf('=');
                // Pairs without '=', or with an empty name (eq of 0), are dropped.
                if (eq > 0) {
                    jar.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        for (String setCookie : setCookies) {
            // Only the name=value before the first ';' is kept; attributes such as Path or Expires
            // are discarded.
            String pair = setCookie.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0) {
                jar.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> cookie : jar.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        cookies = sb.toString();
    }

    /**
     * The file as a request body that reports each chunk written to the progress listener.
     */
    private class FileProgressBody extends RequestBody {
        private final File file;

        FileProgressBody(File file) {
            this.file = file;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            // The multipart body needs the length up front. A missing file reports 0 here and then
            // fails in writeTo when it is opened.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = file.length();
            long uploaded = 0;
            Source source = Okio.source(file);
            try {
                Buffer buffer = new Buffer();
                long read;
                // Reads at most 8192 bytes per step. A 20000-byte file reports 8192, 16384 and
                // 20000 bytes, that is 0.4096, 0.8192 and 1.0.
                while ((read = source.read(buffer, 8192)) != -1) {
                    sink.write(buffer, read);
                    uploaded += read;
                    OnProgressListener listener = onProgressListener;
                    // total > 0 avoids a division by zero: an empty file reports no progress.
                    if (listener != null && total > 0) {
                        listener.onProgress(uploaded * 1f / total, uploaded, total);
                    }
                }
            } finally {
                source.close();
            }
        }
    }

    public static class HttpResponseData {
        public int code;
        public Map<String, List<String>> headers;
    }

    public interface OnProgressListener {
        /**
         * progress is uploadedSize / countSize, from 0 to 1, and is called on the worker thread.
         */
        void onProgress(float progress, long uploadedSize, long countSize);
    }
}
