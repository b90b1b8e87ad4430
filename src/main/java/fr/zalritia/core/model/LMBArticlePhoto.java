package fr.zalritia.core.model;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Modèle d'une photo d'article.
 */
public class LMBArticlePhoto extends LMBMetaModel implements SafeSaving {

	private static final String PHOTO_NAME = "RoverCash_";
	private static final String PHOTO_FORMAT = ".png";
    private static final String MINIATURE_DIRECTORY = "miniatures";

	public static class Statut {
		public static final String
				ERROR = "error",
				SAVED = "saved";
	}

	public static final String EVT_MODEL_NAME = "art_img";

	public static final String SQL_TABLE = "articles_photos";

	public static final String PRIMARY = "id_article_photo";

	public static final String ID_IMAGE = "id_image";
	public static final String ID_ARTICLE = "id_article";
	public static final String TYPE_MIME = "type_mime";
	public static final String ORDRE = "ordre";
	public static final String IMAGE = "image";
	public static final String URL = "url";
	public static final String FICHIER = "fichier";
	public static final String STATUT = "statut";

	//-------------------- Créations et initialisation
	@SuppressWarnings("unused")
	public LMBArticlePhoto(HashMap<String, Object> params) {
		super(params);
	}

	@SuppressWarnings("unused")
	public LMBArticlePhoto(){

	}

	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public Map<String, Object> getParams() {
		// The image id sent here is the row key value, not a separate stored field.
		Map<String, Object> result = new HashMap<>(6);

		result.put(ID_IMAGE, getKeyValue());
		result.put(ID_ARTICLE, getDataAsLong(ID_ARTICLE));
		result.put(TYPE_MIME, getDataAsString(TYPE_MIME));
		result.put(ORDRE, getDataAsInt(ORDRE));
		result.put(IMAGE, getDataAsString(IMAGE));
		result.put(URL, getDataAsString(URL));

		return result;
	}

	@SuppressWarnings("WeakerAccess")
	public boolean photoModelIsUpdated(RoverCashProfile rcProfile){
		String fichier = getDataAsString(LMBArticlePhoto.FICHIER);
        // True when FICHIER is blank or matches the name generated from the key, for example
        // PHOTO_NAME followed by 42.png for key 42.
        return fichier.matches(this.generateSimplePhotoName()) || StringUtils.isBlank(fichier);
	}

	public String getImageMiniSizeDirectoryUri(@NonNull RoverCashProfile rcProfile){
		return StringUtils.isNotBlank(getDataAsString(LMBArticlePhoto.FICHIER)) ? "file://" + getPhotoMiniatureDirectoryPath(rcProfile) : getDataAsString(LMBArticlePhoto.URL);
	}

	@SuppressWarnings("WeakerAccess")
	public String getImageFullSizeDirectoryUri(@NonNull RoverCashProfile rcProfile){
		return StringUtils.isNotBlank(getDataAsString(LMBArticlePhoto.FICHIER)) ? "file://" + getPhotoFullSizeDirectoryPath(rcProfile): getDataAsString(LMBArticlePhoto.URL);
	}

	public String generateSimplePhotoName(){
		// Key 42 gives PHOTO_NAME + "42" + ".png"; the full-size file and the miniature share this
		// name and differ only by directory.
		return PHOTO_NAME + this.getKeyValue() + PHOTO_FORMAT;
	}

	@SuppressWarnings("unused")
	public String generateFullSizePhotoPath(@NonNull RoverCashProfile rcProfile) {
		return getPhotoFullSizeDirectoryPath(rcProfile) + this.generateSimplePhotoName();
	}

    public String generateMiniaturePhotoPath(@NonNull RoverCashProfile rcProfile) {
        return getPhotoMiniatureDirectoryPath(rcProfile) + this.generateSimplePhotoName();
    }

	public String generateFullSizePhotoPathDisk(Context context) {
		return getPhotoDirectoryPathDisk(context) + this.generateSimplePhotoName();
	}

	public String generateMiniaturePhotoPathDisk(Context context) {
		return getPhotoMiniatureDirectoryPathDisk(context) + this.generateSimplePhotoName();
	}
	public static String getPhotoFullSizeDirectoryPath(@NonNull RoverCashProfile rcProfile) {
		// Each profile gets its own folder under the internal files directory, named by
		// toUniqueId, with a trailing separator so file names can be appended directly.
		return CommonsCore.getContext().getFilesDir().getAbsolutePath() + File.separator + rcProfile.toUniqueId() + File.separator;
	}
	public static String getPhotoDirectoryPathDisk(Context myContext) {
		// mkdir creates only the last level, RC_images; the path is returned whether or not the
		// folder now exists.
		final File directory = new File(Environment.getExternalStorageDirectory() + "/RoverCash/RC_images");
		if (!directory.isDirectory()) {
			directory.mkdir();
		}
		LMBLog.d("!!!!!!!! directory.getAbsolutePath() === ", directory.getAbsolutePath());
			return directory.getAbsolutePath() + File.separator;
	}

	@SuppressWarnings("WeakerAccess")
	public String getMiniSizeImgPath(@NonNull RoverCashProfile rcProfile){
		// Unlike generateMiniaturePhotoPath, this appends the stored FICHIER name, not the name
		// derived from the key.
		return getPhotoMiniatureDirectoryPath(rcProfile) + this.getDataAsString(LMBArticlePhoto.FICHIER);
	}

	@SuppressWarnings("WeakerAccess")
	public String getFullSizeImgPath(@NonNull RoverCashProfile rcProfile){
		return getPhotoFullSizeDirectoryPath(rcProfile) + this.getDataAsString(LMBArticlePhoto.FICHIER);
	}

	public static String getPhotoMiniatureDirectoryPath(@NonNull RoverCashProfile rcProfile) {
		return getPhotoFullSizeDirectoryPath(rcProfile) + MINIATURE_DIRECTORY + File.separator;
	}

	public static String getPhotoMiniatureDirectoryPathDisk(Context context) {
			LMBLog.d("!!!!!!!! getPhotoDirectoryPathDisk() + MINIATURE_DIRECTORY + File.separator === ", getPhotoDirectoryPathDisk(context) + MINIATURE_DIRECTORY + File.separator);
			// Each call to getPhotoDirectoryPathDisk may create RC_images; the miniatures
			// subfolder itself is not created here.
			return getPhotoDirectoryPathDisk(context) + MINIATURE_DIRECTORY + File.separator;
	}

	@SuppressWarnings("WeakerAccess")
	public String getFullSizePhotoUri(@NonNull RoverCashProfile rcProfile){
		// Without FICHIER this joins the URL column and the generated name directly, so any
		// separator has to be part of the stored URL.
		return getImageFullSizeDirectoryUri(rcProfile) + this.generateSimplePhotoName();
	}

	@SuppressWarnings("unused")
	public String getMiniaturePhotoUri(@NonNull RoverCashProfile rcProfile){
		return getImageMiniSizeDirectoryUri(rcProfile) + this.generateSimplePhotoName();
	}

	public void localDelete(){
		// Paths come from the active profile, not from the caller, so the files removed belong to
		// whichever profile is active at call time.
		RoverCashProfile rcProfile = RoverCashConfig.Profiles.getActiveProfile();
		File fullImg = new File(this.generateFullSizePhotoPath(rcProfile));
		File miniImg = new File(this.generateMiniaturePhotoPath(rcProfile));

		// Missing files are skipped; a failed delete is only logged.
		if(fullImg.exists()) {
			boolean isDeleted = fullImg.delete();
			LMBLog.i("LMBArticlePhoto", "ArticlePhoto " + this.getKeyValue() + " full size deleted : " + isDeleted +"");
		}

		if(miniImg.exists()){
			boolean isDeleted = miniImg.delete();
			LMBLog.i("LMBArticlePhoto", "ArticlePhoto " + this.getKeyValue() + " mini size deleted : " + isDeleted +"");
		}

		// The database row is deleted after the files, whatever the file deletion results were.
		LMBQueryExecutor.deleteInActiveDatabase(this);
	}

	//-------------------- Tables

	public String getSQLTable() {
		return SQL_TABLE;
	}

	//-------------------- DB

	@Override
	public String getEvtModelName() {
		return EVT_MODEL_NAME;
	}

	@Override
	public int getIdRefType() {
		return 12;
	}

	@Override
	public String[] getDBModel() {
		return new String[]{
				ID_ARTICLE,
				URL,
				FICHIER,
				STATUT
		};
	}

	//-------------------- PARCELABLE

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<LMBArticlePhoto> CREATOR = new Parcelable.Creator<LMBArticlePhoto>() {
		public LMBArticlePhoto createFromParcel(Parcel source) {
			return new LMBArticlePhoto(source);
		}

		public LMBArticlePhoto[] newArray(int size) {
			return new LMBArticlePhoto[size];
		}
	};

	/**
	 * Restores only the superclass state, matching writeToParcel, which adds nothing of its own.
	 */
	private LMBArticlePhoto(Parcel in) {
		super(in);
	}

	//-------------------- SafeSaving

	@Override
	public void checkParams() throws LMBSavingException {
		// Saving is rejected with code 81 when UIFront finds no article for the stored ID_ARTICLE.
		LMBArticle parent = UIFront.getById(new LMBSimpleSelectById<>(LMBArticle.class, getDataAsLong(ID_ARTICLE)));
		if(parent == null){
			throw new LMBSavingException(81);
		}
	}

}
