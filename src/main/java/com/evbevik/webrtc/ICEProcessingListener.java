/*
 * Receives the success or failure of ICE negotiation for one component id.
 */
package com.evbevik.webrtc;

public interface ICEProcessingListener {
    void onIceNegotiationCompleted(int componentID);
    void onIceNegotiationFailed(int componentID);
}
