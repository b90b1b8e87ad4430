/*
 * Fills the customer review rows of an article with the reviewer's photo and name, the review
 * title and body, and a star rating. getView reuses rows through a ViewHolder tag, then looks up
 * the reviewer with MetaFront.getById using the review's id_client. All row content is written
 * inside that lookup callback, from the fetched client and the review fields titre, corps and
 * note. Nothing is set on the row until the callback runs.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.images.StarDisplayer;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.datas.model.LMAvisArticle;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.tablet.ui.graphicDisplay.ClientPhotoDisplayer;

import java.util.List;

public class PAvisArticlesAdapter extends BaseAdapter {

    private LMBPhoneActivity activity;
    private LayoutInflater inflater;
    private List<LMAvisArticle> avisArticles;

    public PAvisArticlesAdapter(LMBPhoneActivity activity, LayoutInflater inflater, List<LMAvisArticle> avisArticles) {
        this.activity = activity;
        this.inflater = inflater;
        this.avisArticles = avisArticles;
    }

    public static final String AVIS_ARTICLE = "avis_article";

    private static class ViewHolder {
        LinearLayout photoCustomer;
        TextView nameCustomer;
        TextView titleOpinion;
        TextView descriptionOpinion;
        LinearLayout starsContainer;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {


        final LMAvisArticle avis = avisArticles.get(position);

        ViewHolder viewHolder;

        // New rows are inflated and their views cached as the tag; recycled rows read that cached
        // holder back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.p_avis_article_line, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.photoCustomer = (LinearLayout) convertView.findViewById(R.id.p_photo_client);
            viewHolder.nameCustomer = (TextView) convertView.findViewById(R.id.p_name_client);
            viewHolder.titleOpinion = (TextView) convertView.findViewById(R.id.p_title_avis);
            viewHolder.descriptionOpinion = (TextView) convertView.findViewById(R.id.p_description_avis);
            viewHolder.starsContainer = (LinearLayout) convertView.findViewById(R.id.p_stars_container);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final copy so the anonymous callback below can reach the row's views.
        final ViewHolder lineHolder = viewHolder;
        long idClient = avis.getDataAsLong("id_client");

        // The client is fetched by class and id; the callback fills the whole row from it and from
        // the captured review.
        MetaFront.getById(new LMBRequestOneCallback<LMBClient>() {
            @Override
            public void callback(LMBClient result) {
                // The displayer is built from the client alone, with no preloaded bitmap, unlike
                // the directory rows.
                ClientPhotoDisplayer clientPhotoDisplayer = new ClientPhotoDisplayer(result, lineHolder.photoCustomer, activity);
                clientPhotoDisplayer.createView();
                lineHolder.nameCustomer.setText(result.getDisplayableName());
                lineHolder.titleOpinion.setText(avis.getDataAsString("titre"));
                lineHolder.descriptionOpinion.setText(avis.getDataAsString("corps"));

                // The note is handed to StarDisplayer, which draws the stars into starsContainer.
                int noteArticle = avis.getDataAsInt("note");
                StarDisplayer starDisplayer = new StarDisplayer(activity, lineHolder.starsContainer, noteArticle);
                starDisplayer.createView();
            }
        }, LMBClient.class, idClient);

        return convertView;
    }

    @Override
    public int getCount() {
        return avisArticles.size();
    }

    @Override
    public Object getItem(int i) {
        return avisArticles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

}
