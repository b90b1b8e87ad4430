/*
 * Carries six document operations across an Android Binder boundary: saving or deleting an
 * LMDocument under an LMBProfile, and fetching one page of LMVente, LMDevis, LMCommande or LMBlc
 * records filtered by a SearchEngine. A client gets an instance through Stub.asInterface. In
 * another process that instance is a Proxy, which writes the arguments into a Parcel and calls
 * transact. The service's Stub subclass decodes them in onTransact, runs the real method and
 * writes the result back. Proxy and Stub share no state, but they must agree on the descriptor,
 * the transaction codes and the exact order of values in each Parcel.
 */
package fr.zalritia.datas.service;

import fr.zalritia.datas.model.document.LMBlc;
import fr.zalritia.datas.model.document.LMCommande;
import fr.zalritia.datas.model.document.LMDevis;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.query.SearchEngine;

import java.util.List;

/**
 * Interface d'appel au service de requêtes distante pour récupérer les documents
 */
public interface IRoverCashDocument extends android.os.IInterface {

    /**
     * The returned long is written by the service with writeLong and read back unchanged by the
     * Proxy, so its meaning is set only by the implementation.
     */
    long saveDocument(LMBProfile LMBProfile, LMDocument document) throws android.os.RemoteException;
    /**
     * The boolean crosses the boundary as an int: 1 for true and 0 for false.
     */
    boolean deleteDocument(LMBProfile LMBProfile, LMDocument document) throws android.os.RemoteException;

    /**
     * The page value is passed through as given, with no range check on either side. A null
     * profile or SearchEngine is sent as a 0 flag and arrives as null on the service side.
     */
    List<LMVente> getVentes(LMBProfile LMBProfile, SearchEngine SearchEngine, int page) throws android.os.RemoteException;
    List<LMDevis> getDevis(LMBProfile LMBProfile, SearchEngine SearchEngine, int page) throws android.os.RemoteException;
    List<LMCommande> getCommandes(LMBProfile LMBProfile, SearchEngine SearchEngine, int page) throws android.os.RemoteException;
    List<LMBlc> getBlcs(LMBProfile LMBProfile, SearchEngine searchEngine, int page) throws android.os.RemoteException;

    /**
     * Server-side base: the service extends it and implements the six methods, and Binder routes
     * each incoming call for this object to onTransact.
     */
    abstract class Stub extends android.os.Binder implements IRoverCashDocument {

        /**
         * Written as the first token of every request and checked by enforceInterface, so it must
         * be identical in the client and service builds.
         */
        private static final String DESCRIPTOR = "fr.zalritia.datas.service.IRoverCashDocument";

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset, and the code alone picks the
         * branch in onTransact. Renumbering or reordering these breaks calls between a client and
         * a service built with different numbers.
         */
        static final int TRANSACTION_saveDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_deleteDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getVentes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDevis = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getCommandes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getBlcs = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);


        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface returns it to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an fr.zalritia.datas.service.IRoverCashDocument interface,
         * generating a proxy if needed.
         */
        public static IRoverCashDocument asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder lives in this process and was attached with the same
            // descriptor; calls then run directly with no marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRoverCashDocument))) {
                return ((IRoverCashDocument) iin);
            }
            // A remote binder gets a new Proxy wrapper on every call, because nothing is cached
            // here.
            return new IRoverCashDocument.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Framework query for the interface name. It is answered without enforceInterface
                // because no interface token is sent with it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_saveDocument: {
                    // Rejects the transaction, by throwing SecurityException, when the caller's
                    // first token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    // The Proxy writes 1 before a present profile and 0 for null. Reading this
                    // flag first keeps every later read aligned with what was written.
                    if ((0 != data.readInt())) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }

                    LMDocument document;
                    if ((0 != data.readInt())) {
                        // written with its class name, so the concrete document type is rebuilt
                        document = data.readParcelable(LMDocument.class.getClassLoader());
                    } else {
                        document = null;
                    }

                    // Calls the service's own implementation. The reply then holds the
                    // no-exception header followed by the result, which is the order in which the
                    // Proxy reads them with readException and readLong.
                    long _result = saveDocument(profile, document);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_deleteDocument: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if ((0 != data.readInt())) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }

                    LMDocument document;
                    if ((0 != data.readInt())) {
                        // written with its class name, so the concrete document type is rebuilt
                        document = data.readParcelable(LMDocument.class.getClassLoader());
                    } else {
                        document = null;
                    }

                    boolean _result = deleteDocument(profile, document);
                    reply.writeNoException();
                    // Encoded as 1 or 0 to match the int the Proxy reads back.
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getVentes: {
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if ((0 != data.readInt())) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }

                    SearchEngine searchEngine;
                    if ((0 != data.readInt())) {
                        searchEngine = SearchEngine.CREATOR.createFromParcel(data);
                    } else {
                        searchEngine = null;
                    }

                    // Read last because the Proxy writes the page after both flagged objects.
                    int page = data.readInt();

                    List<LMVente> _result = this.getVentes(profile, searchEngine, page);
                    reply.writeNoException();
                    // writeTypedList writes the element count followed by each element, and writes
                    // a null list as a count of -1.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getDevis: {
                    // Decodes in the same order as the getVentes branch: the profile flag and
                    // object, then the SearchEngine flag and object, then the page.
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if ((0 != data.readInt())) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }

                    SearchEngine searchEngine;
                    if ((0 != data.readInt())) {
                        searchEngine = SearchEngine.CREATOR.createFromParcel(data);
                    } else {
                        searchEngine = null;
                    }

                    int page = data.readInt();

                    List<LMDevis> _result = this.getDevis(profile, searchEngine, page);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getCommandes: {
                    // Uses the same read order as the other list branches; any change here needs
                    // the matching change in Proxy.getCommandes.
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if ((0 != data.readInt())) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }

                    SearchEngine searchEngine;
                    if ((0 != data.readInt())) {
                        searchEngine = SearchEngine.CREATOR.createFromParcel(data);
                    } else {
                        searchEngine = null;
                    }

                    int page = data.readInt();

                    List<LMCommande> _result = this.getCommandes(profile, searchEngine, page);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getBlcs: {
                    // Uses the same read order as the other list branches, paired with
                    // Proxy.getBlcs.
                    data.enforceInterface(DESCRIPTOR);
                    LMBProfile profile;
                    if ((0 != data.readInt())) {
                        profile = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        profile = null;
                    }

                    SearchEngine searchEngine;
                    if ((0 != data.readInt())) {
                        searchEngine = SearchEngine.CREATOR.createFromParcel(data);
                    } else {
                        searchEngine = null;
                    }

                    int page = data.readInt();

                    List<LMBlc> _result = this.getBlcs(profile, searchEngine, page);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
            }
            // Any code not handled above goes to Binder's default handling, which returns false
            // for codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * Client-side implementation for a service in another process. Each method builds a
         * request Parcel in exactly the order the Stub reads it, then blocks in transact until the
         * reply arrives.
         */
        private static class Proxy implements IRoverCashDocument {
            /**
             * The remote binder that every call is sent through; it is set once in the
             * constructor.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder, not this Proxy, so the caller can hand the
                // underlying binder on to others.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public long saveDocument(LMBProfile LMBProfile, LMDocument document) throws android.os.RemoteException {
                // Parcel.obtain takes Parcels from a shared pool. Both are handed back by recycle
                // in the finally block, even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                long result;

                try {
                    // Must come first; the Stub's enforceInterface reads this token before any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Inside these methods the parameter named LMBProfile shadows the type, so
                    // this calls writeToParcel on the argument itself. The preceding 1 or 0 tells
                    // the Stub whether an object follows.
                    if ((LMBProfile != null)) {
                        _data.writeInt(1);
                        LMBProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((document != null)) {
                        _data.writeInt(1);
                        // Unlike the profile, the document is written with writeParcelable rather
                        // than writeToParcel. The Stub must therefore read it with readParcelable
                        // to stay aligned.
                        _data.writeParcelable(document, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags 0 make the call synchronous: this thread waits until the service's
                    // onTransact has returned and filled _reply.
                    mRemote.transact(Stub.TRANSACTION_saveDocument, _data, _reply, 0);
                    // If the service recorded an exception in the reply header, it is rethrown
                    // here on the client side. Otherwise the no-exception header is consumed, so
                    // the next read lands on the result.
                    _reply.readException();

                    // Read only after readException, so an error reply is never parsed as a
                    // result.
                    result = _reply.readLong();
                } finally {
                    // Because release happens in finally, a thrown RemoteException still returns
                    // both Parcels to the pool, and no result is returned in that case.
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public boolean deleteDocument(LMBProfile LMBProfile, LMDocument document) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                boolean result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((LMBProfile != null)) {
                        _data.writeInt(1);
                        LMBProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((document != null)) {
                        _data.writeInt(1);
                        _data.writeParcelable(document, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Same write order as saveDocument; only the transaction code and the reply
                    // type differ.
                    mRemote.transact(Stub.TRANSACTION_deleteDocument, _data, _reply, 0);
                    _reply.readException();

                    // The Stub writes 1 or 0, and any nonzero value is taken as true.
                    result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public List<LMVente> getVentes(LMBProfile LMBProfile, SearchEngine SearchEngine, int page) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                List<LMVente> result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if ((LMBProfile != null)) {
                        _data.writeInt(1);
                        LMBProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Here SearchEngine is the parameter, shadowing the type. It uses the same
                    // flag-then-object convention as the profile.
                    if ((SearchEngine != null)) {
                        _data.writeInt(1);
                        SearchEngine.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Written after both objects because the Stub reads the page last.
                    _data.writeInt(page);

                    mRemote.transact(Stub.TRANSACTION_getVentes, _data, _reply, 0);
                    _reply.readException();
                    // Builds a new list from the count in the reply, creating each element with
                    // LMVente.CREATOR. A count of -1 yields null rather than an empty list, so
                    // callers can receive either.
                    result = _reply.createTypedArrayList(LMVente.CREATOR);

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public List<LMDevis> getDevis(LMBProfile LMBProfile, SearchEngine SearchEngine, int page) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                List<LMDevis> result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if ((LMBProfile != null)) {
                        _data.writeInt(1);
                        LMBProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if ((SearchEngine != null)) {
                        _data.writeInt(1);
                        SearchEngine.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeInt(page);

                    // The request layout is identical to getVentes; only this code sends it to the
                    // Stub's getDevis branch.
                    mRemote.transact(Stub.TRANSACTION_getDevis, _data, _reply, 0);
                    _reply.readException();
                    // Elements are rebuilt with LMDevis.CREATOR, which must read the fields in the
                    // order the service's LMDevis objects wrote them.
                    result = _reply.createTypedArrayList(LMDevis.CREATOR);

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public List<LMCommande> getCommandes(LMBProfile LMBProfile, SearchEngine SearchEngine, int page) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                List<LMCommande> result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if ((LMBProfile != null)) {
                        _data.writeInt(1);
                        LMBProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if ((SearchEngine != null)) {
                        _data.writeInt(1);
                        SearchEngine.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeInt(page);

                    // Dispatched to the getCommandes branch, which expects the same profile,
                    // SearchEngine and page layout.
                    mRemote.transact(Stub.TRANSACTION_getCommandes, _data, _reply, 0);
                    _reply.readException();
                    // Elements are rebuilt with LMCommande.CREATOR; a null list from the service
                    // comes back as null here too.
                    result = _reply.createTypedArrayList(LMCommande.CREATOR);

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public List<LMBlc> getBlcs(LMBProfile LMBProfile, SearchEngine SearchEngine, int page) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                List<LMBlc> result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if ((LMBProfile != null)) {
                        _data.writeInt(1);
                        LMBProfile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if ((SearchEngine != null)) {
                        _data.writeInt(1);
                        SearchEngine.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeInt(page);

                    // Dispatched to the getBlcs branch, the last transaction code defined above.
                    mRemote.transact(Stub.TRANSACTION_getBlcs, _data, _reply, 0);
                    _reply.readException();
                    // Elements are rebuilt with LMBlc.CREATOR. As in the other list calls, the
                    // result is read only after readException has cleared the header.
                    result = _reply.createTypedArrayList(LMBlc.CREATOR);

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }
        }
    }
}
