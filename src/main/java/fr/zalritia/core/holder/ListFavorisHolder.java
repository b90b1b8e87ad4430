/*
 * Keeps the shared list of favourite articles, sorted by their "ordre" value whenever setList is
 * called, and the id of the current one. Favourites are looked up by their "id_article" value
 * rather than by their own key. The holder is also the source of the event sent to the server:
 * sendToLmb queues an update event built from this holder, and getParams serialises the list into
 * that event.
 */
package fr.zalritia.core.holder;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.datas.holder.ListHolder;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBEventMaker;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListFavorisHolder implements ListHolder<LMBFavoris>, LMBEventMaker{

    private static final String EVT_ARTICLES_FAVORIS = "articles_favoris";
    private static ListFavorisHolder SINGLETON;

    private List<LMBFavoris> list = new ArrayList<>(0);
    private long id = -1;

    private ListFavorisHolder() {
    }

    public static ListFavorisHolder getInstance(){
        if(SINGLETON == null){
            SINGLETON = new ListFavorisHolder();
        }
        return SINGLETON;
    }

    public static void sendToLmb(){
        // The event is queued only when the active profile is an LMBProfile; with any other
        // profile nothing is sent.
        RoverCashProfile boundedProfile = RoverCashConfig.Profiles.getActiveProfile();
        if(boundedProfile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) boundedProfile, ListFavorisHolder.getInstance());
            MetaFront.queueSaveOperation(event);
        }
    }

    @Override
    public List<LMBFavoris> getList() {
        return list;
    }

    public List<Long> getIdsList() {
        List<Long> ids = new ArrayList<>(list.size());
        for (LMBFavoris favoris : list){
            // Ids follow list order, so after setList they come out in "ordre" order.
            ids.add(favoris.getDataAsLong("id_article"));
        }
        return ids;
    }

    @Override
    public void setList(List<LMBFavoris> list) {
        this.list = list;
        // Collections.sort reorders the caller's list in place, because it is stored without
        // copying.
        Collections.sort(this.list, new FavorisOrderComparator());
    }

    @Override
    /* POSITION dans la list*/
    public LMBFavoris get(int position) {
        return list.get(position);
    }

    @Override
    public LMBFavoris getById(long idArticle) {
        for (LMBFavoris favoris : list){
            if(favoris.getDataAsLong("id_article") == idArticle){
                return favoris;
            }
        }
        return null;
    }

    @Override
    public void setCurrentId(long id){
        this.id = id;
    }
    @Override
    public long getCurrentId(){
        return id;
    }

    /**
     * Est-ce que l'article article est un article favoris
     * @param article
     * @return true si dans la list des articles favoris
     */
    public boolean isFavoris(LMArticle article){
        if(list == null || list.isEmpty()){
            return false;
        }
        // Compares each favourite's "id_article" with the article key; the first match ends the
        // loop.
        for (int i=0; i<list.size();i++){
            if(list.get(i).getDataAsLong("id_article")==article.getKeyValue()){
                return true;
            }
        }
        return false;
    }

    @Override
    public LMBFavoris getCurrent(){
        return getById(getCurrentId());
    }

    public static class FavorisOrderComparator implements Comparator<LMBFavoris>{

        @Override
        public int compare(LMBFavoris fav1, LMBFavoris fav2) {
            long ord1 = fav1.getDataAsLong("ordre");
            long ord2 = fav2.getDataAsLong("ordre");

            // Sorts ascending by "ordre". For values 3 and 1 this returns 1, so the favourite with
            // ordre 1 comes first. Equal values keep their relative order because Collections.sort
            // is stable.
            return ord1<ord2 ? -1 : ord1>ord2 ? 1 : 0;
        }
    }

    @Override
    public String getRefLmb() {
        // Favourites are sent as one whole list, so there is no single reference or reference
        // type; an empty string and -1 are returned instead.
        return "";
    }

    @Override
    public String getEvtModelName() {
        return EVT_ARTICLES_FAVORIS;
    }

    @Override
    public int getIdRefType() {
        return -1;
    }

    @Override
    public Map<String, Object> getParams() {
        HashMap<String, Object> result = new HashMap<>();

        String paramsTmp = "[";
        for (LMBFavoris favori : getList()){
            // Builds the JSON text by hand. With favourites (ordre 1, id 5) and (ordre 2, id 9),
            // the loop produces [{"ordre":1,"id_article":5},{"ordre":2,"id_article":9}, with a
            // trailing comma.
            paramsTmp = paramsTmp+"{\"ordre\":"+favori.getDataAsString("ordre")+",\"id_article\":"+favori.getDataAsString("id_article")+"},";
        }
        // The trailing comma is removed only when at least one favourite was added. An empty list
        // keeps just "[" and ends as "[]".
        if(paramsTmp.length()>1) {
            paramsTmp = paramsTmp.substring(0, paramsTmp.length() - 1);
        }
        paramsTmp = paramsTmp+"]";
        result.put(EVT_ARTICLES_FAVORIS, paramsTmp);

        return result;
    }
}
