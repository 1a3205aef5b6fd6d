// Stand-in for LibVLC's LibVlcException (the native VLC player is not served by any registry).
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
