/*
 * Exposes a client-records service over Android Binder IPC: the interface declares twelve remote
 * operations, Stub is the receiving side that decodes incoming transactions and calls the local
 * implementation, and Proxy is the calling side that encodes arguments and sends them. A call
 * flows from a Proxy method, which writes the interface token, a presence flag plus body for each
 * object argument, and any primitives, into Stub.onTransact, which reads them back in the same
 * order, invokes the method, and writes a success marker followed by the result. asInterface
 * decides whether a caller gets the local Stub directly or a Proxy around a remote binder. Both
 * ends must agree on DESCRIPTOR, on the transaction codes and on the exact field order inside each
 * Parcel, or reads fall out of step.
 */
package fr.zalritia.datas.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import fr.zalritia.datas.model.LMCivilite;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMClientAchat;
import fr.zalritia.datas.model.LMClientCategorie;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.query.SearchEngine;

import java.util.List;

/**
 * Every method can throw RemoteException because, through Proxy, it crosses a process boundary;
 * object arguments may be null and travel as a zero presence flag.
 */
public interface IRoverCashClient extends IInterface {

    /**
     * Concrete services extend this class and supply the twelve methods; the Binder base class
     * routes incoming calls to onTransact below.
     */
    public abstract class Stub extends Binder implements IRoverCashClient {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * every Stub case except INTERFACE_TRANSACTION, so both ends must hold the identical
         * string.
         */
        private static final String DESCRIPTOR = "fr.zalritia.datas.service.IRoverCashClient";

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, for example
         * getClientAchatsFor is FIRST_CALL_TRANSACTION + 11; a Proxy and a Stub that number them
         * differently would run the wrong method and misread the Parcel.
         */
        static final int TRANSACTION_getAllClientCategories = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_getClientCategoryById = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getAllCivilites = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getCiviliteById = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getAllClients = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_saveClient = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_updateClient = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getCountOfClients = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getPageSize = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_searchClients = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getPhotoPathForClient = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getClientAchatsFor = (IBinder.FIRST_CALL_TRANSACTION + 11);


        /**
         * Construit un objet IRoverCashClient.Stub.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand back this same instance to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast a Binder object into an IRoverCashClient interface, generating a proxy
         * if needed.
         */
        public static IRoverCashClient asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before use.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns an object only when the binder was attached in this
            // process under the same descriptor; for a remote binder it returns null.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against a local object registered under this descriptor
            // that does not actually implement the interface.
            if (((iin != null) && (iin instanceof IRoverCashClient))) {
                return ((IRoverCashClient) iin);
            }
            // A remote binder gets a fresh Proxy on each call; the Proxy holds no state beyond the
            // binder, so creating several is harmless.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, unlike Proxy, which returns the remote one.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query without enforceInterface, since the caller
                // sends no token for this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getAllClientCategories: {
                    // Reads the token written by writeInterfaceToken and throws if it differs from
                    // DESCRIPTOR, before any argument is consumed.
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    List<LMClientCategorie> result = this.getAllClientCategories(profile);
                    // The success marker must precede the result because the Proxy calls
                    // readException first and only then reads the payload.
                    reply.writeNoException();
                    // writeTypedList stores a length, or -1 for a null list, then each element
                    // with its own presence flag, so a null result reaches the caller as null from
                    // createTypedArrayList.
                    reply.writeTypedList(result);
                    return true;
                }

                case TRANSACTION_getClientCategoryById: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    long id;
                    id = data.readLong();
                    LMClientCategorie result = this.getClientCategoryById(profile, id);
                    reply.writeNoException();
                    if ((result != null)) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
                        // value; Proxy writes arguments with flag 0.
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_getAllCivilites: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    List<LMCivilite> result = this.getAllCivilites(profile);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                case TRANSACTION_getCiviliteById: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    long id;
                    id = data.readLong();
                    LMCivilite result = this.getCiviliteById(profile, id);
                    reply.writeNoException();
                    if ((result != null)) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_getAllClients: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    int page;
                    // The page number is passed through as read; what range it accepts is up to
                    // the implementation, which also reports the page size through getPageSize.
                    page = data.readInt();
                    List<LMClient> result = this.getAllClients(profile, page);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                case TRANSACTION_saveClient: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    LMClient client;
                    // The client object comes second, after the profile, with its own presence
                    // flag, so either or both may arrive as null.
                    if (data.readInt() != 0) {
                        client = LMClient.CREATOR.createFromParcel(data);
                    } else {
                        client = null;
                    }
                    // The long returned by saveClient is passed back as is; what value it carries
                    // is defined by the implementation.
                    long result = this.saveClient(profile, client);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }

                case TRANSACTION_updateClient: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    LMClient client;
                    if (data.readInt() != 0) {
                        client = LMClient.CREATOR.createFromParcel(data);
                    } else {
                        client = null;
                    }
                    boolean result = this.updateClient(profile, client);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }

                case TRANSACTION_getCountOfClients: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    // The count is sent as a long, so it is not limited to the int range used for
                    // page numbers.
                    long result = this.getCountOfClients(profile);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }

                case TRANSACTION_getPageSize: {
                    // getPageSize carries no arguments, so after the token check the Parcel is not
                    // read further.
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getPageSize();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_searchClients: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    // The search criteria use the same nullable encoding as the profile and are
                    // decoded by SearchEngine.CREATOR.
                    SearchEngine searchEngine;
                    if (data.readInt() != 0) {
                        searchEngine = SearchEngine.CREATOR.createFromParcel(data);
                    } else {
                        searchEngine = null;
                    }
                    int page;
                    page = data.readInt();
                    List<LMClient> result = this.searchClients(profile, searchEngine, page);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                case TRANSACTION_getPhotoPathForClient: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    LMClient client;
                    if (data.readInt() != 0) {
                        client = LMClient.CREATOR.createFromParcel(data);
                    } else {
                        client = null;
                    }
                    String result = this.getPhotoPathForClient(profile, client);
                    reply.writeNoException();
                    // writeString accepts null, and readString on the Proxy side returns null in
                    // that case, so a missing path survives the round trip.
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_getClientAchatsFor: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if (data.readInt() != 0) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }
                    LMClient client;
                    if (data.readInt() != 0) {
                        client = LMClient.CREATOR.createFromParcel(data);
                    } else {
                        client = null;
                    }
                    // Purchases are returned as a typed list, so a null list and an empty list
                    // stay distinct for the caller.
                    List<LMClientAchat> result = this.getClientAchatsFor(profile, client);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling, which deals with
            // the framework's own codes and reports others as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub used when the service lives in another process; every method obtains
         * two Parcels, writes the token and arguments, calls transact synchronously, reads the
         * reply, and recycles both Parcels in a finally block.
         */
        private static class Proxy implements IRoverCashClient {
            /**
             * The only state a Proxy holds; all calls go through this binder and nothing else is
             * cached between calls.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder so the Proxy can be passed on or compared as the
                // underlying binder.
                return mRemote;
            }

            /**
             * Matches the token written by each call; Proxy itself never uses this method.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public List<LMClientCategorie> getAllClientCategories(LMBProfile profile) throws RemoteException {
                // Parcels come from a shared pool and must be returned with recycle; the finally
                // block does so even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMClientCategorie> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        // Arguments are written with flag 0, since they are not return values; the
                        // Stub reads them back with LMBProfile.CREATOR.
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes the call synchronous: transact blocks until the Stub has filled
                    // the reply or the binder fails with RemoteException.
                    mRemote.transact(Stub.TRANSACTION_getAllClientCategories, _data, _reply, 0);
                    // Rethrows any exception recorded in the reply before the result is read; on
                    // success it consumes the marker written by writeNoException.
                    _reply.readException();
                    // Yields null when the Stub wrote a null list, and a new ArrayList otherwise,
                    // with each element rebuilt by LMClientCategorie.CREATOR.
                    _result = _reply.createTypedArrayList(LMClientCategorie.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public LMClientCategorie getClientCategoryById(LMBProfile profile, long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                LMClientCategorie result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_getClientCategoryById, _data, _reply, 0);
                    _reply.readException();
                    // A zero flag means the service found nothing and the method returns null, so
                    // callers must handle a null category.
                    if ((0 != _reply.readInt())) {
                        result = LMClientCategorie.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<LMCivilite> getAllCivilites(LMBProfile profile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMCivilite> result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getAllCivilites, _data, _reply, 0);
                    _reply.readException();
                    // The civilite list is rebuilt with LMCivilite.CREATOR and may be null if the
                    // service returned a null list.
                    result = _reply.createTypedArrayList(LMCivilite.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public LMCivilite getCiviliteById(LMBProfile profile, long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                LMCivilite result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_getCiviliteById, _data, _reply, 0);
                    _reply.readException();
                    // Same presence-flag decoding as getClientCategoryById: 0 yields null, any
                    // other value means an object follows.
                    if ((0 != _reply.readInt())) {
                        result = LMCivilite.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<LMClient> getAllClients(LMBProfile profile, int page) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMClient> result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(page);
                    mRemote.transact(Stub.TRANSACTION_getAllClients, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.createTypedArrayList(LMClient.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public long saveClient(LMBProfile profile, LMClient client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((client != null)) {
                        _data.writeInt(1);
                        // The client is serialized after the profile, each behind its own presence
                        // flag, so the Stub can rebuild either one as null.
                        client.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_saveClient, _data, _reply, 0);
                    _reply.readException();
                    // Read directly as a long, with no presence flag, because the Stub always
                    // writes a long for this code after the success marker.
                    result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean updateClient(LMBProfile profile, LMClient client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((client != null)) {
                        _data.writeInt(1);
                        client.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_updateClient, _data, _reply, 0);
                    _reply.readException();
                    // Returning from inside try still runs the finally block, so both Parcels are
                    // recycled before the value reaches the caller.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getCountOfClients(LMBProfile profile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getCountOfClients, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public int getPageSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result;
                try {
                    // Only the token is written; getPageSize takes no profile, unlike the other
                    // calls.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPageSize, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<LMClient> searchClients(LMBProfile profile, SearchEngine searchEngine, int page) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMClient> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Search criteria follow the profile using the same nullable encoding, then
                    // the page comes last.
                    if ((searchEngine != null)) {
                        _data.writeInt(1);
                        searchEngine.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(page);
                    mRemote.transact(Stub.TRANSACTION_searchClients, _data, _reply, 0);
                    _reply.readException();
                    // Clients are rebuilt with LMClient.CREATOR; the result may be null if the
                    // service returned a null list.
                    _result = _reply.createTypedArrayList(LMClient.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getPhotoPathForClient(LMBProfile profile, LMClient client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((client != null)) {
                        _data.writeInt(1);
                        client.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getPhotoPathForClient, _data, _reply, 0);
                    _reply.readException();
                    // May be null when the service has no path for the client, since the Stub
                    // writes the result with writeString.
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<LMClientAchat> getClientAchatsFor(LMBProfile profile, LMClient client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMClientAchat> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profile != null)) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The client identifies whose purchases are wanted; a null client is sent as a
                    // 0 flag and left to the service to handle.
                    if ((client != null)) {
                        _data.writeInt(1);
                        client.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getClientAchatsFor, _data, _reply, 0);
                    _reply.readException();
                    // Purchases are decoded with LMClientAchat.CREATOR, one element per entry
                    // written by writeTypedList on the Stub side.
                    _result = _reply.createTypedArrayList(LMClientAchat.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Methods are declared here in a different order from their transaction codes; routing depends
     * only on the TRANSACTION_ constants in Stub, not on declaration order.
     */
    List<LMCivilite> getAllCivilites(LMBProfile profile) throws RemoteException;

    LMCivilite getCiviliteById(LMBProfile profile, long id) throws RemoteException;

    List<LMClientCategorie> getAllClientCategories(LMBProfile profile) throws RemoteException;

    LMClientCategorie getClientCategoryById(LMBProfile profile, long id) throws RemoteException;

    /**
     * page selects which slice of clients is returned; the slice size is whatever getPageSize
     * reports.
     */
    List<LMClient> getAllClients(LMBProfile profile, int page) throws RemoteException;

    long getCountOfClients(LMBProfile profile) throws RemoteException;

    /**
     * Both arguments may be null on the wire; the service implementation decides how a null
     * profile or client is treated.
     */
    long saveClient(LMBProfile profile, LMClient client) throws RemoteException;

    boolean updateClient(LMBProfile profile, LMClient client) throws RemoteException;

    /**
     * The only operation that takes no profile argument, so it cannot vary by profile through this
     * interface.
     */
    int getPageSize() throws RemoteException;

    /**
     * Combines criteria and paging in one call; the criteria object may be null and the page is
     * passed unchanged to the implementation.
     */
    List<LMClient> searchClients(LMBProfile profile, SearchEngine searchEngine, int page) throws RemoteException;

    String getPhotoPathForClient(LMBProfile profile, LMClient client) throws RemoteException;

    List<LMClientAchat> getClientAchatsFor(LMBProfile profile, LMClient client) throws RemoteException;

}
