// Replacement of the phone's own media server library (no registry serves it): the server's settings the app reads.
package org.wireme.mediaserver;

/**
 * Settings of the phone's media server, which serves the phone's own music to the speakers.
 */
public class MediaServerConfig {
    /** TCP port of the media server; its item URLs are http://&lt;phone ip&gt;:port/audio-item-&lt;id&gt;. */
    public static int port = 8192;
}
