/*
 * Keeps one shared instance holding, for five model types, an expected total injected up front and
 * a handled count incremented from processed message results. getSyncProgress turns the sums into
 * a scaled percentage and isSyncFinished compares each pair exactly. newInstance must be called to
 * start a fresh sync, since counts only ever grow.
 */
package fr.zalritia.core.edi.state;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.List;

/**
 * Suit l'avancement de la synchronisation de la queue
 */
public class LMBSynchronisator {

    private static LMBSynchronisator SINGLETON;

    private int nbCategArticlesMax, nbCategArticles;
    private int nbArticlesMax, nbArticles;
    private int nbBrandsMax, nbBrands;
    private int nbCategClientMax, nbCategClient;
    private int nbClientMax, nbClient;

    private LMBSynchronisator() {}

    public static LMBSynchronisator getInstance() {
        if (SINGLETON == null) {
            newInstance();
        }
        return SINGLETON;
    }

    /**
     * Replaces the shared instance, zeroing every maximum and count; any caller holding the old
     * reference keeps the old values.
     */
    public static void newInstance() {
        SINGLETON = new LMBSynchronisator();
    }

    /**
     * Only the maxima change; handled counts are kept, so injecting again mid-sync does not lose
     * progress.
     */
    public void injectMaxValues(int nbCategArticlesMax, int nbArticlesMax, int nbBrandsMax, int nbCategClientMax, int nbClientMax) {
        this.nbCategArticlesMax = nbCategArticlesMax;
        this.nbArticlesMax = nbArticlesMax;
        this.nbBrandsMax = nbBrandsMax;
        this.nbCategClientMax = nbCategClientMax;
        this.nbClientMax = nbClientMax;
    }

    /**
     * Sums handled and expected over all five types. Example: 50 handled of 200 expected gives 25,
     * or 12.5 with multiplicator 0.5. When every maximum is 0, the float division 0/0 gives NaN
     * rather than throwing.
     */
    public float getSyncProgress(float multiplicator) {
        float current = (float) (nbCategArticles + nbArticles + nbBrands + nbCategClient + nbClient);
        float max = getMax();
        float status =  (current / max) * 100f;
        return status * multiplicator;
    }

    private float getMax() {
        return nbCategArticlesMax + nbArticlesMax + nbBrandsMax + nbCategClientMax + nbClientMax;
    }

    /**
     * The first matching instanceof wins, so a model that is also an instance of an
     * earlier-checked type is counted only there; models of other types are ignored.
     */
    public void injectHandledMessages(List<LMBMessageResult> messageResults) {
        for( LMBMessageResult message : messageResults) {
            LMBMetaModel model = message.getModel();
            if (model instanceof LMBCategArticle) {
                nbCategArticles++;
            } else if (model instanceof LMBArticle) {
                nbArticles++;
            } else if (model instanceof LMBConstructeur) {
                nbBrands++;
            } else if (model instanceof LMBClientCategorie) {
                nbCategClient++;
            } else if (model instanceof LMBClient) {
                nbClient++;
            }
        }
    }

    /**
     * Needs exact equality for all five types, so a count that overshoots its maximum never
     * finishes; with no maxima injected and nothing handled it returns true.
     */
    public boolean isSyncFinished() {
        return getNbCategArticlesMax() == getNbCategArticles()
                && getNbArticlesMax() == getNbArticles()
                && getNbCategClientMax() == getNbCategClient()
                && getNbClientMax() == getNbClient()
                && getNbBrandsMax() == getNbBrands();
    }

    public int getNbCategArticlesMax() {
        return nbCategArticlesMax;
    }

    public int getNbArticlesMax() {
        return nbArticlesMax;
    }

    public int getNbBrandsMax() {
        return nbBrandsMax;
    }

    public int getNbCategClientMax() {
        return nbCategClientMax;
    }

    public int getNbClientMax() {
        return nbClientMax;
    }

    public int getNbCategArticles() {
        return nbCategArticles;
    }

    public int getNbArticles() {
        return nbArticles;
    }

    public int getNbBrands() {
        return nbBrands;
    }

    public int getNbCategClient() {
        return nbCategClient;
    }

    public int getNbClient() {
        return nbClient;
    }

}
