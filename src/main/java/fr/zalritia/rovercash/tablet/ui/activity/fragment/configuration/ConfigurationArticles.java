/*
 * Maintains three lookup lists (brands, article categories and VAT rates), each shown in its own
 * ListView with an add button and a per-row options popup. Additions and edits go through an
 * InputPopup, are saved locally with ModelSaver, and then the affected list reloads. Touching a
 * row's settings icon opens a popup offering edit and delete; deleting a brand or category first
 * counts its linked articles and, if there are any, offers a plain delete or moving those articles
 * to another entry chosen in a spinner. Brands and categories arrive through MetaFront callbacks
 * that sort the results and install a fresh MyListAdapter, while taxes come straight from
 * LMBTaxe.getTVAS(). onCreateView must bind the list views before the first load, because those
 * callbacks write to them.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.configuration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMConstructeur;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.articles.CategoryFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.SpinnerPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no list contents of its own: every reload replaces the adapter on the relevant ListView
 * rather than changing the list held by the existing adapter.
 */
public class ConfigurationArticles extends Fragment{


    private View mContainer;
    private ListView categs;
    private ListView brands;
    private ListView tvas;
    private View categContainer;
    private View brandContainer;
    private View tvaContainer;
    /**
     * meta_brands and meta_categs are the choices offered by the substitution spinners in
     * substituteBrand and substituteCateg. All three lists are replaced with new empty ArrayLists
     * each time onCreateView runs.
     */
    private List<LMBConstructeur> meta_brands;
    private List<LMBCategArticle> meta_categs;
    private List<LMBTaxe> meta_tva;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root layout params are not resolved
        // against the container; the returned view is attached by the fragment machinery.
        View result = inflater.inflate(R.layout.configuration_categ_marques, null);
        mContainer = result.findViewById(R.id.list_container);
        categs = (ListView) result.findViewById(R.id.list_categ);
        brands = (ListView) result.findViewById(R.id.list_marque);
        tvas = (ListView) result.findViewById(R.id.list_tva);
        meta_brands = new ArrayList<>();
        meta_categs = new ArrayList<>();
        meta_tva = new ArrayList<>();


        // The three listeners are instance fields initialised when the fragment object is
        // constructed, so they already exist when the view is built here.
        result.findViewById(R.id.add_brand).setOnClickListener(addBrand);
        result.findViewById(R.id.add_categ).setOnClickListener(addCateg);
        result.findViewById(R.id.add_tva).setOnClickListener(addTva);

        // Must come after the ListView lookups above, because each loader sets an adapter on
        // categs, brands or tvas.
        initLists();

        return result;
    }

    /**
     * Asks for a brand name. On validation it builds an LMBConstructeur with lib_marque set to the
     * text and actif set to true, saves it locally, then reloads only the brand list. actif
     * matters because loadBrands queries only rows where catalogue_marques.actif='true'. If the
     * save throws, the stack trace is printed and the list is left unchanged.
     */
    private View.OnClickListener addBrand = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputPopup inputPopup = new InputPopup(getContext(), CommonsCore.getResourceString(R.string.add_brand));
            inputPopup.setForceInput(true);
            inputPopup.setLargeInput(true);
            inputPopup.setInputType(InputType.TYPE_CLASS_TEXT);
            inputPopup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String result) {
                    LMBConstructeur constructeur = new LMBConstructeur();
                    constructeur.setData("lib_marque", result);
                    constructeur.setData("actif", true);
                    try {
                        ModelSaver.localSaving(constructeur);
                        loadBrands();
                    } catch (LMBSavingException e) {
                        e.printStackTrace();
                    }
                }
            });
            inputPopup.show();
        }
    };

    /**
     * Same flow for a category, storing the text in lib with keyboard suggestions turned off. Only
     * the category list is reloaded after a successful save.
     */
    private View.OnClickListener addCateg = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputPopup inputPopup = new InputPopup(getContext(), CommonsCore.getResourceString(R.string.add_categ));
            inputPopup.setForceInput(true);
            inputPopup.setLargeInput(true);
            inputPopup.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            inputPopup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String result) {
                    LMBCategArticle categArticle = new LMBCategArticle();
                    categArticle.setData("lib", result);
                    try {
                        ModelSaver.localSaving(categArticle);
                        loadCategs();
                    } catch (LMBSavingException e) {
                        e.printStackTrace();
                    }
                }
            });
            inputPopup.show();
        }
    };

    /**
     * Decimal input for a VAT rate, parsed with Float.parseFloat. Unparseable text and any value
     * above 99 both show the tva_error message and save nothing. An accepted value becomes the
     * reference "TVA" followed by Float's text form: input 5.5 gives "TVA5.5" and input 20 gives
     * "TVA20.0". The value 99 itself passes, while 99.01 is rejected.
     */
    private View.OnClickListener addTva = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputPopup inputPopup = new InputPopup(getContext(), CommonsCore.getResourceString(R.string.add_tva));
            inputPopup.setForceInput(true);
            inputPopup.setLargeInput(true);
            inputPopup.setOnDecimal();
            inputPopup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String result) {
                    LMBTaxe tva = new LMBTaxe();
                    float tx;
                    try {
                        tx = Float.parseFloat(result);
                    } catch (NumberFormatException e) {
                        MessagePopup popup = new MessagePopup(getContext(), CommonsCore.getResourceString(R.string.tva_error));
                        popup.show();
                        // Returning here is required, since tx has no value past this point when
                        // parsing failed.
                        return;
                    }
                    if (tx > 99) {
                        MessagePopup popup = new MessagePopup(getContext(), CommonsCore.getResourceString(R.string.tva_error));
                        popup.show();
                    } else {
                        tva.setData("ref_taxe", "TVA" + tx);
                        try {
                            ModelSaver.localSaving(tva);
                            // The tax list is rebuilt from LMBTaxe.getTVAS() rather than from a
                            // query callback.
                            loadTvas();
                        } catch (LMBSavingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            inputPopup.show();
        }
    };


    /**
     * Reloads all three lists. Brand and category results arrive through MetaFront callbacks,
     * whereas the tax adapter is set directly.
     */
    private void initLists (){
        loadBrands();
        loadCategs();
        loadTvas();
    }

    /**
     * Fetches only active brands and shows them ordered by their lower-cased display text, so
     * "apple", "Zeta" and "banana" end up as apple, banana, Zeta. Sorting is skipped for zero or
     * one result. Both errors and empty results pass an empty list to callback, which installs an
     * empty adapter so any brands shown before disappear.
     */
    private void loadBrands (){
        MetaFront.getListOf(new LMBRequestListCallback<LMBConstructeur>() {
            @Override
            public void callback(List<LMBConstructeur> result) {
                if(result.size() > 1){
                    // The comparator is typed on LMConstructeur while the list holds
                    // LMBConstructeur; Collections.sort accepts this only because LMBConstructeur
                    // is a subtype of LMConstructeur.
                    Collections.sort(result, new Comparator<LMConstructeur>() {
                        @Override
                        public int compare(LMConstructeur lmConstructeur, LMConstructeur t1) {
                            return StringUtils.lowerCase(lmConstructeur.toString()).compareTo(StringUtils.lowerCase(t1.toString()));
                        }
                    });
                }

                brands.setAdapter(new MyListAdapter(result));
            }

            @Override
            public void onError() {callback(new ArrayList<LMBConstructeur>(0));}

            @Override
            public void onNothingFound() {callback(new ArrayList<LMBConstructeur>(0));}
        }, LMBConstructeur.class, "catalogue_marques.actif='true'");
    }
    /**
     * Same sorting and empty-list fallback as loadBrands, but the request passes no condition,
     * unlike the actif filter used for brands.
     */
    private void loadCategs(){
        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void callback(List<LMBCategArticle> result) {
                if(result.size() > 1){
                    Collections.sort(result, new Comparator<LMBCategArticle>() {
                        @Override
                        public int compare(LMBCategArticle lmConstructeur, LMBCategArticle t1) {
                            return StringUtils.lowerCase(lmConstructeur.toString()).compareTo(StringUtils.lowerCase(t1.toString()));
                        }
                    });
                }
                categs.setAdapter(new MyListAdapter(result));
            }

            @Override
            public void onError() {callback(new ArrayList<LMBCategArticle>(0));}

            @Override
            public void onNothingFound() {callback(new ArrayList<LMBCategArticle>(0));}
        }, LMBCategArticle.class);
    }

    /**
     * Installs a new adapter over whatever LMBTaxe.getTVAS() returns at the time of the call.
     */
    private void loadTvas(){
        tvas.setAdapter(new MyListAdapter(LMBTaxe.getTVAS()));
    }

    /**
     * Removes the category row and reloads all three lists, not only categories. The category's
     * articles are not changed here; substituteCateg reassigns them separately.
     */
    private void deleteCateg(LMBCategArticle categ){
        LMBQueryExecutor.deleteInActiveDatabase(categ);
        initLists();
    }

    /**
     * Brand counterpart of deleteCateg, likewise reloading every list.
     */
    private void deleteBrand(LMConstructeur brand){
        LMBQueryExecutor.deleteInActiveDatabase(brand);
        initLists();
    }

    private void editBrand(final LMConstructeur brand){
        editBrand(brand, false);
    }

    /**
     * isNew only switches the title between add_sub_brand and edit_brand. The popup is prefilled
     * with brand.toString(), and validation writes lib_marque on the same object before saving, so
     * the in-memory brand carries the new name even if the save throws.
     */
    private void editBrand(final LMConstructeur brand, boolean isNew){
        String title = isNew ? CommonsCore.getResourceString(R.string.add_sub_brand) : CommonsCore.getResourceString(R.string.edit_brand);

        InputPopup inputPopup = new InputPopup(getActivity(), title);
        inputPopup.setForceInput(true);
        inputPopup.setLargeInput(true);
        inputPopup.setInputType(InputType.TYPE_CLASS_TEXT);
        inputPopup.setDefaultValue(brand.toString());
        inputPopup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String result) {
                brand.setData("lib_marque", result);
                try {
                    ModelSaver.localSaving(brand);
                    loadBrands();
                } catch (LMBSavingException e) {
                    e.printStackTrace();
                }
            }
        });
        inputPopup.show();
    }

    private void editCateg(final LMBCategArticle categ){
        editCateg(categ, false);
    }

    /**
     * Category counterpart of editBrand: it writes the validated text into lib on the given
     * object, saves it, and reloads only the category list.
     */
    private void editCateg(final LMBCategArticle categ, boolean isNew){
        String title = isNew ? CommonsCore.getResourceString(R.string.add_sub_categ) : CommonsCore.getResourceString(R.string.edit_categ);
        final InputPopup inputPopup = new InputPopup(getActivity(), title);
        inputPopup.setForceInput(true);
        inputPopup.setLargeInput(true);
        inputPopup.setInputType(InputType.TYPE_CLASS_TEXT);
        inputPopup.setDefaultValue(categ.toString());
        inputPopup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String result) {
                categ.setData("lib", result);
                try {
                    ModelSaver.localSaving(categ);
                    loadCategs();
                } catch (LMBSavingException e) {
                    e.printStackTrace();
                }
            }
        });
        inputPopup.show();
    }

    /**
     * Unlike category and brand deletion, this reloads only the tax list and skips any check for
     * linked articles.
     */
    private void deleteTva(LMTaxe tva){
        LMBQueryExecutor.deleteInActiveDatabase(tva);
        loadTvas();
    }

    /**
     * Looks up articles in this category through a CategoryFilter built from its
     * id_catalogue_categorie. If none are found, the category is deleted at once. Otherwise a
     * popup shows the count followed by the count_categ text, for example "3 " plus that text. Its
     * Yes button is labelled substitute and its No button delete, so answering yes reassigns the
     * articles before deleting.
     */
    private void getCategCount(final LMBCategArticle categ){
        Long[] cat = {categ.getDataAsLong("id_catalogue_categorie")};
        SearchEngine filters = new SearchEngine();
        filters.addFilter(new CategoryFilter(cat));
        MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>() {
            @Override
            public void onNothingFound() {deleteCateg(categ);}
            @Override
            public void callback(final List<LMBArticle> result) {
                YesNoPopup pop = new YesNoPopup(getActivity(), result.size()+" "+CommonsCore.getResourceString(R.string.count_categ));
                pop.setNoButtonText(CommonsCore.getResourceString(R.string.delete));
                pop.setYesButtonText(CommonsCore.getResourceString(R.string.substitute));
                pop.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean yes) {
                        if(yes){
                            substituteCateg(categ, result);
                        }else{
                            deleteCateg(categ);
                        }
                    }
                });
                pop.show();
            }
        }, LMBArticle.class, filters.generateWhereClause());
    }

    /**
     * Offers meta_categs plus a no_one entry. If the selection is an LMBCategArticle other than
     * categ (compared by reference), the old category is deleted first; then each article receives
     * the new key in id_catalogue_categorie and is updated in the active database. Picking the
     * same object does nothing. Any selection that is not a category deletes categ without
     * updating the articles.
     */
    private void substituteCateg(final LMBCategArticle categ, final List<LMBArticle> articles) {
        final SpinnerPopup pop = new SpinnerPopup(getActivity(), meta_categs, CommonsCore.getResourceString(R.string.no_one));
        pop.setOnValidateListener(new SpinnerPopup.OnSpinnerPopupValidatedListener() {
            @Override
            public void onValidated() {
                if(pop.getSelectedItem() instanceof LMBCategArticle){
                    LMBCategArticle newCategArt = (LMBCategArticle) pop.getSelectedItem();
                    if(newCategArt != categ){
                        deleteCateg(categ);
                        /** Substitute */
                        for (LMBArticle article : articles) {
                            article.setData("id_catalogue_categorie", newCategArt.getKeyValue());
                            LMBQueryExecutor.updateInActiveDatabase(article, true);
                        }
                    }
                }else{
                    deleteCateg(categ);
                }
            }
        });
        pop.show();
    }

    /**
     * Brand counterpart of substituteCateg: it offers meta_brands and rewrites id_marque on each
     * article when another brand is chosen.
     */
    private void substituteBrand(final LMConstructeur brand, final List<LMBArticle> articles) {
        final SpinnerPopup pop = new SpinnerPopup(getActivity(), meta_brands, CommonsCore.getResourceString(R.string.no_one));
        pop.setOnValidateListener(new SpinnerPopup.OnSpinnerPopupValidatedListener() {
            @Override
            public void onValidated() {
                if(pop.getSelectedItem() instanceof LMConstructeur){
                    LMConstructeur newCategArt = (LMConstructeur) pop.getSelectedItem();
                    if(newCategArt != brand){
                        deleteBrand(brand);
                        /** Substitute */
                        for (LMBArticle article : articles) {
                            article.setData("id_marque", newCategArt.getKeyValue());
                            LMBQueryExecutor.updateInActiveDatabase(article, true);
                        }
                    }
                }else{
                    deleteBrand(brand);
                }
            }
        });
        pop.show();
    }

    /**
     * Finds articles whose id_marque matches this brand's id_marque through an AlikeValuable
     * column filter. It then follows the same delete-or-substitute choice as getCategCount, using
     * the count_brand text.
     */
    private void getBrandCount(final LMConstructeur brand){
        SearchEngine filters = new SearchEngine();
        filters.addFilter(new ColumnFilter("id_marque", new AlikeValuable(brand.getDataAsString("id_marque"))));
        MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>() {
            @Override
            public void onNothingFound() {deleteBrand(brand);}
            @Override
            public void callback(final List<LMBArticle> result) {
                YesNoPopup pop = new YesNoPopup(getActivity(), result.size()+" "+CommonsCore.getResourceString(R.string.count_brand));
                pop.setNoButtonText(CommonsCore.getResourceString(R.string.delete));
                pop.setYesButtonText(CommonsCore.getResourceString(R.string.substitute));
                pop.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean yes) {
                        if(yes){
                            substituteBrand(brand, result);
                        }else{
                            deleteBrand(brand);
                        }
                    }
                });
                pop.show();
            }
        }, LMBArticle.class, filters.generateWhereClause());
    }


    /////////////////////////////////////////
    ///////// ----   Classes   ----  ///////////
    /////////////////////////////////////////

    private class MyListAdapter extends BaseAdapter{

        /**
         * Holds the caller's list itself. The loaders sort that list before wrapping it, and a
         * reload builds a new adapter instead of changing this one.
         */
        private List<? extends LMBMetaModel> list;

        public MyListAdapter(List<? extends LMBMetaModel> elements){
            list = elements;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the model's key value, so ids follow the database rows rather than
            // positions in the list.
            return list.get(i).getKeyValue();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the view passed in is ignored. The settings
            // icon of each row gets its own OnLineTouch holding that row's element.
            LinearLayout result = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_config_categ_line, viewGroup, false);
            TextView textView = (TextView) result.findViewById(R.id.text);
            textView.setText(list.get(i).toString());
            ImageView imageView = (ImageView) result.findViewById(R.id.param);
            imageView.setOnTouchListener(new OnLineTouch(list.get(i)));

            return result;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the single list_config_categ_line layout.
            return 1;
        }
    }

    /**
     * Opens a row's action popup when a touch on its settings icon is released. element is the
     * model behind the row, and each action chooses its target by the element's runtime type.
     */
    private class OnLineTouch implements View.OnTouchListener{

        private Object element;

        public OnLineTouch(Object view){
            element = view;
        }


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_UP opens the popup. Down and move events are still consumed, because
            // true is returned for every event.
            if(MotionEvent.ACTION_UP == motionEvent.getAction()){
                ArrayList<TrackingPopupLine> lines = new ArrayList<>();
                TrackingPopupLine modify = new TrackingPopupLine(
                        CommonsCore.getResourceString(R.string.acfh_edit_lt),
                        getActivity().getResources().getDrawable(R.drawable.pen),
                        new TrackingPopupLink() {
                            @Override
                            public void onClick() {
                                // For an element of any other type, this link does nothing.
                                if(element instanceof LMBCategArticle){
                                    editCateg((LMBCategArticle) element);
                                }else if(element instanceof LMConstructeur){
                                    editBrand((LMConstructeur) element);
                                }
                            }
                        });
                TrackingPopupLine delete = new TrackingPopupLine(
                        CommonsCore.getResourceString(R.string.delete),
                        getActivity().getResources().getDrawable(R.drawable.box_white),
                        new TrackingPopupLink() {
                            @Override
                            public void onClick() {
                                if(element instanceof LMBCategArticle) {
                                    getCategCount((LMBCategArticle) element);
                                }else if(element instanceof LMConstructeur){
                                    getBrandCount((LMConstructeur) element);
                                }else if(element instanceof LMTaxe){
                                    deleteTva((LMTaxe) element);
                                }
                            }
                        }
                );
                // Taxes can be deleted but not edited, so their popup lists only delete, while
                // categories and brands get both entries.
                if(!(element instanceof LMTaxe)) {
                    lines.add(modify);
                }
                lines.add(delete);
                TrackingPopup popup = new TrackingPopup(lines);
                // The popup's x position is 80% of the raw touch x, so a release at x=1000 places
                // it at 800; the raw y is used unchanged.
                popup.alertDialogAt(getActivity(), (int) (motionEvent.getRawX() * 0.8f), (int) motionEvent.getRawY());
            }
            return true;
        }
    }

    /**
     * Writes a check box's new state straight into the configuration variable given at
     * construction, creating a new MappingManager for each change.
     */
    private static class PrefCheckListener implements CompoundButton.OnCheckedChangeListener {

        private RoverCashVariable configKey;

        private PrefCheckListener(RoverCashVariable configKey){
            this.configKey = configKey;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            new MappingManager().setVariableValue(configKey, b);
        }
    }
}
