/*
 * Carries a timer's Identifier, Preference key and Timeout through Intent extras. writeToParcel
 * and CREATOR handle the fields in the same order, and changing one without the other would
 * misread the parcel.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

public class Timer_Message implements Parcelable
{
    public String	Identifier = "";
    public String	Preference = "";
    /**
     * Set by the sender in units that Timer_Control multiplies by ten.
     */
    public int		Timeout = 0;
    
    public int describeContents()
    {
        return 0;
    }
    
    public void writeToParcel(Parcel outParcel, int flags)
    {
        outParcel.writeString(Identifier);
        outParcel.writeString(Preference);
        outParcel.writeInt(Timeout);
    }
    
    public static final Parcelable.Creator<Timer_Message> CREATOR = new Parcelable.Creator<Timer_Message>()
    {
        public Timer_Message createFromParcel(Parcel in)
        {
            Timer_Message msg = new Timer_Message();
            
            msg.Identifier = in.readString();
            msg.Preference = in.readString();
            msg.Timeout = in.readInt();
            
            return msg;
        }

        public Timer_Message[] newArray(int size)
        {
            return new Timer_Message[size];
        }
    };
}
