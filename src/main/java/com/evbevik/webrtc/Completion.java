/*
 * Callback that receives a single result of type T when an operation finishes.
 */
package com.evbevik.webrtc;

public interface Completion<T> {
    void completed(T data);
}
