/*
 * Stand-in for the store's in-app billing AIDL interface (the store app and its billing service
 * are not part of this project). Nothing on this machine serves it, so the app stays unpaid:
 * Stub.asInterface hands back a local implementation only when the binder carries one (a test's
 * own binding), and otherwise a proxy whose every call fails with RemoteException.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	abstract class Stub extends android.os.Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new IInAppBillingService() {
				public IBinder asBinder() {
					return obj;
				}

				public Bundle getSkuDetails(int v, String p, String t, Bundle s) throws RemoteException {
					throw new RemoteException("No billing service on this device");
				}

				public Bundle getBuyIntent(int v, String p, String s, String t, String d) throws RemoteException {
					throw new RemoteException("No billing service on this device");
				}

				public Bundle getPurchases(int v, String p, String t, String c) throws RemoteException {
					throw new RemoteException("No billing service on this device");
				}
			};
		}

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
