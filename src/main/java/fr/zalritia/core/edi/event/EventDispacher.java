/*
 * Keeps one lazily created instance whose constructor fills a map from event names to operations;
 * that map is only read afterwards. dispachEvents looks up each message's name in the map and
 * applies the operation to the message's JSON. It sorts the non-null results by type into three
 * lists. Only after the whole batch has run does it open the profile's database, write the lists
 * and flag the messages. It returns the failure count together with the results, ordered inserts,
 * then updates, then deletes.
 */
package fr.zalritia.core.edi.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.factory.CatalogueFactory;
import fr.zalritia.core.factory.LMBArticleFactory;
import fr.zalritia.core.factory.LMBArticleFavorisFactory;
import fr.zalritia.core.factory.LMBAvisFactory;
import fr.zalritia.core.factory.LMBBrandFactory;
import fr.zalritia.core.factory.LMBCaisseFactory;
import fr.zalritia.core.factory.LMBCaracteristiqueFactory;
import fr.zalritia.core.factory.LMBCategorieFactory;
import fr.zalritia.core.factory.LMBClientFactory;
import fr.zalritia.core.factory.LMBCommandeFactory;
import fr.zalritia.core.factory.LMBDevisFactory;
import fr.zalritia.core.factory.LMBFactory;
import fr.zalritia.core.factory.LMBFournisseurFactory;
import fr.zalritia.core.factory.LMBTarifsFactory;
import fr.zalritia.core.factory.LMBTaxesFactory;
import fr.zalritia.core.factory.LMBVendeurFactory;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBDumpLogs;
import fr.zalritia.core.model.LMBUpdateStock;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Applies the messages received from the back office to the profile's database. A message's
 * evt_name names a factory operation, the same way the till names the events it sends: the prefix
 * create_, update_, delete_ or resync_, then the model's name ("create_article" goes to
 * LMBArticleFactory.create). The factories build the models; their results are written in bulk
 * (inserts, then updates, then deletes) and every message of the batch is flagged as treated.
 */
public class EventDispacher {

    /**
     * Log tag used when a message gives no result.
     */
    private static final String TAG = "EventDispacher";

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static EventDispacher SINGLETON;

    /**
     * Common shape of every entry in operations. The profile is passed to each one, but only the
     * favourites entry uses it.
     */
    private interface Operation {
        LMBMessageResult apply(LMBProfile profile, JSONObject json);
    }

    /**
     * Keyed by the full event name, e.g. "update_client". A later put with the same key would
     * replace the earlier entry.
     */
    private final Map<String, Operation> operations = new HashMap<>();

    private EventDispacher() {
        // Each register call adds four names for one model; "article" yields create_article,
        // update_article, delete_article and resync_article.
        register("article", new LMBArticleFactory());
        register("categorie_article", new LMBCategorieFactory());
        register("constructeur", new LMBBrandFactory());
        register("client", new LMBClientFactory());
        register("vendeur", new LMBVendeurFactory());
        register("fournisseur", new LMBFournisseurFactory());
        register("caisse", new LMBCaisseFactory());
        register("caisse_commande", new LMBCommandeFactory());
        register("caisse_devis", new LMBDevisFactory());
        register("tarif", new LMBTarifsFactory());
        register("caracteristique", new LMBCaracteristiqueFactory());
        register("taxes", new LMBTaxesFactory());
        register("catalogue", new CatalogueFactory());

        // Separate factory instances serve the events that do not follow the four-verb pattern,
        // through their specific methods.
        final LMBArticleFactory articles = new LMBArticleFactory();
        operations.put("create_" + LMBArticlePhoto.EVT_MODEL_NAME, (profile, json) -> articles.createImg(json));
        operations.put("delete_" + LMBArticlePhoto.EVT_MODEL_NAME, (profile, json) -> articles.deleteImg(json));
        // Stock updates are keyed by LMBUpdateStock.EVT_MODEL_NAME alone, with no verb prefix.
        operations.put(LMBUpdateStock.EVT_MODEL_NAME, (profile, json) -> articles.updateStock(json));

        final LMBClientFactory clients = new LMBClientFactory();
        operations.put("create_client_categorie", (profile, json) -> clients.createCateg(json));
        operations.put("update_client_categorie", (profile, json) -> clients.updateCateg(json));
        operations.put("delete_client_categorie", (profile, json) -> clients.deleteCateg(json));
        operations.put("create_client_achat", (profile, json) -> clients.createAchat(json));
        operations.put("delete_client_achat", (profile, json) -> clients.deleteAchat(json));
        operations.put("create_client_avoir", (profile, json) -> clients.createAvoir(json));
        operations.put("update_client_avoir", (profile, json) -> clients.updateAvoir(json));
        operations.put("delete_client_avoir", (profile, json) -> clients.deleteAvoir(json));

        final LMBFournisseurFactory fournisseurs = new LMBFournisseurFactory();
        operations.put("create_fournisseur_categorie", (profile, json) -> fournisseurs.createCateg(json));
        operations.put("update_fournisseur_categorie", (profile, json) -> fournisseurs.updateCateg(json));
        operations.put("delete_fournisseur_categorie", (profile, json) -> fournisseurs.deleteCateg(json));

        final LMBAvisFactory avis = new LMBAvisFactory();
        operations.put("create_avis_article", (profile, json) -> avis.createAvisArticle(json));
        operations.put("update_avis_article", (profile, json) -> avis.updateAvisArticle(json));
        operations.put("delete_avis_article", (profile, json) -> avis.deleteAvisArticle(json));

        // A new favourites factory is built for each such message and bound to that message's
        // profile before the upsert.
        operations.put("update_articles_favoris", (profile, json) -> new LMBArticleFavorisFactory().setProfile(profile).upsert(json));
    }

    /**
     * Binds the four verbs of one model name to the factory's matching methods; these lambdas
     * ignore the profile argument.
     */
    private void register(String modelName, final LMBFactory<?> factory) {
        operations.put("create_" + modelName, (profile, json) -> factory.create(json));
        operations.put("update_" + modelName, (profile, json) -> factory.update(json));
        operations.put("delete_" + modelName, (profile, json) -> factory.delete(json));
        operations.put("resync_" + modelName, (profile, json) -> factory.resync(json));
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EventDispacher getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new EventDispacher();
        }
        return SINGLETON;
    }

    /**
     * @return the number of messages that gave no result (unknown name, or a factory that returned
     * null), and the results written to the database
     */
    public Pair<Integer, List<LMBMessageResult>> dispachEvents(Context context, LMBProfile profile, List<LMBMessage> messages) {
        // Counts the messages whose name is unknown or whose operation returned null.
        int failed = 0;
        List<LMBMessageResult> created = new ArrayList<>();
        List<LMBMessageResult> updated = new ArrayList<>();
        List<LMBMessageResult> deleted = new ArrayList<>();

        // Dump-log messages are handled directly and are neither counted nor sorted into a list,
        // but they are still flagged as treated below.
        for (LMBMessage message : messages) {
            String name = message.getEventName();
            if (LMBDumpLogs.EVT_MODEL_NAME.equals(name)) {
                CommonsCore.handleDumpLogsEvent(profile, context, message);
                continue;
            }
            Operation operation = operations.get(name);
            // An unknown name gives null here and is then counted the same way as a factory that
            // returned null.
            LMBMessageResult result = operation == null ? null : operation.apply(profile, message.getMessage());
            if (result == null) {
                LMBLog.w(TAG, "No result for message " + message.getId_message() + " (" + name + ")");
                failed++;
            } else if (result.getMessageResultType() == LMBMessageResult.MessageResultType.CREATED) {
                created.add(result);
            } else if (result.getMessageResultType() == LMBMessageResult.MessageResultType.DELETED) {
                deleted.add(result);
            } else {
                updated.add(result);
            }
        }

        // The database is fetched only after every message has been applied, so all factories of
        // the batch run before any write.
        SQLiteDatabase db = LMBDatabase.getInstance().get(context, profile).getDatabase();
        // The writes run in the order inserts, updates, deletes, whatever order the messages
        // arrived in.
        QueryExecutor.bulkInsert(db, created);
        QueryExecutor.bulkUpdate(db, updated);
        QueryExecutor.bulkDelete(db, deleted);
        // Every message of the batch is flagged, including the failed and dump-log ones.
        QueryExecutor.flagMessagesAsTraited(db, messages);

        // The returned list follows the write order, not the message order, and holds no entry for
        // failed messages.
        List<LMBMessageResult> results = new ArrayList<>(created);
        results.addAll(updated);
        results.addAll(deleted);
        return new Pair<>(failed, results);
    }
}
