/*
 * Lock state of the doors: either locked or unlocked.
 */
package com.callebex.sdk.service.object;

public enum DoorsState {
    LOCKED, UNLOCKED
}
