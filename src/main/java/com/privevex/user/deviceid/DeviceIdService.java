/*
 * Declares a Binder interface that returns Oaid and Vaid strings and support flags, either
 * globally or for a given package name. A caller passes the service's IBinder to Stub.asInterface,
 * which returns the local object in the same process or a Proxy otherwise. Each Proxy method
 * writes the interface token and any string argument into a Parcel, sends it under a numbered
 * transaction, then reads an exception status and the result. On the serving side, Stub.onTransact
 * checks the token, reads the argument, calls the matching abstract method and writes the result
 * in that same order.
 */
package com.privevex.user.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdService extends IInterface {

    String getOaid() throws RemoteException;

    String getVaid() throws RemoteException;

    boolean isOaidSupported() throws RemoteException;

    String getOaidByPackage(String packageName) throws RemoteException;

    String getVaidByPackage(String packageName) throws RemoteException;

    boolean isSupportedByPackage(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements DeviceIdService {

        /**
         * Interface token that both sides must agree on exactly. enforceInterface on the serving
         * side rejects a call whose token differs.
         */
        private static final String DESCRIPTOR = "com.zui.deviceidservice.IDeviceidInterface";
        /**
         * These transaction codes form the wire contract with the remote service. Each Proxy
         * method and its onTransact case must use the same number, and renumbering breaks calls to
         * an existing service.
         */
        static final int TRANSACTION_getOaid = 1;
        static final int TRANSACTION_getVaid = 2;
        static final int TRANSACTION_isOaidSupported = 3;
        static final int TRANSACTION_getOaidByPackage = 4;
        static final int TRANSACTION_getVaidByPackage = 5;
        static final int TRANSACTION_isSupportedByPackage = 6;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, so same-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static DeviceIdService asInterface(IBinder binder) {
            // A null binder yields null, so callers must check the result.
            if (binder == null) {
                return null;
            }

            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local match is returned directly. A binder from another process returns null here
            // and is wrapped in a Proxy.
            if (iInterface != null && iInterface instanceof DeviceIdService) {
                return (DeviceIdService) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads the token first, then the arguments in the order the Proxy wrote
            // them. The reply gets the no-exception marker before the result, which matches the
            // Proxy's readException-then-read order.
            switch (code) {
                case TRANSACTION_getOaid: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getOaid();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getVaid: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getVaid();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isOaidSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isOaidSupported();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false, and the Proxy treats
                    // any nonzero value as true.
                    reply.writeInt((_result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getOaidByPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _result = this.getOaidByPackage(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getVaidByPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _result = this.getVaidByPackage(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isSupportedByPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.isSupportedByPackage(_arg0);
                    reply.writeNoException();
                    reply.writeInt((_result) ? 1 : 0);
                    return true;
                }
                // Answers Binder's standard descriptor query so that remote callers can learn the
                // interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Calling-side implementation that turns each method into one synchronous transaction on
         * the remote binder.
         */
        private static class Proxy implements DeviceIdService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Not part of the interface. It returns the same token that the methods write.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getOaid() throws RemoteException {
                // Both parcels come from the shared pool and go back in the finally block, even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that blocks until the service replies.
                    this.remote.transact(TRANSACTION_getOaid, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getVaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getVaid, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isOaidSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isOaidSupported, data, reply, 0);
                    reply.readException();
                    // Nonzero means true, matching the 1 or 0 written by onTransact.
                    _result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getOaidByPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The package name follows the token, which is the order onTransact reads it
                    // back.
                    data.writeString(packageName);
                    this.remote.transact(TRANSACTION_getOaidByPackage, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getVaidByPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    this.remote.transact(TRANSACTION_getVaidByPackage, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isSupportedByPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    this.remote.transact(TRANSACTION_isSupportedByPackage, data, reply, 0);
                    reply.readException();
                    _result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }
}
