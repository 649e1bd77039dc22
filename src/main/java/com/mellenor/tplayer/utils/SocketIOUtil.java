/*
 * Reads the "type" and "param" string fields from Socket.IO payloads that hold JSON text.
 */
package com.mellenor.tplayer.utils;

import android.util.Log;

import org.json.JSONObject;

public class SocketIOUtil {

    public static String getType(Object args){
        // Calls toString on args, so a null argument throws a NullPointerException that is not
        // caught here.
        return getType(args.toString());
    }

    public static String getParam(Object args){
        return getParam(args.toString());
    }

    public static String getType(String args){
        try {
            JSONObject jsonObject = new JSONObject(args);
            // Returns "" when the key is missing; text that is not valid JSON also returns ""
            // through the catch.
            return jsonObject.optString("type", "");
        } catch (Exception e) {
            Log.e("SocketIO","json type format error");
            return "";
        }
    }

    public static String getParam(String args){
        try {
            JSONObject jsonObject = new JSONObject(args);
            return jsonObject.optString("param", "");
        } catch (Exception e) {
            Log.e("SocketIO","json param format error");
            return "";
        }
    }


}
