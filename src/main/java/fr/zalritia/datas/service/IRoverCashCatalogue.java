/*
 * Declares a product catalogue service that one process can call in another over Android Binder,
 * with a server-side Stub and a client-side Proxy that speak the same wire format. A client call
 * on Proxy writes the interface token, then each argument in declaration order, putting a 1/0
 * presence flag before each Parcelable, and sends it under a numeric transaction code.
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the concrete
 * implementation, and writes an exception header followed by the result. Proxy then reads that
 * header and the result. The write order, read order and transaction codes on both sides must stay
 * identical, or arguments are read from the wrong offsets.
 */
package fr.zalritia.datas.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMCategArticle;
import fr.zalritia.datas.model.LMConstructeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.query.SearchEngine;

import java.util.List;

/**
 * Every method except getPageSize takes a profile that may be null. Its presence travels as a
 * flag, so the implementation can receive null. Page numbers are passed through unchanged as raw
 * ints, and neither side here checks their base or bounds.
 */
public interface IRoverCashCatalogue extends IInterface
{
    public List<LMCategArticle> getAllArticlesCategories(LMBProfile profile) throws RemoteException;
    /**
     * A null category survives the call. The Stub writes a 0 flag and the Proxy turns it back into
     * null.
     */
    public LMCategArticle getArticleCategoryById(LMBProfile profile, long idCategArticle) throws RemoteException;
    public List<LMConstructeur> getAllConstructeurs(LMBProfile profile) throws RemoteException;
    public LMConstructeur getConstructeurById(LMBProfile profile, long idConstructeur) throws RemoteException;
    public List<LMArticle> getAllArticles(LMBProfile profile, int page) throws RemoteException;
    public long getCountOfArticles(LMBProfile profile) throws RemoteException;
    /**
     * The request carries only the interface token and no arguments.
     */
    public int getPageSize() throws RemoteException;
    public List<LMArticle> searchArticles(LMBProfile profile, SearchEngine searchEngine, int page) throws RemoteException;
    /**
     * A null list is kept across the call, because Parcel writes it as length -1 and reads it back
     * as null.
     */
    public List<String> getAllPhotoPathsForArticle(LMBProfile profile, LMArticle article) throws RemoteException;
    public String getMainPhotoPathForArticle(LMBProfile profile, LMArticle article) throws RemoteException;
    public List<LMArticle> getArticlesFavoris(LMBProfile profile) throws RemoteException;

    /**
     * An implementation extends this class and supplies the catalogue methods. Incoming
     * transactions reach it through onTransact.
     */
    public abstract static class Stub extends Binder implements IRoverCashCatalogue {
        /**
         * Written first in every request and checked by enforceInterface before any argument is
         * read. Both sides must use the same string or every call fails the check.
         */
        private static final String DESCRIPTOR = "fr.zalritia.datas.service.IRoverCashCatalogue";

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface on this binder
            // inside the same process returns the object itself instead of null.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRoverCashCatalogue interface,
         * generating a proxy if needed.
         */
        public static IRoverCashCatalogue asInterface(IBinder obj) {
            // A null binder, such as one from a service that is not bound, gives a null interface
            // rather than a proxy.
            if ((obj == null)) {
                return null;
            }

            // Returns the attached object only when the binder lives in this process and was
            // registered with this descriptor. Otherwise it returns null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check stops a local object registered under the same descriptor but
            // of another type from being cast.
            if (null != iin && iin instanceof IRoverCashCatalogue) {
                return (IRoverCashCatalogue)iin;
            }
            // A binder in another process is wrapped, so each interface call becomes a transact on
            // it.
            return new IRoverCashCatalogue.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder object handed out to clients.
            return this;
        }


        /**
         * One code per method, counted up from FIRST_CALL_TRANSACTION, which is 1. For example,
         * getArticlesFavoris is 1 + 10 = 11. Inserting or reordering an entry shifts the codes
         * after it, so Proxy and Stub must always be built from the same table.
         */
        static final int TRANSACTION_getAllArticlesCategories = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getArticleCategoryById = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAllConstructeurs = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getConstructeurById = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_getAllArticles = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCountOfArticles = IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_getPageSize = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_searchArticles = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getAllPhotoPathsForArticle = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getMainPhotoPathForArticle = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getArticlesFavoris = IBinder.FIRST_CALL_TRANSACTION + 10;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // The framework's descriptor query. It gets the bare descriptor string, with no
                // token check and no exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_getAllArticlesCategories : {
                    // Consumes the token the Proxy wrote first and throws if it differs from the
                    // descriptor, so it has to run before any argument is read.
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    // A nonzero flag means a serialized profile follows. A zero flag means nothing
                    // follows and the implementation receives null.
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    List<LMCategArticle> _result = this.getAllArticlesCategories(_arg0);
                    // The no-exception header has to come before the result, because the Proxy's
                    // readException consumes it first.
                    reply.writeNoException();
                    // Writes the element count and then each element with its own presence flag. A
                    // null list is written as count -1.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getArticleCategoryById : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    long _arg1 ;
                    // The id follows the profile, matching the order in which the Proxy wrote
                    // them.
                    _arg1 = data.readLong();
                    LMCategArticle _result = this.getArticleCategoryById(_arg0, _arg1);
                    reply.writeNoException();
                    // A null category becomes a 0 flag with no body. Otherwise a 1 flag is
                    // followed by the object.
                    if ((null != _result)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // return value rather than as an argument.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAllConstructeurs : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    List<LMConstructeur> _result = this.getAllConstructeurs(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getConstructeurById : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    long _arg1 ;
                    _arg1 = data.readLong();
                    // Same layout as the category lookup: profile, then a long id, then a flagged
                    // result.
                    LMConstructeur _result = this.getConstructeurById(_arg0, _arg1);
                    reply.writeNoException();
                    if ((null != _result)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAllArticles : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1 ;
                    // The page number is read as a raw int and is not range-checked here.
                    _arg1 = data.readInt();
                    List<LMArticle> _result = this.getAllArticles(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getCountOfArticles : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    long _result = this.getCountOfArticles(_arg0);
                    reply.writeNoException();
                    // A primitive long needs no presence flag, because it cannot be null.
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getPageSize : {
                    data.enforceInterface(descriptor);
                    // Nothing follows the token in this request, so the implementation is called
                    // straight away.
                    int _result = this.getPageSize();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_searchArticles : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    SearchEngine _arg1 ;
                    if (0 != data.readInt()) {
                        // The search engine is the second flagged Parcelable, read only after the
                        // profile has been fully consumed. The page int comes last.
                        _arg1 = SearchEngine.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    int _arg2 ;
                    _arg2 = data.readInt();
                    List<LMArticle> _result = this.searchArticles(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getAllPhotoPathsForArticle : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    LMArticle _arg1 ;
                    if (0 != data.readInt()) {
                        // The article is read with its own flag, so a null article reaches the
                        // implementation as null.
                        _arg1 = LMArticle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    List<String> _result = this.getAllPhotoPathsForArticle(_arg0, _arg1);
                    reply.writeNoException();
                    // A null list is written as -1, and each string is written individually.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getMainPhotoPathForArticle : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    LMArticle _arg1 ;
                    if (0 != data.readInt()) {
                        _arg1 = LMArticle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    String _result = this.getMainPhotoPathForArticle(_arg0, _arg1);
                    reply.writeNoException();
                    // writeString also encodes null, so a missing photo path reaches the client as
                    // null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getArticlesFavoris : {
                    data.enforceInterface(descriptor);
                    LMBProfile _arg0 ;
                    if (0 != data.readInt()) {
                        _arg0 = LMBProfile.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    List<LMArticle> _result = this.getArticlesFavoris(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling, which covers the
            // framework's own codes and reports any others as unhandled.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * The client-side implementation used when the service lives in another process. Each
         * method packs its arguments, makes one blocking transact, and unpacks the reply.
         */
        private static class Proxy implements IRoverCashCatalogue {
            /**
             * The remote binder that every call is sent through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this wrapper, so passing the proxy on hands out
                // the real service binder.
                return this.mRemote;
            }

            /**
             * Not part of the interface. It reports the same descriptor the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public List<LMCategArticle> getAllArticlesCategories(LMBProfile profile) throws RemoteException {
                // Both parcels come from a shared pool. The finally block recycles them even when
                // transact or readException throws, and the result is read out before that
                // happens.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMCategArticle> _result;
                try {
                    // The token must come first, because the Stub's enforceInterface reads it
                    // before anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag lets the Stub tell a null profile from a serialized one. Both
                    // branches must stay in step with the Stub's reads.
                    if (null != profile) {
                        _data.writeInt(1);
                        // Flags of 0 mark the profile as an ordinary argument, not a return value.
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call. It throws RemoteException if the
                    // remote process has died.
                    this.mRemote.transact(TRANSACTION_getAllArticlesCategories, _data, _reply, 0);
                    // Consumes the Stub's header and rethrows any exception the server side
                    // recorded instead of a result.
                    _reply.readException();
                    // Rebuilds each element through the element type's CREATOR. A count of -1
                    // yields null rather than an empty list.
                    _result = _reply.createTypedArrayList(LMCategArticle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public LMCategArticle getArticleCategoryById(LMBProfile profile, long idCategArticle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                LMCategArticle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The id has to follow the profile, matching the Stub's read order.
                    _data.writeLong(idCategArticle);
                    this.mRemote.transact(TRANSACTION_getArticleCategoryById, _data, _reply, 0);
                    _reply.readException();
                    // A zero flag means the server returned null, and no category body follows it.
                    if (0 != _reply.readInt()) {
                        _result = LMCategArticle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<LMConstructeur> getAllConstructeurs(LMBProfile profile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMConstructeur> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_getAllConstructeurs, _data, _reply, 0);
                    _reply.readException();
                    // Same null handling as the category list: a count of -1 yields null.
                    _result = _reply.createTypedArrayList(LMConstructeur.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public LMConstructeur getConstructeurById(LMBProfile profile, long idConstructeur) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                LMConstructeur _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeLong(idConstructeur);
                    this.mRemote.transact(TRANSACTION_getConstructeurById, _data, _reply, 0);
                    _reply.readException();
                    // Reads the flag written by the Stub before deciding whether to build a
                    // manufacturer object.
                    if (0 != _reply.readInt()) {
                        _result = LMConstructeur.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<LMArticle> getAllArticles(LMBProfile profile, int page) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMArticle> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The page is sent unchanged after the profile.
                    _data.writeInt(page);
                    this.mRemote.transact(TRANSACTION_getAllArticles, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(LMArticle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getCountOfArticles(LMBProfile profile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_getCountOfArticles, _data, _reply, 0);
                    _reply.readException();
                    // Reads the count as a primitive long, with no flag.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getPageSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request holds only the token, because this method takes no arguments.
                    this.mRemote.transact(TRANSACTION_getPageSize, _data, _reply, 0);
                    _reply.readException();
                    // Any int the implementation returns, including zero or a negative value, is
                    // passed back unchanged.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<LMArticle> searchArticles(LMBProfile profile, SearchEngine searchEngine, int page) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMArticle> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The search engine gets its own presence flag, written after the profile's,
                    // so a null search engine arrives as null on the server.
                    if (null != searchEngine) {
                        _data.writeInt(1);
                        searchEngine.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The page goes last, after both flagged Parcelables, in the same order as the
                    // Stub's three reads.
                    _data.writeInt(page);
                    this.mRemote.transact(TRANSACTION_searchArticles, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(LMArticle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<String> getAllPhotoPathsForArticle(LMBProfile profile, LMArticle article) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (null != article) {
                        _data.writeInt(1);
                        // The article is serialized in full for the call, so the server sees a
                        // copy built from the Parcel, not the caller's object.
                        article.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_getAllPhotoPathsForArticle, _data, _reply, 0);
                    _reply.readException();
                    // Reads the string list the Stub wrote with writeStringList. A count of -1
                    // yields null.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getMainPhotoPathForArticle(LMBProfile profile, LMArticle article) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (null != article) {
                        _data.writeInt(1);
                        // Same flagged article layout as the photo-list call, so both handlers
                        // read identical argument blocks.
                        article.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_getMainPhotoPathForArticle, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the server sent a null path.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<LMArticle> getArticlesFavoris(LMBProfile profile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<LMArticle> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != profile) {
                        _data.writeInt(1);
                        profile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_getArticlesFavoris, _data, _reply, 0);
                    _reply.readException();
                    // The favourites request carries only the profile. The reply is an article
                    // list, rebuilt like the full-catalogue result.
                    _result = _reply.createTypedArrayList(LMArticle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

}
