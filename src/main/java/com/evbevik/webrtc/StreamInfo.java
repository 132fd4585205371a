/*
 * Names a media stream and its m-line index; the constructor is package-private.
 */
package com.evbevik.webrtc;

public class StreamInfo {
    public String name;
    public int mLineIndex;

    StreamInfo(String name, int mLineIndex) {
        this.name = name;
        this.mLineIndex = mLineIndex;
    }
}
