/*
 * Generic callback that is handed one loaded value of type T.
 */
package com.callebex.sdk.service.core.callback;

public interface DataLoader<T> {
    void onDataLoaded(T data);
}
