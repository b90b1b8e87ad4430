/*
 * Abstract base for document lines, holding only a numeric id. Each subclass adds its own fields,
 * fills the persistence map in completeMapForPersistency and decides equality in isSameAs.
 * Parcelling writes the id first, and the subclasses shown call super before writing or reading
 * their own fields, so the base part leads the stream.
 */
package fr.zalritia.datas.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class LMBDocLine implements Parcelable
{
    private long id;

    public void setId(long id)
    {
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    public abstract Map<String, Object> completeMapForPersistency(LMDocument document, Map<String, Object> datas);
    public abstract boolean isSameAs(LMBDocLine line, boolean regardQuantity);

    /**-----------------------------Parceable----------------------------------------------------
     * Permet la passation d'objet d'une {@link Activity} à une autre
     **/
    public static final Creator<LMBDocLine> CREATOR = new Creator<LMBDocLine>() {
        @Override
        public LMBDocLine createFromParcel(Parcel in) {
            // The base type cannot be instantiated, so this creator yields null; lines are read
            // back through the subclass creators.
            return null;
        }

        @Override
        public LMBDocLine[] newArray(int size) {
            return new LMBDocLine[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay the first value written, since the Parcel constructor reads it first.
        dest.writeLong(id);
    }
    protected LMBDocLine(Parcel in) {
        this.id = in.readLong();
    }
    /** ________________________________FIN Parcelable_______________________________________**/

    protected LMBDocLine(){

    }
    /**
     * Turns a Parcelable array back into a line list, keeping only LMBDocLine entries. Null or
     * empty input gives an empty list, and for example [lineA, other, lineB] gives [lineA, lineB].
     */
    protected static List<LMBDocLine> parcelableArrayToDocLineTypedList(Parcelable[] lines){
        List<LMBDocLine> tmp;
        if(lines != null && lines.length != 0) {
            tmp = new ArrayList<>(lines.length);
            for(int i=0; i<lines.length; i++){
                Parcelable line = lines[i];
                // Also drops null entries, since instanceof is false for null.
                if(line instanceof LMBDocLine){
                    tmp.add((LMBDocLine) line);
                }
            }
        }else{
            tmp = new ArrayList<>(0);
        }
        return tmp;
    }
}
