/*
 * Opens a server-sent event stream with OkHttp and relays its callbacks to an OnSseListener.
 * initSse turns the params JSON into request headers and the data JSON into either GET query
 * parameters or a POST JSON body. It then builds a client with a 6-second connect timeout and
 * 10-minute read and write timeouts and starts the EventSource, whose callbacks arrive
 * asynchronously. Setup exceptions are logged and reported through onFailure instead of being
 * thrown.
 */
package io.dcloud.ptgRelease.sse;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

class SseManger {
    /**
     * Returns right after starting the connection; results arrive only through onSseListener,
     * which may be null because every callback checks it first.
     */
    public static void initSse(String url, int requestMethod, String params, String data, OnSseListener onSseListener) {
        Log.e("TAG", "initSse: params-------->url" + url);

        try {
            Request.Builder builder = new Request.Builder();
            // params 为请求头的 JSON
            if (params != null && !params.isEmpty()) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                // params must be a flat JSON object, e.g. {"Authorization":"x"} adds one header;
                // malformed JSON throws and ends in the catch below.
                HashMap<String, String> paramsMap = new Gson().fromJson(params, type);
                for (Map.Entry<String, String> header : paramsMap.entrySet()) {
                    Log.e("TAG", "initSse: ------->params:--->" + header.getKey());
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
            Request request;
            if (data != null && !data.isEmpty()) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                // data is parsed as a map on both branches, so even a POST body must be a flat
                // JSON object or the request fails before it is sent.
                HashMap<String, String> dataHashMap = new Gson().fromJson(data, type);
                // requestMethod 为 0 时以 GET 查询参数发送，否则以 JSON 体 POST
                if (requestMethod == 0) {
                    // Builds the query string. A URL without "?" gets "?k=v", and one with "?"
                    // gets "&k=v" unless it already ends with "&". For example, "/s?a=1" with
                    // {b:"2"} becomes "/s?a=1&b=2". The parameter order follows HashMap iteration
                    // order, and keys and values are URL-encoded as UTF-8.
                    Iterator<Map.Entry<String, String>> iterator =dataHashMap.entrySet().iterator();
                    StringBuilder urlBuilder = new StringBuilder(url);
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> nextEntry = iterator.next();
                        // String.valueOf turns a JSON null value into the text "null" before
                        // encoding.
                        String pair = URLEncoder.encode(nextEntry.getKey(), "UTF-8") + "="
                                + URLEncoder.encode(String.valueOf(nextEntry.getValue()), "UTF-8");
                        if (urlBuilder.toString().contains("?")) {
                            if (urlBuilder.lastIndexOf("&") == (urlBuilder.length() - 1)) {
                                urlBuilder.append(pair);
                            } else {
                                urlBuilder.append("&").append(pair);
                            }
                        } else {
                            urlBuilder.append("?").append(pair);
                        }
                    }
                    request = builder.url(urlBuilder.toString()).build();
                } else {
                    // The body is the original data string, not the parsed map, so its field order
                    // and spacing are kept.
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
                    request = builder.url(url).post(requestBody).build();
                }
            } else {
                // Without data the request is a plain GET that carries only the headers.
                request = builder.url(url).build();
            }
            HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
            logInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            // The long read timeout lets the stream sit idle between events; a gap of more than 10
            // minutes with no data ends it through onFailure.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.MINUTES)
                    .writeTimeout(10, TimeUnit.MINUTES)
                    .build();

            EventSource.Factory factory = EventSources.createFactory(okHttpClient);
            // newEventSource connects right away, and the returned EventSource is not kept, so the
            // stream ends only on server close, failure or timeout.
            factory.newEventSource(request, new EventSourceListener() {



                @Override
                public void onClosed(EventSource eventSource) {
                    super.onClosed(eventSource);
                    if (onSseListener != null) {
                        onSseListener.onClosed();
                    }
                }

                @Override
                public void onEvent(EventSource eventSource, String id, String type, String data) {
                    super.onEvent(eventSource, id, type, data);
                    Log.e("TAG", "onEvent: " + data);
                    if (onSseListener != null) {
                        onSseListener.onEvent(id, type, data);
                    }
                }

                @Override
                public void onFailure(EventSource eventSource, Throwable t, Response response) {
                    super.onFailure(eventSource, t, response);
                    Log.e("TEST", "onFailure: ");
                    if (onSseListener != null) {
                        // OkHttp can pass a null Throwable, for instance for an unsuccessful
                        // response, and the listener then gets an empty string.
                        String desc = "";
                        if (t != null) {
                            desc = t.getLocalizedMessage();
                        }
                        onSseListener.onFailure(desc);
                    }
                }

                @Override
                public void onOpen(EventSource eventSource, Response response) {
                    super.onOpen(eventSource, response);
                    // Logs the names of the request's headers as a JSON array.
                    Log.e("TAG", "onOpen: ------->" + new Gson().toJson(eventSource.request().headers().names()));
                    if (onSseListener != null) {
                        onSseListener.onOpen();
                    }
                }
            });
        } catch (Exception e) {
            // Catches Gson parse errors, encoding errors and invalid URLs rejected by the builder,
            // and reports them through onFailure.
            Log.e("TAG", "initSse: 请求失败------->", e);

            if (onSseListener != null) {
                onSseListener.onFailure(e.getLocalizedMessage());
            }
        }




    }


}
