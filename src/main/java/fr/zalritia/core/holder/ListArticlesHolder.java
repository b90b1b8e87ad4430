/*
 * Keeps one shared, in-memory list of articles together with a "current" article id, and looks
 * articles up by list position or by key.
 */
package fr.zalritia.core.holder;

import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.holder.ListHolder;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ListArticlesHolder implements ListHolder<LMBArticle> {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ListArticlesHolder SINGLETON;

    private List<LMBArticle> list = new ArrayList<>(0);
    /**
     * Stays -1 until setCurrentId is called; getCurrent then returns an article only if one has
     * key -1, otherwise null.
     */
    private long id = -1;

    private ListArticlesHolder() {
    }

    public static ListArticlesHolder getInstance(){
        if(SINGLETON == null){
            SINGLETON = new ListArticlesHolder();
        }
        return SINGLETON;
    }

    @Override
    public List<LMBArticle> getList() {
        return list;
    }

    @Override
    public void setList(List<LMBArticle> list) {
        // The given list is stored as is, not copied, so later changes made by the caller show up
        // here.
        this.list = list;
    }

    @Override
    public LMBArticle get(int position) {
        return list.get(position);
    }

    @Override
    public LMBArticle getById(long idArticle) {
        // Linear scan that returns the first article whose key matches, or null when none does.
        for (LMBArticle article : list){
            if(article.getKeyValue() == idArticle){
                return article;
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

    @Override
    public LMBArticle getCurrent(){
        return getById(getCurrentId());
    }
}
