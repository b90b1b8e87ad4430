/*
 * Shows every LMTarifs loaded through MetaFront in a list, together with one article passed under
 * "article" in the extras. The adapter receives both the tariffs and the article. The close cross
 * and back both just finish the activity.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.model.LMTarifs;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.adapter.TarifsListAdapter;

import java.util.List;

public class PopUpDisplayTarifs extends Activity {
    private LMBArticle article;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the article stays null and is passed to the adapter as null.
        if (bundle != null)
            article = bundle.getParcelable("article");
        setContentView(R.layout.popup_display_tarifs);
        findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.tarifs_list);

        refreshTarifsList();
    }

    /**
     * Loads the LMTarifs list and, in the callback, replaces the list adapter with one built from
     * the result and the article.
     */
    public void refreshTarifsList() {
        MetaFront.getListOf(new LMBRequestListCallback<LMTarifs>() {
            @Override
            public void callback(List<LMTarifs> result) {
                listView.setAdapter(new TarifsListAdapter(PopUpDisplayTarifs.this, result, article));
            }
        }, LMTarifs.class);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
