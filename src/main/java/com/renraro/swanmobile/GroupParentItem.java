/*
 * Plain data holder for a group: a name, a checked flag and a list of GroupChildItem members.
 */
package com.renraro.swanmobile;

import java.util.ArrayList;

/**
 * A group row of the group screen: its name, whether the unit is a member, and its members.
 */
public class GroupParentItem
{
	private String name;
	private boolean checked;
	/**
	 * Starts as an empty list. getChildren returns this list itself, so adding to the result
	 * changes the item; setChildren replaces it.
	 */
	private ArrayList<GroupChildItem> children = new ArrayList<GroupChildItem>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public ArrayList<GroupChildItem> getChildren()
	{
		return children;
	}

	public void setChildren(ArrayList<GroupChildItem> children)
	{
		this.children = children;
	}
}
