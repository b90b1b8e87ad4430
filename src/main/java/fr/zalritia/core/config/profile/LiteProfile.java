/*
 * Represents a standalone company profile holding ten identity strings plus the active flag kept
 * by RoverCashProfile. These fields go into a JSON object that fromJSONObject reads back, and into
 * a Parcel that CREATOR reads back. Identity rests on the uuid field alone, which both isSameAs
 * and toUniqueId use. The synchronisation hooks do nothing for this profile type.
 */
package fr.zalritia.core.config.profile;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LiteProfile extends RoverCashProfile{
    /**
     * createFromParcel delegates to the private constructor, which must read the fields in exactly
     * the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<LiteProfile> CREATOR = new Parcelable.Creator<LiteProfile>() {
        @Override
        public LiteProfile createFromParcel(Parcel in) {
            return new LiteProfile(in);
        }

        @Override
        public LiteProfile[] newArray(int size) {
            return new LiteProfile[size];
        }
    };

    //JSON KEYS ---------------------------------------------------------------------------
    public static final String DBID = "uuid";
    /**
     * toJSONObject and fromJSONObject share these keys. fromJSONObject requires every one of them,
     * so renaming a key makes JSON saved earlier unreadable.
     */
    public static final String ENTREPRISE_NAME = "entreprise_name";
    public static final String ADDRESS = "address";
    public static final String POSTAL_CODE = "postal_code";
    public static final String CITY = "city";
    public static final String COUNTRY = "country";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String WEBSITE = "website";
    public static final String SIRET = "siret";

    //ATTRIBUTES ---------------------------------------------------------------------------
    private String mDbid;
    private String mEntrepriseName;
    private String mAddress;
    private String mPostalCode;
    private String mCity;
    private String mCountry;
    private String mEmail;
    private String mPhone;
    private String mWebsite;
    private String mSiret;

    //CONSTRUCTORS ---------------------------------------------------------------------------
    public LiteProfile(String dbid, String entrepriseName, String address, String postalCode, String city, String country, String email, String phone, String website, String siret, boolean active) {
        mDbid = dbid;
        mEntrepriseName = entrepriseName;
        mAddress = address;
        mPostalCode = postalCode;
        mCity = city;
        mCountry = country;
        mEmail = email;
        mPhone = phone;
        mWebsite = website;
        mSiret = siret;
        setActive(active);
    }

    //OVERRIDE RoverCashProfile ---------------------------------------------------------------------------
    @Override
    public String getDisplayableLabel() {
        // The caches print this label in their log lines, so a null company name shows there as
        // "null".
        return mEntrepriseName;
    }

    @Override
    public String getExtraInformation() {
        return mWebsite;
    }

    @Override
    public String[] getTechnicalInfos() {
        // Apart from DBID, every line comes from configuration variables read through a
        // MappingManager built on each call, not from this object's fields.
        MappingManager mm = new MappingManager();

        return new String[]{
                "DBID : " + mDbid,
                "Entreprise : " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME),
                "Adresse : " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS) + " " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_CP) + " " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY) + " " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY),
                "Email : " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL),
                "Téléphone : " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE),
                "Site web : " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE),
                "Siret : " + mm.getVariableValue(RoverCashConfig.Variables.COMPANY_SIRET)
        };
    }

    @Override
    public void startSync() {
        //NA
    }

    @Override
    public void stopSync() {
        //NA
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("profile_type", "lite_profile");
            // Android's JSONObject drops a key whose value is put as null. A null field is then
            // absent from the result, and fromJSONObject fails on it.
            jsonObject.put(DBID, mDbid);
            jsonObject.put(ENTREPRISE_NAME, mEntrepriseName);
            jsonObject.put(ADDRESS, mAddress);
            jsonObject.put(POSTAL_CODE, mPostalCode);
            jsonObject.put(CITY, mCity);
            jsonObject.put(COUNTRY, mCountry);
            jsonObject.put(EMAIL, mEmail);
            jsonObject.put(PHONE, mPhone);
            jsonObject.put(WEBSITE, mWebsite);
            jsonObject.put(SIRET, mSiret);
            jsonObject.put("profile_active", isActive());
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
        }

        return jsonObject;
    }

    @Override
    public boolean isSameAs(RoverCashProfile profile) {
        // Only another LiteProfile can match. Its uuid is read back from its JSON form and
        // compared ignoring case, so "AB12" matches "ab12". If that uuid is missing, getString
        // throws and the method returns false.
        if(profile instanceof LiteProfile){
            try {
                return StringUtils.equalsIgnoreCase(profile.toJSONObject().getString(DBID), mDbid);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public String toUniqueId() {
        // Returns the uuid exactly as stored, without the case folding that isSameAs applies.
        return mDbid;
    }

    //OVERRIDE Parcelable ---------------------------------------------------------------------------

    @Override
    public int describeContents() {
        // The parcel holds only strings, so there are no file descriptors to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format: ten strings, uuid first and siret last.
        dest.writeString(mDbid);
        dest.writeString(mEntrepriseName);
        dest.writeString(mAddress);
        dest.writeString(mPostalCode);
        dest.writeString(mCity);
        dest.writeString(mCountry);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeString(mWebsite);
        dest.writeString(mSiret);
    }

    //STATIC ---------------------------------------------------------------------------
    public static LiteProfile fromJSONObject(JSONObject jsonObject){
        LiteProfile newProfile = null;

        try {
            // Every key must be present. getString turns non-string values into text, and
            // getBoolean accepts a boolean or the strings "true" and "false". If any key is
            // missing, the error is logged and null is returned, so callers must check the result.
            newProfile = new LiteProfile(
                    jsonObject.getString(DBID),
                    jsonObject.getString(ENTREPRISE_NAME),
                    jsonObject.getString(ADDRESS),
                    jsonObject.getString(POSTAL_CODE),
                    jsonObject.getString(CITY),
                    jsonObject.getString(COUNTRY),
                    jsonObject.getString(EMAIL),
                    jsonObject.getString(PHONE),
                    jsonObject.getString(WEBSITE),
                    jsonObject.getString(SIRET),
                    jsonObject.getBoolean("profile_active")
            );
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
        }

        return newProfile;
    }

    //PRIVATE ---------------------------------------------------------------------------
    private LiteProfile(Parcel in){
        // Reads the strings in the same order writeToParcel wrote them.
        mDbid = in.readString();
        mEntrepriseName = in.readString();
        mAddress = in.readString();
        mPostalCode = in.readString();
        mCity = in.readString();
        mCountry = in.readString();
        mEmail = in.readString();
        mPhone = in.readString();
        mWebsite = in.readString();
        mSiret = in.readString();
    }
}
