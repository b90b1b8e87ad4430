/*
 * Fills article rows on the phone with label, stock state, first photo and price, reusing rows
 * through a ViewHolder kept as the view tag. Tapping a row opens the article sheet activity with
 * the article passed as a Parcelable under ARTICLE. Each row also holds a right-side DrawerLayout.
 * The open-drawer control gets an onOpenDrawer listener, which opens the drawer and wires its add
 * button. That button adds the article to the current document and posts a message through
 * RoverCashMessageService.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.images.LMBImageDisplayer;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PConsultationFicheArticleActivity;

import java.util.List;

public class PArticlesAdapter extends BaseAdapter {

    private LMBPhoneActivity activity;
    private LayoutInflater inflater;
    private List<LMBArticle> articles;

    /**
     * Bundle key shared with the associated articles adapter; here it carries the whole article,
     * there only the article's key as a long.
     */
    public static final String ARTICLE = "article";

    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView libel, categ, nbStock, price, priceProm;
        ImageView photo, stockState;
        DrawerLayout drawer;
        View priceZone, openDrawer;
    }



    public PArticlesAdapter(LMBPhoneActivity activity, LayoutInflater inflater, List<LMBArticle> articles) {
        this.activity = activity;
        this.inflater = inflater;
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final LMBArticle article = articles.get(position);

        ViewHolder viewHolder;

        // Only new rows are inflated and looked up; a recycled convertView already carries the
        // ViewHolder set as its tag in this branch.
        if(convertView == null) {

            convertView = inflater.inflate(R.layout.p_product_line, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.libel = (TextView) convertView.findViewById(R.id.p_article_line_lib);
            viewHolder.categ = (TextView) convertView.findViewById(R.id.p_article_line_categ);
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.p_article_line_photo);
            viewHolder.stockState = (ImageView) convertView.findViewById(R.id.p_article_line_stock_state);
            viewHolder.nbStock = (TextView) convertView.findViewById(R.id.p_article_line_nb_stock);
            viewHolder.price = (TextView) convertView.findViewById(R.id.p_article_line_price);
            viewHolder.priceProm = (TextView) convertView.findViewById(R.id.p_article_line_price_prom);
            viewHolder.openDrawer = convertView.findViewById(R.id.p_article_line_open_drawer);
            viewHolder.drawer = (DrawerLayout) convertView.findViewById(R.id.p_article_line_drawer);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //Ajout des infos
        viewHolder.libel.setText(article.getDataAsString("lib"));



        //Ajout dispo en stock
        if(article.getDataAsBoolean("gestion_stock")){
             // Quantity comes from stock1: above zero shows the green marker, zero or below the
             // red one. For example, 3 gives green and the label followed by 3, while -1 gives red
             // and the label followed by -1.
             int stock = article.getDataAsInt("stock1");
            if(stock > 0){
                viewHolder.stockState.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.nav_green));
            }
            else{
                viewHolder.stockState.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.nav_red));
            }
            viewHolder.nbStock.setText(CommonsCore.getResourceString(R.string.p_line_nb_stock) + " " + stock);
        }
        else{
            // Articles without stock management always show green, with the n_a string in place of
            // a count.
            viewHolder.stockState.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.nav_green));
            viewHolder.nbStock.setText(CommonsCore.getResourceString(R.string.p_line_nb_stock) + " " + CommonsCore.getResourceString(R.string.n_a));
        }


        //Ajout de la photo
        List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();
        // Only the first photo is loaded, through the shared LMBImageLoader with the active
        // profile.
        if(articlePhotos.size() > 0) {
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), viewHolder.photo, true);
            viewHolder.photo.setPadding(5, 5, 5, 5);
        }
        else {
            // A key value of -1 gets its own drawable instead of the grey no-picture image.
            if(article.getKeyValue() == -1) {
                viewHolder.photo.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.encaissement_rapide));
            } else {
                viewHolder.photo.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.no_picture_grey));
            }
        }


        //Ajout du prix de base
        viewHolder.price.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getDataAsBigDecimal("pu_ttc")));


        //Géstion des boutons drawers
        viewHolder.openDrawer.setOnClickListener(new onOpenDrawer(viewHolder.drawer, article));
        // priceZone n'est jamais rattachée à une vue du layout
        if (viewHolder.priceZone != null) {
            viewHolder.priceZone.setOnClickListener(new onOpenDrawer(viewHolder.drawer, article));
        }



        //Géstion ouverture fiche produit du clique sur l'article
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set again on every bind, so a recycled row opens the article it
                // currently shows, passed as a Parcelable under ARTICLE.
                Intent intent = new Intent(activity, PConsultationFicheArticleActivity.class);
                Bundle bundle = new Bundle();

                bundle.putParcelable(ARTICLE, article);

                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });


        return convertView;
    }

    /**
     * One instance is created per bind and holds that row's drawer and article, so the inner
     * listeners act on that row only.
     */
    private class onOpenDrawer implements View.OnClickListener{
        private DrawerLayout drawer;
        private LMBArticle article;

        private View.OnClickListener onCloseDrawer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.RIGHT);
            }
        };

        private View.OnClickListener onAddArticle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the article as a standard line to the current document and shows an info
                // message. It then posts a message built on a main-looper Handler that carries the
                // article as its object.
                CurrentDocumentHolder.getInstance().getCurrentDocument().addDocLineStdImpl(article);
                RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
                // 32 : code du message signalant l'ajout d'un article
                Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 32, 2, -1, article);
                RoverCashMessageService.getInstance().post(msg);
            }
        };

        public onOpenDrawer(DrawerLayout drawer, LMBArticle article){
            this.drawer = drawer;
            this.article = article;
        }

        @Override
        public void onClick(View v) {
            drawer.openDrawer(Gravity.RIGHT);
            // The scrim is set to the transparent colour each time the drawer opens, so the list
            // behind is not dimmed.
            drawer.setScrimColor(activity.getResources().getColor(R.color.transparent));
            // The add button is looked up inside this drawer only when it opens, so each tap
            // rebinds it to this row's article.
            initDrawerListener();
        }

        private void initDrawerListener(){
            drawer.findViewById(R.id.p_article_drawer_add).setOnClickListener(onAddArticle);
        }
    }


}
