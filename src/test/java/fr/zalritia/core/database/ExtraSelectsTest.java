/*
 * Builds, in a new profile's database, an article arriving as back-office JSON through
 * LMBArticleFactory and bulkInsert. The article carries a main and an extra category, a link to
 * another article, a carac, a tariff for client price list 2, and a variant child. The tests then
 * load it with the code's own selects and check those extras, before and after it is edited and
 * saved by each of the two save paths. The fields linked and parent keep the keys created in
 * setUp.
 */
package fr.zalritia.core.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.factory.LMBArticleFactory;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.model.utils.ArticleUtils;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.LMBProfile;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An article received from the back office, then loaded by the code's own selects, edited and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExtraSelectsTest {

    /**
     * Keys of the linked article and of the parent article, filled in setUp for each test.
     */
    private long linked, parent;

    @Before
    public void setUp() throws Exception {
        CommonsCore.setContext(RuntimeEnvironment.getApplication());
        LMBProfile profile = new LMBProfile("http://localhost:8080", "CODE", "login", "pwd", 1, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        SQLiteDatabase db = DatabaseMaster.getInstance().getActiveDatabase();
        // Client 5 uses price list 2, the one the parent's tariff row is written for.
        db.execSQL("insert into catalogue_categories (id_catalogue_categorie, lib) values (1, 'Textile'), (2, 'Promotions')");
        db.execSQL("insert into clients (id_client, nom_complet, id_tarif, actif) values (5, 'Durand', 2, 'true')");
        db.execSQL("insert into clients_caracs (id_client, id_carac, valeur) values (5, 1, 'miel')");
        // The linked article is saved first so its key can be written into the parent's liaisons
        // JSON.
        linked = LMBQueryExecutor.saveInActiveDatabase(new LMBArticle().setData("lib", "Chaussettes"));
        LMBArticleFactory factory = new LMBArticleFactory();
        // bulkInsert returns the keys of the inserted articles; the single one is the parent.
        parent = LMBQueryExecutor.bulkInsert(Collections.singletonList(factory.create(new JSONObject("{\"lib\":\"Tee-shirt\",\"pu_ttc\":\"12.00\","
                + "\"statut_declinaison\":2,\"id_catalogue_categorie\":1,\"id_catalogue_categories\":\"[2]\","
                + "\"liaisons\":[{\"id_article\":" + linked + ",\"id_article_liaison_type\":1}],\"caracs\":[{\"id_carac\":1,\"valeur\":\"coton\"}],"
                + "\"liste_tarifs\":[{\"id_tarif\":2,\"qte\":1,\"pu_ht\":\"7.92\",\"pu_ttc\":\"9.50\",\"liste_taxes_vente\":\"[]\"}]}")))).get(0);
        // The child names the parent and carries a size criterion, which makes it the parent's
        // variant.
        LMBQueryExecutor.saveInActiveDatabase(new LMBArticle().setData("lib", "Tee-shirt M").setData("statut_declinaison", 1)
                .setData("id_article_parent", parent).setData("criteres_declinaison", "[{\"libelle\":\"Taille\",\"valeur\":\"M\"}]"));
    }

    private static LMBArticle load(long id) {
        return UIFront.getById(new LMBSimpleSelectById<>(LMBArticle.class, id));
    }

    /** The main category as the article screens find it: the category listed with principal 1. */
    private static String mainCategory(LMBArticle article) {
        // Example: with id_catalogue_categories "2,1" and principals "0,1", indexOf("1") is 1 and
        // the result is "1". Without any "1" the index is -1 and the array access throws.
        List<String> principals = Arrays.asList(article.getDataAsString("principals").split(","));
        return article.getDataAsString("id_catalogue_categories").split(",")[principals.indexOf("1")];
    }

    /** Checks what the screens and the till read of the parent article built in setUp. */
    private void assertCarriesItsExtras(LMBArticle article) {
        assertEquals("1", mainCategory(article));
        // Loads the articles linked to this one and expects the linked article first.
        List<LMBArticle> links = UIFront.getListOf(new LMBSimpleSelect<>(LMBArticle.class, ArticleUtils.getAssociatedArticleWhereClauseFor(article, false, false, true)));
        assertEquals(linked, links.get(0).getKeyValue());
        assertEquals("Tee-shirt M", article.getChilds().get(0).getDataAsString("lib"));
        assertArrayEquals(new String[]{"M"}, article.getCriteresDeclinaisons().get("Taille"));
        // The client's price list gives its own price
        assertEquals(new BigDecimal("12.00"), article.getDataAsBigDecimal("pu_ttc"));
        LMBClient client = UIFront.getById(new LMBSimpleSelectById<>(LMBClient.class, 5));
        LMDocument sale = CurrentDocumentHolder.getInstance().getCurrentDocument();
        LMClient counter = sale.getClient();
        // Setting client 5 on the current sale makes the article's price come from price list 2,
        // giving 9.50.
        sale.setClient(client);
        assertEquals(new BigDecimal("9.50"), article.getDataAsBigDecimal("pu_ttc"));
        // The original client is restored so later reads see the base price again.
        sale.setClient(counter);
    }

    @Test
    public void aLoadedArticleCarriesItsCategoryVariantsLinksAndPrices() {
        LMBArticle article = load(parent);
        assertCarriesItsExtras(article);
        // its other category, as the catalogue's category filter reads it
        LMBCategArticle promotions = new LMBCategArticle();
        // A category with key 2 must match the article through its extra category, not its main
        // one.
        promotions.setKeyValue(2);
        assertTrue(promotions.matches(article));
    }

    @Test
    public void anArticleLoadedEditedAndSavedKeepsThem() throws Exception {
        LMBArticle article = load(parent);
        article.setData("lib", "Tee-shirt coton");
        // the edit screens set the category they showed (tablet EditArticle saves through ModelSaver)
        article.setData("id_catalogue_categorie", mainCategory(article));
        ModelSaver.save(article);
        article = load(parent);
        assertEquals("Tee-shirt coton", article.getDataAsString("lib"));
        // After the reload, the edited label is kept and so are all the extras.
        assertCarriesItsExtras(article);
        // the smartphone's PEditarticleActivity rewrites the extras
        article.setData("id_catalogue_categorie", mainCategory(article));
        // The second save path, checked the same way after setting the main category again.
        LMBQueryExecutor.updateInActiveDatabase(article, true);
        assertCarriesItsExtras(load(parent));
    }
}
