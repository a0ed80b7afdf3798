/*
 * One callback per kind of packet parsed from the central: alarm requests, archived alarms, the
 * two group lists, contact person, setup values, alive acks and phone status requests. Five of the
 * callbacks begin with a uniqueID string.
 */
package com.renraro.swanmobile;

/**
 * Receives the packets that ctClientSwanMobileService parses from the ctLink central.
 */
public interface IctLinkServerSink
{
    public void onAlarmRequestNotification(Alarm_Message alarm_msg);
    public void onArchivedAlarmResponse(String uniqueID, int costumerID, int listCount, Archived_Data[] archivedData);
    public void onGroupUpdateResponse(GroupList groupData_My, GroupList groupData_Not);
    public void onContactPersonResponse(String uniqueID, int action, String nameContactPerson);
    public void onSetupResponse(String uniqueID, int alarmSoundDuration, String cancelCode, String postponeCode, String systemPhonenumber, String contactPhonenumber, String contactPIN, String appPIN, int lowBatt, int aliveTick, int keepAliveTick);
    public void onAliveAckResponse(String uniqueID);
    public void onPhoneStatusRequest(String uniqueID);
}
