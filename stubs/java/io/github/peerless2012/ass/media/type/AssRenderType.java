/*
 * Stand-in for the libass media3 binding's render modes, which no registry here serves: the one
 * mode that PlayerActivity asks for.
 */
package io.github.peerless2012.ass.media.type;

public enum AssRenderType {
    OVERLAY_CANVAS
}
