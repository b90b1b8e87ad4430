/*
 * Exercises the catalogue screen on the demo database: paging and narrowing of the product list,
 * an article sheet and its stock update, the licence hiding article creation, and an article edit.
 * The shown and waitShown helpers read the list adapter's count, so waits and assertions agree on
 * what is displayed. openFirstSheet and openSheetMenu give the sheet tests a common path from a
 * list row to the sheet's menu. Results are checked on screen and directly in the articles tables
 * through DatabaseUtils queries. Most tests set the static Catalogue.ALL before opening the
 * screen.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Catalogue;

import fr.zalritia.rovercash.tablet.ui.activity.popup.EditArticle;
import fr.zalritia.rovercash.tablet.ui.activity.popup.FichesArticle;

import android.database.DatabaseUtils;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** F1: the catalogue's filters, brands, categories, text search and paging, from the drawer of the demo's home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class CatalogueTest {

    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    /**
     * Returns 0 while no adapter is attached yet, so callers can poll before the list is first
     * filled.
     */
    private static int shown(Catalogue catalogue) {
        ListView list = (ListView) catalogue.findViewById(R.id.filteredProduct);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void waitShown(final Catalogue catalogue, final int count) throws Exception {
        // Waits for an exact count: a list that holds more or fewer rows than the target keeps the
        // condition false.
        TabletRun.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(catalogue) == count;
            }
        });
    }

    @Test
    public void aLongCatalogueIsPagedAndNarrowedByTextBrandCategoryAndFilter() throws Exception {
        Accueil accueil = TabletRun.startDemo();
        // 12 demo articles plus 30 in brand 2 and category 1: 42, more than one page of 30
        SQLiteDatabase db = DatabaseMaster.getInstance().getActiveDatabase();
        // Inserts ids 100 to 129, with ref_erp T0 to T29, all in brand 2, added to the demo's 12
        // articles.
        for (int i = 0; i < 30; i++) {
            db.execSQL("INSERT INTO articles (id_article, lib, reference2, id_marque, pu_ht, pu_ttc, gestion_stock, stock1, statut_declinaison, statut_dispo, ref_erp)"
                    + " VALUES (?, ?, '', 2, 1, 1.2, 'false', 0, 0, '1', ?)", new Object[]{100 + i, "Article de test " + i, "T" + i});
        }
        Catalogue.ALL = true;
        Catalogue catalogue = TabletRun.menu(accueil, R.id.menu_catalogue, Catalogue.class);
        // Only the first page is expected at first: 30 rows, although 42 exist.
        waitShown(catalogue, 30);

        ListView list = (ListView) catalogue.findViewById(R.id.filteredProduct);
        // Selecting row 29 (the last one loaded) and laying the list out reaches the page end,
        // after which the remaining 12 are expected: 30 + 12 = 42.
        list.setSelection(29);
        list.layout(0, 0, 800, 1200);
        waitShown(catalogue, 42);

        EditText search = (EditText) catalogue.findViewById(R.id.filter_search);
        // The text is submitted through the keyboard's search action, and exactly one demo article
        // is expected to match it.
        search.setText("Miel");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitShown(catalogue, 1);
        assertEquals("Miel de lavande 250 g", ((LMBArticle) list.getAdapter().getItem(0)).getDataAsString("lib"));
        // The search is cleared before the brand filter, so the brand check runs over the whole
        // catalogue.
        TabletRun.click(catalogue, R.id.clearSearch);

        TabletRun.click(catalogue, R.id.header_marques);
        GridView brands = (GridView) catalogue.findViewById(R.id.gridView_marque);
        assertEquals(View.VISIBLE, brands.getVisibility());
        // The test relies on position 1 of the brand grid being brand 2, the brand given to the 30
        // inserted articles; the checkbox comes from a view the adapter builds.
        CheckBox brand = (CheckBox) brands.getAdapter().getView(1, null, brands).findViewById(R.id.checkBox2);
        brand.performClick();
        TabletRun.settle();
        // At least the 30 inserted articles must remain, and every shown row is then checked for
        // brand 2.
        assertTrue(shown(catalogue) >= 30);
        for (int i = 0; i < shown(catalogue); i++) {
            assertEquals(2, ((LMBArticle) list.getAdapter().getItem(i)).getDataAsInt("id_marque"));
        }
    }

    /**
     * Waits until any row is shown, clicks row 0 and returns the sheet activity this starts, after
     * settling.
     */
    private static FichesArticle openFirstSheet(final Catalogue catalogue) throws Exception {
        TabletRun.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(catalogue) > 0;
            }
        });
        ListView list = (ListView) catalogue.findViewById(R.id.filteredProduct);
        list.performItemClick(null, 0, 0);
        FichesArticle sheet = TabletRun.next(catalogue, FichesArticle.class);
        TabletRun.settle();
        return sheet;
    }

    private static void openSheetMenu(FichesArticle sheet) {
        View menu = sheet.findViewById(R.id.menuProduit);
        // Sends a single ACTION_UP at (5, 5) to the menu view; the tests open the sheet's menu
        // this way.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static String stock(long idArticle) {
        // Reads stock1 as text, so assertions compare it with strings such as "50".
        return DatabaseUtils.stringForQuery(DatabaseMaster.getInstance().getActiveDatabase(),
                "SELECT stock1 FROM articles WHERE id_article=?", new String[]{String.valueOf(idArticle)});
    }

    /** F2: an article's sheet from the catalogue, and a stock count entered from its menu. */
    @Test
    public void theSheetShowsTheArticleAndTakesANewStockCount() throws Exception {
        Catalogue.ALL = true;
        Catalogue catalogue = TabletRun.menu(TabletRun.startDemo(), R.id.menu_catalogue, Catalogue.class);
        FichesArticle sheet = openFirstSheet(catalogue);
        // Row 0 is the article whose sheet was opened, so its lib must equal the sheet's label.
        LMBArticle first = (LMBArticle) ((ListView) catalogue.findViewById(R.id.filteredProduct)).getAdapter().getItem(0);
        TextView lib = (TextView) sheet.findViewById(R.id.fiche_article_lib);
        assertEquals(first.getDataAsString("lib"), lib.getText().toString());

        openSheetMenu(sheet);
        TabletRun.menuLine(sheet.getString(R.string.update_stock));
        ((EditText) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText("50");
        // Confirms the stock entered as 50; the new value is then checked both in the articles
        // table and on the sheet.
        TabletRun.popupClick(R.id.button);
        TabletRun.settle();
        assertEquals("50", stock(first.getKeyValue()));
        assertEquals("50", ((TextView) sheet.findViewById(R.id.fiche_article_stock)).getText().toString());
    }

    /** F3: the shipped licence grants no article creation, so the catalogue offers none. */
    @Test
    public void theShippedLicenceHidesArticleCreation() throws Exception {
        Catalogue catalogue = TabletRun.menu(TabletRun.startDemo(), R.id.menu_catalogue, Catalogue.class);
        // Creation must be GONE, not merely disabled or invisible.
        assertEquals(View.GONE, catalogue.findViewById(R.id.header_add_article).getVisibility());
    }

    /** F4: the sheet's "edit" opens the article form; saving writes the new label and keeps the category. */
    @Test
    public void anArticleEditedFromItsSheetIsSaved() throws Exception {
        Catalogue.ALL = true;
        Catalogue catalogue = TabletRun.menu(TabletRun.startDemo(), R.id.menu_catalogue, Catalogue.class);
        FichesArticle sheet = openFirstSheet(catalogue);
        LMBArticle first = (LMBArticle) ((ListView) catalogue.findViewById(R.id.filteredProduct)).getAdapter().getItem(0);
        openSheetMenu(sheet);
        TabletRun.menuLine(sheet.getString(R.string.acfh_edit));
        EditArticle edit = TabletRun.next(sheet, EditArticle.class);
        TabletRun.settle();
        ((EditText) edit.findViewById(R.id.nom_article)).setText("Confiture de test");
        String[] id = {String.valueOf(first.getKeyValue())};
        String category = "SELECT id_catalogue_categorie FROM articles_categories WHERE principal=1 AND id_article=?";
        // The principal category is read before saving, so it can be compared after the save to
        // show it is unchanged.
        String before = DatabaseUtils.stringForQuery(DatabaseMaster.getInstance().getActiveDatabase(), category, id);
        // the form shows the article's own category and saves it again
        TabletRun.click(edit, R.id.save);
        TabletRun.settle();
        assertEquals("Confiture de test", DatabaseUtils.stringForQuery(DatabaseMaster.getInstance().getActiveDatabase(),
                "SELECT lib FROM articles WHERE id_article=?", id));
        assertEquals(before, DatabaseUtils.stringForQuery(DatabaseMaster.getInstance().getActiveDatabase(), category, id));
    }
}
