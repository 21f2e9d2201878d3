/*
 * Declares the four calls of the mock-location binder and a Stub that registers itself under
 * DESCRIPTOR. A binder from the same process can therefore be cast back to this interface.
 */
package com.zallarix.mychildren.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of SendMockLocationService, written in the shape aidl gives. The service
 * runs in the app's own process, so the Stub is handed over as it is (no proxy, no parcels).
 */
public interface ISendMockLocationService extends IInterface {
	public void startMockLocation() throws RemoteException;
	public void stopMockLocation() throws RemoteException;
	public void clearMockLocation() throws RemoteException;
	public void addMockLocation(String provider, double latitude, double longitude, float accuracy, long time, int intervalTimeMillis) throws RemoteException;

	public static abstract class Stub extends Binder implements ISendMockLocationService {
		private static final String DESCRIPTOR = "com.zallarix.mychildren.service.ISendMockLocationService";

		public Stub() {
			// attachInterface is what lets queryLocalInterface on this binder return the Stub
			// itself.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISendMockLocationService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder from another process gives null here, because no proxy is built.
			return (ISendMockLocationService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
