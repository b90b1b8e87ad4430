/*
 * Groups ConfigLine items under a clickable title and renders them as one vertical block. Its
 * constructor links every line back to this block, so a line can call invalidate(), which asks the
 * ListView that hosts the block to redraw. generateBlockView inflates the block layout, appends
 * one view per line and makes the title toggle those line views between hidden and shown.
 */
package fr.zalritia.rovercash.tablet.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashApplication;

import java.util.List;

public class ConfigBlock {

    private ViewGroup root;
    private String title;
    private List<ConfigLine> configLines;
    private ListView listParent;

    /**
     * The back-link set here is what each line's listeners rely on when they call
     * configBlock.invalidate().
     */
    public ConfigBlock(ViewGroup root, String title, List<ConfigLine> configLines) {
        this.root = root;
        this.title = title;
        this.configLines = configLines;
        if(this.configLines != null){
            for(ConfigLine line : this.configLines){
                line.setConfigBlock(this);
            }
        }
    }

    /**
     * Does nothing until setListParent is called. Otherwise it assumes the list's adapter is a
     * BaseAdapter and asks it to redraw its rows.
     */
    public void invalidate(){
        if(listParent != null){
            ((BaseAdapter) listParent.getAdapter()).notifyDataSetChanged();
        }
    }

    public void setListParent(ListView listParent){
        this.listParent = listParent;
    }

    /**
     * Inflating with a null root means the layout's own root layout_ attributes are not applied.
     */
    public ConfigBlock(String title, List<ConfigLine> configLines) {
        this(null, title, configLines);
    }

    public View generateBlockView() {
        LayoutInflater layoutInflater = (LayoutInflater) RoverCashApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.config_block_old, root, false);

        TextView title = view.findViewById(R.id.config_block_title);
        title.setText(this.title);

        for (ConfigLine configLine : configLines) {
            view.addView(configLine.generateViewLine());
        }

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any child after index 0 means the lines are showing. removeViews keeps index 0
                // and removes one view per line; with 3 lines it removes children 1 to 3.
                // Otherwise the lines are rebuilt as new views.
                if (view.getChildCount() > 1)
                    view.removeViews(1, (ConfigBlock.this.configLines == null) ? 0 : ConfigBlock.this.configLines.size());
                else{
                    for (ConfigLine configLine : ConfigBlock.this.configLines) {
                        view.addView(configLine.generateViewLine());
                    }
                }
            }
        });

        return view;
    }


}
