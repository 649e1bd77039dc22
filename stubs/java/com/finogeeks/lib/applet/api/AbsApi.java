// Stand-in for the mini-app engine's extension API base: a mini-app calls one of apis() by name
// and the engine hands it to invoke (see sdk/api/ExtensionApiManager); not the vendor's code.
package com.finogeeks.lib.applet.api;

import com.finogeeks.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public abstract class AbsApi {

    public abstract String[] apis();

    public abstract void invoke(String event, JSONObject param, ICallback callback);
}
