/*
 * Base class for the app's profiles. Subclasses supply sync control, a JSON form tagged under
 * PROFILE_TYPE, an identity comparison and display text, while the base keeps the active flag.
 * toString shows the displayable label, or the extra information when the label is blank. A shared
 * demo instance identifies itself by type alone and carries no other data.
 */
package fr.zalritia.datas.profile;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RoverCashProfile implements Parcelable {

    /**
     * Values written under PROFILE_TYPE; the demo profile's isSameAs compares against one of them.
     */
    public static class ProfileTypes {
        public static final String LMB_PROFILE = "lmb_profile";
        public static final String LITE_PROFILE = "lite_profile";
        public static final String DEMO_PROFILE = "demo_profile";
    }

    public final static String PROFILE_TYPE = "profile_type";
    public final static String PROFILE_ACTIVE = "profile_active";

    private boolean mActive;

    public abstract void startSync();

    public abstract void stopSync();

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean isActive() {
        return mActive;
    }

    public abstract JSONObject toJSONObject();

    public abstract boolean isSameAs(RoverCashProfile profile);

    public abstract String[] getTechnicalInfos();

    public abstract String toUniqueId();

    public abstract String getDisplayableLabel();

    public abstract String getExtraInformation();

    /**
     * Final, so every profile is shown the same way. For LMBProfile, a blank company name falls
     * back to the app URL.
     */
    @Override
    public final String toString() {
        return StringUtils.isNotBlank(getDisplayableLabel())
                ? getDisplayableLabel() : getExtraInformation();
    }


    /**
     * Single shared demo instance. Its JSON holds only the type and the active flag, it writes
     * nothing to a parcel, and its unique id is the constant lmb_demo.
     */
    public static final RoverCashProfile DEMO_PROFILE = new RoverCashProfile() {

        private static final String DEMO_UNIQUE_ID = "lmb_demo";

        @Override
        public void startSync() {

        }

        @Override
        public void stopSync() {

        }

        @Override
        public JSONObject toJSONObject() {
            JSONObject result = new JSONObject();
            try {
                result.put(PROFILE_TYPE, ProfileTypes.DEMO_PROFILE);
                result.put(RoverCashProfile.PROFILE_ACTIVE, this.isActive());
            } catch (JSONException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
            return result;
        }

        // Matches any profile whose JSON type is demo_profile, including another instance. Null,
        // or JSON without the type key, gives false.
        @Override
        public boolean isSameAs(RoverCashProfile profile) {
            boolean result = false;
            if (profile != null) {
                JSONObject jo = profile.toJSONObject();
                try {
                    result = StringUtils.equals(ProfileTypes.DEMO_PROFILE,
                            jo.getString(PROFILE_TYPE));
                } catch (JSONException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
            return result;
        }

        @Override
        public String[] getTechnicalInfos() {
            return new String[]{"Profil de démo"};
        }

        @Override
        public String toUniqueId() {
            return DEMO_UNIQUE_ID;
        }

        @Override
        public String getDisplayableLabel() {
            return "Entreprise de démo";
        }

        @Override
        public String getExtraInformation() {
            return "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    };
}
