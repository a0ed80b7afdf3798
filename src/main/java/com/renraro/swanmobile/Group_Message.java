/*
 * Turns an incoming GRP-category SMS into a GroupList and, when the body names a MY or NOT list,
 * broadcasts it as newGroup in a GROUPLIST_UPDATE intent for Group_Manager's receiver.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;

public class Group_Message {
	
	private GroupList grouplist;
		
	public Group_Message(SMS_Message sms_message, Context context)
	{
		if (sms_message.Category == SMS_Message.SMSCategory.GRP)
	    {
			if (parseSMS(sms_message))
			{
				Intent gi = new Intent();
				gi.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");				
				gi.putExtra("newGroup",this.grouplist);
				context.sendBroadcast(gi);
			}
	    }		
	}
	
	/**
	 * Splits on §, skips the first field, takes the second as SubCategory and every later field as
	 * a group name. Example: §X§MY§A§B yields MY with A and B and returns true. A body that does
	 * not start with § returns false.
	 */
	private boolean parseSMS(SMS_Message sms)
	{
		grouplist = new GroupList();
		String message = sms.Messagebody;
		message = message + "§";
		boolean valid = false;
		int i;
		int j = 0;
		int part = 0;
		
		try 
		{
			if (message.substring(0,1).equals("§"))
			{
				for (i = 1; i < message.length(); i++)
				{
					if (message.substring(i,i+1).equals("§"))
					{
						if (part == 0)
						{
							j = i;
						}
						if (part == 1)
						{
							grouplist.SubCategory = message.substring(j+1, i);
							j = i;
							if (grouplist.SubCategory.equals("MY") || grouplist.SubCategory.equals("NOT"))
							{
								valid = true;
							}
						}
						if (part > 1)
						{	
							GroupItem groupItem = new GroupItem();
							groupItem.GroupName = message.substring(j+1, i);
							grouplist.Groups.add(message.substring(j+1, i));
							grouplist.GroupsMembers.add(groupItem);
							j = i;
						}
						part++;					
					}			
				}
			}
		}
		catch (Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing Group SMS Message: " + e.getMessage());
		}
		return valid;
	}
}
