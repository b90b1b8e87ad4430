/*
 * A named, selectable filter that tests whether a given model element matches it.
 */
package fr.zalritia.datas.model;

public interface LMBMetaFilter<T extends LMBMetaModel> {

    void setSelected(boolean val);
    boolean isSelected();

    boolean matches(T el);

    String getFilterName();
}
