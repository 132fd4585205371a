package com.evbevik.ui;

/**
 * Told of a failure with the string resource id that describes it.
 */
public interface UiCallback<T> {
    /**
     * The only method, so a lambda can implement it.
     */
    void error(int errorResId, T object);
}
