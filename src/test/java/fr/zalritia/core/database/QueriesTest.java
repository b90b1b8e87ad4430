/*
 * Checks the query front ends against a profile database that setUp fills with twelve articles and
 * three favourites. Queued selects made through MetaFront report to the shared recorder, which
 * turns each answer into one string in answers. QueryQueue.drain is called before the assertions,
 * and the expected list follows the order in which the requests were made. Immediate selects made
 * through UIFront return their rows directly and need no drain. tearDown stops the queue and
 * resets the page size that one test lowers.
 */
package fr.zalritia.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.QueryQueue;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The queued and the immediate selects on a catalogue of 12 articles, ids 1 to 12. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueriesTest {

    /** What a select answered: the article ids, or "nothing" or "error". */
    private final List<String> answers = new ArrayList<>();

    /**
     * A single recorder serves every queued request, so the outcomes of all requests land in one
     * list. The no-row and failure outcomes are stored as the words "nothing" and "error", so they
     * sit in that list beside the id lists.
     */
    private final LMBRequestListCallback<LMBArticle> recorder = new LMBRequestListCallback<LMBArticle>() {
        @Override
        public void callback(List<LMBArticle> result) {
            StringBuilder ids = new StringBuilder();
            for (LMBArticle article : result) {
                // The comma is added only once the builder already holds text, so articles 4 then
                // 7 build "4" and then "4,7".
                ids.append(ids.length() == 0 ? "" : ",").append(article.getKeyValue());
            }
            answers.add(ids.toString());
        }

        @Override
        public void onNothingFound() {
            answers.add("nothing");
        }

        @Override
        public void onError() {
            answers.add("error");
        }
    };

    @Before
    public void setUp() {
        CommonsCore.setContext(RuntimeEnvironment.getApplication());
        // The last argument is a fresh random UUID, so no two runs share a profile identifier; the
        // database opened below is the one of the profile made active here.
        LMBProfile profile = new LMBProfile("http://localhost:8080", "CODE", "login", "pwd", 1, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        SQLiteDatabase db = DatabaseMaster.getInstance().getActiveDatabase();
        for (int id = 1; id <= 12; id++) {
            // The rows are written with plain SQL and bound parameters, bypassing the query layer
            // under test; article N gets lib "article N", which the by-id checks read back.
            db.execSQL("insert into articles (id_article, lib) values (?, ?)", new Object[]{id, "article " + id});
        }
        // Only articles 1, 3 and 7 are favourites, which the favourite filter in the first test
        // relies on.
        db.execSQL("insert into articles_favoris (id_article) values (1), (3), (7)");
        // The queue starts only after seeding, so every queued select sees all twelve rows.
        QueryQueue.start();
    }

    @After
    public void tearDown() {
        QueryQueue.stop();
        // LIMIT_BY_REQUEST is static, so without this reset the page size of 5 set by one test
        // would carry into later tests in the same run.
        LMBSelect.LIMIT_BY_REQUEST = 30;
    }

    @Test
    public void pagesWhereOrderAndHavingClauses() throws Exception {
        LMBSelect.LIMIT_BY_REQUEST = 5;
        // With five rows a page, ids 3 to 12 split into 3-7 and 8-12, and page 2 answers
        // "8,9,10,11,12", so pages are counted from 1.
        MetaFront.getListOf(recorder, LMBArticle.class, "articles.id_article>2", 2);
        // In descending order the first page is 12-8, so page 2 is "7,6,5,4,3".
        MetaFront.getListOf(recorder, LMBArticle.class, "articles.id_article>2", 2, "articles.id_article DESC");
        // Twelve rows make three pages of five (1-5, 6-10, 11-12), so page 4 is past the end and
        // lands in onNothingFound.
        MetaFront.getListOf(recorder, LMBArticle.class, 4);
        // the String before the class is an ordering, after it a where clause
        MetaFront.getListOf(recorder, "articles.id_article DESC", LMBArticle.class);
        MetaFront.getListOf(recorder, LMBArticle.class, "articles.id_article in (4,7)");
        // The second clause keeps only articles with a favourites row, so of 1 to 3 only 1 and 3
        // remain.
        MetaFront.getListOf(recorder, LMBArticle.class, "articles.id_article<4",
                "(select count(*) from articles_favoris f where f.id_article=articles.id_article)>0");
        QueryQueue.drain();

        // The fourth answer lists all twelve ids even though the limit is 5, so the ordering-only
        // call is not cut to one page.
        assertEquals(Arrays.asList("8,9,10,11,12", "7,6,5,4,3", "nothing", "12,11,10,9,8,7,6,5,4,3,2,1", "4,7", "1,3"), answers);
    }

    @Test
    public void newestByIdsAndByIdAnswers() throws Exception {
        final List<String> one = new ArrayList<>();
        LMBRequestOneCallback<LMBArticle> oneRecorder = new LMBRequestOneCallback<LMBArticle>() {
            @Override
            public void callback(LMBArticle result) {
                one.add(result.getDataAsString("lib"));
            }

            @Override
            public void onNothingFound() {
                one.add("nothing");
            }
        };
        // The three newest are the three highest ids: 12, 11 and 10.
        MetaFront.getNewestOf(recorder, LMBArticle.class, 3);
        // Without a count only one row comes back, the highest id 12.
        MetaFront.getNewestOf(recorder, LMBArticle.class);
        // The ids are asked as 5 then 2 but answered as "2,5", so the order of the list does not
        // carry into the result.
        MetaFront.getByIds(recorder, LMBArticle.class, Arrays.asList(5L, 2L));
        // A clause naming an unknown column reaches onError rather than throwing out of the test.
        MetaFront.getListOf(recorder, LMBArticle.class, "no_such_column=1");
        MetaFront.getById(oneRecorder, LMBArticle.class, 2);
        // An absent id reaches onNothingFound on the single-row callback.
        MetaFront.getById(oneRecorder, LMBArticle.class, 99);
        QueryQueue.drain();

        assertEquals(Arrays.asList("12,11,10", "12", "2,5", "error"), answers);
        assertEquals(Arrays.asList("article 2", "nothing"), one);
    }

    @Test
    public void immediateSelects() {
        LMBSimpleSelect<LMBArticle> select = new LMBSimpleSelect<>(LMBArticle.class, "articles.id_article<=3");
        select.setOrderByClause("articles.id_article DESC");
        // UIFront runs the select on the calling thread and returns the list, so no drain is
        // needed.
        List<LMBArticle> articles = UIFront.getListOf(select);

        assertEquals(3, articles.size());
        // The descending order puts id 3 first.
        assertEquals(3, articles.get(0).getKeyValue());
        assertEquals("article 2", UIFront.<LMBArticle>getById(new LMBSimpleSelectById<>(LMBArticle.class, 2)).getDataAsString("lib"));
        // An absent id gives null instead of a callback.
        assertNull(UIFront.getById(new LMBSimpleSelectById<>(LMBArticle.class, 99)));
    }
}
