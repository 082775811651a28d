/*
 * Wraps one shared OkHttpClient for asynchronous GET, JSON POST and form POST requests. request
 * picks the method by a type code, and each builder enqueues the call on OkHttp's threads. The
 * response or failure then goes to deliverSuccess or deliverError, which post to the
 * ResultCallback on the main thread through mainHandler. POST paths are relative and get a fixed
 * server base as prefix, while GET takes a full URL. parseResponse reads the server's flag/msg
 * envelope and is applied only to form POST results.
 */
package cn.edu.galtanex.peric_lock.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装okhttp
 */

public class OkHttpUtils {
    /**
     * Filled once during class initialization by createInstance, so every caller shares one client
     * and one main-thread handler.
     */
    public static volatile OkHttpUtils instance = createInstance();
    private Handler mainHandler;
    private OkHttpClient client;

    /**
     * Runs only from the static initializer, while instance still holds its default null, so it
     * always constructs the object; the local variable starts null, so the inner check passes as
     * well.
     */
    private static OkHttpUtils createInstance() {
        if (instance == null) {
            OkHttpUtils clientManage = null;
            synchronized (OkHttpUtils.class) {
                if (clientManage == null) {
                    clientManage = new OkHttpUtils();
                    instance = clientManage;
                }
            }
        }
        return instance;
    }

    private OkHttpUtils() {
        // Connects time out after 10 s, and reads and writes after 20 s; a timeout reaches
        // onFailure as an IOException.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        // Bound to the main Looper, so callbacks run on the UI thread whatever thread OkHttp used.
        mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * 定义回调接口
     *
     * @param <T>
     */
    public interface ResultCallback<T> {
        /**
         * Called on the main thread through deliverSuccess or deliverError; if a request cannot be
         * built, neither method is called.
         */
        void onSuccess(T response);

        void onError(String errMsg);
    }

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MARKDOWN_TYPE = MediaType.parse("text/x-markdown; charset=utf-8");

    /**
     * 处理服务器的response并返回结果
     *
     * @param params 服务器返回的json字符串
     * @return 成功返回"success"，失败返回服务器的msg，否则返回null
     */
    public static String parseResponse(String params) {
        // Expects an object with a "flag" field whose string form is an integer, and flag 1
        // returns "success". Otherwise "msg" is returned, so {"flag":"0","msg":"busy"} gives
        // "busy". A missing flag, a failure without msg, or malformed JSON gives null, and a
        // non-numeric flag throws NumberFormatException, which is not caught here.
        LogUtil.logDebug("OkHttpUtils", "parseResponse");
        try {
            LogUtil.logDebug("OkHttpUtils", "result" + params);
            JSONObject customJson = new JSONObject(params);
            LogUtil.logDebug("OkHttpUtils", "customJson:  " + customJson);
            if (!customJson.isNull("flag")) {
                if (1 == Integer.parseInt(customJson.getString("flag"))) {
                    if (!customJson.isNull("obj")) {
                        // obj must be a JSON object: any other non-null value makes getJSONObject
                        // throw, and the method then returns null instead of "success".
                        JSONObject jsonObject = new JSONObject(params).getJSONObject("obj");
                        LogUtil.logDebug("OkHttpUtils", "jsonObject" + jsonObject);
                        return "success";
                    }
                    return "success";
                } else {
                    if (!customJson.isNull("msg")) {
                        String msg = customJson.getString("msg");
                        LogUtil.logDebug("OkHttpUtils", "onMessage: " + msg);
                        return msg;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 一般的请求共有几种：0 Get，1 Post json，2 Post表单
     */
    public <T> Call request(String url, int type, HashMap<String, Object> params, ResultCallback<T> callback) {
        // Type 0 ignores params, and any type other than 0, 1 or 2 sends nothing and returns null.
        // The returned Call can be cancelled and is null when the request could not be built.
        Call call = null;
        switch (type) {
            case 0:
                call = getAsync(url, callback);
                break;
            case 1:
                call = postAsync(url, params, callback);
                break;

            case 2:
                call = postForm(url, params, callback);
                break;
        }
        return call;
    }

    /**
     * Get异步请求
     */
    private <T> Call getAsync(String url, final ResultCallback<T> callback) {
        Request request;
        Call mCall = null;
        try {
            // Uses url exactly as given, so it must be absolute; an invalid URL is caught below,
            // returns null and never reaches the callback.
            request = new Request.Builder()
                    .url(url)
                    .build();
            mCall = client.newCall(request);

            mCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    deliverError("访问失败", callback);
                    LogUtil.logError("OkHttpUtils", e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String string = response.body().string();
                        LogUtil.logVerbose("OkHttpUtils", "response ----->" + string);
                        // The raw body string is cast to T without a check, so callers must use
                        // String as T, or a ClassCastException occurs when onSuccess runs.
                        deliverSuccess((T) string, callback);
                    } else {
                        // Non-2xx responses close the body before reporting, which releases the
                        // connection.
                        response.close();
                        deliverError("服务器错误", callback);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.logError("OkHttpUtils", e.toString());
            mCall = null;
        }
        return mCall;
    }

    /**
     * Post异步请求
     */
    private <T> Call postAsync(String url, HashMap<String, Object> params, final ResultCallback<T> callback) {
        Request request;
        Call mCall = null;
        try {
            // Serialises params with mapToJson, adds the server base and a slash in front of url,
            // and sends the result as a JSON body. A first network failure is retried once after
            // 200 ms, and only the retry's outcome reaches the callback.
            String paramsJson = mapToJson(params);
            LogUtil.logVerbose("OkHttpUtils", "requestPostByAsyn: params" + paramsJson);
            RequestBody body = RequestBody.create(JSON_TYPE,paramsJson);
            //生成完整的请求地址
            url = String.format("%s/%s", "http://lockserver.example:8088/LockService", url);
            LogUtil.logVerbose("OkHttpUtils", "requestPostByAsyn: params" + url);
            LogUtil.logVerbose("OkHttpUtils", "requestPostByAsyn: body" + body.contentLength());
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            mCall = client.newCall(request);
            mCall.enqueue(new Callback() {
                // Each request counts its own retry.
                private int retryCount;

                // retryCount belongs to this Callback instance, so it starts at 0 for each
                // request. The sleep blocks the OkHttp callback thread for 200 ms, and then a copy
                // of the same request is enqueued with a fresh Callback that reports failure
                // directly.
                @Override
                public void onFailure(Call call, IOException e) {
                    if (retryCount < 1) {
                        retryCount++;
                        Log.e("OkHttpUtils", "进入网路第一次连接失败");
                        try {
                            //让线程睡眠200毫秒后重试
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        client.newCall(call.request()).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                deliverError("访问失败", callback);
                                Log.e("OkHttpUtils", "onFailure:第二次连接依然失败");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String string = response.body().string();
                                    LogUtil.logVerbose("OkHttpUtils", "response ----->" + string);
                                    deliverSuccess((T) string, callback);
                                } else {
                                    response.close();
                                    deliverError("服务器错误", callback);
                                }
                            }
                        });
                    } else {
                        deliverError("访问失败", callback);
                    }
                    // Logged on every entry, including the first failure that triggers the retry.
                    LogUtil.logError("OkHttpUtils", "onFailure:  失败原因" + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i("OkHttpUtils", "onResponse："
                            + "线程threadID == " + Thread.currentThread().getId()
                            + ",threadName == " + Thread.currentThread().getName());
                    if (response.isSuccessful()) {

                        // As with GET, the body is passed on raw and cast to T, not run through
                        // parseResponse.
                        String string = response.body().string();
                        LogUtil.logVerbose("OkHttpUtils", "response ----->" + string);
                        deliverSuccess((T) string, callback);
                    } else {
                        response.close();
                        deliverError("服务器错误", callback);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.logError("OkHttpUtils", "requestPostByAsyn:" + e.toString());
            mCall = null;
        }
        return mCall;
    }

    /**
     * Post表单异步请求
     */
    private <T> Call postForm(String url, HashMap<String, Object> params, final ResultCallback<T> callback) {
        FormBody formBody;
        Call mCall = null;
        Request request;
        try {
            //初始化FormBody,builder
            FormBody.Builder builder = new FormBody.Builder();
            for (String key : params.keySet()) {
                // Each value must be a String; another type throws ClassCastException here, which
                // the outer catch turns into a null Call with no callback.
                builder.add(key, (String) params.get(key));
            }
            formBody = builder.build();
            //生成url请求地址
            url = String.format("%s/%s", "http://lockserver.example:8088/LockService", url);
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            mCall = client.newCall(request);
            mCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    deliverError("访问失败", callback);
                    LogUtil.logError("OkHttpUtils", e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String string = response.body().string();
                        LogUtil.logVerbose("OkHttpUtils", "response ----->" + string);
                        // Unlike the other paths, the callback gets the parsed outcome: "success",
                        // the server's msg, or null when the envelope is not recognised.
                        deliverSuccess((T) parseResponse(string), callback);
                    } else {
                        response.close();
                        deliverError("服务器错误", callback);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.logError("OkHttpUtils", e.toString());
            mCall = null;
        }
        return mCall;
    }

    /**
     * 把参数转换为json字符串
     *
     * @param params 请求参数
     * @return json字符串
     */
    public static String mapToJson(HashMap<String, Object> params) {
        // Builds the text by concatenation, with single-quoted keys and string values and other
        // values in their string form, so {name="a", n=3} gives {'name':'a','n':3}, in HashMap
        // order.
        String json_string = "{";
        for (Map.Entry<String, Object> param : params.entrySet()) {
            json_string += "'" + param.getKey() + "':";
            if (param.getValue() instanceof String) {
                json_string += "'" + param.getValue() + "',";
            } else {
                json_string += param.getValue() + ",";
            }
        }
        // Removes the comma after the last pair; an empty map has no comma, so lastIndexOf gives
        // -1 and the result is "{}".
        int i = json_string.lastIndexOf(",");
        if (i > 0) {
            json_string = json_string.substring(0, i);
        }
        json_string += "}";
        return json_string;
    }


    /**
     * 成功请求
     *
     * @param object
     * @param callback
     * @param <T>
     */
    private <T> void deliverSuccess(final T object, final ResultCallback<T> callback) {

        // Posts to mainHandler so onSuccess runs on the main thread; a null callback drops the
        // result without notice.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }
        });
    }

    /**
     * 失败请求
     *
     * @param error
     * @param callback
     * @param <T>
     */
    private <T> void deliverError(final String error, final ResultCallback<T> callback) {

        // Same as deliverSuccess, but calls onError with the fixed message the caller chose.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });

    }
}
