/*
 * Connection profile holding a server URL, activation code, login, password, channel id, database
 * id and company name. It converts to and from JSON, tagged with the LMB profile type so stored
 * profiles can be told apart, and to and from a Parcel; both forms must keep the same fields.
 * Identity rests on the database id, which toUniqueId returns and isSameAs compares. Starting and
 * stopping sync do nothing here.
 */
package fr.zalritia.datas.profile;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBProfile extends RoverCashProfile implements Parcelable {


    public final static String APP_URL = "app_url";
    public final static String APP_CODE_ACTIVATION = "app_code_activation";
    public final static String APP_LOGIN = "app_login";
    public final static String APP_PWD = "app_pwd";
    public final static String APP_ID_CANAL = "app_id_canal";
    public final static String DBID = "uuid";
    public final static String ENTREPRISE_NAME = "entreprise_name";

    private String mDbid;
    private String mAppUrl;
    private String mAppCodeActivation;
    private String mAppLogin;
    private String mAppPwd;
    private int mIdCanal;
    private String mEntrepriseName = "";


    /**
     * The read order must match writeToParcel exactly, including the int channel id placed between
     * the strings.
     */
    private LMBProfile(Parcel in) {
        mDbid = in.readString();
        mAppUrl = in.readString();
        mAppCodeActivation = in.readString();
        mAppLogin = in.readString();
        mAppPwd = in.readString();
        mIdCanal = in.readInt();
        mEntrepriseName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDbid);
        dest.writeString(mAppUrl);
        dest.writeString(mAppCodeActivation);
        dest.writeString(mAppLogin);
        dest.writeString(mAppPwd);
        dest.writeInt(mIdCanal);
        dest.writeString(mEntrepriseName);
    }
    /**
     * The company name is not a parameter and stays empty until setEntrepriseName is called, as
     * fromJSONObject does.
     */
    public LMBProfile(String app_url, String app_code_activation, String app_login, String app_pwd, int app_id_canal, boolean active, String dbid){
        mDbid = dbid;
        mAppUrl = app_url;
        mAppCodeActivation = app_code_activation;
        mAppLogin = app_login;
        mAppPwd = app_pwd;
        mIdCanal = app_id_canal;

        setActive(active);
    }

    public void setAppUrl(String appUrl) {
        this.mAppUrl = appUrl;
    }

    public void setEntrepriseName(String entrepriseName) {
        this.mEntrepriseName = entrepriseName;
    }

    @Override
    public void startSync() {

    }

    @Override
    public void stopSync() {

    }

    /**
     * If a put fails, the failure is logged and the partly filled object is returned. Android's
     * JSONObject drops a key whose value is null, so a null field is absent from the output and
     * fromJSONObject would then fail on it.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            result.put(PROFILE_TYPE, ProfileTypes.LMB_PROFILE);
            result.put(DBID, mDbid);
            result.put(APP_URL, mAppUrl);
            result.put(APP_CODE_ACTIVATION, mAppCodeActivation);
            result.put(APP_LOGIN, mAppLogin);
            result.put(APP_PWD, mAppPwd);
            result.put(APP_ID_CANAL, mIdCanal);
            result.put(ENTREPRISE_NAME, mEntrepriseName);
            result.put(PROFILE_ACTIVE, isActive());
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return result;
    }

    @Override
    public boolean isSameAs(RoverCashProfile profile) {
        boolean result = false;
        // Any other profile type, or null, gives false. The other profile's DBID is read through
        // its JSON and compared ignoring case, so ab12 matches AB12. A missing DBID key is logged
        // and gives false.
        if(profile instanceof LMBProfile){
            try {
                result = StringUtils.equalsIgnoreCase(profile.toJSONObject().getString(DBID), mDbid);
            } catch (JSONException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * The password is left out of this list.
     */
    @Override
    public String[] getTechnicalInfos() {
        return new String[]{
                "URL : " + mAppUrl,
                "Code d'activation : " + mAppCodeActivation,
                "Login EDI : " + mAppLogin,
                "ID Canal : " + mIdCanal,
                "DBID : " + mDbid};
    }

    @Override
    public String toUniqueId() {
        return mDbid;
    }

    @Override
    public String getDisplayableLabel() {
        return mEntrepriseName;
    }

    @Override
    public String getExtraInformation() {
        return mAppUrl;
    }

    /**
     * Every key is required, including profile_active and entreprise_name. If any key is missing
     * or has the wrong type, the exception is logged and null is returned, so callers must handle
     * null.
     */
    public static LMBProfile fromJSONObject(JSONObject jsonObject) {
    LMBProfile result = null;
    try {
        String dbid = jsonObject.getString(DBID);
        String appUrl = jsonObject.getString(APP_URL);
        String appCodeActivation = jsonObject.getString(APP_CODE_ACTIVATION);
        String appLogin = jsonObject.getString(APP_LOGIN);
        String appPwd = jsonObject.getString(APP_PWD);
        int appIdCanal = jsonObject.getInt(APP_ID_CANAL);
        boolean active = jsonObject.getBoolean(PROFILE_ACTIVE);
          String entreprise = jsonObject.getString(ENTREPRISE_NAME);
        result = new LMBProfile(appUrl, appCodeActivation, appLogin, appPwd, appIdCanal, active, dbid);
        result.setEntrepriseName(entreprise);
    } catch (JSONException e) {
        LMBLog.exception("Exception", e.getMessage(), e);
    }
    return result;
}

    public static final Creator<LMBProfile> CREATOR = new Creator<LMBProfile>() {
        @Override
        public LMBProfile createFromParcel(Parcel in) {
            return new LMBProfile(in);
        }

        @Override
        public LMBProfile[] newArray(int size) {
            return new LMBProfile[size];
        }
    };

    public String getAppUrl() {
        return mAppUrl;
    }

    public String getAppCodeActivation() {
        return mAppCodeActivation;
    }

    public String getAppLogin() {
        return mAppLogin;
    }

    public String getAppPwd() {
        return mAppPwd;
    }

    public int getIdCanal() {
        return mIdCanal;
    }

}
