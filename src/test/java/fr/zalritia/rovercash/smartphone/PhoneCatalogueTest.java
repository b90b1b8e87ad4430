/*
 * Drives the phone catalogue screens under Robolectric at a 360×640 dp portrait size. Each test
 * starts the demo and moves the main activity to its catalogue page. It then clicks through to the
 * next activity, which openNext hands back, and finally checks the stored result with UIFront
 * queries. The first test chains the research list, the article sheet and the edit form, keeping
 * the found article's key for the last lookup. The second test counts articles before and after a
 * creation, and waitFor polls bridge each asynchronous load.
 */
package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PArticleResearch;
import fr.zalritia.rovercash.smartphone.ui.activity.PConsultationFicheArticleActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PCreateArticleActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PEditarticleActivity;

/** Jobs F1-F4 on a phone, in demo mode: the research list, an article's sheet, its edit, a new article. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneCatalogueTest {

    @Test
    public void anArticleFoundByItsNameIsShownThenRenamed() {
        MainPhoneFragmentActivity main = startDemo();
        main.goAtPage(MainPhoneFragmentActivity.INDEX_CATALOGUE);
        // Lets the pager settle on the catalogue page before its search button is looked up.
        idle();
        main.findViewById(R.id.p_catalogue_search).performClick();
        PArticleResearch research = openNext(main, PArticleResearch.class);
        final ListView articles = research.findViewById(R.id.p_catalogue_article_list);
        // The list fills asynchronously. Waiting for more than one row first means the later drop
        // to exactly one row comes from the "Miel" filter and not from a list that has not loaded
        // yet.
        waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getCount() > 1);
        ((EditText) research.findViewById(R.id.p_catalogue_search)).setText("Miel");
        waitFor(() -> articles.getAdapter().getCount() == 1);
        // The only row left gives the article whose key is used for the database check at the end.
        final LMBArticle article = (LMBArticle) articles.getAdapter().getItem(0);

        // A row view is built straight from the adapter, with null as the view to recycle, and its
        // label is clicked as a user would.
        View row = articles.getAdapter().getView(0, null, articles);
        row.findViewById(R.id.p_article_line_lib).performClick();
        PConsultationFicheArticleActivity sheet = openNext(research, PConsultationFicheArticleActivity.class);
        // The sheet's title must equal the article's lib field.
        assertEquals(article.getDataAsString("lib"), ((android.widget.TextView) sheet.findViewById(R.id.p_title)).getText().toString());

        // The sheet's main footer button opens the edit form for the same article.
        sheet.findViewById(R.id.p_footer_main_text).performClick();
        PEditarticleActivity edit = openNext(sheet, PEditarticleActivity.class);
        final EditText price = edit.findViewById(R.id.p_price_ht);
        // A filled price field shows that the article's values have reached the form, so the name
        // typed next is not set on an empty form.
        waitFor(() -> price.getText().length() > 0);
        ((EditText) edit.findViewById(R.id.p_name_article)).setText("Miel de lavande 500 g");
        // the demo article has no category, which the form requires
        ((Spinner) edit.findViewById(R.id.spinner_categorie)).setSelection(1);
        edit.findViewById(R.id.p_footer_main_text).performClick();
        // The save is asynchronous, so the article is re-read by its key until its lib holds the
        // new name.
        waitFor(() -> "Miel de lavande 500 g".equals(((LMBArticle) UIFront.getById(new LMBSimpleSelectById(LMBArticle.class, article.getKeyValue()))).getDataAsString("lib")));
    }

    @Test
    public void anArticleIsCreated() {
        MainPhoneFragmentActivity main = startDemo();
        // Number of stored articles before the creation; the last wait expects exactly one more.
        final int before = UIFront.getListOf(new LMBSimpleSelect(LMBArticle.class)).size();
        main.goAtPage(MainPhoneFragmentActivity.INDEX_CATALOGUE);
        idle();
        main.findViewById(R.id.p_catalogue_add_article).performClick();
        PCreateArticleActivity create = openNext(main, PCreateArticleActivity.class);
        ((EditText) create.findViewById(R.id.p_name_article)).setText("Tomme de Savoie");
        ((EditText) create.findViewById(R.id.p_price_ht)).setText("10");
        ((EditText) create.findViewById(R.id.p_price_ttc)).setText("10.55");
        final Spinner categories = create.findViewById(R.id.spinner_categorie);
        // Categories arrive asynchronously, and selecting position 1 needs at least two entries,
        // hence the count above 1.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1);
        categories.setSelection(1);
        create.findViewById(R.id.p_footer_main_text).performClick();
        // The form finishes itself once the article is saved; only after that is the article count
        // expected to rise by one.
        waitFor(create::isFinishing);
        waitFor(() -> UIFront.getListOf(new LMBSimpleSelect(LMBArticle.class)).size() == before + 1);
    }
}
