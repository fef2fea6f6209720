/* Stand-in for the Play Store's in-app billing service interface (obfuscated "a_2"); a_3 is its
 * binder stub. No Play Store runs here: a_3.a hands out only a service bound in this process. */
package com.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class a_3 extends Binder implements a_2 {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof a_2 ? (a_2) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
