/*
 * Reads and writes string values in one private SharedPreferences file, using "" as the default
 * when a key is absent.
 */
package com.mellenor.tplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All keys share one private preferences file named "MELLENOR".
 */
public class SpUtil {
    private static final String SPFILE = "MELLENOR";

    /**
     * Key names offered for callers; the methods accept any key.
     */
    public static final String PERMISSION_STATE = "permission_state";
    public static final String PRIVACY_STATE = "privacy_state";
    public static final String TOKEN = "token";

    public static String get(Context context, String key){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SPFILE, Context.MODE_PRIVATE);
        // A missing key returns "", so an absent key cannot be told apart from one stored as "".
        return sharedPreferences.getString(key,"");
    }

    public static String get(Context context, String key, String default_value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SPFILE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key,default_value);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background; errors
     * are only printed.
     */
    public static void set(Context context,String key, String value){
        try{
            SharedPreferences sharedPreferences = context.getSharedPreferences(SPFILE, Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(key,value).apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setNotExits(Context context,String key, String value){
        try{
            // An existing value of "" counts as absent and is overwritten; any other stored value
            // is kept.
            if("".equals(get(context, key))){
                SharedPreferences sharedPreferences = context.getSharedPreferences(SPFILE, Context.MODE_PRIVATE);
                sharedPreferences.edit().putString(key,value).apply();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
