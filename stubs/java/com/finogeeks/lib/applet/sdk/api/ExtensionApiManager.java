// Stand-in for the mini-app engine's extension API manager: keeps the registered APIs (one per
// api name, the latest wins); callApi plays the mini-app's side and calls one by name; not the
// vendor's code.
package com.finogeeks.lib.applet.sdk.api;

import com.finogeeks.lib.applet.api.AbsApi;
import com.finogeeks.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExtensionApiManager {

    private final Map<String, AbsApi> apis = new LinkedHashMap<>();

    public synchronized void registerApi(AbsApi api) {
        for (String name : api.apis()) {
            apis.put(name, api);
        }
    }

    /**
     * Stand-in only: what a running mini-app does when it calls an extension API. An unknown
     * event fails.
     */
    public void callApi(String event, JSONObject param, ICallback callback) {
        AbsApi api;
        synchronized (this) {
            api = apis.get(event);
        }
        if (api == null) {
            callback.onFail();
            return;
        }
        api.invoke(event, param, callback);
    }
}
