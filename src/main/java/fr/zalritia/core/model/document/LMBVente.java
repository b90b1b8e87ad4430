/*
 * Sale document model that ties a sale to its payments, its database rows and its return sales.
 * Each public constructor and setDatas attach an LMBPayments bound to this sale; setDatas parses
 * it from the stored detail_reglements data. Return links are read through two unitary liaisons on
 * liaisons_ventes_ventes, one per column direction, and checkForRetour inspects them to answer
 * hasRetour and isRetour. getParams and getExtraDeletes write and remove those same link rows. The
 * static factories build a new sale from an existing document, either as a negated return or with
 * converted lines, and save it at once through doSaveOrUpdate.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.LMBQueryPoolExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineCdc;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMBDocLineVente;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.model.extras.LMBExtraDelete;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMBVente extends LMVente {
	public LMBVente() {
		super();
		// Payments hold a back reference to their sale, so each of the three public constructors
		// attaches a fresh LMBPayments rather than leaving it unset.
		setPayments(new LMBPayments(this));
	}

	public LMBVente(LMClient client, LMVendeur vendeur, Date creationDate){
		super(client, vendeur, creationDate);
		setPayments(new LMBPayments(this));
	}

	public LMBVente(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date creationDate){
		super(client, vendeur, docLines, creationDate);
		setPayments(new LMBPayments(this));
	}

	@Override
	public void setDatas(HashMap<String, Object> params) {
		super.setDatas(params);
		// This runs after the parent has filled the data map that getDataAsString reads from. It
		// replaces the constructor's empty payments with those parsed from the detail_reglements
		// JSON.
		setPayments(LMBPayments.fromJSON(this, getDataAsString("detail_reglements")));
	}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();
		// Only a return sale carries id_vente_source. Because isRetour is true here,
		// getRetourVenteSource returns a non-null sale.
		if(isRetour()){
			params.put("id_vente_source", getRetourVenteSource().getKeyValue());
		}
		return params;
	}

	@Override
	public LMBDocLineVente contentMapToDocLine(long id_article, HashMap<String, Object> item){

		LMBArticle article = new LMBArticle(item);
		article.setKeyValue(id_article);
		// Values pass through String.valueOf, so a missing pu_ttc or qte entry becomes the text
		// "null" and the BigDecimal or float parse throws NumberFormatException.
		BigDecimal pu_ttc = new BigDecimal(String.valueOf(item.get("pu_ttc")));
		float qty = Float.parseFloat(String.valueOf(item.get("qte")));
		LMBRemise remise = LMBRemise.fromJSONString(String.valueOf(item.get("detail_remises")), qty);
		String comment = String.valueOf(item.get("commentaire"));
		List<LMBArticlePhoto> articlePhotos = new ArrayList<>();
		// Each line triggers one SQLite query for its article's photos. When that query returns
		// null or no rows, setArticlePhotos is not called and the article keeps the photos it was
		// built with.
		LMBSelect articlePhotosSelect = new LMBSelect(null, LMBArticlePhoto.class, "articles_photos.id_article=" + article.getKeyValue());
		List<HashMap<String, Object>> articlePhotosSet = LMBQueryExecutor.rawSelect(articlePhotosSelect.toSqliteRequest());
		if(articlePhotosSet != null && !articlePhotosSet.isEmpty()){
			articlePhotos = LMBQueryPoolExecutor.setToList(LMBArticlePhoto.class, articlePhotosSet);
			article.setArticlePhotos(articlePhotos);
		}

		String detailsTaxes = String.valueOf(item.get("detail_taxes"));

		return new LMBDocLineVente(article, pu_ttc, qty, remise, comment, LMTaxe.fromString(detailsTaxes));
	}

	@Override
	public void onLoadedFromDatabase() {
		DocumentUtils.onDocumentLoadedFromDatabase(this);
	}

	@Override
	public List<MetaLiaison> getMetaLiaisons() {
		List<MetaLiaison> metaLiaisons = new ArrayList<>(1);
		// Both liaisons read the same link table in opposite directions: this one keys on
		// id_vente_source and resolves id_vente_cible, and the next one does the reverse.
		// checkForRetour tells them apart by sourceKeyName.
		MetaLiaison metaLiaisonVenteSource = new MetaLiaisonUnitary<LMVente>(LMVente.class, "liaisons_ventes_ventes", "id_vente_source", "id_vente_cible");
		metaLiaisons.add(metaLiaisonVenteSource);

		MetaLiaison metaLiaisonVenteCible = new MetaLiaisonUnitary<LMVente>(LMVente.class, "liaisons_ventes_ventes", "id_vente_cible", "id_vente_source");
		metaLiaisons.add(metaLiaisonVenteCible);

		return metaLiaisons;
	}



	/**
	 * True when a resolved link whose source key is id_vente_source exists; isRetour is the
	 * counterpart keyed on id_vente_cible.
	 */
	public boolean hasRetour(){
		return checkForRetour("id_vente_source");
	}

	public boolean isRetour(){
		return checkForRetour("id_vente_cible");
	}

	@SuppressWarnings("unchecked")
	private boolean checkForRetour(String mColumnMatcher){
		List<MetaLiaison> docLiaisons = getDocLiaisons();
		MetaLiaison liaison;
		for (int i = 0, docLinesSize = docLiaisons.size(); i < docLinesSize; i++) {
			liaison = docLiaisons.get(i);
			if(liaison instanceof MetaLiaisonUnitary){
				MetaLiaisonUnitary liaisonUnitary = (MetaLiaisonUnitary) liaison;
				// The class test is exact, so a result whose class is a subclass of LMVente, such
				// as LMBVente, does not match.
				if((liaisonUnitary.getResultLiaisonType() == 1L && liaisonUnitary.hasResult() && liaisonUnitary.getResult().getClass() == LMVente.class) &&
						StringUtils.equals(liaisonUnitary.sourceKeyName, mColumnMatcher)){
					return true;
				}
			}
		}
		return false;
	}

	public LMVente getRetourVenteSource(){
		// Returns null unless isRetour holds.
		return isRetour() ? (LMVente) getLiaison(1L) : null;
	}

	public LMVente getRetourVenteCible(){
		return hasRetour() ? (LMVente) getLiaison(1L) : null;
	}


	@Override
	public List<LMBExtraDelete> getExtraDeletes() {
		List<LMBExtraDelete> extraDeletes = super.getExtraDeletes();

		// Deleting a sale also removes its link rows in both directions, so no source or target
		// link is left holding the removed key.
		extraDeletes.add(new LMBExtraDelete("liaisons_ventes_ventes", "id_vente_source", getKeyValue()));
		extraDeletes.add(new LMBExtraDelete("liaisons_ventes_ventes", "id_vente_cible", getKeyValue()));
		return extraDeletes;
	}

	@Override
	public void setValidated() {
		super.setValidated();
		// Loyalty handling runs only for a saved client, meaning a key other than -1, that is also
		// an LMBClient. Any other client leaves the points balance untouched.
		if(getClient().getKeyValue() != -1 && getClient() instanceof LMBClient) {
			((LMBClient) getClient()).createClientAchats(this);
			// The balance is read before createDocFidelityMouv runs, then this sale's points are
			// added. For example, 10 points plus 2.5 gives 12.5, which is stored as text via
			// DisplayUtils.formatFloat and queued as a client update.
			float pts = getClient().getDataAsFloat("solde_points_fidelite");
			LMClient.createDocFidelityMouv(getClient(), this);
			pts+=getSumPtsFidelite();
			getClient().setData("solde_points_fidelite", DisplayUtils.formatFloat(pts));
			MetaFront.queueUpdateOperation(getClient(), false);
		}
	}

	////////////////////////////////////////////////////////////////////
	/////////////////////		Parcelable		////////////////////////
	////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	/**
	 * Rebuilds the sale through the private Parcel constructor, which leaves all reading to the
	 * parent.
	 */
	public static final Parcelable.Creator<LMBVente> CREATOR = new Parcelable.Creator<LMBVente>() {
		public LMBVente createFromParcel(Parcel in) {
			return new LMBVente(in);
		}

		public LMBVente[] newArray(int size) {
			return new LMBVente[size];
		}
	};

	private LMBVente(Parcel in) {
		super(in);
	}

	@Override
	public boolean doSaveOrUpdate(){
		// A key of -1 marks an unsaved sale, which is inserted directly; a saved sale is queued
		// for update instead. Both paths return true.
		if(getKeyValue() == -1){
			LMBQueryExecutor.saveInActiveDatabase(this);
		}else {
			MetaFront.queueUpdateOperation(this, true);
		}
		return true;
	}

	public static LMBVente createVenteRetourFrom(LMVente vente) {
		LMClient client = vente.getClient();
		LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
		// The loop works on the line objects held in this new list. Each id is set to -1, the same
		// marker doSaveOrUpdate treats as unsaved. Positive quantities are negated, so 3 becomes
		// -3, while zero and negative quantities stay as they are.
		List<LMBDocLine> docLines =  new ArrayList<LMBDocLine>(vente.getDocLines());
		Date date = Calendar.getInstance().getTime();
		LMBDocLine docLine;
		LMBDocLineStandard docLineArticle;
		float qty;
		for (int i = 0, size = docLines.size(); i < size; i++) {
			docLine = docLines.get(i);
			docLine.setId(-1);
			if(docLine instanceof LMBDocLineStandard){
				docLineArticle = (LMBDocLineStandard) docLine;
				qty = docLineArticle.getQuantity();
				if(qty > 0){
					docLineArticle.setQuantity(-qty);
				}
			}
		}

		// The return takes the current seller and the current time, not the source sale's seller
		// or date, and is saved before it is returned.
		LMBVente retour = new LMBVente(client, vendeur, docLines, date);
		retour.doSaveOrUpdate();
		return retour;
	}

	public static LMBVente createVenteFrom(LMDocument doc) {
		LMClient client = doc.getClient();
		LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
		Date date = Calendar.getInstance().getTime();
		List<LMBDocLine> cdcDocLines = new ArrayList<>();
		List<LMBDocLine> devisDocLines = doc.getDocLines();

		LMBDocLine docLine;
		// Info lines are copied unchanged and standard lines are rebuilt as LMBDocLineCdc with 0
		// as the fourth argument. Any other line type is dropped from the new sale.
		for (int i = 0, devisDocLinesLength = devisDocLines.size(); i < devisDocLinesLength; i++) {
			docLine = devisDocLines.get(i);
			if(docLine instanceof LMBDocLineInfo){
				cdcDocLines.add(docLine);
			}else if(docLine instanceof LMBDocLineStandard){
				LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
				cdcDocLines.add(new LMBDocLineCdc(
						docLineStandard.getArticle(),
						docLineStandard.getPuTtc(),
						docLineStandard.getQuantity(),
						0,
						docLineStandard.getRemise(),
						docLineStandard.getComment(),
						docLineStandard.getTaxes()));
			}
		}
		LMBVente vente = new LMBVente(client, vendeur, cdcDocLines, date);
		vente.doSaveOrUpdate();
		return vente;
	}
}
