/*
 * Result callback: success or error, each carrying a value of T.
 */
package com.evbevik.ui;

public interface Callback<T> {
    void success(T object);

    void error(T object);
}
