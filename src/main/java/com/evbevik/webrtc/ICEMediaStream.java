/*
 * Holds a stream's components by id; the two String fields are implicitly static final, fixed at
 * null.
 */
package com.evbevik.webrtc;

import java.util.List;

public interface ICEMediaStream {
    Component addComponent(Component component);
    Component component(int id);
    List<Component> components();
    String remoteUfrag = null;
    String remotePwd = null;
}
