/*
 * Declares the notifications sent toward the ctLink server side; Group_Manager calls only
 * onGroupUpdateNotification, through its client, with null lists on a plain refresh.
 */
package com.renraro.swanmobile;

import java.util.ArrayList;

public interface IctLinkServerSource
{
    public void onAlarmResponseNotification(Alarm_Message alarm_msg);
    public void onSetupNotification();
    public void onArchivedAlarmNotification(int costumerID, int action);
    public void onGroupUpdateNotification(int updateType, int listType, boolean response, ArrayList<GroupItem> myGroups, ArrayList<GroupItem> notGroups);
    public void onContactPersonNotification(int action, String contactPIN);
    public void onRaiseAlarmNotification();
}
