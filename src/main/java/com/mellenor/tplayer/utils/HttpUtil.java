/*
 * Sends HTTP requests asynchronously with OkHttp and passes the results to the caller's onResponse
 * and onFailure implementations. Each public method builds its own client through
 * createOkHttpClient, which uses the application's HTTPDNS resolver when
 * Constants.IS_ENABLE_HTTPDNS is set and a service is available, and plain DNS otherwise, with
 * 10-second timeouts either way. The callbacks run on OkHttp's background threads, not the main
 * thread; loadImage is the exception and posts its bytes to the application's Handler as a Message
 * instead of calling back. Every response path closes the response in a finally block, after the
 * handler has returned.
 */
package com.mellenor.tplayer.utils;

import android.os.Message;

import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.components.httpdns.OkHttpDns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpUtil {
    private static final String TAG = "HttpUtil";

    /**
     * The type of obj depends on the method: post passes a JSONObject, or the raw String when the
     * body is not JSON; downloadFile passes the ResponseBody; openStreamAsync passes a Boolean
     * with a null call.
     */
    public interface onResponse{
        void handleResponse(Call call, Object obj);
    }

    /**
     * Receives the IOException that OkHttp reports for connection, timeout or cancellation
     * failures; errors found later, while reading a body, do not reach it.
     */
    public interface onFailure{
        void handleFailure(Call call, IOException e);
    }

    /**
     * Sends the map as a form-encoded POST; map and both handlers must be non-null, and an empty
     * map sends an empty form.
     */
    public static void post(String url, Map<String, ?> map, onResponse onResponseImpl, onFailure onFailureImpl) {
        FormBody.Builder builder = new FormBody.Builder();

        for(String key: map.keySet()){
            // String.valueOf turns a null value into the text "null"; fields are added in the
            // order that the map's key set iterates.
            builder.add(key, String.valueOf(map.get(key)));
        }

        // Each call gets a fresh client, so no connection pool is shared between requests.
        OkHttpClient okHttpClient = createOkHttpClient();

        FormBody body = builder.build();
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.error(TAG, e, "HttpUtil onFailure url={}", url);
                onFailureImpl.handleFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Starting with "" means a failed body read still gives the handler a String, the
                // empty one, because jsonObject stays null.
                String responseStr = "";
                JSONObject jsonObject = null;
                try {
                    responseStr = response.body().string();
                    // A leading byte order mark is dropped because JSONObject would refuse to
                    // parse text that starts with it.
                    if(responseStr.startsWith("\uFEFF")){
                        responseStr = responseStr.substring(1);
                    }
                    // The HTTP status is not checked, so an error response with a JSON body
                    // reaches the handler just like a success.
                    jsonObject = new JSONObject(responseStr);
                    LogUtil.info(TAG,"Post onResponse url={},json:"+jsonObject.toString(),url);
                    onResponseImpl.handleResponse(call, jsonObject);
                } catch (Exception e) {
                    LogUtil.error(TAG, e,"Post onResponse ERROR url={},string={}", url,responseStr);
                    // The text goes to the handler only when it is not JSON, not when the handler
                    // itself threw.
                    if (jsonObject == null) {
                        onResponseImpl.handleResponse(call, responseStr);
                    }
                }finally {
                    try {
                        // Closing in finally releases the connection even when parsing or the
                        // handler throws.
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Delivers the body bytes as a Message with what = responseWhat on the application's Handler;
     * a body that fails to read is only logged, and onFailureImpl is not called for it.
     */
    public static void loadImage(String url, final int responseWhat, final onFailure onFailureImpl) {
        OkHttpClient okHttpClient = createOkHttpClient();

        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailureImpl.handleFailure(call, e);
                LogUtil.error(TAG, e,"ImageUrl Load Error url="+url+ " " +e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    byte[] imageBytes = response.body().bytes();
                    // Message.obtain takes a Message from Android's pool instead of allocating a
                    // new one.
                    Message message = Message.obtain();
                    message.what = responseWhat;
                    message.obj = imageBytes;
                    MellenorApplication.getHandler().sendMessage(message);
                    LogUtil.info(TAG,"ImageUrl Load Success url="+url);
                }catch (Exception e){
                    LogUtil.error(TAG, e,"ImageUrl Load error url={}", url);
                }finally {
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The handler receives the live ResponseBody, which is closed as soon as handleResponse
     * returns, so it must read the body before returning.
     */
    public static void downloadFile(String url, onResponse onResponseImpl, onFailure onFailureImpl){
        OkHttpClient okHttpClient = createOkHttpClient();

        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailureImpl.handleFailure(call, e);
                LogUtil.error(TAG,e,"downloadFile Load Error url="+url+ " " +e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.info(TAG,"downloadFile success url={}",url);

                try{
                    // An exception from the handler is printed and swallowed, and the response is
                    // still closed.
                    onResponseImpl.handleResponse(call, response.body());
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Drains the body into file, or reads and discards it when file is null. Reports true on
     * completion and false on a network, read or write failure, always with a null call.
     */
    public static void openStreamAsync(String url, onResponse onResponseImpl, File file){
        OkHttpClient okHttpClient = createOkHttpClient();

        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reports false; no IOException is passed on.
                onResponseImpl.handleResponse(null, false);
                LogUtil.error(TAG,"openStreamAsync onFailure url={}",url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[1024];
                // len starts at 0, so a failure before the first read leaves it different from -1
                // and false is reported.
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // FileOutputStream truncates an existing file before the new bytes are
                    // written.
                    fos = file==null ? null : new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        if(fos != null)
                            fos.write(buf, 0, len);
                    }
                    LogUtil.info(TAG, "openStreamAsync onResponse=true url={}", url);
                    onResponseImpl.handleResponse(null, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    // len is -1 only once the body was read through, and then true was reported.
                    if (len != -1) {
                        onResponseImpl.handleResponse(null, false);
                    }
                } finally {
                    try {
                        if (is != null){
                            is.close();
                        }
                        if (fos != null){
                            fos.close();
                        }
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds a client with the HTTPDNS resolver when the flag is on and the service exists; in
     * every other case it builds a client with the system DNS and the same timeouts.
     */
    private static OkHttpClient createOkHttpClient() {
        OkHttpClient okHttpClient = null;
        if(Constants.IS_ENABLE_HTTPDNS){
            HttpDnsService httpdns = MellenorApplication.getHttpDnsService();
            if(httpdns != null){
                LogUtil.info(TAG,"createOkHttpClient with httpdns");
                okHttpClient = new OkHttpClient.Builder()
                        .dns(OkHttpDns.getInstance(httpdns))
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();
            }
        }
        // Taken when HTTPDNS is disabled or getHttpDnsService returned null.
        if(okHttpClient == null){
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        }

        return okHttpClient;
    }
}
