/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no registry serves.
 * Only the members that the app calls; it hands the requests on to OkHttp 3 and runs
 * every callback on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Builder get() {
        return new Builder(false);
    }

    public static Builder postString() {
        return new Builder(true);
    }

    public static void runOnMain(Runnable r) {
        mainHandler.post(r);
    }

    public static class Builder {
        private final boolean post;
        private String url;
        private HttpUrl.Builder params;
        private MediaType mediaType;
        private String content = "";

        Builder(boolean post) {
            this.post = post;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * The url must be set before the first addParams, because the query builder is made from
         * it. The real GetBuilder collects the params and adds them in build, so any order works
         * there.
         */
        public Builder addParams(String key, String value) {
            if (params == null) {
                params = HttpUrl.get(url).newBuilder();
            }
            params.addQueryParameter(key, value);
            return this;
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public RequestCall build() {
            Request.Builder b = new Request.Builder().url(params != null ? params.build().toString() : url);
            if (post) {
                // With no mediaType set, this stub sends a body with no content type. The real
                // postString defaults to plain text in UTF-8.
                b.post(RequestBody.create(mediaType, content));
            }
            return new RequestCall(b.build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public <T> void execute(final Callback<T> callback) {
            final int id = 0;
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, id);
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, code " + response.code());
                        }
                        final T result = callback.parseNetworkResponse(response, id);
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result, id);
                            }
                        });
                    } catch (final Exception e) {
                        onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
