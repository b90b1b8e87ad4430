/*
 * Shows associated articles in a RecyclerView, one card per article with its first photo, label
 * and TTC price. onCreateViewHolder inflates the card and caches its three child views in the
 * ViewHolder, and onBindViewHolder fills them by position. Tapping the photo starts the article
 * sheet activity with the article key as a long under PArticlesAdapter.ARTICLE. It then finishes
 * the current activity, so the new sheet takes its place.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.PConsultationFicheArticleActivity;

import java.util.List;

public class PAssociatedArticlesAdapter extends RecyclerView.Adapter<PAssociatedArticlesAdapter.ViewHolder> {

    private List<LMBArticle> articles;
    private Activity activity;

    public PAssociatedArticlesAdapter(Activity activity, List<LMBArticle> articles){
        this.activity = activity;
        this.articles = articles;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView lib;
        private TextView pu;

        /**
         * Private constructor, so holders are made only by onCreateViewHolder, which casts the
         * inflated root to LinearLayout.
         */
        private ViewHolder(LinearLayout mLayout, ImageView photo, TextView lib, TextView pu) {
            super(mLayout);
            this.photo = photo;
            this.lib = lib;
            this.pu = pu;
        }
    }


    @Override
    public PAssociatedArticlesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.p_associated_article, parent, false);
        ImageView photo = (ImageView) v.findViewById(R.id.p_image_associated_article);
        TextView lib = (TextView) v.findViewById(R.id.p_name_associated_article);
        TextView pu = (TextView) v.findViewById(R.id.p_price_ttc_associated_article);


        PAssociatedArticlesAdapter.ViewHolder vh = new PAssociatedArticlesAdapter.ViewHolder(v, photo, lib, pu);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final LMBArticle article =  articles.get(position);
        List<LMBArticlePhoto> photos = article.getArticlePhotos();
        // Skipped when the article has no photos; otherwise only the first photo is loaded.
        if (!photos.isEmpty()){
            LMBImageLoader.getInstance().loadImage(RoverCashConfig.Profiles.getActiveProfile(), photos.get(0), holder.photo, true);
        }
        holder.lib.setText(article.getLibelle());
        holder.pu.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getPuTTC()));

        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PConsultationFicheArticleActivity.class);
                Bundle bundle = new Bundle();

                // The article list adapter puts the whole Parcelable under this same key, whereas
                // this adapter puts only getKeyValue().
                bundle.putLong(PArticlesAdapter.ARTICLE, article.getKeyValue());

                intent.putExtras(bundle);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

}
