// Stand-in for the mini-app engine's fade-in transition; the stand-in engine only records it; not the vendor's code.
package com.finogeeks.lib.applet.anim;

public final class FadeInAnim extends Anim {
    public static final FadeInAnim INSTANCE = new FadeInAnim();

    private FadeInAnim() {
    }
}
