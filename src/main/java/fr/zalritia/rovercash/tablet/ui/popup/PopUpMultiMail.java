/*
 * A popup activity that lets the user edit a growing or shrinking list of email inputs, seeded
 * from an optional first address in the launching intent. listContent holds each row's text;
 * refreshListAdapter rebuilds every row from it, and each row's watcher writes edits back by
 * position. The cross returns a cancelled result, while validate returns the non-blank addresses
 * as a string array along with the caller's extra id.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PopUpMultiMail extends Activity {

	public static final String POPUP_EMAILS_FIRST_MAIL = "email_list_first_item";
	public static final String POPUP_EXTRA_ID = "extra_id";
	public static final String POPUP_EMAILS_RESULT_KEY = "email_list";
	public static final int POPUP_EMAILS_RESULT_OK = 5;
	public static final int POPUP_EMAILS_RESULT_CANCELLED = 18;

	private LinearLayout listMails;
	private LayoutInflater inflater;
	private List<String> listContent;
	/**
	 * Stays -1 only when the intent carries no extras; with extras but no id key, Bundle.getLong
	 * yields 0.
	 */
	private long extra_id = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_multi_mail);

		listMails = (LinearLayout) findViewById(R.id.list_mails);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int tailleForWidth = (int) DisplayUtils.convertDpToPixel(500, this);
		// For example, on an 800px-wide screen where 500dp converts to 1000px, the popup is
		// narrowed to 720px.
		if (width < tailleForWidth) {
			findViewById(R.id.popup_ins).getLayoutParams().width = (int) (width * .90);
			findViewById(R.id.popup_ins).requestLayout();
		}

		findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		findViewById(R.id.valider).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();
			}
		});

		inflater = getLayoutInflater();
		listContent = new ArrayList<>(1);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String firstMail = b.getString(POPUP_EMAILS_FIRST_MAIL);
			// A non-blank first address gives two rows, the address and an empty row; otherwise a
			// single empty row.
			if (StringUtils.isNotBlank(firstMail)) {
				listContent.add(firstMail);
				listContent.add("");
			} else
				listContent.add("");

			extra_id = b.getLong(POPUP_EXTRA_ID);
		} else {
			listContent.add("");
		}

		refreshListAdapter();
	}

	private void refreshListAdapter() {
		listMails.removeAllViews();
		for (int i = 0; i < listContent.size(); i++) {
			final int index = i;
			View v = inflater.inflate(R.layout.object_input_mail, listMails, false);
			final EditText input = (EditText) v.findViewById(R.id.mail);
			ImageView img = (ImageView) v.findViewById(R.id.moreOrLess);
			input.setText(listContent.get(i));

			// The last row gets the add icon, which appends an empty row; every other row gets the
			// remove icon, which deletes its own entry.
			if (i == listContent.size() - 1 || listContent.size() == 1) {
				img.setImageResource(R.drawable.more);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listContent.add("");
						// Rebuilding after each add or remove keeps every captured index equal to
						// its row's position in listContent.
						refreshListAdapter();
					}
				});
			} else {
				img.setImageResource(R.drawable.less);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listContent.remove(index);
						refreshListAdapter();
					}
				});
			}

			// Added after setText, so filling the row does not fire it; afterwards each edit is
			// stored, so later rebuilds keep typed text.
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					listContent.set(index, input.getText().toString());
				}
			});

			listMails.addView(v);
		}
	}

	public void cancel() {
		// Hands back the launching intent unchanged, with no email array.
		setResult(POPUP_EMAILS_RESULT_CANCELLED, getIntent());
		finish();
	}

	public void validate() {
		Intent i = getIntent();

		List<String> ret_liste = new ArrayList(0);
		for (String mail : listContent) {
			// Blank rows are dropped; if all are blank, an empty array is still returned with the
			// OK code.
			if (StringUtils.isNotBlank(mail)) {
				ret_liste.add(mail);
			}
		}

		String[] returned = new String[ret_liste.size()];
		for (int idx = 0; idx < ret_liste.size(); idx++) {
			returned[idx] = ret_liste.get(idx);
		}
		i.putExtra(POPUP_EMAILS_RESULT_KEY, returned);
		// Echoes the id received at launch so the caller can tie the result to its request.
		i.putExtra(POPUP_EXTRA_ID, extra_id);

		setResult(POPUP_EMAILS_RESULT_OK, i);
		finish();
	}
}
