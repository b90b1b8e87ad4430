/*
 * Defines a Binder IPC contract for fetching a web-service token, listing LMBProfile objects and
 * the LMVendeur entries of a profile, logging in, invalidating the session and running autologin.
 * Callers turn an IBinder into the interface with Stub.asInterface, which returns the local object
 * when it lives in the same process and a Proxy otherwise. Each Proxy method writes the descriptor
 * token and its arguments into a Parcel, sends them under a numeric transaction code, then reads
 * an exception marker and the result. Stub.onTransact reads the same fields in the same order,
 * calls the concrete implementation and writes the reply, so both sides must agree on codes and
 * field order.
 */
package fr.zalritia.datas.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.List;

/**
 * Every method declares RemoteException because a call through Proxy crosses a process boundary
 * and can fail in transport.
 */
public interface IRoverCashAdmin extends IInterface {
    public String getWSToken(LMBProfile lmbProfile) throws RemoteException;
    public List<LMBProfile> getAllProfiles() throws RemoteException;
    public List<LMVendeur> getVendeursByProfile(LMBProfile lmbProfile) throws RemoteException;
    /**
     * The int result is produced by the implementation and travels back as a raw readInt, with no
     * interpretation in this file.
     */
    public int login(LMBProfile lmbProfile, long idVendeur, String pwd) throws RemoteException;
    void invalidateSessionVendeur() throws RemoteException;
    /**
     * May return null; a null result crosses the boundary as a 0 marker with no object after it.
     */
    LMBPair autologin() throws RemoteException;


    /**
     * Server-side base: a service subclasses Stub, implements the six interface methods, and
     * onTransact routes each incoming transaction code to one of them.
     */
    public static abstract class Stub extends Binder implements IRoverCashAdmin {
        /**
         * Written first into every request by Proxy and checked by enforceInterface in onTransact,
         * so changing it on one side only makes every call fail.
         */
        private static final String DESCRIPTOR = "fr.zalritia.datas.service.IRoverCashAdmin";
        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION; each selects one case in
         * onTransact, and renumbering only Proxy or only Stub routes calls to the wrong method.
         */
        static final int TRANSACTION_getWSToken = 1;
        static final int TRANSACTION_getAllProfiles = 2;
        static final int TRANSACTION_getVendeursByProfile = 3;
        static final int TRANSACTION_login = 4;
        static final int TRANSACTION_invalidateSessionVendeur = 5;
        static final int TRANSACTION_autologin = 6;

        /**
         * Registering the descriptor lets queryLocalInterface on this binder return the object
         * itself, which is what enables the same-process shortcut in asInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRoverCashAdmin interface,
         * generating a proxy if needed.
         */
        public static IRoverCashAdmin asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder is a Stub in this process, so calls go straight
            // to the implementation without any Parcel marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRoverCashAdmin))) {
                return ((IRoverCashAdmin) iin);
            }
            // Otherwise the binder belongs to another process and every call must be marshalled
            // through Proxy.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Cases here cover only this interface's codes; anything else falls through to the
            // Binder superclass.
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query, answered without
                // enforceInterface because the request carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getWSToken: {
                    // Reads the token Proxy wrote first and throws a SecurityException if it is
                    // not this descriptor, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile _arg0;
                    // A leading int tells whether an object follows: 0 means the caller passed
                    // null, any other value means an LMBProfile was written; this mirrors the 1/0
                    // marker in Proxy.
                    if ((0 != data.readInt())) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    String _result = this.getWSToken(_arg0);
                    // The no-exception marker must come before the result because Proxy calls
                    // readException before reading the value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAllProfiles: {
                    data.enforceInterface(DESCRIPTOR);
                    List<LMBProfile> _result = this.getAllProfiles();
                    reply.writeNoException();
                    // writeTypedList writes an element count and then each element; a null list is
                    // written as a count of -1 and comes back as null from createTypedArrayList.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getVendeursByProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    List<LMVendeur> _result = this.getVendeursByProfile(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    long _arg1;
                    // Arguments are read in the exact order Proxy.login writes them: profile
                    // marker and profile, then idVendeur as a long, then pwd; swapping reads would
                    // misparse the Parcel.
                    _arg1 = data.readLong();
                    String _arg2;
                    _arg2 = data.readString();
                    int _result = this.login(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_invalidateSessionVendeur: {
                    data.enforceInterface(DESCRIPTOR);
                    this.invalidateSessionVendeur();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_autologin: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBPair _result = this.autologin();
                    reply.writeNoException();
                    // The 1/0 marker lets a null autologin result cross the boundary;
                    // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel the object is being
                    // written as a return value.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Binder.onTransact handles the framework's own codes and returns false for any code
            // it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRoverCashAdmin {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getWSToken(LMBProfile lmbProfile) throws RemoteException {
                // Both Parcels come from a shared pool and are recycled in the finally block even
                // when transact or readException throws, so pool entries are not leaked.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null profile is sent as a bare 0 so the stub can rebuild it as null
                    // instead of reading a missing object.
                    if ((lmbProfile != null)) {
                        _data.writeInt(1);
                        lmbProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make the call synchronous: transact returns only after the remote
                    // onTransact has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getWSToken, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException, so
                    // a remote failure surfaces here before any result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<LMBProfile> getAllProfiles() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMBProfile> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAllProfiles, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList reads the count written by writeTypedList and rebuilds
                    // each element with LMBProfile.CREATOR.
                    _result = _reply.createTypedArrayList(LMBProfile.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<LMVendeur> getVendeursByProfile(LMBProfile lmbProfile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMVendeur> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((lmbProfile != null)) {
                        _data.writeInt(1);
                        lmbProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getVendeursByProfile, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(LMVendeur.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int login(LMBProfile lmbProfile, long idVendeur, String pwd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((lmbProfile != null)) {
                        _data.writeInt(1);
                        lmbProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // idVendeur and pwd follow the profile in this order because onTransact reads
                    // them in the same sequence.
                    _data.writeLong(idVendeur);
                    _data.writeString(pwd);
                    mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void invalidateSessionVendeur() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the same code as Stub.TRANSACTION_invalidateSessionVendeur; only the
                    // exception marker is read back, since nothing is returned.
                    mRemote.transact(TRANSACTION_invalidateSessionVendeur, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public LMBPair autologin() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                LMBPair _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_autologin, _data, _reply, 0);
                    _reply.readException();
                    // The marker written by onTransact decides whether an LMBPair follows; 0
                    // yields null without reading further.
                    if ((0 != _reply.readInt())) {
                        _result = LMBPair.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
