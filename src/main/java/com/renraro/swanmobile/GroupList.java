/*
 * Parcelable reply for one subcategory: a tag that Group compares with "MY" and "NOT", a list of
 * group names, and the matching GroupItem entries. Fields are written and read in the same order.
 * Group iterates over Groups.size() but reads GroupsMembers, so the two lists are expected to line
 * up.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupList implements Parcelable
{
	public String SubCategory;
	public ArrayList<String> Groups;
	public ArrayList<GroupItem> GroupsMembers;
	
	public GroupList()
	{
		// The default tag is the empty string, which matches neither subcategory.
		SubCategory = "";
		Groups = new ArrayList<String>();
		GroupsMembers = new ArrayList<GroupItem>();
	}
	
	private GroupList(final Parcel in) 
    {
		SubCategory = in.readString();
		Groups = in.createStringArrayList();
		GroupsMembers = new ArrayList<GroupItem>();
		// Rebuilds each element through GroupItem.CREATOR, which pairs with writeTypedList in
		// writeToParcel.
		in.readTypedList( GroupsMembers, GroupItem.CREATOR );
    }

	public int describeContents()
	{
		return 0;
	};
	
	public static final Parcelable.Creator<GroupList> CREATOR = new Parcelable.Creator<GroupList>() 
    {
        public GroupList createFromParcel(final Parcel in) 
        {
            return new GroupList( in );
        }

        public GroupList[] newArray(int size)
        {
        	return new GroupList[ size ];
        }
    };

	public void writeToParcel( Parcel outParcel, int flags ) 
	{
		outParcel.writeString( SubCategory );
		outParcel.writeStringList( Groups );
		outParcel.writeTypedList( GroupsMembers );
	}	
}
