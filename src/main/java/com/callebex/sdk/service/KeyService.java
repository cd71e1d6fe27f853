package com.callebex.sdk.service;

import android.app.Service;

import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.helper.KeyLookup;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;

public class KeyService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SdkEventListener, SdkCallback {
	
	// Counters stepped by the branch predicates of the service's methods.
	static int opaqueCounter;
	static int opaqueCounterMirror;

	/**
	 * When null, unlocking uses the plain UNLOCK_DOORS action.
	 */
	Float csmVersion;
	/**
	 * Every command reads this key when it is called, so changing it redirects later commands.
	 */
	Key mUsedKey;
	
	/**
	 * Authentication is checked before anything else, and failing it throws CoreException instead
	 * of reaching the callback. A missing BLE manager and a missing virtual key are both reported
	 * as TOKENS_EMPTY. The callback may be null, in which case every outcome but the exception is
	 * dropped.
	 */
	protected void unlockDoors(boolean processedAnswer, final boolean syncScreen, final BleUnlockDoorsCallback bleCallback) {
		if (getSecurityManager().isAuthenticated()) {
			
			if (getBleManager() != null) {
				
				// A null csmVersion keeps plain UNLOCK_DOORS. The null test must stay first,
				// because comparing the Float unboxes it and a null would throw. For example, 11.5
				// keeps UNLOCK_DOORS, and 12.0 with syncScreen false switches to the no-auth-start
				// action.
				VehicleAction vehicleAction = VehicleAction.UNLOCK_DOORS;
				
				// From CSM version 12 on, an unlock without screen sync does not start the authentication
				if (csmVersion != null && csmVersion >= 12 && !syncScreen) {
					vehicleAction = VehicleAction.UNLOCK_DOORS_NO_AUTH_START;
				}
				
				// Find the virtual key of the key in use
				VirtualKey requestedKey = KeyLookup.findVirtualKey(mUsedKey, true);

				// No virtual key for mUsedKey gives the same TOKENS_EMPTY error as a missing BLE
				// manager, so callers cannot tell the two apart.
				if (requestedKey != null)
					getBleManager().sendCommand(processedAnswer, getSecurityManager().getSessionToken(), vehicleAction, mUsedKey, requestedKey, new BleUnlockDoorsCallback() {
						// The wrapper only forwards to the caller's callback, guarding each call
						// because that callback may be null.
						@Override
						public void onSuccess(final Car car) {
							if (bleCallback != null)
								bleCallback.onSuccess(car);
						}
						
						@Override
						public void onBleError(BleError error) {
							if (bleCallback != null)
								bleCallback.onBleError(error);
						}
					});
				else
				if (bleCallback != null)
					bleCallback.onBleError(BleError.TOKENS_EMPTY);
			} else {
				if (bleCallback != null)
					bleCallback.onBleError(BleError.TOKENS_EMPTY);
			}
		} else
			throw new CoreException("The SDK is not authenticated.");
	}
	
	/**
	 * Same checks and error reporting as unlockDoors, always sending LOCK_DOORS with no version
	 * switch.
	 */
	protected void lockDoors(boolean processedAnswer, final BleLockDoorsCallback bleCallback) {
		if (getSecurityManager().isAuthenticated()) {
			if (getBleManager() != null) {
				
				// Find the virtual key of the key in use
				VirtualKey requestedKey = KeyLookup.findVirtualKey(mUsedKey, true);
				
				// Use that key to send the command
				if (requestedKey != null)
					getBleManager().sendCommand(processedAnswer, getSecurityManager().getSessionToken(), VehicleAction.LOCK_DOORS, mUsedKey, requestedKey, new BleLockDoorsCallback() {
							@Override
							public void onSuccess(Car car) {
								if (bleCallback != null)
									bleCallback.onSuccess(car);
							}
							
							@Override
							public void onBleError(BleError error) {
								if (bleCallback != null)
									bleCallback.onBleError(error);
							}
						});
				else {
					if (bleCallback != null)
						bleCallback.onBleError(BleError.TOKENS_EMPTY);
				}
				
			} else {
				if (bleCallback != null)
					bleCallback.onBleError(BleError.TOKENS_EMPTY);
			}
		} else
			throw new CoreException("The SDK is not authenticated.");
	}
	
	/**
	 * Same checks and error reporting as lockDoors, sending UNNAMED_ACTION_ONE.
	 */
	protected void unnamedActionOne(boolean processedAnswer, final BleUnnamedActionOneCallback bleCallback) {
		if (getSecurityManager().isAuthenticated()) {
			if (getBleManager() != null) {
				VirtualKey requestedKey = KeyLookup.findVirtualKey(mUsedKey, true);
				
				if (requestedKey != null)
					getBleManager().sendCommand(processedAnswer, getSecurityManager().getSessionToken(), VehicleAction.UNNAMED_ACTION_ONE, mUsedKey, requestedKey, new BleUnnamedActionOneCallback() {
							@Override
							public void onSuccess(Car car) {
								if (bleCallback != null)
									bleCallback.onSuccess(car);
							}
							
							@Override
							public void onBleError(BleError error) {
								if (bleCallback != null)
									bleCallback.onBleError(error);
							}
					});
				else {
					if (bleCallback != null)
						bleCallback.onBleError(BleError.TOKENS_EMPTY);
				}
			} else {
				if (bleCallback != null)
					bleCallback.onBleError(BleError.TOKENS_EMPTY);
			}
		} else
			throw new CoreException("The SDK is not authenticated.");
	}
	
	/**
	 * Same checks and error reporting as lockDoors, sending UNNAMED_ACTION_TWO.
	 */
	protected void unnamedActionTwo(boolean processedAnswer, final BleUnnamedActionTwoCallback bleCallback) {
		if (getSecurityManager().isAuthenticated()) {
			if (getBleManager() != null) {
				VirtualKey requestedKey = KeyLookup.findVirtualKey(mUsedKey, true);
				if (requestedKey != null) {
					getBleManager().sendCommand(processedAnswer, getSecurityManager().getSessionToken(), VehicleAction.UNNAMED_ACTION_TWO, mUsedKey, requestedKey, new 
						BleUnnamedActionTwoCallback() {
							@Override
							public void onSuccess(Car car) {
								if (bleCallback != null)
									bleCallback.onSuccess(car);
							}
							
							@Override
							public void onBleError(BleError error) {
								if (bleCallback != null)
									bleCallback.onBleError(error);
							}
					});
				} else {
					if (bleCallback != null)
						bleCallback.onBleError(BleError.TOKENS_EMPTY);
				}
			} else {
				if (bleCallback != null)
					bleCallback.onBleError(BleError.TOKENS_EMPTY);
			}
		} else {
			throw new CoreException("The SDK is not authenticated.");
		}
	}
	
	/**
	 * Same checks and error reporting as lockDoors, sending UNNAMED_ACTION_THREE.
	 */
	protected void unnamedActionThree(boolean processedAnswer, final BleUnnamedActionThreeCallback bleCallback) {
		if (getSecurityManager().isAuthenticated()) {
			if (getBleManager() != null) {
				VirtualKey requestedKey = KeyLookup.findVirtualKey(mUsedKey, true);
				if (requestedKey != null)
					getBleManager().sendCommand(processedAnswer, getSecurityManager().getSessionToken(), VehicleAction.UNNAMED_ACTION_THREE, mUsedKey, requestedKey, new 
						BleUnnamedActionThreeCallback() {
							@Override
							public void onSuccess(Car car) {
								if (bleCallback != null)
									bleCallback.onSuccess(car);
							}
							
							@Override
							public void onBleError(BleError error) {
								if (bleCallback != null)
									bleCallback.onBleError(error);
							}
					});
				else {
					if (bleCallback != null)
						bleCallback.onBleError(BleError.TOKENS_EMPTY);
				}
			} else {
				if (bleCallback != null)
					bleCallback.onBleError(BleError.TOKENS_EMPTY);
			}
		} else
			throw new CoreException("The SDK is not authenticated.");
	}
	
	public abstract static class Task {
		public abstract void execute();
	}

}
