/*
 * Free-text document line holding an information string and an extra comment, with no article,
 * price or quantity. completeMapForPersistency writes the owning document's key and type string
 * together with the two texts. isSameAs compares the two texts, and parcelling appends both
 * strings after the base id.
 */
package fr.zalritia.datas.model.document;

import android.os.Parcel;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Information sur les documents
 */
public class LMBDocLineInfo extends LMBDocLine {

    private String information;
    private String extraInformation;

    public static final String ID_DOC = "id_doc";
    public static final String TYPE_DOC = "type_doc";
    public static final String INFO = "info";
    public static final String COMMENTAIRE = "commentaire";

    /**
     * The id keeps the long default of 0 until setId is called.
     */
    public LMBDocLineInfo(String info, String comment){
        information = info;
        extraInformation = comment;
    }

    public void setInformation(String info){
        information = info;
    }

    public void setExtraInformation(String comment){
        extraInformation = comment;
    }

    public String getInformation(){
        return information;
    }

    public String getExtraInformation(){
        return extraInformation;
    }

    @Override
    public Map<String, Object> completeMapForPersistency(LMDocument document, Map<String, Object> datas) {
        // The base method is abstract, so all four entries come from here, the first two taken
        // from the owning document.
        datas.put(ID_DOC, document.getKeyValue());
        datas.put(TYPE_DOC, document.getDocTypeString());
        datas.put(INFO, information);
        datas.put(COMMENTAIRE, extraInformation);
        return datas;
    }

    @Override
    public boolean isSameAs(LMBDocLine line, boolean regardQuantity) {
        // regardQuantity is ignored because this line has no quantity, and a line of any other
        // type never counts as the same.
        if(line instanceof LMBDocLineInfo){
            // StringUtils.equals treats two nulls as equal and a single null as different, so null
            // texts compare without error.
            return StringUtils.equals(information, ((LMBDocLineInfo) line).getInformation()) && StringUtils.equals(extraInformation, ((LMBDocLineInfo) line).getExtraInformation());
        }
        return false;
    }

    /**-----------------------------Parceable----------------------------------------------------
     * Permet la passation d'objet d'une {@link Activity} à une autre
     **/
    public static final Creator<LMBDocLineInfo> CREATOR = new Creator<LMBDocLineInfo>() {
        @Override
        public LMBDocLineInfo createFromParcel(Parcel in) {
            return new LMBDocLineInfo(in);
        }

        @Override
        public LMBDocLineInfo[] newArray(int size) {
            return new LMBDocLineInfo[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base id, information before extraInformation; the Parcel constructor
        // reads them in that order.
        dest.writeString(information);
        dest.writeString(extraInformation);
    }
    private LMBDocLineInfo(Parcel in) {
        super(in);
        this.information = in.readString();
        this.extraInformation = in.readString();
    }
    /** ________________________________FIN Parcelable_______________________________________**/
}
