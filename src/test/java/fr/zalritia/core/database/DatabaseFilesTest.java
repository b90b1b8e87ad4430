/*
 * Checks the shipped schema and demo script, opened by LMBDatabase and DemoDatabase, against the
 * code's models, sync processes and queries. Before each test, setUp opens both the demo database
 * and the database of profile "p8". The tests compare the two schemas, insert into every model's
 * table and the tables articles and clients write beside it, and run the message and event queue
 * processes. They also execute every listed where clause, select builder and raw SQL string on
 * both databases. Many query lines assert nothing and pass as long as no exception escapes
 * rawSelect.
 */
package fr.zalritia.core.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.process.*;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.database.query.LMBSelectByIds;
import fr.zalritia.core.database.query.LMBSelectNewest;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.*;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.utils.ArticleUtils;
import fr.zalritia.datas.model.*;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.datas.query.*;
import fr.zalritia.datas.query.articles.*;
import fr.zalritia.datas.query.clients.NewestClientFilter;
import fr.zalritia.datas.query.date.*;
import fr.zalritia.datas.query.document.DocumentDateFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The shipped schema (database.lmb + version scripts) and demo script, opened by LMBDatabase and
 * DemoDatabase, against every table, column and query the code holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseFilesTest {

    /**
     * The test application, set into CommonsCore and DemoDatabase before any database is opened.
     */
    private Context context;
    /**
     * Profile whose database sits at index 1 of databases(); the demo sits at index 0.
     */
    private LMBProfile profile;

    @Before
    public void openBoth() {
        context = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(context);
        DemoDatabase.setLMBContext(context);
        DemoDatabase.replace();
        // A fixed last argument, unlike the random one in ProfilesTest, so the same profile is
        // added again before every test.
        profile = new LMBProfile("http://127.0.0.1", "code", "login", "pwd", 1, false, "p8");
        RoverCashConfig.Profiles.addProfile(profile);
        // init opens the profile's database before the tests reach it through LMBDatabase.get.
        LMBDatabase.getInstance().init(context, profile);
    }

    /**
     * The order matters: index 0 is the demo database and index 1 the profile's, and the tests
     * pick them by index.
     */
    private List<SQLiteDatabase> databases() {
        return Arrays.asList(DemoDatabase.getInstance().getDatabase(), LMBDatabase.getInstance().get(context, profile).getDatabase());
    }

    /**
     * The text of lightDump is compared whole between the two databases, and it holds table names,
     * as the contains check on edi_messages_envoie_queue relies on.
     */
    private static String shape(SQLiteDatabase db) {
        return LMBDatabase.lightDump(db);
    }

    @Test
    public void demoAndNewProfileHaveTheSameTablesAndTheDemoHasData() throws Exception {
        List<SQLiteDatabase> dbs = databases();
        // The demo script and a new profile's schema must give the same dump, so any table or
        // column present in only one makes the test fail.
        assertEquals(shape(dbs.get(0)), shape(dbs.get(1)));
        assertTrue(shape(dbs.get(0)).contains("edi_messages_envoie_queue"));
        // Each of these models must have rows in the demo and none in the new profile; the table
        // name is the assertion message so a failure names the table.
        for (LMBCrud model : new LMBCrud[]{new LMBArticle(), new LMBClient(), new LMVendeur(), new LMBCaisse(), new LMBCategArticle(), new LMBConstructeur(), new LMBFavoris(), new LMBArticlePhoto(), new LMBVente()}) {
            assertTrue(model.getSQLTable(), QueryExecutor.getCountOf(dbs.get(0), model) > 0);
            assertEquals(model.getSQLTable(), 0, QueryExecutor.getCountOf(dbs.get(1), model));
        }
        // Every demo photo has its placeholder among the assets, as LMBImageLoader opens it in demo mode
        for (HashMap<String, Object> photo : QueryExecutor.rawSelect(dbs.get(0), new LMBSimpleSelect(LMBArticlePhoto.class).toSqliteRequest())) {
            // BitmapFactory.decodeStream returns null when the stream is not a decodable image, so
            // this also fails on an unreadable placeholder, not only a missing one.
            assertNotNull(BitmapFactory.decodeStream(context.getAssets().open("demo/articles/RoverCash_k" + photo.get("id_article_photo") + ".jpg")));
        }
    }

    @Test
    public void everyModelSavesEveryColumnOfItsTable() throws Exception {
        // Inserts go only into the profile database, which starts empty, so fixed keys do not meet
        // the demo's rows.
        SQLiteDatabase db = databases().get(1);
        LMBMetaModel[] models = {new LMBArticle(), new LMBArticlePhoto(), new LMBArticleDeclinaison(), new LMBCaisse(),
                new LMBCaisseControle(), new LMBCaisseMouvement(), new LMBClient(), new LMBClientAvoir(), new LMBCivilite(), new LMBConstructeur(),
                new LMBCategArticle(), new LMBDevise(), new LMBFavoris(), new LMBFormeJuridique(), new LMBFournisseur(), new LMBFournisseurCategorie(),
                new LMBLinkType(), new LMBPays(), new LMBPaysEtat(), new LMBReglementMode(), new LMBValorisation(), new LMBVendeur(), new LMBVille(),
                new LMTaxe(), new LMTarifs(), new LMAvisArticle(), new LMCaracteristique(), new LMFidelityMouvement(), new LMClientAchat(),
                new LMClientCategorie(), new LMBClientPhoto(), new LMBVente(), new LMBDevis(), new LMBCommande(), new LMBBlc()};
        for (LMBMetaModel model : models) {
            // Every column listed by getDBModel is given the value "1", so the insert writes each
            // of them and a column missing from the table makes it fail.
            for (String column : model.getDBModel()) {
                model.setData(column, "1");
            }
            // a key that the reference rows of the profile's script leave free
            model.setKeyValue(1000);
            // The test treats -1 from insert as a failed write for that model's table.
            assertNotEquals(model.getSQLTable(), -1, QueryExecutor.insert(db, model));
        }
        // The rows that articles and clients write beside their own table
        LMBArticle parent = new LMBArticle();
        // The JSON values for extra categories, links, caracs and tariffs are written by the
        // insert into their own tables, which the counts below check.
        parent.setData("lib", "Tee-shirt").setData("statut_declinaison", 2).setData("id_catalogue_categorie", 1).setData("id_catalogue_categories", "[2]")
                .setData("liaisons", "[{\"id_article\":1,\"id_article_liaison_type\":1}]").setData("caracs", "[{\"id_carac\":1,\"valeur\":\"coton\"}]")
                .setData("liste_tarifs", "[{\"id_tarif\":1,\"qte\":1,\"pu_ht\":\"10\",\"pu_ttc\":\"12\",\"liste_taxes_vente\":\"[]\"}]");
        // The parent is inserted first so its key is known when the child names it as
        // id_article_parent.
        QueryExecutor.insert(db, parent);
        LMBArticle child = new LMBArticle();
        child.setData("lib", "Tee-shirt M").setData("statut_declinaison", 1).setData("id_article_parent", parent.getKeyValue())
                .setData("criteres_declinaison", "[{\"libelle\":\"Taille\",\"valeur\":\"M\"}]");
        QueryExecutor.insert(db, child);
        LMBClient client = new LMBClient();
        client.setData("nom", "Durand").setData("caracs", "[{\"id_carac\":1,\"valeur\":\"miel\"}]");
        QueryExecutor.insert(db, client);
        // Each of these tables receives exactly one row from the parent, child or client above.
        for (String table : new String[]{"articles_liaisons", "articles_caracs", "articles_tarifs", "articles_groupes_declinaisons_membres", "clients_caracs"}) {
            assertEquals(table, 1, DatabaseUtils.queryNumEntries(db, table));
        }
        // Two rows: the main category 1 plus the 2 listed in id_catalogue_categories.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "articles_categories"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "articles_declinaisons_groupes"));
        // The sync queues: an event to send, a received message flagged as handled
        assertNotEquals(-1, QueryExecutor.insert(db, new LMBEvent(LMBEvent.Type.CREATE, profile, client)));
        // One received message is stored so the load process below has exactly one row to read.
        LMBMessage message = new LMBMessage(new JSONObject("{\"id_message\":7,\"evt_name\":\"create_client\",\"ref_lmb\":\"C7\"}"), false, false);
        assertNotEquals(-1, QueryExecutor.insert(db, message));
        // The load process reads back the single unhandled message.
        List<LMBMessage> received = new LMBLoadNewMessagesProcess(context, profile).process(null);
        assertEquals(1, received.size());
        // The acquittance process and flagMessagesAsTraited both run, so the row must end with
        // traited=1 and acquitted=1.
        new LMBFlagAcquittanceProcess(context, profile).process(received);
        QueryExecutor.flagMessagesAsTraited(db, received);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "edi_messages_recu_queue", "traited=1 and acquitted=1"));
        // The pair holds the JSON of the events to send and the ids of their queue rows, which the
        // flag process then marks.
        Pair<JSONArray, List<Long>> events = new LMBLoadNewEventsProcess(context, profile).process(null);
        assertEquals(1, events.first.length());
        new LMBFlagEventsProcess(context, profile).process(events.second);
        // After flagging, the single queued event must have etat=1.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "edi_messages_envoie_queue", "etat=1"));
        // A new profile has no app values to load.
        assertTrue(new LMBLoadAppValues(context, profile).process(null).isEmpty());
    }

    @Test
    public void everyQueryOfTheScreensRunsOnBothDatabases() {
        // The date range runs from the epoch to now, so the date filters cover any stored date.
        Date from = new Date(0), to = new Date();
        // One declinaison criterion: size "M".
        List<Pair<String, String[]>> criteria = Collections.singletonList(new Pair<>("Taille", new String[]{"M"}));
        // Each row pairs a model class with a where clause, either built by SearchEngine and the
        // filters or written as the screens write it.
        Object[][] selects = {
                {LMBArticle.class, new SearchEngine().addFilter(new MultiAbstractFilter().addFilter(new StringColumnFilter("lib", "miel lavande"))
                        .addFilter(new ColumnFilter("ref_erp", new AlikeValuable("miel"))).addFilter(new ColumnFilter("reference1", new AlikeValuable("miel")))
                        .addFilter(new ColumnFilter("reference2", new AlikeValuable("miel"))).addFilter(new ColumnFilter("code_barre1", new AlikeValuable("miel")))
                        .addFilter(new ColumnFilter("code_barre2", new AlikeValuable("miel"))).addFilter(new ColumnFilter("id_marque", new UniqueValuable(1L))))
                        .addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("1"))).generateWhereClause()},
                {LMBArticle.class, new SearchEngine().addFilter(new InStockFilter()).addFilter(new NewestArticleFilter(7)).addFilter(new PromotionFilter())
                        .addFilter(new UnitPriceFilter(BigDecimal.ONE, BigDecimal.TEN)).addFilter(new CategoryFilter(new Long[]{1L, 2L}))
                        .addFilter(new ColumnFilter("articles.id_article", new MultipleValuable(new Long[]{1L, 3L}))).addFilter(new ColumnFilter("id_marque", new MultipleValuable(new Long[]{1L})))
                        .generateWhereClause()},
                {LMBArticle.class, new SearchEngine().addFilter(new DeclinaisonFilter(criteria)).addFilter(new ColumnFilter("id_declinaison_groupe", new UniqueValuable(1L))).generateWhereClause()},
                {LMBArticle.class, "(articles.code_barre1='3760000000011' OR articles.code_barre2='3760000000011') AND articles.id_article<>1"},
                {LMBArticle.class, QueryUtils.buildAlikeWhereClause("articles", new String[]{"miel", "lavande"}, "lib", "reference1", "reference2", "code_barre1", "code_barre2")},
                {LMBArticle.class, "articles.id_article = 2"},
                {LMBClient.class, "clients.actif='true' AND " + QueryUtils.buildAlikeWhereClause("clients", new String[]{"mar"}, "nom", "prenom", "nom_complet", "organisation_complet", "nom_organisation", "siret")},
                {LMBClient.class, new SearchEngine().addFilter(new MultiAbstractFilter().addFilter(new ColumnFilter("nom_complet", new AlikeValuable("mar")))
                        .addFilter(new ColumnFilter("id_forme_juridique", new UniqueValuable(-1L))).addFilter(new ColumnFilter("actif", new UniqueValuable("false"))))
                        .addFilter(new ColumnFilter("actif", new RightAlikeValuable("true"))).addFilter(new ColumnFilter("id_client_categorie", new UniqueValuable(1L)))
                        .addFilter(new NewestClientFilter()).generateWhereClause()},
                {LMBClient.class, " clients.mail LIKE '%demo%' "},
                {LMBConstructeur.class, "catalogue_marques.actif='true' AND " + new ColumnFilter("lib_marque", new AlikeValuable("Maison")).generateSqlitePart()},
                {LMBCategArticle.class, new SearchEngine().addFilter(new ColumnFilter("profondeur", new UniqueValuable(0L))).addFilter(new ColumnFilter("parent_id_catalogue_categorie", new UniqueValuable(0L)))
                        .addFilter(new ColumnFilter("ordre_general", new MoreThanValuable(0))).addFilter(new ColumnFilter("ordre_general", new LessThanValuable(9, false))).generateWhereClause()},
                {LMBVente.class, "ventes.ref_ticket LIKE '%1%' OR ventes.ref_lmb LIKE '%1%'"},
                {LMBVente.class, "ventes.vente_statut='enattente' AND ventes.id_vente<>1"},
                {LMBVente.class, new SearchEngine().addFilter(new VenteDateFilter(from, to)).addFilter(new ColumnFilter("date_validation", new NotNullValuable())).addFilter(new ColumnFilter("id_client", new UniqueValuable(1L))).generateWhereClause()},
                {LMBBlc.class, "blcs.ref_blc LIKE '%1%' OR blcs.ref_lmb LIKE '%1%'"},
                {LMBCommande.class, "commandes.ref_commande LIKE '%1%' OR commandes.ref_lmb LIKE '%1%'"},
                {LMBDevis.class, "devis.ref_devis LIKE '%1%' OR devis.ref_lmb LIKE '%1%'"},
                {LMBClientAvoir.class, "clients_avoirs.id_client=1 AND clients_avoirs.statut='0' AND clients_avoirs.id_client_avoir not in (9)"},
                {LMBClientAvoir.class, new SearchEngine().addFilter(new ColumnFilter("id_client", new UniqueValuable(1L))).addFilter(new ColumnFilter("statut", new UniqueValuable(0L))).addFilter(new ColumnFilter("id_client_avoir", new UnlikeValuable(9L))).generateWhereClause()},
                {LMClientAchat.class, new SearchEngine().addFilter(new ClientAchatDateFilter(from, to)).addFilter(new ColumnFilter("id_client", new UniqueValuable(1L))).generateWhereClause()},
                {LMBCaisseMouvement.class, new SearchEngine().addFilter(new CaisseMouvementDateFilter(from, to)).addFilter(new ColumnFilter("id_doc", new UnlikeValuable(-1L))).generateWhereClause()},
                {LMBCaisseControle.class, "(caisse_controles.date is not null and date(substr(caisse_controles.date,1,4)||substr(caisse_controles.date,6,2)||substr(caisse_controles.date,9,2)) between date(19700101) and date(20991231))"},
                {LMBVille.class, "villes.code_postal='69002'"},
                {LMBPaysEtat.class, "pays_etats.id_pays=1"},
                {LMTaxe.class, new ColumnFilter("famille", new AlikeValuable("TVA")).generateSqlitePart()},
                {LMAvisArticle.class, "avis_articles.id_article=2"},
                {LMBArticlePhoto.class, "articles_photos.id_article=1"},
                {LMBArticleDeclinaison.class, new ColumnFilter("id_article_parent", new UniqueValuable(1L)).generateSqlitePart()},
        };
        for (SQLiteDatabase db : databases()) {
            for (Object[] select : selects) {
                // Each clause runs through both LMBSimpleSelect and LMBSelect, because the two
                // builders produce different SQL around the same clause.
                QueryExecutor.rawSelect(db, new LMBSimpleSelect((Class) select[0], (String) select[1]).toSqliteRequest());
                QueryExecutor.rawSelect(db, new LMBSelect(null, (Class) select[0], (String) select[1], 1, null).toSqliteRequest());
            }
            // These models go through the four standard selects: all rows, by id 1, by ids 1 and
            // 2, and the newest 5.
            for (Class<? extends LMBMetaModel> meta : Arrays.asList(LMBArticle.class, LMBClient.class, LMVendeur.class, LMBCaisse.class, LMBVente.class, LMBDevis.class, LMBCommande.class,
                    LMBBlc.class, LMBCivilite.class, LMBClientCategorie.class, LMBFormeJuridique.class, LMBPays.class, LMBPaysEtat.class, LMTarifs.class, LMBDevise.class,
                    LMBCaisseMouvement.class, LMBCaisseControle.class, LMBCategArticle.class, LMBConstructeur.class, LMBFournisseur.class, LMBVille.class)) {
                QueryExecutor.rawSelect(db, new LMBSelect(null, meta).toSqliteRequest());
                QueryExecutor.rawSelect(db, new LMBSelectById(null, meta, 1).toSqliteRequest());
                QueryExecutor.rawSelect(db, new LMBSelectByIds(null, meta, Arrays.asList(1L, 2L)).toSqliteRequest());
                QueryExecutor.rawSelect(db, new LMBSelectNewest(null, meta, 5).toSqliteRequest());
            }
            // Sort clauses the client lists use, including a case-insensitive collation.
            QueryExecutor.rawSelect(db, new LMBSelect(null, LMBClient.class, "clients.actif='true'", 1, "LOWER(clients.nom_complet), clients.nom_complet").toSqliteRequest());
            QueryExecutor.rawSelect(db, new LMBSelect(null, LMBClient.class, "", 1, "clients.nom_complet COLLATE NOCASE ASC").toSqliteRequest());
            QueryExecutor.rawSelect(db, new LMBSelect(null, LMBFavoris.class, null, "articles_favoris.ordre", null).toSqliteRequest());
            // The status and reference column names come from each document, so each document's
            // own table is queried by its own names.
            for (LMDocument doc : new LMDocument[]{new LMBVente(), new LMBDevis(), new LMBCommande(), new LMBBlc()}) {
                QueryExecutor.rawSelect(db, new LMBSimpleSelect(doc.getClass(), new SearchEngine().addFilter(new DocumentDateFilter(doc.getClass(), from, to))
                        .addFilter(new MultiAbstractFilter().addFilter(new ColumnFilter(doc.getStatusesColName(), new AlikeValuable("en")))
                                .addFilter(new ColumnFilter("ref_externe_1", new UniqueValuable("1"))).addFilter(new ColumnFilter(doc.getRefColName(), new UniqueValuable("1"))))
                        .addFilter(new ColumnFilter("id_client", new UniqueValuable(1L))).generateWhereClause()).toSqliteRequest());
            }
            // A variant with declinaison group 1, linked ids "2,3" and key 1, so the
            // associated-article clause has every part to build when all three flags are true.
            LMBArticle variant = new LMBArticle();
            variant.setData("id_declinaison_groupe", 1).setData("id_article2s", "2,3").setKeyValue(1);
            QueryExecutor.rawSelect(db, new LMBSelect(null, LMBArticle.class, "", ArticleUtils.getAssociatedArticleWhereClauseFor(variant, true, true, true)).toSqliteRequest());
            // A count is never negative, so this only checks that the counting query with its
            // extra condition runs.
            assertTrue(QueryExecutor.getCountOf(db, new LMBArticlePhoto(), "statut = 'error' or statut = ''") >= 0);
            LMBSimpleSelect controles = new LMBSimpleSelect(LMBCaisseControle.class);
            // The order clause is set after construction and must still reach the generated
            // request.
            controles.setOrderByClause("id_caisse_controle DESC");
            QueryExecutor.rawSelect(db, controles.toSqliteRequest());
            // Raw statements written directly in the code, including an update and a delete, are
            // sent through rawSelect as they are.
            for (String sql : new String[]{
                    "select * from edi_messages_recu_queue order by id desc",
                    "select * from articles_photos where statut is null or statut = ''  limit 100;",
                    "SELECT lib, valeur FROM caracs caractable INNER JOIN clients_caracs clientcaractable ON caractable.id_carac=clientcaractable.id_carac WHERE  (id_client = 1)  AND  (valeur != 'null' )",
                    "select * from caisse_controles order by date(date) desc limit 1",
                    "select * from caisse_mouvements where DATE(substr(date_traitement,1,4)||substr(date_traitement,6,2)||substr(date_traitement,9,2)) >= DATE(19700101) and id_caisse_controle='-1'",
                    "select coalesce(avg(montant_ttc),0) as tot from ventes where vente_statut='validee' AND DATE(substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2)) BETWEEN DATE(20250101) AND DATE(20271231);",
                    "select ventes_contenu.montant_ttc, ventes_contenu.montant_achat_ttc, date_validation from ventes, ventes_contenu where ventes.id_vente = ventes_contenu.id_vente AND vente_statut='validee'",
                    "select * from caisse_mouvements where DATE(substr(date_move,1,4) ||substr(date_move,6,2)||substr(date_move,9,2)) BETWEEN DATE(20250101) AND DATE(20271231)",
                    "select articles_declinaisons_groupes.* from articles_declinaisons_groupes where articles_declinaisons_groupes.id_article_parent=1",
                    "update articles_categories set id_catalogue_categorie = 1 where id_article = 1",
                    "delete from articles_favoris where id_article = -1"}) {
                QueryExecutor.rawSelect(db, sql);
            }
        }
    }

    @Test
    public void documentsVatAndCompanySettingsLoadThroughTheCode() {
        // The demo profile is made active so the UIFront loads below read the demo rows.
        RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
        LMBVente sale = UIFront.getById(new LMBSimpleSelectById<>(LMBVente.class, 1));
        // The demo's sale 1 loads with its two lines and its client.
        assertEquals(2, sale.getDocLines().size());
        assertEquals("Martin Sophie", sale.getClient().getDataAsString("nom_complet"));
        // The demo holds four VAT rates.
        assertEquals(4, LMBTaxe.getTVAS().size());
        // The company name comes from the stored values, which the demo fills.
        assertEquals("Épicerie Démo", new MappingManager().getVariableValue(RoverCashConfig.Variables.COMPANY_NAME));
        // The profile's empty database takes the new documents, so no demo row interferes with the
        // counts.
        RoverCashConfig.Profiles.setProfileActive(profile);
        // Each document type gets one line built from a freshly inserted article, then the
        // document is saved and reloaded.
        for (LMDocument document : new LMDocument[]{new LMBVente(), new LMBDevis(), new LMBCommande(), new LMBBlc()}) {
            LMBArticle article = new LMBArticle();
            article.setLibelle("Confiture");
            // The insert gives the article the key that the following load uses.
            QueryExecutor.insert(databases().get(1), article.setData("pu_ttc", "3.90"));
            document.addDocLineStdImpl(UIFront.<LMBArticle>getById(new LMBSimpleSelectById<>(LMBArticle.class, article.getKeyValue())));
            QueryExecutor.insert(databases().get(1), document);
            // Reloading the document must bring back exactly the one line added before saving.
            assertEquals(1, UIFront.<LMDocument>getById(new LMBSimpleSelectById<>(document.getClass(), document.getKeyValue())).getDocLines().size());
        }
    }
}
