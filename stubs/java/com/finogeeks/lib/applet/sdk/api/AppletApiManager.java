// Stand-in for the mini-app engine's applet manager: records the applets started, the closes and
// clears and the custom events sent, for tests to read; no mini-app runs; not the vendor's code.
package com.finogeeks.lib.applet.sdk.api;

import android.content.Context;

import com.finogeeks.lib.applet.anim.Anim;
import com.finogeeks.lib.applet.interfaces.FinCallback;
import com.finogeeks.lib.applet.sdk.api.request.IFinAppletRequest;

import java.util.ArrayList;
import java.util.List;

public class AppletApiManager {

    public static final class SentEvent {
        private final String appId;
        private final String params;

        SentEvent(String appId, String params) {
            this.appId = appId;
            this.params = params;
        }

        public String getAppId() {
            return appId;
        }

        public String getParams() {
            return params;
        }
    }

    private final List<IFinAppletRequest> startedRequests = new ArrayList<>();
    private final List<SentEvent> sentEvents = new ArrayList<>();
    private int closeCount;
    private int clearCount;

    public synchronized void startApplet(Context context, IFinAppletRequest request, FinCallback<String> callback) {
        if (request == null || request.getAppId() == null || request.getAppId().isEmpty()) {
            callback.onError(-1, "appId is empty");
            return;
        }
        startedRequests.add(request);
        callback.onSuccess(request.getAppId());
    }

    /**
     * Closes every open applet (none run here).
     */
    public synchronized void closeApplets() {
        closeCount++;
    }

    /**
     * Closes every open applet and drops them (none run here).
     */
    public synchronized void clearApplets() {
        clearCount++;
    }

    public void setActivityTransitionAnim(Anim anim) {
    }

    public synchronized void sendCustomEvent(String appId, String params) {
        sentEvents.add(new SentEvent(appId, params));
    }

    public synchronized List<IFinAppletRequest> getStartedRequests() {
        return new ArrayList<>(startedRequests);
    }

    public synchronized List<SentEvent> getSentEvents() {
        return new ArrayList<>(sentEvents);
    }

    public synchronized int getCloseCount() {
        return closeCount;
    }

    public synchronized int getClearCount() {
        return clearCount;
    }

}
