/*
 * Manages client categories. The screen lists every category sorted by label, and each row has a
 * settings icon that opens edit and delete actions. Adding or editing a category saves it locally
 * and reloads the list. Deleting first counts the clients in that category. With no clients the
 * category is deleted directly. Otherwise the user chooses between moving those clients to another
 * category or detaching them. meta_categs holds the loaded list, and both the list adapter and the
 * substitution spinner read from it.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.configuration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.SpinnerPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigurationClients extends Fragment {

	private View mContainer;

	private View categContainer;
	private ListView categs;
	/**
	 * Sorted categories currently shown. The list is replaced on every initCategs call and reused
	 * as the substitution choices.
	 */
	private List<LMBClientCategorie> meta_categs;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.configurations_clients, null);

		mContainer = layout.findViewById(R.id.list_container);

		categs = (ListView) layout.findViewById(R.id.list_categ);
		meta_categs = new ArrayList<>();

		layout.findViewById(R.id.add_categ).setOnClickListener(addCateg);

		// Runs after categs is assigned, because initCategs sets the adapter on it.
		initCategs();

		return layout;
	}

	/**
	 * Input is forced. The typed text becomes the new category's lib. A save failure is only
	 * printed, and the list is left unreloaded.
	 */
	private View.OnClickListener addCateg = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputPopup popup = new InputPopup(getContext(), CommonsCore.getResourceString(R.string.add_categ_client));
			popup.setForceInput(true);
			popup.setLargeInput(true);
			popup.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
			popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
				@Override
				public void onValidated(String input) {
					LMBClientCategorie categ = new LMBClientCategorie();
					categ.setData("lib", input);
					try {
						ModelSaver.localSaving(categ);
						initCategs();
					} catch (LMBSavingException e) {
						e.printStackTrace();
					}
				}
			});
			popup.show();
		}
	};

	/**
	 * Loads all categories synchronously through UIFront and sorts them ascending by getLib with
	 * String.compareTo. That comparison is case-sensitive, so "Zeta" sorts before "alpha". A fresh
	 * adapter then replaces the old one so the list reflects the latest save or delete.
	 */
	private void initCategs() {
		meta_categs = UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class));
		Collections.sort(meta_categs, new Comparator<LMBClientCategorie>() {
			@Override
			public int compare(LMBClientCategorie o1, LMBClientCategorie o2) {
				return o1.getLib().compareTo(o2.getLib());
			}
		});
		categs.setAdapter(new MyListAdapter(meta_categs));
	}

	/**
	 * Prefills the popup with categ.toString(). On validation it overwrites lib on the same
	 * instance, saves it and reloads.
	 */
	private void editCateg(final LMBClientCategorie categ){
		String str = CommonsCore.getResourceString(R.string.edit_categ);
		InputPopup popup = new InputPopup(getActivity(), str);
		popup.setForceInput(true);
		popup.setLargeInput(true);
		popup.setInputType(InputType.TYPE_CLASS_TEXT);
		popup.setDefaultValue(categ.toString());
		popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
			@Override
			public void onValidated(String input) {
				categ.setData("lib", input);
				try {
					ModelSaver.localSaving(categ);
					initCategs();
				} catch (LMBSavingException e) {
					e.printStackTrace();
				}
			}
		});
		popup.show();
	}

	/**
	 * With a client list, each client first gets category id -1 and is updated, and only then is
	 * the category removed. A null list skips straight to the deletion. Both the no-clients path
	 * and substitution pass null.
	 */
	private void deleteCateg(LMBClientCategorie categ, List<LMBClient> clients){
		if(clients != null){
			for (LMBClient client : clients) {
				client.setData("id_client_categorie", -1);
				LMBQueryExecutor.updateInActiveDatabase(client, true);
			}
		}
		LMBQueryExecutor.deleteInActiveDatabase(categ);
		initCategs();
	}

	/**
	 * Filters clients on id_client_categorie equal to this category's key and queries through
	 * MetaFront with a callback. No match deletes at once. Otherwise the popup text starts with
	 * the count, e.g. "3 " plus the message. Its yes button reads substitute and its no button
	 * reads delete.
	 */
	private void getCategCount(final LMBClientCategorie categ){
		SearchEngine searchEngine = new SearchEngine();
		searchEngine.addFilter(new ColumnFilter("id_client_categorie", new UniqueValuable(categ.getKeyValue())));

		MetaFront.getListOf(new LMBRequestListCallback<LMBClient>() {
			@Override
			public void onNothingFound() {
				deleteCateg(categ, null);
			}

			@Override
			public void callback(final List<LMBClient> result) {
				YesNoPopup popup = new YesNoPopup(getActivity(), result.size()+" "+CommonsCore.getResourceString(R.string.count_categ_client));
				popup.setNoButtonText(CommonsCore.getResourceString(R.string.delete));
				popup.setYesButtonText(CommonsCore.getResourceString(R.string.substitute));
				popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
					@Override
					public void onPopupValidated(boolean validated) {
						if(validated){
							substituteCateg(categ, result);
						}else{
							deleteCateg(categ, result);
						}
					}
				});
				popup.show();
			}
		}, LMBClient.class, searchEngine.generateWhereClause());
	}

	/**
	 * The spinner offers meta_categs, which still contains the category being removed.
	 */
	private void substituteCateg(final LMBClientCategorie categ, final List<LMBClient> clients){
		final SpinnerPopup popup = new SpinnerPopup(getActivity(), meta_categs, CommonsCore.getResourceString(R.string.no_one));
		popup.setOnValidateListener(new SpinnerPopup.OnSpinnerPopupValidatedListener() {
			@Override
			public void onValidated() {
				LMBClientCategorie newCateg = (LMBClientCategorie) popup.getSelectedItem();
				// categ comes from that same list, so a reference comparison catches the user
				// picking the category itself, and in that case nothing changes. Otherwise the
				// category is deleted first, then each client is pointed at the chosen key and
				// updated.
				if(newCateg != categ){
					deleteCateg(categ, null);
					for (LMBClient client : clients) {
						client.setData("id_client_categorie", newCateg.getKeyValue());
						LMBQueryExecutor.updateInActiveDatabase(client, true);
					}
				}
			}
		});
		popup.show();
	}

	/**
	 * Bound to one row's model. It acts only on ACTION_UP and returns true, so it consumes every
	 * touch event on the icon.
	 */
	private class OnLineTouch implements View.OnTouchListener{
		private Object element;

		public OnLineTouch(Object element){
			this.element = element;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(MotionEvent.ACTION_UP == event.getAction()){
				TrackingPopupLine editLine = new TrackingPopupLine(CommonsCore.getResourceString(R.string.acfh_edit_lt), getActivity().getResources().getDrawable(R.drawable.pen), new TrackingPopupLink() {
					@Override
					public void onClick() {
						editCateg((LMBClientCategorie) element);
					}
				});
				TrackingPopupLine deleteLine = new TrackingPopupLine(CommonsCore.getResourceString(R.string.delete), getActivity().getResources().getDrawable(R.drawable.box_white), new TrackingPopupLink() {
					@Override
					public void onClick() {
						getCategCount((LMBClientCategorie) element);
					}
				});


				// The edit line is skipped when the element is an LMTaxe; the delete line is
				// always present.
				ArrayList<TrackingPopupLine> actionLine = new ArrayList<>();
				if(!(element instanceof LMTaxe)){
					actionLine.add(editLine);
				}
				actionLine.add(deleteLine);
				TrackingPopup popup = new TrackingPopup(actionLine);
				// Anchors the popup at the touch's screen position, with x scaled by 0.8, e.g. a
				// raw x of 500 gives 400.
				popup.alertDialogAt(getActivity(), (int) (event.getRawX() * 0.8f), (int) event.getRawY());
			}
			return true;
		}
	}

	/**
	 * Item ids are the models' key values. getView inflates a new row on every call and does not
	 * reuse convertView.
	 */
	private class MyListAdapter extends BaseAdapter {

		private List<? extends LMBMetaModel> list;

		public MyListAdapter(List<? extends LMBMetaModel> list){
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).getKeyValue();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LinearLayout v = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_config_categ_line, parent, false);

			TextView text = (TextView) v.findViewById(R.id.text);
			text.setText(list.get(position).toString());

			ImageView img = (ImageView)v.findViewById(R.id.param);
			// Each row's icon carries its own model, so edit and delete act on that row's
			// category.
			img.setOnTouchListener(new OnLineTouch(list.get(position)));



			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}

}
