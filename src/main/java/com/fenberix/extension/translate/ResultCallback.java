/*
 * Two-way outcome: onResult gets the parsed value, and onError gets the failure's exception.
 */
package com.fenberix.extension.translate;

public interface ResultCallback<T> {
    void onResult(T result);

    void onError(Exception e);
}
