/*
 * Lets the user edit one line of the current sale: its quantity, unit price, discount, comment and
 * the article's tax. getContentView finds the line using the index that manageBundle read from the
 * bundle. It fills the fields from that line and attaches onInputKeyed, which calls
 * calculateTotAmt after every edit so the total hint stays up to date. The fields for quantity,
 * price, discount mode and tax are shared by the text watcher, the discount-type toggle, the
 * spinner listener and validation. validation writes the values back to the sale by index and
 * applies the chosen tax to the article.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ModifLine extends LMBPhoneActivity {

	/**
	 * Bundle key that holds the position of the line in the current sale's list of doc lines.
	 */
	public static final String INDEX = "index";

	/**
	 * Stays -1 when there is no bundle or the key is missing.
	 */
	private int index = -1;
	private LMBArticle article;
	private EditText quantite, remise, comment, prixu, prixtotal, typeremise;
	private Spinner tva;
	/**
	 * Working values: calculateTotAmt refreshes them on each edit, and validation parses them
	 * again from the fields before saving.
	 */
	private Float articleQuantite;
	private LMTaxe taxe;
	private BigDecimal articlePrixUnitaire;
	private LMBRemise docLineRemise;
	/**
	 * True while the discount field holds a percentage, false while it holds an amount; the
	 * typeremise click flips it.
	 */
	private boolean remIsPercent = true;

	@Override
	protected void manageBundle(Bundle bundle) {
		if (bundle != null){
			index = bundle.getInt(INDEX, -1);
		}
	}

	@Override
	protected List<UserAction> getFooterUserActions() {
		return null;
	}

	@Override
	public ViewGroup getContentView(LayoutInflater inflater, ViewGroup container) {
		
		LinearLayout content = null;

		LMBVente currentVente = ListVentesHolder.getInstance().getCurrentVente();
		// The index is used as given, with no range check.
		LMBDocLine selectedDocLine = currentVente.getDocLines().get(index);

		// Only standard lines can be edited; for any other line the screen finishes and
		// getContentView returns null.
		if (!(selectedDocLine instanceof LMBDocLineStandard)){

			finish();

		} else {
			//On a la bonne instance de DocLine on charge l'activité
			LMBDocLineStandard selectedDocLineStandard = (LMBDocLineStandard) selectedDocLine;
			articlePrixUnitaire = selectedDocLineStandard.getPuTtc();
			articleQuantite = selectedDocLineStandard.getQuantity();
			docLineRemise = selectedDocLineStandard.getRemise();
			// The line's own remise decides which mode the discount field opens in.
			remIsPercent = !docLineRemise.displayAsAmount();
			String articleCommentaire = selectedDocLineStandard.getComment();


			content = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_modif_line, container, false);

			quantite = content.findViewById(R.id.quantite);
			prixu = content.findViewById(R.id.prixu);
			remise = content.findViewById(R.id.remise);
			typeremise = content.findViewById(R.id.remType);

			prixtotal = content.findViewById(R.id.prixtotal);

			comment = content.findViewById(R.id.com);

			Button annule = content.findViewById(R.id.annuler);
			Button valide = content.findViewById(R.id.valider);

			quantite.setText(DisplayUtils.formatFloat(articleQuantite));
			prixu.setText(articlePrixUnitaire.toPlainString());

			comment.setText(articleCommentaire);

			article = (LMBArticle) selectedDocLineStandard.getArticle();

			tva = content.findViewById(R.id.tva);

			initTaxSpinner();

			// The discount is shown in the current mode, rounded to 2 decimals HALF_UP, so 12.345
			// is shown as 12.35.
			if(remIsPercent)
				remise.setText(docLineRemise.getRemisePercent().setScale(2, RoundingMode.HALF_UP).toPlainString());
			else
				remise.setText(docLineRemise.getRemiseAmt(false).setScale(2, RoundingMode.HALF_UP).toPlainString());

			// The listeners are attached after the initial setText calls, so filling the fields
			// does not trigger a recalculation; calculateTotAmt runs once at the end instead.
			quantite.addTextChangedListener(onInputKeyed);
			prixu.addTextChangedListener(onInputKeyed);
			remise.addTextChangedListener(onInputKeyed);

			if (remIsPercent)
				typeremise.setHint("%");
			else
				typeremise.setHint("€");

			// Switching the mode rewrites the discount field with docLineRemise expressed in the
			// other unit. That setText fires onInputKeyed, which rebuilds docLineRemise from the
			// new text in the new mode.
			typeremise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					remIsPercent = !remIsPercent;
					if (remIsPercent) {

						typeremise.setText("%");
						remise.setText(docLineRemise.getRemisePercent().setScale(2, RoundingMode.HALF_UP).toPlainString() + "");
					} else {

						typeremise.setText("€");
						remise.setText(docLineRemise.getRemiseAmt(false).setScale(2, RoundingMode.HALF_UP).toPlainString() + "");
					}
				}
			});

			// Without the matching rights, the fields are made non-focusable so they cannot be
			// typed into; when there is no current vendor, every field stays editable.
			LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
			if(vendeur != null){
				if(!vendeur.canAdminRemiserLigne()) {
					remise.setFocusable(false);
					typeremise.setFocusable(false);
				}
				if(!vendeur.canAdminModifierPrixLigne()) {
					prixu.setFocusable(false);
				}
			}


			annule.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			valide.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					validation();
				}
			});
			// Shows the total for the values that were just loaded.
			calculateTotAmt();
		}
		
		return content;
	}

	private void initTaxSpinner() {
		// Copies the tax list into an array; the adapter shows a title at position 0, so array
		// index i appears at spinner position i + 1.
		final Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
		for (int iTva = 0; iTva < LMBTaxe.getTVAS().size(); iTva++) {
			tvas[iTva] = LMBTaxe.getTVAS().get(iTva);
		}

		tva.setPrompt(CommonsCore.getResourceString(R.string.choose_tva));
		LMBSpinnerAdapterNicer tvaSpinnerAdapter = new LMBSpinnerAdapterNicer(CommonsCore.getResourceString(R.string.choose_tva), tvas);
		tva.setAdapter(tvaSpinnerAdapter);
		tva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// position 0 is the spinner title, the taxes follow from position 1
				if (position > 0) {
					taxe = (LMTaxe) tvas[position - 1];
				} else {
					taxe = null;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		// Preselects the spinner entry whose ref_taxe matches the article's tax. When nothing
		// matches, taxe stays null and validation will remove the article's tax.
		LMTaxe backupTvaArticle = article.getTVA();
		if (backupTvaArticle != null) {
			//Si l'article contient une TVA liée, on l'initialise à la valeur de l'article.
			for (int i = 0; i < tvas.length; i++) {
				if (tvas[i] instanceof LMTaxe &&((LMTaxe) tvas[i]).getDataAsString("ref_taxe").matches(backupTvaArticle.getDataAsString("ref_taxe"))) {
					tva.setSelection(i + 1);
					break;
				}
			}
		}
	}

	@Override
	protected UserAction getHeaderUserAction() {
		return new UserAction(R.drawable.pen, CommonsCore.getResourceString(R.string.val), new UserAction.OnUserActionClickListener() {
			@Override
			public void onUserActionClick(UserAction userAction, Context context, ViewGroup vg) {
				validation();
			}
		}).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL);
	}

	/**
	 * If any field does not parse (empty, ".", "-", letters), NumberFormatException stops the
	 * method and the hint keeps its last value. Fields parsed before the failing one are already
	 * stored, so typing a quantity while the price is empty still updates articleQuantite.
	 */
	private void calculateTotAmt() {
		try {
			articleQuantite = Float.parseFloat(quantite.getText().toString());
			articlePrixUnitaire = new BigDecimal(prixu.getText().toString());
			BigDecimal remise = new BigDecimal(this.remise.getText().toString());

			// In percent mode the percentage is turned into an amount with Maths.getPromoAmtOf on
			// the unit price; the last constructor argument records which mode the discount was
			// entered in.
			if (remIsPercent)
				docLineRemise = new LMBRemise(article, articlePrixUnitaire, articleQuantite, Maths.getPromoAmtOf(articlePrixUnitaire, remise), false);
			else
				docLineRemise = new LMBRemise(article, articlePrixUnitaire, articleQuantite, remise, true);

			// The total comes from the unit price, the quantity and the discount amount, and is
			// shown as the hint of prixtotal, not as its text.
			BigDecimal prixTotal = Maths.getSumOf(articlePrixUnitaire, articleQuantite, docLineRemise.getRemiseAmt(false));
			prixtotal.setHint(prixTotal.toPlainString());
		} catch (NumberFormatException e) {
			// incomplete input: the total is left as it was
		}
	}

	/**
	 * Checks the fields in order and reports only the first blank one; returns true when a problem
	 * was found.
	 */
	private boolean blankTest() {
		boolean problem = false;
		if (StringUtils.isBlank(quantite.getText().toString())) {
			problem = true;
			displayFormatError(CommonsCore.getResourceString(R.string.popup_quantite));
		} else if (StringUtils.isBlank(prixu.getText().toString())) {
			problem = true;
			displayFormatError(CommonsCore.getResourceString(R.string.popup_pu));
		} else if (StringUtils.isBlank(this.remise.getText().toString())) {
			problem = true;
			displayFormatError(CommonsCore.getResourceString(R.string.popup_remise));
		}
		return problem;
	}

	private void validation() {
		if (!blankTest()) {
			LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();

			// Parses the fields again so that the saved values match what is on screen when the
			// user validates.
			articleQuantite = Float.parseFloat(quantite.getText().toString());
			articlePrixUnitaire = new BigDecimal(prixu.getText().toString());

			BigDecimal remise = new BigDecimal(this.remise.getText().toString());
			if (remIsPercent)
				docLineRemise = new LMBRemise(article, articlePrixUnitaire, articleQuantite, Maths.getPromoAmtOf(articlePrixUnitaire, remise), false);
			else
				docLineRemise = new LMBRemise(article, articlePrixUnitaire, articleQuantite, remise, true);

			String comment = this.comment.getText().toString();

			// The discount was built from the new price and quantity, so all four updates describe
			// the same state of the line.
			vente.updateQtyOf(index, articleQuantite);
			vente.updatePuOf(index, articlePrixUnitaire);
			vente.updatePromOf(index, docLineRemise);
			vente.updateCommentOf(index, comment);
			// The tax is changed on the article, not on the line; choosing the spinner title
			// removes the article's tax.
			if (taxe != null) {
				article.upsertTVA(taxe);
			} else {
				article.removeTVA();
			}
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard while the current focus is still valid, before the activity finishes.
		KeyboardUtils.hideKeyboard(this, getCurrentFocus());
		this.finish();
		this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
	}


	/**
	 * Attached to the quantity, price and discount fields only; a change to the comment does not
	 * recompute the total.
	 */
	private TextWatcher onInputKeyed = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			calculateTotAmt();
		}
	};

	/**
	 * The field label is lowercased with the French locale and placed in quotes between the prefix
	 * and suffix strings.
	 */
	private void displayFormatError(String valeurChampRemise) {
		MessagePopup mp = new MessagePopup(this, CommonsCore.getResourceString(R.string.error_param_format_prefix)
				+ " '" + valeurChampRemise.toLowerCase(Locale.FRANCE) + "' "
				+ CommonsCore.getResourceString(R.string.error_param_format_suffix), CommonsCore.getResourceString(R.string.back));

		mp.show();
	}

}
