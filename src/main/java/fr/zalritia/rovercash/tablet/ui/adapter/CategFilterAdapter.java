/*
 * Builds the category filter as an indented tree. Categories are sorted by ordre_general and then
 * flattened into the rows to display, leaving out the children of collapsed categories. The
 * flattening relies on each child following its parent in that order. Each row is indented by its
 * depth and shows a plus or minus icon, and it is drawn bold green when selected. Clicking an icon
 * flips the category's expanded flag and calls catalogue.invalidateCategsList. displayedCategs is
 * computed only in the constructor.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.images.LMBImageDisplayer;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Catalogue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategFilterAdapter extends BaseAdapter {

    private Catalogue catalogue;
    private Context context;
    private LayoutInflater inflater;
    private List<LMBCategArticle> categs;
    private List<LMBCategArticle> displayedCategs;

    public CategFilterAdapter(Context context, List<LMBCategArticle> categs, Catalogue catalogue) {
        this.catalogue = catalogue;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Collections.sort reorders the caller's own list in place, so the caller sees the sorted
        // order too.
        Collections.sort(categs, new CategComparator());
        this.categs = categs;
        // The empty check guards get(0), which would throw on an empty list. Otherwise flattening
        // starts at depth 0 and index 0, with the first category as the provisional parent.
        if(this.categs.isEmpty()){
            displayedCategs = new ArrayList<>(0);
        } else {
            displayedCategs = listOfDisplayedCategs(this.categs, new ArrayList<LMBCategArticle>(), this.categs.get(0), 0, 0).first;
        }

    }

    @Override
    public int getCount() {
        return displayedCategs.size();
    }

    @Override
    public Object getItem(int position) {
        return displayedCategs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row with no recycling, so visibility and text colour start
        // from the layout defaults every time.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_filtres_categs, parent, false);
        final LMBCategArticle currentCateg = displayedCategs.get(position);
        //Gestion + ou -
        ImageView img = (ImageView) view.findViewById(R.id.moreOrLess);
        ImageView pointDeclin = (ImageView) view.findViewById(R.id.point_declinaison);
        ImageView haveChild = (ImageView) view.findViewById(R.id.categ_show_child);
        if(currentCateg.getDataAsInt("profondeur") != 0){
            pointDeclin.setVisibility(View.VISIBLE);
        }
        // The minus icon shows only when the next displayed row is deeper, which means this
        // category's children are visible. A category with children on the last row always gets
        // the plus icon. For example, a depth-1 row followed by a depth-2 row gets minus.
        if(displayedCategs.get(position).haveChilds()) {
            haveChild.setVisibility(View.VISIBLE);
            if (position == displayedCategs.size() - 1) {
                img.setImageDrawable(LMBImageDisplayer.getDrawable(catalogue, R.drawable.more));
            } else if (displayedCategs.get(position + 1).getDataAsInt("profondeur") > currentCateg.getDataAsInt("profondeur")) {
                img.setImageDrawable(LMBImageDisplayer.getDrawable(catalogue, R.drawable.less));
            } else {
                img.setImageDrawable(LMBImageDisplayer.getDrawable(catalogue, R.drawable.more));
            }
        }

        // Both the child marker and the plus/minus icon toggle the same category.
        haveChild.setOnClickListener(new MoreOrLessListener(currentCateg));
        img.setOnClickListener(new MoreOrLessListener(currentCateg));

        //Gestion texte
        TextView lib = (TextView) view.findViewById(R.id.nomFiltre2);
        lib.setText(currentCateg.getFilterName());

        //Gestion affichage filtre et vert si sélectionné.
        view.setPadding(currentCateg.getDataAsInt("profondeur") * 20, 0, 0, 0);
        if(currentCateg.isSelected()){
            lib.setTypeface(null, Typeface.BOLD);
            lib.setTextColor(context.getResources().getColor(R.color.green));
        } else {
            lib.setTypeface(null, Typeface.NORMAL);
        }

        return view;
    }

    public List<LMBCategArticle> getDisplayedCategs(){
        return displayedCategs;
    }

    /**
     * Recursively flattens the sorted list. Rows at the current depth are added and become the
     * parent. A row one level deeper recurses only when that parent is expanded, and deeper rows
     * under a collapsed parent are skipped. A shallower row ends this level and returns i-1, so
     * the caller's i++ revisits it. Example: depths [A0, B1, C2, D0], with A expanded and B
     * collapsed. A is added, then the call recurses at depth 1 and adds B. C is skipped, and D
     * returns index 2. The outer loop moves to 3 and adds D, giving A, B, D.
     */
    private Pair<List<LMBCategArticle>, Integer> listOfDisplayedCategs(List<LMBCategArticle> allCategs, List<LMBCategArticle> previousCategs, LMBCategArticle parentCateg, int prof, int index){
        // A single list is shared by every recursion level, and each level appends to it.
        List<LMBCategArticle> displayedCategs = previousCategs;
        int i;
        for(i = index; i < allCategs.size(); i++) {
            LMBCategArticle categ = allCategs.get(i);
            int actualProf = categ.getDataAsInt("profondeur");
            if(actualProf == prof){
                displayedCategs.add(categ);
                parentCateg = categ;
            } else if(actualProf-1 == prof && parentCateg.isExpanded()){
                Pair<List<LMBCategArticle>, Integer> newList = listOfDisplayedCategs(allCategs, displayedCategs, parentCateg, actualProf, i);
                i = newList.second;
                displayedCategs = newList.first;
            } else if (actualProf < prof){
                return new Pair<>(displayedCategs, i-1);
            }
        }
        // When the loop ends, i equals size(). The caller's i++ then ends its loop too.
        return new Pair<>(displayedCategs, i);
    }

    private class MoreOrLessListener implements View.OnClickListener{

        private LMBCategArticle categ;

        private MoreOrLessListener(LMBCategArticle categ) {
            this.categ = categ;
        }

        @Override
        public void onClick(View v) {
            // The flag is changed on the shared category object, so it takes effect wherever that
            // object is used.
            categ.setExpanded(!categ.isExpanded());
            catalogue.invalidateCategsList();
        }
    }

    public static class CategComparator  implements Comparator<LMBCategArticle> {

        @Override
        public int compare(LMBCategArticle c1, LMBCategArticle c2) {
            // Sorts by ordre_general in ascending order, with equal values comparing as 0.
            return c1.getDataAsInt("ordre_general") > c2.getDataAsInt("ordre_general") ? 1 : (c1.getDataAsInt("ordre_general") == c2.getDataAsInt("ordre_general") ? 0 : -1);
        }
    }
}
