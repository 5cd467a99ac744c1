// Stand-in for Google Play's in-app billing service interface (not served by any registry): only
// the members the app calls. It answers "unpaid": the product list is empty and no purchase can
// start (getBuyIntent fails as the service would when billing is unavailable).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    class Stub {

        /**
         * Unlike the real Stub, which wraps the binder in a proxy to the billing service, this
         * returns a local object that uses obj only for asBinder.
         */
        public static IInAppBillingService asInterface(final IBinder obj) {
            return new IInAppBillingService() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                        Bundle skusBundle) {
                    Bundle details = new Bundle();
                    details.putInt("RESPONSE_CODE", 0);
                    details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return details;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                        String type, String developerPayload) throws RemoteException {
                    throw new RemoteException("BILLING_UNAVAILABLE");
                }
            };
        }
    }
}
