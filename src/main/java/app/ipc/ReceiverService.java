/*
 * Defines a one-method Binder interface and its client-side plumbing. asInterface returns the
 * local object when the binder lives in this process, and otherwise wraps the binder in a Proxy.
 * Proxy.deliver writes the Bundle into a Parcel, sends transaction code 1 and reads back an int.
 * If transact returns false and a default implementation is stored, the call goes to that
 * implementation instead.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the PPML receiver service.
 */
public interface ReceiverService extends IInterface {
    int deliver(Bundle param1Bundle) throws RemoteException;

    /**
     * The local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ReceiverService {

        /**
         * Returns whatever is stored in Proxy.defaultImpl, which stays null until something
         * assigns it.
         */
        public static ReceiverService getDefaultImpl() {
            return Proxy.defaultImpl;
        }


        /**
         * Cast an IBinder object into an app.ipc.ReceiverService interface, generating a proxy if
         * needed.
         */
        public static ReceiverService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }

            IInterface iInterface = iBinder.queryLocalInterface(
                    "com.facebook.ppml.receiver.IReceiverService");

            // A local object that already implements this interface is returned directly, so
            // in-process calls skip marshalling.
            if (iInterface != null && iInterface instanceof ReceiverService) {
                return (ReceiverService) iInterface;
            }

            return new Proxy(iBinder);
        }


        /**
         * An implementation of {@link ReceiverService} to be used as a proxy on the client-side of
         * the IPC.
         */
        private static class Proxy implements ReceiverService {

            public static ReceiverService defaultImpl;

            private IBinder remote;


            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }


            @Override
            public IBinder asBinder() {
                return remote;
            }


            @Override
            public int deliver(Bundle bundle) throws RemoteException {
                Parcel parcelToWrite = Parcel.obtain();
                Parcel parcelReceived = Parcel.obtain();
                try {
                    parcelToWrite.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // The 1 or 0 flag written before the Bundle lets the receiving side tell a
                    // null argument from a present one.
                    if (bundle != null) {
                        parcelToWrite.writeInt(1);
                        bundle.writeToParcel(parcelToWrite, 0);
                    } else {
                        parcelToWrite.writeInt(0);
                    }
                    if (!remote.transact(1, parcelToWrite, parcelReceived, 0) &&
                            Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().deliver(bundle);
                    }
                    // readException rethrows any exception the remote side wrote into the reply
                    // before the int result is read.
                    parcelReceived.readException();
                    return parcelReceived.readInt();
                } finally {
                    // Both parcels are returned to the pool in every case, including when transact
                    // or readException throws.
                    parcelReceived.recycle();
                    parcelToWrite.recycle();
                }
            }
        }
    }
}
