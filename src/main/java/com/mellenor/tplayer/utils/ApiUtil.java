/*
 * Each method posts a parameter map to one endpoint under API_HOST through HttpUtil and returns
 * nothing. Login and playlist outcomes reach the rest of the app as handler messages with the
 * payload in obj. Screen info goes to a callback supplied by the caller. unbind and
 * updateResolution only log, through the shared post helper. Every request sends its identifier
 * under the hwCode parameter name.
 */
package com.mellenor.tplayer.utils;

import com.mellenor.tplayer.MellenorApplication;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 服务端接口，结果通过 MellenorApplication 的 handler 发送
 */
public class ApiUtil {
    private static final String TAG = "ApiUtil";

    private static final String API_HOST = "https://www.player-service.example/mapi/touping/";

    /**
     * 绑定成功：静默 1111 / 否则 1101，obj 为 token；失败：1112 / 1102
     */
    public static void loginByhwCode(final String hwCode, final boolean isSilence) {
        // Example: a silent login that succeeds posts 1111 with the token; a visible one that
        // fails posts 1102.
        final int succ = isSilence ? 1111 : 1101;
        final int fail = isSilence ? 1112 : 1102;
        Map<String, Object> params = new HashMap<>();
        params.put("hwCode", hwCode);
        HttpUtil.post(API_HOST + "loginByhwCode", params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(Call call, Object response) {
                // Success needs a JSON object whose code is 1; a missing code reads as 0 and
                // fails, and a missing params field gives an empty token.
                if (response instanceof JSONObject && ((JSONObject) response).optInt("code", 0) == 1) {
                    String token = ((JSONObject) response).optString("params", "");
                    MellenorApplication.sendMessage(succ, 0L, token);
                    LogUtil.info(TAG, "loginByhwCode success hwCode={} token={}", hwCode, token);
                } else {
                    // On failure the raw response goes along as obj, whatever type HttpUtil
                    // delivered.
                    MellenorApplication.sendMessage(fail, 0L, response);
                    LogUtil.info(TAG, "loginByhwCode fail hwCode={}", hwCode);
                }
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(Call call, IOException e) {
                // e.getMessage() can be null, so obj may be null here; loadPlayList instead wraps
                // the message in String.valueOf.
                MellenorApplication.sendMessage(fail, 0L, e.getMessage());
                LogUtil.error(TAG, e, "loginByhwCode failure hwCode={}", hwCode);
            }
        });
    }

    /**
     * JSON 回复：1401，obj 为回复的 JSONObject；网络失败或非 JSON：1402
     */
    public static void loadPlayList(final String token) {
        Map<String, Object> params = new HashMap<>();
        // The token is sent under the hwCode parameter name, as in every call below.
        params.put("hwCode", token);
        HttpUtil.post(API_HOST + "getPlayList", params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(Call call, Object response) {
                if (response instanceof JSONObject) {
                    MellenorApplication.sendMessage(1401, 0L, response);
                } else {
                    // String.valueOf turns a null response into the text "null", so obj is never
                    // null for 1402.
                    MellenorApplication.sendMessage(1402, 0L, String.valueOf(response));
                    LogUtil.error(TAG, "loadPlayList not json token={}", token);
                }
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(Call call, IOException e) {
                MellenorApplication.sendMessage(1402, 0L, String.valueOf(e.getMessage()));
                LogUtil.error(TAG, e, "loadPlayList failure token={}", token);
            }
        });
    }

    public static void getScreenInfoFromClient(final String token, HttpUtil.onResponse onResponse) {
        Map<String, Object> params = new HashMap<>();
        params.put("hwCode", token);
        // Only failure is handled here: it is logged, and the caller's callback is not invoked.
        HttpUtil.post(API_HOST + "getScreenInfo", params, onResponse, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(Call call, IOException e) {
                LogUtil.error(TAG, e, "getScreenInfoFromClient failure token={}", token);
            }
        });
    }

    public static void unbind(final String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("hwCode", token);
        post("unbind", params);
    }

    public static void updateResolution(final String token, int width, int height) {
        Map<String, Object> params = new HashMap<>();
        params.put("hwCode", token);
        params.put("width", width);
        params.put("height", height);
        post("updateResolution", params);
    }

    /**
     * Shared helper for the calls whose results nobody reads: response and failure are only
     * logged, tagged with the endpoint name.
     */
    private static void post(final String api, Map<String, Object> params) {
        HttpUtil.post(API_HOST + api, params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(Call call, Object response) {
                LogUtil.info(TAG, "{} response={}", api, response);
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(Call call, IOException e) {
                LogUtil.error(TAG, e, "{} failure", api);
            }
        });
    }
}
