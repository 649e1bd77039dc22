/*
 * Writes log lines through android.util.Log under the single tag "LogUtil", with the caller's tag
 * in brackets at the start of the message, after filling "{}" placeholders. Error calls that are
 * given a Context also report to MobclickAgent. While IS_DEBUG is set and a connected socket was
 * given through enableSendDebugInfo, every info and error message is also emitted on the
 * "ANDROID_LOGS" event. IS_DEBUG and mSocket are static state shared by the whole process.
 */
package com.mellenor.tplayer.utils;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import io.socket.client.Socket;

import java.util.regex.Matcher;

public class LogUtil {
    /**
     * Public and mutable; it gates forwarding to the socket only, never the logcat output.
     */
    public static boolean IS_DEBUG;

    private static String TAG = "LogUtil";

    private static Socket mSocket;
    private static String EVENT = "ANDROID_LOGS";

    public static void enableSendDebugInfo(Socket socket){
        mSocket = socket;
        IS_DEBUG = true;
        // Logged after the flag is set, so this message is the first one forwarded when the socket
        // is connected.
        info(TAG,"enableSendDebugInfo socket={}",mSocket);
    }

    public static void disableSendDebugInfo(){
        // The flag is cleared before logging, so this message is not forwarded; the socket
        // reference is kept.
        IS_DEBUG = false;
        info(TAG,"disableSendDebugInfo");
    }

    public static void info(String tag, String msg, Object... args) {
        String realMsg = format(msg, args);
        Log.i(TAG,"["+tag+"] "+realMsg);
        sendDebugInfo(realMsg, false);
    }

    public static void error(String tag, String msg, Object... args) {
        error(tag, null, null, msg, args);
    }

    public static void error(String tag, Context context, String msg, Object... args) {
        error(tag, context, null, msg, args);
    }

    public static void error(String tag, Throwable e, String msg, Object... args) {
        error(tag, null, e, msg, args);
    }

    public static void error(String tag, Context context, Throwable e, String msg, Object... args) {
        String realMsg = format(msg, args);
        if(e!=null){
            // Only the exception's message is appended, so a null message reads "exception=null"
            // and the stack trace is not logged.
            realMsg = realMsg+" exception="+e.getMessage();
        }

        Log.e(TAG,"["+tag+"] "+realMsg);

        if(context != null){
            if(e!=null){
                // A Throwable is reported in preference to the text; without a Context nothing is
                // reported.
                MobclickAgent.reportError(context, e);
            }else{
                MobclickAgent.reportError(context, realMsg);
            }
        }
        sendDebugInfo(realMsg, true);
    }

    private static void sendDebugInfo(String info, boolean isError){
        if(IS_DEBUG){
            // Messages sent while the socket is null or disconnected are dropped, not queued.
            if(mSocket!=null && mSocket.connected()){
                if(isError){
                    mSocket.emit(EVENT,"【ERROR】"+info);
                }else{
                    mSocket.emit(EVENT,info);
                }
            }
        }
    }

    /**
     * Each argument replaces the first remaining "{}", e.g. ("a={} b={}", 1, 2) gives "a=1 b=2".
     * Extra placeholders stay as they are. Arguments are copied as they are, '$' and '\' included.
     */
    private static String format(String msg, Object... args) {
        if(args != null && args.length > 0){
            for (int i = 0; i < args.length; i++) {
                msg = msg.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(args[i])));
            }
        }

        return msg;
    }


}
