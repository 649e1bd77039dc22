// Stand-in for the mini-app engine's result callback (see client/FinAppClient); not the vendor's code.
package com.finogeeks.lib.applet.interfaces;

public interface FinCallback<T> {
    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int status, String info);
}
