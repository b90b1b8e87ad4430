/*
 * Adds only constructors and Parcelable plumbing to LMCivilite; every call goes to the parent.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMCivilite;

import java.util.HashMap;

public class LMBCivilite extends LMCivilite
{
	
	public LMBCivilite(HashMap<String, Object> hashMap)
	{
		super(hashMap);
	}
	
	@SuppressWarnings("unused")
	public LMBCivilite()
	{}
	
	/* ******** PARCELABLE ******** */
	
	public static final Parcelable.Creator<LMBCivilite> CREATOR = new Parcelable.Creator<LMBCivilite>()
	{
		// Goes through the private Parcel constructor, so the parent restores all state.
		public LMBCivilite createFromParcel(Parcel source)
		{
			return new LMBCivilite(source);
		}
		
		public LMBCivilite[] newArray(int size)
		{
			return new LMBCivilite[size];
		}
	};
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
	}
	
	private LMBCivilite(Parcel in)
	{
		super(in);
	}
}
