// Stand-in for the mini-app engine's client: a plain engine that records what it is asked to do
// (see sdk/api/AppletApiManager and ExtensionApiManager); no mini-app runs; not the vendor's code.
package com.finogeeks.lib.applet.client;

import android.app.Application;
import android.content.Context;

import com.finogeeks.lib.applet.interfaces.FinCallback;
import com.finogeeks.lib.applet.sdk.api.AppletApiManager;
import com.finogeeks.lib.applet.sdk.api.ExtensionApiManager;

public final class FinAppClient {
    public static final FinAppClient INSTANCE = new FinAppClient();

    private final AppletApiManager appletApiManager = new AppletApiManager();
    private final ExtensionApiManager extensionApiManager = new ExtensionApiManager();
    private boolean initialized;

    private FinAppClient() {
    }

    public void init(Application application, FinAppConfig config, FinCallback<Object> callback) {
        if (application == null || config == null) {
            callback.onError(-1, "application and config are required");
            return;
        }
        initialized = true;
        callback.onSuccess(null);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The stand-in has no X5 web engine.
     */
    public boolean isX5InitFinished(Context context) {
        return false;
    }

    public AppletApiManager getAppletApiManager() {
        return appletApiManager;
    }

    public ExtensionApiManager getExtensionApiManager() {
        return extensionApiManager;
    }
}
