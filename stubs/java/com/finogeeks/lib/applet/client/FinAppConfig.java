// Stand-in for the mini-app engine's configuration: plain, the stand-in engine needs no settings; not the vendor's code.
package com.finogeeks.lib.applet.client;

public class FinAppConfig {
}
