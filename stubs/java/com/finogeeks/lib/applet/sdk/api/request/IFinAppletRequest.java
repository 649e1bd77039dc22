// Stand-in for the mini-app engine's start request (the Java shape of its Kotlin companion
// factory): holds the appId and start params; not the vendor's code.
package com.finogeeks.lib.applet.sdk.api.request;

import java.util.Map;

public class IFinAppletRequest {
    public static final Companion Companion = new Companion();

    public enum ProcessMode {
        SINGLE, MULTI
    }

    public enum TaskMode {
        SINGLE, MULTI
    }

    public static final class Companion {
        private Companion() {
        }

        public IFinAppletRequest fromAppId(String appId) {
            return new IFinAppletRequest(appId);
        }
    }

    private final String appId;
    private Map<String, String> startParams;

    private IFinAppletRequest(String appId) {
        this.appId = appId;
    }

    public IFinAppletRequest setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
        return this;
    }

    public IFinAppletRequest setProcessMode(ProcessMode processMode) {
        return this;
    }

    public IFinAppletRequest setTaskMode(TaskMode taskMode) {
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }
}
