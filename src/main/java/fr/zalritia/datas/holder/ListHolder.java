/*
 * Contract for holding a model list plus the id of its currently selected item.
 */
package fr.zalritia.datas.holder;

import java.util.List;

public interface ListHolder<T> {

	long INVALID_DEFAULT_ID = -1;

	List<T> getList();

	void setList(List<T> newList);

	T get(int position);

	T getById(long id);

	void setCurrentId(long id);

	long getCurrentId();

	T getCurrent();
}
