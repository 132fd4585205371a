/*
 * Mutable holder for an ICE username fragment, password and crypto string.
 */
package com.evbevik.webrtc;

public class SdpInfo {
    public String ufrag;
    public String pwd;
    public String crypto;

    public SdpInfo(String ufrag, String pwd, String crypto) {
        this.ufrag = ufrag;
        this.pwd = pwd;
        this.crypto = crypto;
    }
}
