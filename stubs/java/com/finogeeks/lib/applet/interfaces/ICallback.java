// Stand-in for the mini-app engine's extension-API reply callback (see api/AbsApi); not the vendor's code.
package com.finogeeks.lib.applet.interfaces;

import org.json.JSONObject;

public interface ICallback {
    void onSuccess(JSONObject data);

    void onFail();
}
