// Stand-in for the mini-app engine's activity transition type (see FadeInAnim); not the vendor's code.
package com.finogeeks.lib.applet.anim;

public abstract class Anim {
}
