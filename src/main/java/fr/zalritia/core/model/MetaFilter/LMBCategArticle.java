/*
 * Category model that also acts as an article filter and checks itself before saving. An article
 * matches when its main category id, or one of its listed secondary ids, equals this category's
 * key. It keeps two UI flags, selected and expanded, written to the parcel after the parent's
 * data. Once loaded from the database it queries its direct children. checkParams derives depth
 * and general order, and renumbers other categories only after every check passes.
 */
package fr.zalritia.core.model.MetaFilter;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.utils.CategArticleUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaFilter;
import fr.zalritia.datas.model.LMCategArticle;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class LMBCategArticle extends LMCategArticle implements LMBMetaFilter<LMBArticle>, SafeSaving {

    public static final String ID_CATALOGUE_CATEGORIE = "id_catalogue_categorie";

    public LMBCategArticle() {
        super();
    }

    private boolean selected;

    private boolean expanded;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Compares by lib ignoring case, not by key, so two records with the same lib count as the
     * same category. Null gives false.
     */
    public boolean isSameAs(LMBCategArticle categ){
        return categ != null && StringUtils.equalsIgnoreCase(getDataAsString("lib"), categ.getDataAsString("lib"));
    }

    @Override
    public String getFilterName() {
        return getDataAsString("lib");
    }

    @Override
    public boolean matches(LMBArticle model) {
        long idModel = model.getDataAsLong(ID_CATALOGUE_CATEGORIE);
        if(idModel != this.getKeyValue()){
            // secondary categories come either as a JSON array or as a comma-separated list
            try {
                JSONArray ids = new JSONArrayParcelable(model.getDataAsString("id_catalogue_categories"));
                for (int i = 0; i < ids.length(); i++) {
                    // Any JSON parse failure or non-numeric element jumps to the comma-separated
                    // fallback. For example, "3,7" is not a JSON array, so it is split into 3 and
                    // 7 and matches when this key is 7.
                    if (Long.parseLong(ids.get(i).toString()) == this.getKeyValue()) {
                        return true;
                    }
                }
            } catch (Exception e){
                String[] ids = model.getDataAsString("id_catalogue_categories").split(",");
                for (int i = 0; i < ids.length; i++) {
                    if (Long.parseLong(ids[i]) == this.getKeyValue()) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the parent's data and read back in the same order by the Parcel
        // constructor; changing one side alone shifts every byte after it.
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
        dest.writeByte(expanded ? (byte) 1 : (byte) 0);
    }

    private LMBCategArticle(Parcel in) {
        super(in);
        this.selected = in.readByte() != 0;
        this.expanded = in.readByte() != 0;
    }

    public static final Parcelable.Creator<LMBCategArticle> CREATOR = new Parcelable.Creator<LMBCategArticle>() {
        @Override
        public LMBCategArticle createFromParcel(Parcel source) {
            return new LMBCategArticle(source);
        }

        @Override
        public LMBCategArticle[] newArray(int size) {
            return new LMBCategArticle[size];
        }
    };

    /**
     * Collects every descendant of this category from categs, direct children first. Deeper
     * categories form the sublist, and those whose parent id equals this id are the direct
     * children; each child then searches that sublist. For example, this at depth 0 with id 1, A
     * at depth 1 under 1, and B at depth 2 under A gives [A, B]. Each level keeps only deeper
     * categories, so the recursion ends.
     */
    public List<LMBCategArticle> getAllChildInTheList(List<LMBCategArticle> categs){
        List<LMBCategArticle> childs = new ArrayList<>();
        List<LMBCategArticle> sublist = new ArrayList<>();
        int profondeur = getDataAsInt("profondeur");
        int idCateg = getDataAsInt(ID_CATALOGUE_CATEGORIE);
        for(LMBCategArticle cat : categs){
            if(cat.getDataAsInt("profondeur") > profondeur){
                sublist.add(cat);
                if(cat.getDataAsInt("parent_id_catalogue_categorie") == idCateg){
                    childs.add(cat);
                }
            }
        }
        if(!sublist.isEmpty()) {
            List<LMBCategArticle> list = new ArrayList<>(childs);
            for (LMBCategArticle cat : childs) {
                list.addAll(cat.getAllChildInTheList(sublist));
            }
            return list;
        } else {
            return childs;
        }
    }

    /**
     * Stays null until the child query's callback delivers results, and also stays null when no
     * child is found.
     */
    private List<LMBCategArticle> firstChilds = null;

    private boolean haveChilds;

    public boolean haveChilds() {
        return haveChilds;
    }

    public List<LMBCategArticle> getFirstChilds() {
        return firstChilds;
    }

    @Override
    public void onLoadedFromDatabase() {
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("parent_id_catalogue_categorie", new UniqueValuable(this.getKeyValue())));
        // Direct children are the rows whose parent_id_catalogue_categorie equals this key.
        // haveChilds becomes true only when the callback receives results.
        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>(){
            @Override
            public void onNothingFound() {
                super.onNothingFound();
                haveChilds = false;
            }

            @Override
            public void callback(List<LMBCategArticle> result) {
                firstChilds = new ArrayList<>();
                haveChilds = true;
                firstChilds.addAll(result);
            }
        }, LMBCategArticle.class, searchEngine.generateWhereClause());
    }

    @Override
    public void checkParams() throws LMBSavingException {
        if(StringUtils.isBlank(getDataAsString("lib"))){
            throw new LMBSavingException(41);
        }
        // A parent id of zero or below makes this a root at depth 0 with parent 0. Otherwise the
        // parent must exist, and depth becomes its depth plus one; for example, a parent at depth
        // 2 gives 3.
        if(getArticleParentId()<=0){
            setData("profondeur", 0);
            setCategParent(0);
        } else {
            LMBCategArticle categ = UIFront.getById(new LMBSimpleSelectById<>(LMBCategArticle.class, getArticleParentId()));
            if(categ == null){
                throw new LMBSavingException(42);
            }
            setData("profondeur", categ.getDataAsInt("profondeur") + 1);
        }
        // With max taken from getCountOf, a negative order becomes max + 1 and an accepted order
        // runs from 1 to max + 1. For example, max 5 accepts 1 to 6, turns -1 into 6, and rejects
        // 0 or 7.
        int max = (int) LMBQueryExecutor.getCountOf(this);
        int order = getOrdreGeneral();
        if(order < 0){
            setData("ordre_general", max + 1);
        } else if(order == 0 || order > max + 1){
            throw new LMBSavingException(43);
        }

        // Outside the Lite licence, saving requires the configured LMB_VERSION, read as a float,
        // to be at least 7.
        if(!RoverCashLicense.getCurrentLicense().isRoverCashLite() && Float.valueOf(new MappingManager().getVariableValue(RoverCashConfig.Variables.LMB_VERSION)) < 7){
            throw new LMBSavingException(1);
        }

        // Runs after every check that can throw, so a rejected save never renumbers other
        // categories. An existing record shifts others only when its order differs from the stored
        // one, while a new one passes its order to the one-argument updateCategOrder.
        if(getKeyValue() > 0){
            LMBLog.w("LMBCategArticle", "Updating article's categ might cause troubles if you modify its general order");
            LMBCategArticle categ = UIFront.getById(new LMBSimpleSelectById<>(LMBCategArticle.class, getKeyValue()));
            if(order != categ.getOrdreGeneral()){
                CategArticleUtils.updateCategOrder(categ.getOrdreGeneral(), order);
            }
        } else {
            CategArticleUtils.updateCategOrder(getOrdreGeneral());
        }

    }
}
