/*
 * Tests the four AIDL services (admin, catalogue, client and document) through binders that make
 * every call cross Parcels as it would from another process. Each test runs on a new profile with
 * a random last argument, whose database is opened and filled with the demo INSERT rows. The
 * services are read and checked against direct counts on that database. The tests cover seller
 * login and sessions, catalogue paging and search, saving a client with its outgoing message, and
 * saving, listing and deleting a sale.
 */
package fr.zalritia.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.service.IRoverCashAdmin;
import fr.zalritia.datas.service.IRoverCashCatalogue;
import fr.zalritia.datas.service.IRoverCashClient;
import fr.zalritia.datas.service.IRoverCashDocument;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** M1: the four AIDL services answer a client bound from another process, on a profile's database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoverCashServicesTest {

    /**
     * Passed to every service call, which selects the profile's data.
     */
    private LMBProfile profile;
    /**
     * The profile's database, used here for direct counts to compare with what the services
     * return.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        // The random UUID makes each test's profile distinct from any added before.
        profile = new LMBProfile("http://localhost:8080", "CODE", "login", "pwd", 3, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        // The database is obtained through LMBDatabase for this profile, so it is the one the
        // services will use once the profile is active.
        db = LMBDatabase.getInstance().get(app, profile).getDatabase();
        // the demo shop's rows, in the profile's own database (its reference rows, which the profile's script holds too, replace theirs)
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/fr/zalritia/core/database/database-demo.sql"), "UTF-8"));
        // The script is read line by line, and only lines starting with INSERT INTO are run; any
        // other line is ignored.
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith("INSERT INTO")) {
                // SQLite's INSERT OR REPLACE overwrites a row with the same key instead of failing
                // on the constraint.
                db.execSQL(line.replaceFirst("INSERT INTO", "INSERT OR REPLACE INTO"));
            }
        }
    }

    /** The service's binder as another process sees it: every call goes through parcels. */
    private static IBinder bind(Class<? extends Service> service) {
        // Creates the service under Robolectric and takes the binder it returns for an empty
        // Intent.
        final Binder local = (Binder) Robolectric.buildService(service).create().get().onBind(new Intent());
        // The wrapper has no local interface attached, so Stub.asInterface on it returns a proxy.
        // Each call is then written to a Parcel, passed through transact and read back by the
        // service's stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void adminListsTheSellersAndLogsOneIn() throws Exception {
        IRoverCashAdmin admin = IRoverCashAdmin.Stub.asInterface(bind(RoverCashServiceAdmin.class));

        List<LMVendeur> sellers = admin.getVendeursByProfile(profile);
        // The demo data holds a single seller, with id 1.
        assertEquals(1, sellers.size());
        assertEquals("claire", sellers.get(0).getDataAsString("login"));
        assertEquals(profile.toUniqueId(), admin.getAllProfiles().get(0).toUniqueId());
        // Three login results: a wrong password, an unknown seller id (99), and the right password
        // for seller 1.
        assertEquals(RoverCashConfig.Login.INVALID_PASSWORD_VALUE, admin.login(profile, 1, "wrong"));
        assertEquals(RoverCashConfig.Login.VENDOR_NOT_FOUND_VALUE, admin.login(profile, 99, "demo"));
        assertEquals(RoverCashConfig.Login.OK_VALUE, admin.login(profile, 1, "demo"));

        // the session just opened is taken up again, until it is closed
        LMBPair session = admin.autologin();
        assertEquals(profile.toUniqueId(), ((LMBProfile) session.first).toUniqueId());
        assertEquals("claire", ((LMVendeur) session.second).getDataAsString("login"));
        admin.invalidateSessionVendeur();
        // Once the session is invalidated, autologin returns null.
        assertNull(admin.autologin());
    }

    @Test
    public void catalogueAnswersByPages() throws Exception {
        IRoverCashCatalogue catalogue = IRoverCashCatalogue.Stub.asInterface(bind(RoverCashServiceCatalogue.class));

        long articles = DatabaseUtils.queryNumEntries(db, "articles");
        assertEquals(articles, catalogue.getCountOfArticles(profile));
        assertEquals(DatabaseUtils.queryNumEntries(db, "catalogue_categories"), catalogue.getAllArticlesCategories(profile).size());
        List<LMArticle> firstPage = catalogue.getAllArticles(profile, 1);
        // Page 1 holds at most getPageSize() articles, so the expected size is min(articles, page
        // size).
        assertEquals(Math.min(articles, catalogue.getPageSize()), firstPage.size());
        assertEquals("Confiture de fraises 370 g", firstPage.get(0).getDataAsString("lib"));
        // Page 2 being empty means the whole demo catalogue fits on page 1.
        assertTrue(catalogue.getAllArticles(profile, 2).isEmpty());
        assertEquals(DatabaseUtils.queryNumEntries(db, "articles_favoris"), catalogue.getArticlesFavoris(profile).size());
        // a search travels as its filters
        List<LMArticle> found = catalogue.searchArticles(profile, new SearchEngine().addFilter(new ColumnFilter("articles.lib", new AlikeValuable("Miel"))), 1);
        assertEquals(1, found.size());
        assertEquals("Miel de lavande 250 g", found.get(0).getDataAsString("lib"));
    }

    @Test
    public void aSavedClientIsListedAndQueuedForTheBackOffice() throws Exception {
        IRoverCashClient clients = IRoverCashClient.Stub.asInterface(bind(RoverCashServiceClient.class));
        LMClient client = new LMClient();
        client.setData("nom", "Durand");

        // Counted before saving, so the check holds whatever the demo data already contains.
        long before = clients.getCountOfClients(profile);
        long id = clients.saveClient(profile, client);

        assertTrue(id > 0);
        assertEquals(before + 1, clients.getCountOfClients(profile));
        // Exactly one outgoing message of type create_client is expected, which means the fresh
        // database had none before this save.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "edi_messages_envoie_queue", "ref_type_msg='create_client'"));
    }

    @Test
    public void aSavedSaleIsFoundAgain() throws Exception {
        IRoverCashDocument documents = IRoverCashDocument.Stub.asInterface(bind(RoverCashServiceDocument.class));
        IRoverCashCatalogue catalogue = IRoverCashCatalogue.Stub.asInterface(bind(RoverCashServiceCatalogue.class));
        LMVente sale = new LMVente();
        // The second article of catalogue page 1 is taken, with a quantity of 2.
        sale.addDocLineStdImpl(catalogue.getAllArticles(profile, 1).get(1), 2f);

        // Listing page 1 before and after relies on all the profile's sales fitting on that page.
        int before = documents.getVentes(profile, new SearchEngine(), 1).size();
        long id = documents.saveDocument(profile, sale);

        List<LMVente> sales = documents.getVentes(profile, new SearchEngine(), 1);
        assertEquals(before + 1, sales.size());
        // The saved line is stored under the returned id with a quantity of 2.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ventes_contenu", "id_vente=" + id + " and qte=2"));

        LMVente stored = null;
        // Picks the listed sale whose key equals the returned id. It stays null if none matches.
        for (LMVente each : sales) {
            stored = each.getKeyValue() == id ? each : stored;
        }
        // Deleting through the service removes the sale from the list and removes its lines from
        // ventes_contenu.
        assertTrue(documents.deleteDocument(profile, stored));
        assertEquals(before, documents.getVentes(profile, new SearchEngine(), 1).size());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ventes_contenu", "id_vente=" + id));
    }
}
