/*
 * Mutable address, port and protocol triple; its package-private constructor limits creation to
 * this package.
 */
package com.evbevik.webrtc;

public class TransportAddress {
    public String address;
    public long port;
    public String protocol;

    TransportAddress(String address, long port, String protocol) {
        this.address = address;
        this.port = port;
        this.protocol = protocol;
    }
}
