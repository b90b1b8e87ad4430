/*
 * Binds catalogue articles, loaded page by page through the LMBPagingListAdapter base, into
 * product rows that each hold a right-side DrawerLayout. The constructor stores the activity and
 * inflater, then asks for the first page. generateLine fills a row with the article's name, brand,
 * stock, photo, sale badge and price. Taps on the row body open the consultation screen, while the
 * drawer handle and price go to an onOpenDrawer listener. That listener opens the drawer, whose
 * add button puts the article into the current document and posts a message through
 * RoverCashMessageService.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.images.LMBImageDisplayer;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.ui.LMBPagingListAdapter;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.PConsultationFicheArticleActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PEditarticleActivity;

import java.math.BigDecimal;
import java.util.List;

public class PCataloguePagingAdapter extends LMBPagingListAdapter<LMBArticle> {
    private Activity activity;
    private LayoutInflater inflater;

    public PCataloguePagingAdapter(Activity activity, LayoutInflater inflater, AbsListView gridView, Class<? extends LMBArticle> meta, String whereClause, View emptyView) {
        super(gridView, meta, whereClause, emptyView);
        this.activity = activity;
        this.inflater = inflater;
        // Called last, so activity and inflater are already set if loading the first page leads to
        // rows being generated.
        getNextPage();
    }

    /**
     * Reassigned on every generateLine call, so between calls it refers only to the row bound most
     * recently.
     */
    ViewHolder holder;

    @Override
    public View generateLine(final LMBArticle article, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the parent's layout params but not attached, since the list view
            // attaches the returned row itself.
            convertView = inflater.inflate(R.layout.p_product_line, parent, false);

            holder = new ViewHolder();
            holder.libel = convertView.findViewById(R.id.p_article_line_lib);
            holder.categ = convertView.findViewById(R.id.p_article_line_categ);
            holder.photo = convertView.findViewById(R.id.p_article_line_photo);
            holder.txtSolde = convertView.findViewById(R.id.p_article_solde);
            holder.stockState = convertView.findViewById(R.id.p_article_line_stock_state);
            holder.nbStock = convertView.findViewById(R.id.p_article_line_nb_stock);
            holder.price = convertView.findViewById(R.id.p_article_line_price);
            holder.priceProm = convertView.findViewById(R.id.p_article_line_price_prom);
            holder.openDrawer = convertView.findViewById(R.id.p_article_line_open_drawer);
            holder.drawer = convertView.findViewById(R.id.p_article_line_drawer);
            // The tag lets a recycled row skip the findViewById lookups in the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row may still show the drawer opened for the article it displayed before,
            // so the drawer is closed before rebinding.
            holder.drawer.closeDrawer(Gravity.RIGHT);
        }

        holder.libel.setText(article.getDataAsString("lib"));

        // With stock management on, the dot is green only when stock1 is above zero (stock 0 gives
        // red and the text "… 0"). Without stock management, the dot is always green and the count
        // reads n/a.
        if (article.getDataAsBoolean("gestion_stock")) {
            int stock = article.getDataAsInt("stock1");
            if (stock > 0) {
                holder.stockState.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.nav_green));
            } else {
                holder.stockState.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.nav_red));
            }

            holder.nbStock.setText(CommonsCore.getResourceString(R.string.p_line_nb_stock) + " " + stock);
        } else {
            holder.stockState.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.nav_green));
            holder.nbStock.setText(CommonsCore.getResourceString(R.string.p_line_nb_stock) + " " +
                    CommonsCore.getResourceString(R.string.n_a));
        }

        // An id of -1 means no brand. Otherwise the LMBConstructeur is read through
        // UIFront.getById and its label shown. Setting empty text clears a label left over from a
        // recycled row.
        if (article.getIdMarque() != -1) {
            LMBConstructeur constructeur = UIFront.getById(new LMBSimpleSelectById<>(LMBConstructeur.class, article.getIdMarque()));
            holder.categ.setText(constructeur.getLibelle());
        } else {
            holder.categ.setText("");
        }


        List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();

        // Only the first photo of the list is loaded into the row.
        if (articlePhotos.size() > 0) {
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), holder.photo, true);
            holder.photo.setPadding(5, 5, 5, 5);

            // The sale badge is hidden when the article is not a promo and the crossed-out price
            // pu_ttc_barre is zero or equal to pu_ttc. For example, pu_ttc 10 with barre 12 shows
            // it, and barre 0 hides it unless isPromo is true.
            if (!article.isPromo() && (article.getDataAsBigDecimal("pu_ttc_barre").compareTo(BigDecimal.ZERO) == 0 ||
                    article.getDataAsBigDecimal("pu_ttc").compareTo(article.getDataAsBigDecimal("pu_ttc_barre")) == 0)) {

                holder.txtSolde.setVisibility(View.GONE);
            } else {

                holder.txtSolde.setVisibility(View.VISIBLE);
            }
        } else {
            // A key value of -1 gets the encaissement_rapide picture, and no sale-badge test is
            // made in this branch.
            if (article.getKeyValue() == -1) {
                holder.photo.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.encaissement_rapide));
            } else {
                holder.photo.setImageDrawable(LMBImageDisplayer.getDrawable(activity, R.drawable.no_picture_grey));
                if (!article.isPromo() && (article.getDataAsBigDecimal("pu_ttc_barre").compareTo(BigDecimal.ZERO) == 0 ||
                        article.getDataAsBigDecimal("pu_ttc").compareTo(article.getDataAsBigDecimal("pu_ttc_barre")) == 0)) {

                    holder.txtSolde.setVisibility(View.GONE);
                } else {

                    holder.txtSolde.setVisibility(View.VISIBLE);
                }
            }
        }

        holder.price.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getDataAsBigDecimal("pu_ttc")));
        // Each target gets its own onOpenDrawer bound to this row's drawer and article. The handle
        // receives both click and touch, the price only click.
        holder.openDrawer.setOnClickListener(new onOpenDrawer(holder.drawer, article));
        holder.openDrawer.setOnTouchListener(new onOpenDrawer(holder.drawer, article));
        holder.price.setOnClickListener(new onOpenDrawer(holder.drawer, article));
        // Every other tappable area of the row leads to the article's consultation screen.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initArticleConsultation(article);
            }
        });

        holder.libel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initArticleConsultation(article);
            }
        });

        holder.categ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initArticleConsultation(article);
            }
        });

        holder.nbStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initArticleConsultation(article);
            }
        });


        return convertView;


    }

    /**
     * Passes the article's key as a long under "article" to PConsultationFicheArticleActivity.
     */
    private void initArticleConsultation(LMBArticle article) {
        Intent intent = new Intent(activity, PConsultationFicheArticleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("article", article.getKeyValue());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Same extra key as consultation, but the target is PEditarticleActivity.
     */
    private void initArticleEdition(LMBArticle article) {
        Intent intent = new Intent(activity, PEditarticleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("article", article.getKeyValue());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    private void deleteArticle(LMBArticle article) {
    }

    /**
     * Caches the row's child views so rebinding a recycled row needs no lookups.
     */
    private static class ViewHolder {
        public TextView libel;
        public TextView categ;
        public ImageView photo;
        public TextView txtSolde;
        public ImageView stockState;
        public TextView nbStock;
        public TextView price;
        public TextView priceProm;
        public View openDrawer;
        DrawerLayout drawer;
    }

    /**
     * One instance per listener target, each capturing the drawer and article of the row it was
     * created for.
     */
    private class onOpenDrawer implements View.OnClickListener, View.OnTouchListener {

        private DrawerLayout drawer;
        private LMBArticle article;

        public onOpenDrawer(DrawerLayout drawer, LMBArticle article) {
            this.drawer = drawer;
            this.article = article;
        }

        @Override
        public void onClick(View v) {
            drawer.openDrawer(Gravity.RIGHT);
            // A transparent scrim keeps the rest of the list undimmed while the drawer is open.
            drawer.setScrimColor(ContextCompat.getColor(activity, R.color.transparent));
            // The drawer buttons are re-pointed at this instance's article each time, because the
            // same drawer view is reused for other articles.
            initDrawerListener();
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Parent articles go straight to the consultation screen instead of the drawer.
            if (article.isParent()) {
                initArticleConsultation(article);
            } else {
                drawer.openDrawer(Gravity.RIGHT);
                drawer.setScrimColor(ContextCompat.getColor(activity, R.color.transparent));
                initDrawerListener();
            }

            // Returning false leaves the touch event unconsumed, so the view's normal click
            // handling still runs.
            return false;
        }

        /**
         * Closes the drawer, adds the article to the current document, shows an info message, then
         * posts a Message targeting a main-looper Handler with this article as its obj.
         */
        private View.OnClickListener onAddArticle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.RIGHT);
                article.addToCurrentDocument();
                RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
                // Notify listeners that the article was added to the current document
                Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 32, 2, -1, onOpenDrawer.this.article);
                RoverCashMessageService.getInstance().post(msg);
            }
        };
        private View.OnClickListener onCloseArticle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.RIGHT);
            }
        };

        /**
         * The buttons are looked up inside the drawer view, so each row's own buttons are the ones
         * rebound.
         */
        private void initDrawerListener() {
            drawer.findViewById(R.id.p_article_drawer_add).setOnClickListener(onAddArticle);
            drawer.findViewById(R.id.p_article_drawer_close).setOnClickListener(onCloseArticle);
        }
    }
}
