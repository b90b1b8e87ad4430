/*
 * Activity that lets the user pick one declinaison of a parent article, received as a Parcelable
 * extra, together with a quantity. It returns both in the result intent. One spinner is built per
 * declinaison criterion of the parent; choosing any entry other than position 0 marks that
 * criterion selected and reruns the search. The search filters on the selected criteria, or lists
 * all articles associated with the parent when none is selected. Results are sorted
 * case-insensitively by toString and shown as a grid of cards; tapping one enables validate(),
 * which checks the quantity before finishing. Missing extras or article finish at once with
 * RESULT_ABORTED.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.utils.ArticleUtils;
import fr.zalritia.core.ui.spinners.LMBAbstractSpinnerAdapter;
import fr.zalritia.core.ui.spinners.LMBStdSpinnerAdapter;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.articles.DeclinaisonFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.adapter.ArticleVignettesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ArticleDeclinaisonPopup extends Activity implements ArticleVignettesAdapter.OnArticleSelectedListener {
    private LinearLayout popupIns;
    private Button validate;
    private LMBArticle article;
    private RecyclerView declinaisonsList;
    /**
     * One entry per spinner in creation order. The list index matches the index captured by that
     * spinner's listener.
     */
    private List<DeclinaisonCriteria> declinaisonCriterias;
    private EditText qty;

    public static final String ARTICLE_PARENT = "article_parent";
    public static final String RESULT_EXTRA_ARTICLE_DECLINAISON = "result_extra_article_declinaison";
    public static final String RESULT_EXTRA_QTY = "result_extra_qty";

    /**
     * Callers distinguish outcomes by these custom result codes rather than RESULT_OK.
     */
    public static final int REQUEST_CODE = 345;
    public static final int RESULT_ABORTED = 22;
    public static final int RESULT_DECLINAISON_SELECTED = 648;

    /**
     * Stays null until a card is tapped, and validate() does nothing while it is null.
     */
    private LMBArticle selectedArticle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_article_declinaison);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            article = (LMBArticle) extras.getParcelable(ARTICLE_PARENT);
            if (article == null) {
                setResult(RESULT_ABORTED, getIntent());
                finish();
                // Applies the fade animation to this closing; the same pattern follows every
                // finish() here.
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            } else {

                qty = (EditText) findViewById(R.id.qty);

                validate = (Button) findViewById(R.id.validate);
                validate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validate();
                    }
                });

                findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_ABORTED, getIntent());
                        finish();
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                    }
                });

                findViewById(R.id.less).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateQtyField(false);
                    }
                });
                findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateQtyField(true);
                    }
                });

                Spinner spinner;
                LinearLayout spinnersContainer = (LinearLayout) findViewById(R.id.spinners_container);
                // Maps each criterion label to its possible values. The key set's iteration order
                // decides the spinner order.
                Map<String, String[]> declinaisonPairs = article.getCriteresDeclinaisons();
                declinaisonCriterias = new ArrayList<>();

                int nbSpinners = 0;
                // nbSpinners advances in the loop update, so after the loop it equals the number
                // of criteria.
                for (Iterator<String> iterator = declinaisonPairs.keySet().iterator(); iterator.hasNext(); nbSpinners++) {
                    String label = iterator.next();
                    spinner = generateSpinnerForDeclinaison(this, label, declinaisonPairs.get(label));
                    spinnersContainer.addView(spinner);
                    // Final copy of the counter so the listener keeps the index this spinner had
                    // when it was created.
                    final int index = nbSpinners;

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                            // Position 0 counts as no choice. The entry read here is added at the
                            // end of this iteration, before any selection event can reach the
                            // listener.
                            declinaisonCriterias.get(index).selected = pos != 0;
                            searchDeclinaisons();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> av) {
                        }
                    });

                    declinaisonCriterias.add(new DeclinaisonCriteria(label, declinaisonPairs.get(label), spinner, false));
                }

                // Gives 60dp per spinner; for example, 3 criteria make a 180dp container,
                // converted to pixels.
                spinnersContainer.getLayoutParams().height = (int) DisplayUtils.convertDpToPixel(60f * nbSpinners, this);
                popupIns = (LinearLayout) findViewById(R.id.popup_ins);
                Display display = getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();
                // The popup takes the display size divided by 1.3 and 1.2. For example, 1280x800
                // gives 984x666 pixels.
                popupIns.getLayoutParams().width = (int) (width / 1.3);
                popupIns.getLayoutParams().height = (int) (height / 1.2);

                declinaisonsList = (RecyclerView) findViewById(R.id.article_declinaisons_list);
                declinaisonsList.setHasFixedSize(true);
                // Starts with 4 columns, replaced by the width-based count after the first layout.
                declinaisonsList.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
                // Runs once; the listener removes itself and sets the span to floor(measured width
                // / 150dp in pixels). For example, 984px at density 1 gives 6 columns.
                declinaisonsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RecyclerView.LayoutManager lManager = declinaisonsList.getLayoutManager();
                        if (lManager != null && (lManager instanceof GridLayoutManager)) {
                            final GridLayoutManager glManager = (GridLayoutManager) lManager;

                            // removeOnGlobalLayoutListener exists from API 16; older releases only
                            // have the earlier name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                declinaisonsList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                declinaisonsList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            int viewWidth = declinaisonsList.getMeasuredWidth();
                            float cardViewWidth = DisplayUtils.convertDpToPixel(150f, ArticleDeclinaisonPopup.this);
                            int newSpanCount = (int) Math.floor(viewWidth / cardViewWidth);

                            glManager.setSpanCount(newSpanCount);
                            glManager.requestLayout();
                        }
                    }
                });

                // The list gets the popup height minus 120dp for the other views minus the spinner
                // container. For example, 666 - 120 - 120 gives 426 pixels at density 1 with 2
                // spinners.
                declinaisonsList.getLayoutParams().height = (int) (
                        (height / 1.2) -
                                DisplayUtils.convertDpToPixel(120, this) -
                                (spinnersContainer.getLayoutParams().height)
                );

                // Initial fill with every article associated with the parent, before any criterion
                // is chosen.
                blankSearchDeclinaisons();
            }
        } else {
            setResult(RESULT_ABORTED, getIntent());
            finish();
            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }


    }

    /**
     * Called by the card adapter. Remembers the tapped article and restores the validate button to
     * full opacity.
     */
    @Override
    public void onArticleSelected(LMBArticle article) {
        selectedArticle = article;
        validate.setFocusable(true);
        validate.setAlpha(1f);
    }

    /**
     * Without a selected card nothing happens. Text that is not a number, or exactly 0, shows the
     * error toast instead of finishing; for example, "2.5" is returned as 2.5f. The result is the
     * starting intent with both extras added.
     */
    private void validate() {
        if (selectedArticle != null) {
            float qtyToAdd;

            try {
                qtyToAdd = Float.parseFloat(qty.getText().toString());
            } catch (NumberFormatException e) {
                this.displayQtyError();
                return;
            }

            if (qtyToAdd == 0) {
                this.displayQtyError();
            } else {
                setResult(RESULT_DECLINAISON_SELECTED, getIntent()
                        .putExtra(RESULT_EXTRA_ARTICLE_DECLINAISON, selectedArticle)
                        .putExtra(RESULT_EXTRA_QTY, qtyToAdd)
                );
                finish();
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        }
    }

    /**
     * The toast is placed at the quantity field's absolute screen position.
     */
    private void displayQtyError() {
        ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.invalid_qty));
        popup.setToastPosition(UiUtils.getAbsoluteLeft(qty), UiUtils.getAbsoluteTop(qty));
        popup.show();
    }

    /**
     * Steps by 1 in either direction, so "0" minus gives -1. Unparseable text is replaced by "0".
     */
    private void updateQtyField(boolean oneMore) {
        try {
            float q = Float.parseFloat(qty.getText().toString());
            q += oneMore ? 1f : -1f;
            qty.setText(DisplayUtils.formatFloat(q));
        } catch (NumberFormatException e) {
            qty.setText("0");
        }
    }

    /**
     * Builds a 65dp-tall dropdown spinner whose adapter gets the label, the unselect string and
     * the values, each value shown through CommonsCore.capitalize.
     */
    private static Spinner generateSpinnerForDeclinaison(Context context, String label, String[] values) {
        List<String> valuesAsList = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            valuesAsList.add(values[i]);
        }

        Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) DisplayUtils.convertDpToPixel(65, context)
        );
        spinner.setLayoutParams(params);

        spinner.setGravity(Gravity.START);
        spinner.setBackgroundResource(android.R.color.transparent);
        // setDropDownWidth and setPopupBackgroundResource exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spinner.setDropDownWidth(Spinner.LayoutParams.WRAP_CONTENT);
            spinner.setPopupBackgroundResource(android.R.color.transparent);
        }
        spinner.setAdapter(new LMBStdSpinnerAdapter<>(
                label,
                CommonsCore.getResourceString(R.string.unselect),
                valuesAsList,
                new LMBAbstractSpinnerAdapter.StdSpinnerDataDisplayer<String>() {
                    @Override
                    public String dataToString(String data) {
                        return CommonsCore.capitalize(data);
                    }
                }));

        return spinner;
    }

    /**
     * Runs the filtered search when any criterion is selected, otherwise the unfiltered parent
     * listing.
     */
    private void searchDeclinaisons() {
        boolean atLeastOneCriteriaIsSelected = false;
        for (int i = 0; i < declinaisonCriterias.size(); i++) {
            if (declinaisonCriterias.get(i).selected) {
                atLeastOneCriteriaIsSelected = true;
                break;
            }
        }

        if (atLeastOneCriteriaIsSelected) {
            this.searchDeclinaisonsMatches();
        } else {
            this.blankSearchDeclinaisons();
        }
    }

    /**
     * Each selected criterion becomes a pair of its label and a one-element array holding the
     * spinner's selected item as a string. The SearchEngine turns these into the where clause.
     */
    private void searchDeclinaisonsMatches() {
        List<Pair<String, String[]>> selectedDeclinaisonsCriterias = new ArrayList<>(0);
        for (int i = 0; i < declinaisonCriterias.size(); i++) {
            DeclinaisonCriteria item = declinaisonCriterias.get(i);
            if (item.selected) {
                selectedDeclinaisonsCriterias.add(new Pair<>(
                        item.label,
                        new String[]{String.valueOf(item.spinner.getSelectedItem())}
                ));
            }
        }

        // onNothingFound goes through callback with an empty list, so the grid is cleared rather
        // than left stale.
        MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>() {
                                @Override
                                public void onNothingFound() {
                                    callback(new ArrayList<LMBArticle>(0));
                                }

                                @Override
                                public void callback(List<LMBArticle> result) {
                                    // Sorts by lower-cased toString, so ordering ignores case.
                                    Collections.sort(result, new Comparator<LMBArticle>() {
                                        @Override
                                        public int compare(LMBArticle article1, LMBArticle article2) {
                                            return StringUtils.lowerCase(article1.toString()).compareTo(StringUtils.lowerCase(article2.toString()));
                                        }
                                    });
                                    // A new adapter replaces the old one on each search, with this
                                    // activity as its article-selection listener.
                                    declinaisonsList.setAdapter(new ArticleVignettesAdapter(ArticleDeclinaisonPopup.this, ArticleDeclinaisonPopup.this, new ArrayList<>(result), false, true));
                                    popupIns.invalidate();
                                }
                            }, LMBArticle.class, new SearchEngine()
                        .addFilter(new DeclinaisonFilter(selectedDeclinaisonsCriterias))
                        .generateWhereClause()
        );

    }

    /**
     * Lists the articles that ArticleUtils associates with the parent, using the same sorting and
     * display as the filtered search.
     */
    private void blankSearchDeclinaisons() {

        MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>() {
                                @Override
                                public void onNothingFound() {
                                    callback(new ArrayList<LMBArticle>(0));
                                }

                                @Override
                                public void callback(List<LMBArticle> result) {
                                    Collections.sort(result, new Comparator<LMBArticle>() {
                                        @Override
                                        public int compare(LMBArticle article1, LMBArticle article2) {
                                            return StringUtils.lowerCase(article1.toString()).compareTo(StringUtils.lowerCase(article2.toString()));
                                        }
                                    });
                                    declinaisonsList.setAdapter(new ArticleVignettesAdapter(ArticleDeclinaisonPopup.this, ArticleDeclinaisonPopup.this, new ArrayList<>(result), false, true));
                                    popupIns.invalidate();
                                }
                            }, LMBArticle.class,
                "", ArticleUtils.getAssociatedArticleWhereClauseFor(article, true, false, false));
    }

    /**
     * Links a criterion label and its values to its spinner. selected mirrors whether that spinner
     * is off position 0.
     */
    private static class DeclinaisonCriteria {
        private String label;
        private String[] values;
        private Spinner spinner;
        private boolean selected;

        public DeclinaisonCriteria(String label, String[] values, Spinner spinner, boolean selected) {
            this.label = label;
            this.values = values;
            this.spinner = spinner;
            this.selected = selected;
        }
    }
}
