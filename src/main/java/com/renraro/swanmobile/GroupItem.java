/*
 * One group as a Parcelable record: its name, a checked flag, and the member names and phones as
 * parallel lists matched by index. writeToParcel and the Parcel constructor go through the fields
 * in the same order, and the two have to stay in step for an item to survive a broadcast.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupItem implements Parcelable 
{
	public String GroupName;
	/**
	 * The flag is kept in a one-element array so that the array read and write calls of Parcel can
	 * be used for it.
	 */
	public boolean[] Checked = new boolean[1];
	/**
	 * Name j belongs to phone j in GroupMembersPhone.
	 */
	public ArrayList<String> GroupMembersName;
	public ArrayList<String> GroupMembersPhone;
	
	public GroupItem()
	{
		GroupMembersName = new ArrayList<String>();
		GroupMembersPhone = new ArrayList<String>();
	}
	
	private GroupItem(final Parcel in) 
    {
		GroupName = in.readString();
		// Fills the existing one-element array, so the written array has to have one element as
		// well.
		in.readBooleanArray( Checked );
		GroupMembersName = in.createStringArrayList();
		GroupMembersPhone = in.createStringArrayList();
    }

	public int describeContents()
	{
		return 0;
	};
	
	public static final Parcelable.Creator<GroupItem> CREATOR = new Parcelable.Creator<GroupItem>() 
    {
        public GroupItem createFromParcel( final Parcel in ) 
        {
            return new GroupItem( in );
        }

        public GroupItem[] newArray( int size) 
        {
        	return new GroupItem[ size ];
        }
    };

	public void writeToParcel( Parcel outParcel, int flags ) 
	{
		outParcel.writeString( GroupName );
		outParcel.writeBooleanArray( Checked );
		outParcel.writeStringList( GroupMembersName );
		outParcel.writeStringList( GroupMembersPhone );
	}	
}
