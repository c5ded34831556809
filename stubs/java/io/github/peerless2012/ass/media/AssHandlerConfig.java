/*
 * Stand-in for the libass media3 binding's handler settings, which no registry here serves.
 * PlayerActivity only creates it with its defaults.
 */
package io.github.peerless2012.ass.media;

public class AssHandlerConfig {
}
