/*
 * Defines a binder interface of six calls that pass a command string, integer pairs, or byte
 * buffers tied to an fd number to a service, plus the Stub and Proxy that marshal them. Each Proxy
 * method writes the interface token and its arguments into a parcel and sends it under a fixed
 * code from 1 to 6. It then reads a no-exception marker and any result. Stub.onTransact reads the
 * same fields in the same order and calls the matching method. Byte buffers for reads and queries
 * travel as out-parameters: only their length goes out, and the filled array comes back.
 */
package com.motorolasolutions.emdk.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrivilegedCommandRunner extends IInterface {
    public abstract class Stub extends Binder implements  PrivilegedCommandRunner {
        /**
         * Returns null for a null binder, the in-process object when queryLocalInterface finds one
         * implementing this interface, and otherwise a Proxy over the binder.
         */
        public static PrivilegedCommandRunner asInterface(IBinder obj) {
            PrivilegedCommandRunner iin;
            if (obj == null) {
                iin = null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                if (iInterface == null || !(iInterface instanceof PrivilegedCommandRunner)) {
                    iin = new Stub.Proxy(obj);
                } else {
                    iin = (PrivilegedCommandRunner) iInterface;
                }
            }
            return iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These locals are shared across cases because every case lives in one switch scope;
            // likewise, _arg2 declared in case 3 is reused by case 4.
            int _result;
            byte[] _arg0;
            int _arg1;
            switch (code) {
                case 1:
                    data.enforceInterface("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _result = runCommand(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case 2:
                    data.enforceInterface("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    // Arguments are evaluated left to right, so the fd int is read before the byte
                    // array, matching the Proxy's write order.
                    writeBytes(data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _arg0 = null;
                    _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // A negative length, which the Proxy sends for a null buffer, leaves the
                    // argument null. Otherwise a fresh zeroed array of the caller's size is handed
                    // to the implementation to fill.
                    if (_arg2 >= 0) {
                        _arg0 = new byte[_arg2];
                    }
                    // The third int is the requested length, read after the buffer size. For
                    // example, a call with a 16-byte buffer and length 8 arrives as fd, 16, 8: a
                    // new byte[16] is allocated and readBytes(fd, buf, 8) runs.
                    _result = readBytes(_arg1, _arg0, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The whole array goes back after the int result, including bytes the
                    // implementation did not fill.
                    reply.writeByteArray(_arg0);
                    return true;
                case 4:
                    data.enforceInterface("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _arg0 = null;
                    _arg1 = data.readInt();
                    _arg2 = data.readInt();
                    if (_arg2 >= 0) {
                        _arg0 = new byte[_arg2];
                    }
                    // Same out-buffer handling as code 3, dispatched to queryBytes.
                    _result = queryBytes(_arg1, _arg0, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg0);
                    return true;
                case 5:
                    data.enforceInterface("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    // The first int read is command and the second is args, by left-to-right
                    // argument evaluation.
                    boolean _result2 = isGranted(data.readInt(), data.readInt());
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case 6:
                    data.enforceInterface("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _result = getStatus(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                // It answers with the descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    return true;
                default:
                    // Codes not listed go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PrivilegedCommandRunner {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public int runCommand(String command) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _data.writeString(command);
                    mRemote.transact(1, _data, _reply, 0);
                    // readException rethrows an exception the service reported before the int is
                    // read; the int order mirrors case 1.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void writeBytes(int fd, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _data.writeInt(fd);
                    // Unlike reads, the full array contents go to the service. The call returns
                    // nothing but may still throw via readException.
                    _data.writeByteArray(data);
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int readBytes(int fd, byte[] data, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _data.writeInt(fd);
                    // Only the buffer size is sent, -1 for null, not its contents; the service
                    // allocates its own array.
                    if (data == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }
                    _data.writeInt(length);
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Copies the returned bytes into the caller's array in place, which is how the
                    // data reaches the caller. Parcel throws if the returned length differs from
                    // the array's length.
                    _reply.readByteArray(data);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int queryBytes(int fd, byte[] data, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _data.writeInt(fd);
                    if (data == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }
                    _data.writeInt(length);
                    mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Fills the caller's buffer in place, as in readBytes.
                    _reply.readByteArray(data);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isGranted(int command, int args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _data.writeInt(command);
                    _data.writeInt(args);
                    mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, though the Stub writes only 1 or 0.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getStatus(int command, int args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner");
                    _data.writeInt(command);
                    _data.writeInt(args);
                    mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Code 6: two ints in, one int out.
     */
    int getStatus(int command, int args) throws RemoteException;

    /**
     * Code 5: two ints in, a boolean encoded as an int out.
     */
    boolean isGranted(int command, int args) throws RemoteException;

    /**
     * Code 4: data is an out-buffer the service fills; returns an int.
     */
    int queryBytes(int fd, byte[] data, int length) throws RemoteException;

    /**
     * Code 3: same shape as queryBytes.
     */
    int readBytes(int fd, byte[] data, int length) throws RemoteException;

    /**
     * Code 1: a string in, an int out.
     */
    int runCommand(String command) throws RemoteException;

    /**
     * Code 2: fd and byte contents in, nothing out.
     */
    void writeBytes(int fd, byte[] data) throws RemoteException;
}
