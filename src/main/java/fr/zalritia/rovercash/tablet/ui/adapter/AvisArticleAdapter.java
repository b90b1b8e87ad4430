/*
 * Lists the reviews of an article in a RecyclerView. Each review shows its rating as green stars,
 * its title in upper case or no title row, its body text and a subtitle. The subtitle joins the
 * author's name and the review date. When the review carries a client id, the author's name comes
 * from an asynchronous MetaFront lookup, so the subtitle is filled in when that lookup answers.
 * Without a client id, a localized "unknown" label is used straight away.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.datas.model.LMAvisArticle;
import fr.zalritia.rovercash.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AvisArticleAdapter extends RecyclerView.Adapter<AvisArticleAdapter.ViewHolder> {

    /**
     * The only view type this adapter returns.
     */
    private static final int VIEW_HOLDER_STD = 1;
    private List<LMAvisArticle> avisArticles;

    public AvisArticleAdapter(List<LMAvisArticle> avisArticles) {
        this.avisArticles = avisArticles;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mStar1, mStar2, mStar3, mStar4, mStar5;
        private TextView mTitle, mSubTitle, mDescription;

        public ViewHolder(View itemView, ImageView mStar1, ImageView mStar2, ImageView mStar3, ImageView mStar4, ImageView mStar5, TextView mTitle, TextView mSubTitle, TextView mDescription) {
            super(itemView);
            this.mStar1 = mStar1;
            this.mStar2 = mStar2;
            this.mStar3 = mStar3;
            this.mStar4 = mStar4;
            this.mStar5 = mStar5;
            this.mTitle = mTitle;
            this.mSubTitle = mSubTitle;
            this.mDescription = mDescription;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_HOLDER_STD;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.object_fp_avis_line, parent, false);

        ImageView mStar1 = (ImageView) layout.findViewById(R.id.star1);
        ImageView mStar2 = (ImageView) layout.findViewById(R.id.star2);
        ImageView mStar3 = (ImageView) layout.findViewById(R.id.star3);
        ImageView mStar4 = (ImageView) layout.findViewById(R.id.star4);
        ImageView mStar5 = (ImageView) layout.findViewById(R.id.star5);
        TextView mTitle = (TextView) layout.findViewById(R.id.avis_title);
        TextView mSubTitle = (TextView) layout.findViewById(R.id.avis_subtitle);
        TextView mDescription = (TextView) layout.findViewById(R.id.avis_description);

        return new ViewHolder(layout, mStar1, mStar2, mStar3, mStar4, mStar5, mTitle, mSubTitle, mDescription);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final LMAvisArticle avisArticle = avisArticles.get(position);

        // The rating fills stars from the left: a note of 3 turns the first three green, a note of
        // 0 or less changes none, and anything above 4 turns all five green.
        int note = avisArticle.getDataAsInt("note");
        if(note > 0){
            viewHolder.mStar1.setImageResource(R.drawable.star_green);
        }
        if(note > 1){
            viewHolder.mStar2.setImageResource(R.drawable.star_green);
        }
        if(note > 2){
            viewHolder.mStar3.setImageResource(R.drawable.star_green);
        }
        if(note > 3){
            viewHolder.mStar4.setImageResource(R.drawable.star_green);
        }
        if(note > 4){
            viewHolder.mStar5.setImageResource(R.drawable.star_green);
        }

        String title = avisArticle.getDataAsString("titre");
        // A blank title hides the title view instead of showing an empty line.
        if(StringUtils.isNotBlank(title)) viewHolder.mTitle.setText(StringUtils.upperCase(title));
        else viewHolder.mTitle.setVisibility(View.GONE);

        // An id of -1 means the review has no linked client, so no lookup is made.
        long id_client = avisArticle.getDataAsLong("id_client");
        if(id_client != -1L){
            // The subtitle is written later, from the lookup callback, not during this bind.
            MetaFront.getById(new LMBRequestOneCallback<LMBClient>() {
                @Override
                public void callback(LMBClient result) {
                    generateSubtitle(viewHolder.mSubTitle, result, avisArticle);
                }
            }, LMBClient.class, id_client);
        } else {
            generateSubtitle(viewHolder.mSubTitle, null, avisArticle);
        }

        viewHolder.mDescription.setText(avisArticle.getDataAsString("corps"));
    }

    private void generateSubtitle(TextView textView, @Nullable LMBClient result, LMAvisArticle avisArticle){
        // The localized "unknown" label is kept when no client was found. Otherwise the client's
        // full name is used, followed by " - Le " and the formatted review date.
        String subTitle = CommonsCore.getResourceString(R.string.unknown);
        if(result != null) subTitle = result.getDataAsString("nom_complet");
        subTitle += " - Le " + LMBDateFormatters.getDateAndTimeFormatter().format(avisArticle.getDataAsString("date"));
        textView.setText(subTitle);
    }

    @Override
    public int getItemCount() {
        // One row per review in the list given to the constructor.
        return avisArticles.size();
    }
}
