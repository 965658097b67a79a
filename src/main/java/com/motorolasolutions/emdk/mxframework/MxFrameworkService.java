/*
 * Defines a binder interface with one call that sends a request string and returns a reply string,
 * plus the Stub and Proxy that carry it across processes. A client turns a service IBinder into
 * the interface with asInterface. Calls on the Proxy are marshalled into parcels and sent with
 * transaction code 1. On the service side, Stub.onTransact unpacks them and forwards them to
 * processRequest.
 */
package com.motorolasolutions.emdk.mxframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MxFrameworkService extends IInterface {
    public abstract class Stub extends Binder implements  MxFrameworkService {
        public static MxFrameworkService getDefaultImpl() {
            return Stub.Proxy.defaultImpl;
        }

        /**
         * Returns null for a null binder. Returns the local object itself when the binder lives in
         * this process and implements the interface, and a Proxy otherwise.
         */
        public static MxFrameworkService asInterface(IBinder obj) {
            MxFrameworkService iin;
            if (obj == null) {
                iin = null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.motorolasolutions.emdk.mxframework.IMxFrameworkService");
                if (iInterface == null || !(iInterface instanceof MxFrameworkService)) {
                    iin = new Stub.Proxy(obj);
                } else {
                    iin = (MxFrameworkService) iInterface;
                }
            }
            return iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean isProcessed = true;
            switch (code) {
                // It replies with the descriptor so a caller can check which interface the binder
                // implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.motorolasolutions.emdk.mxframework.IMxFrameworkService");
                    break;
                case TRANSACTION_processRequest:
                    // Rejects a parcel whose interface token differs from the descriptor; the
                    // token is the first thing Proxy writes.
                    data.enforceInterface("com.motorolasolutions.emdk.mxframework.IMxFrameworkService");
                    String xml = processRequest(data.readString());
                    // The no-exception marker comes before the result because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(xml);
                    break;
                default:
                    isProcessed = super.onTransact(code, data, reply, flags);
                    break;
            }
            return isProcessed;
        }

        private static class Proxy implements MxFrameworkService {
            public static MxFrameworkService defaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String processRequest(String xmlRequest) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorolasolutions.emdk.mxframework.IMxFrameworkService");
                    _data.writeString(xmlRequest);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_processRequest, _data, _reply, 0);
                    String _result;
                    // transact returns false when the code was not handled. Only then, and only if
                    // a default implementation has been set, is the call answered locally instead
                    // of from the reply.
                    if (!_status) {
                        if (Stub.getDefaultImpl() != null) {
                            _result = Stub.getDefaultImpl().processRequest(xmlRequest);
                            return _result;
                        }
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    // Both pooled parcels are recycled on every exit, including when readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }


        private static final int TRANSACTION_processRequest = 1;
    }

    String processRequest(String xmlRequest) throws RemoteException;
}
