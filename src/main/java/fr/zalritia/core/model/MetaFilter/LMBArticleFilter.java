package fr.zalritia.core.model.MetaFilter;

import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.model.LMBMetaFilter;

/**
 * A named catalogue filter on articles (in stock, new, promotion, favourites, all) that the user
 * selects like a brand or a category.
 */
public abstract class LMBArticleFilter implements LMBMetaFilter<LMBArticle> {

    private final String filterName;
    private boolean selected;

    public LMBArticleFilter(int id, String filterName) {
        this.filterName = filterName;
    }

    @Override
    public String getFilterName() {
        return filterName;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract boolean matches(LMBArticle model, String term);
}
