/*
 * Builds and parses a client message whose payload is a crypto byte at offset 0 followed by a
 * chain of typed, little-endian elements, and tracks when the message should be resent or dropped.
 * addItem appends elements and sets bit 7 of the previous element's type byte so a reader knows
 * another follows; getNumberOfElements and getElementAtPosition walk the same layout, and
 * getElement decodes one raw element back into an Element. startTimer schedules rTimeout on the
 * main looper, which counts down mRetry and raises mPacket_Ready_Flag and mRemove_Flag. Ack flag,
 * retry count and timeout must be set before startTimer, since it reads them to decide whether to
 * schedule anything.
 */
package com.dravavia.ctlink.client;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ctClientMessage 
{
	private byte				mTagSource;
	private byte				mTagDestination;
	private short				mType;
	private short				mSType;
	private short				mTag_ID;	
	private boolean				mAck_Required_Flag;
	/**
	 * Retry interval in seconds; every post multiplies it by 1000 because postDelayed takes
	 * milliseconds.
	 */
	private int					mTimeOut;
	/**
	 * Number of timeouts still allowed; -1 means resend without limit, and 0 means the next
	 * timeout marks the message for removal.
	 */
	private int					mRetry;
	private boolean				mTimerActive=false;
	private byte[] 				mPacket;
	private byte[] 				mPayload;
	/**
	 * Scratch buffer used while addItem grows mPayload; it holds no state between calls.
	 */
	private byte[] 				mPayloadWork;
	private byte[] 				mHeader;
	private byte				mCrypto;
	private boolean				mRemove_Flag;
	/**
	 * Raised by startTimer and by every timeout that wants a (re)send; within this class only the
	 * constructor and setPacketReadyFlag lower it.
	 */
	private boolean				mPacket_Ready_Flag;
	/**
	 * Bound to the main looper, so rTimeout always runs on the main thread whatever thread called
	 * startTimer.
	 */
	private Handler 			hTimeout = new Handler(Looper.getMainLooper());
	/**
	 * Offset where the next element's type byte will go; it starts at 1 because offset 0 holds the
	 * crypto byte, and it stays equal to mPayload.length only while the payload is built through
	 * addItem alone.
	 */
	private int					next_position=1;
	/**
	 * Offset of the most recently added element's type byte, whose bit 7 addItem sets once another
	 * element is appended.
	 */
	private int					last_position=next_position;


	public ctClientMessage()
	{
		// The payload starts as just the crypto byte, so a new message has zero elements and
		// matches next_position of 1.
		mPayload=new byte[1];
		mCrypto=0;
		mPayload[0]=mCrypto;
		mTag_ID=-1;
		mTagDestination=-1;
		mType=0;
		mSType=0;
		mRetry = 0;
		mAck_Required_Flag = false;
		mPacket_Ready_Flag = false;		
	}

	
	/**
	 * Example with mRetry 3: the first two firings drop it to 2 and then 1, repost and flag a
	 * resend; the third drops it to 0, does not repost, and sets both the remove and ready flags.
	 */
	private Runnable rTimeout = new Runnable() 
	{        
        public void run() 
        {
            // Clears any queued copy so that at most the single repost below stays pending.
            hTimeout.removeCallbacks(rTimeout);
            if (mRetry>0)
            {
                mRetry--;
                if(mRetry>0)
            	{
                    hTimeout.postDelayed(rTimeout,mTimeOut*1000);
                    mPacket_Ready_Flag = true;
            	}
            	
            }
            // Reached either when the decrement above hit zero or when the timer fired with mRetry
            // already 0; any other negative value below -1 changes nothing.
            if(mRetry==0)
            {
				mRemove_Flag=true;
    			mPacket_Ready_Flag=true;


            }

        	// a retry count of -1 keeps resending without limit
        	if (mRetry==-1)
            {
                hTimeout.postDelayed(rTimeout,mTimeOut*1000);
    			mPacket_Ready_Flag=true;

            }

        }
    };	


	
	/**
	 * Cancels a pending timeout and drops both the handler and the runnable, so once this has run
	 * no further timeout can be scheduled through this object.
	 */
	public void stopTimer()
	{
		mTimerActive=false;		
		if(hTimeout != null)
    	{
			hTimeout.removeCallbacks(rTimeout);
			hTimeout=null;
			rTimeout=null;
    	}
		
	}

	/**
	 * Flags the message ready for its first send, then decides between arming the retry timer and
	 * marking the message for removal after this one send. Example: ack required, retry 3, timeout
	 * 2 gives firings at 2 s, 4 s and 6 s, with resends flagged at 2 s and 4 s and removal at 6 s.
	 */
	public void startTimer()
	{
		mTimerActive=true;
		mPacket_Ready_Flag=true;
		
		if(mAck_Required_Flag)
		{
			if((mRetry>0)||(mRetry==-1))
			{
				mRemove_Flag=false;				
		    	try 
		    	{
		    		// Removing first keeps a repeated startTimer from leaving two timeouts queued.
		    		hTimeout.removeCallbacks(rTimeout);
		    		hTimeout.postDelayed(rTimeout,mTimeOut*1000);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}

			}
			else
			{
				// Ack is required but no retries remain (0 or a negative other than -1), so the
				// message goes after this send.
				mRemove_Flag=true;	
				
			}
						
		}
		else
		{
				// Without an ack nothing will confirm the message, so it is marked for removal
				// right away.
				mRemove_Flag=true;	

		}
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller change this message.
	 */
	public byte[] getPacket()
	{
		return mPacket;
		
	}
	
	public void setPacket(byte[] packet)
	{

		// Stores a copy so later changes to the caller's array do not reach this message; a null
		// argument throws on packet.length.
		mPacket=new byte[packet.length];
        System.arraycopy(packet,0,mPacket,0,packet.length);
		
	}
	
	public void setPayload(byte[] packet)
	{
		// Replaces the payload but leaves next_position and last_position untouched, so a later
		// addItem lines up only if this array's length equals next_position.
		mPayload=new byte[packet.length];
        System.arraycopy(packet,0,mPayload,0,packet.length);		
	}
	
	public byte[] getPayload()
	{
		return mPayload;
	}

	public void setHeader (byte[] packet)
	{
		mHeader=new byte[packet.length];
        System.arraycopy(packet,0,mHeader,0,packet.length);		
	}
	
	public byte[] getHeader()
	{
		return mHeader;
	}

	
	public short getTagID()
	{
		return mTag_ID;
	}
	
	public void setTagID(short tag_id)
	{
		mTag_ID=tag_id;
	}
	
	public byte getCrypto()
	{
		return mCrypto;
	}
	public void setCrypto(byte crypto)
	{
		mCrypto=crypto;
		// Writes the crypto value into payload byte 0 as well, which needs a payload of at least
		// one byte.
		mPayload[0]=mCrypto;
	}

	public boolean getAckFlag()
	{
		return mAck_Required_Flag;
	}
	public void setAckFlag(boolean ack_flag)
	{
		mAck_Required_Flag=ack_flag;
	}

	public int getRetryTimeOut()
	{
		return mTimeOut;
	}
	public void setRetryTimeOut(int timeout)
	{
		mTimeOut=timeout;
	}
	
	public boolean getTimerActive()
	{
		return mTimerActive;
	}
	public void setTimerActive(boolean timerActive)
	{
		mTimerActive=timerActive;
	}

	public int getRetry()
	{
		return mRetry;
	}
	public void setRetry(int retry)
	{
		mRetry=retry;
	}
	
	public boolean getPacketReadyFlag()
	{
		return mPacket_Ready_Flag;
	}
	public void setPacketReadyFlag(boolean packet_ready_flag)
	{
		mPacket_Ready_Flag=packet_ready_flag;
	}
	
	public short getType()
	{
		return mType;
	}
	public void setType(short type)
	{
		mType=type;
	}
	public short getSType()
	{
		return mSType;
	}
	public void setSType(short stype)
	{
		mSType=stype;
	}

	public byte getTagDestination()
	{
		return mTagDestination;
	}
	public void setTagDestination(byte tagdestination)
	{
		mTagDestination=tagdestination;
	}
	public byte getTagSource()
	{
		return mTagSource;
	}

	public void setTagSource(byte tagsource)
	{
		mTagSource=tagsource;
	}	
	
	public boolean getRemoveFlag()
	{
		return mRemove_Flag;
	}

	
	/**
	 * Inner (non-static) class, so callers create it through an existing message instance. addItem
	 * reads only Data.get(0), whose runtime class must match Type: Byte, Short, Integer, byte[],
	 * short[], int[] or String.
	 */
	public class Element<T> 
	{
		public byte		Type;
		public ArrayList<T> Data;
		
		public Element()
		{
			Data = new ArrayList<T>();
		}
	}
	
	/**
	 * One element's body with the type byte, and for array and string types the count byte,
	 * already stripped off.
	 */
	private class RawElement 
	{
		public byte		Type;
		public byte[] 	Data;
	}
		

	/**
	 * Appends one element by growing mPayload to a larger copy, so each call costs a copy of the
	 * whole payload. Example: on a new message, a byte 5 and then a short 0x1234 give [crypto,
	 * 0x81, 0x05, 0x04, 0x34, 0x12].
	 */
	public void addItem(Element<?> item)
	{
		// bit 7 of an element's type byte marks that another element follows it
		switch(item.Type)
		{
			case 0x00: //null
				// Only a second or later element has a predecessor whose type byte needs the
				// continuation bit.
				if(next_position>1)
				{
	    		   mPayload[last_position]|=0x80;
				}				
		    	last_position=next_position;
				next_position=next_position+1;	
	    		// The null type is a lone type byte with no body.
	    		mPayloadWork=new byte[mPayload.length+1];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
				mPayloadWork[last_position]=0x00;
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);		        
				break;
			case 0x01: //byte
				if(next_position>1)
				{
	    		   mPayload[last_position]|=0x80;
				}				
		    	last_position=next_position;
				next_position=next_position+2;	

	    		mPayloadWork=new byte[mPayload.length+2];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
				mPayloadWork[last_position]=0x01;
				// Unboxes Data.get(0), which must be a Byte; any other type throws
				// ClassCastException.
				mPayloadWork[last_position+1]=(byte)item.Data.get(0);				
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);
				break;
			case 0x02: //ubyte
				if(next_position>1)
				{
  		    	   mPayload[last_position]|=0x80;
				}
		    	last_position=next_position;
				next_position=next_position+2;	

				mPayloadWork=new byte[mPayload.length+2];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
				mPayloadWork[last_position]=0x02;
				mPayloadWork[last_position+1]=(byte)item.Data.get(0);					
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);
				break;
			case 0x03: //bytes
				if(next_position>1)
				{
    			   mPayload[last_position]|=0x80;
				}						
		    	last_position=next_position;
				// Layout is type byte, count byte, then the bytes; example: 3 bytes take 5 payload
				// bytes.
				next_position=next_position+2+((byte[])item.Data.get(0)).length;
				
	    		mPayloadWork=new byte[mPayload.length+2+((byte[])item.Data.get(0)).length];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
				mPayloadWork[last_position]=0x03;
				// The count is stored as one byte; readers treat it as unsigned, so counts from
				// 128 to 255 survive, e.g. 200 is stored as -56 and read back as 200.
				mPayloadWork[last_position+1]=(byte)((byte[])item.Data.get(0)).length;
                System.arraycopy(((byte[])item.Data.get(0)),0,mPayloadWork,last_position+2,((byte[])item.Data.get(0)).length);

	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);
				break;
			case 0x04: //short
				if(next_position>1)
				{
    			   mPayload[last_position]|=0x80;
				}										
		    	last_position=next_position;
				next_position=next_position+3;	

	    		mPayloadWork=new byte[mPayload.length+3];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
		        mPayloadWork[last_position]=0x04;
		        // Low byte first: 0x1234 is written as 0x34 then 0x12.
		        mPayloadWork[last_position+1]=(byte) ((short)item.Data.get(0) & 0x00FF);
		        mPayloadWork[last_position+2]=(byte) (((short)item.Data.get(0) & 0xFF00) >> 8);
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);		    
				break;
			case 0x05: //ushort
				if(next_position>1)
				{
   			       mPayload[last_position]|=0x80;
				}										
		    	last_position=next_position;
				next_position=next_position+3;	

	    		mPayloadWork=new byte[mPayload.length+3];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
		        mPayloadWork[last_position]=0x05;
		        mPayloadWork[last_position+1]=(byte) ((short)item.Data.get(0) & 0x00FF);
		        mPayloadWork[last_position+2]=(byte) (((short)item.Data.get(0) & 0xFF00) >> 8);
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);		    
				break;
			case 0x06: //shorts
				if(next_position>1)
				{
		    		   mPayload[last_position]|=0x80;
				}										
		    	last_position=next_position;
				next_position=next_position+2+(((short[])item.Data.get(0)).length*2);

	    		// Count byte gives the number of shorts, not bytes; each short then takes two
	    		// little-endian bytes, so 3 shorts need 2 + 6 bytes.
	    		mPayloadWork=new byte[mPayload.length+2+(((short[])item.Data.get(0)).length*2)];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
		        mPayloadWork[last_position]=0x06;
		        mPayloadWork[last_position+1]=(byte)((short[])item.Data.get(0)).length;
			    for (int i = 0; i < ((short[])item.Data.get(0)).length; i++)
			    {
			    	mPayloadWork[last_position+2+i*2]=(byte) (((short[])item.Data.get(0))[i] & 0x00FF);
			    	mPayloadWork[last_position+3+i*2]=(byte) ((((short[])item.Data.get(0))[i] & 0xFF00) >> 8);
			    }
	    		
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);
				break;
			case 0x07: //int
				if(next_position>1)
				{
	    		   mPayload[last_position]|=0x80;
				}										
		    	last_position=next_position;
				next_position=next_position+5;	

	    		mPayloadWork=new byte[mPayload.length+5];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
		        mPayloadWork[last_position]=0x07;
		        // Four bytes, least significant first; the byte cast keeps only the low 8 bits of
		        // each shifted value, so the sign carried by >> 24 does not matter.
		        mPayloadWork[last_position+1]=(byte) ((int)item.Data.get(0)& 0x000000FF);
		        mPayloadWork[last_position+2]=(byte) (((int)item.Data.get(0)& 0x0000FF00) >> 8);
		        mPayloadWork[last_position+3]=(byte) (((int)item.Data.get(0)& 0x00FF0000) >> 16);
		        mPayloadWork[last_position+4]=(byte) (((int)item.Data.get(0)& 0xFF000000) >> 24);			        
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);		    
				break;
			case 0x08: //uint
				if(next_position>1)
				{
	    		   mPayload[last_position]|=0x80;
				}										
		    	last_position=next_position;
				next_position=next_position+5;	

	    		mPayloadWork=new byte[mPayload.length+5];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
		        mPayloadWork[last_position]=0x08;
		        mPayloadWork[last_position+1]=(byte) ((int)item.Data.get(0)& 0x000000FF);
		        mPayloadWork[last_position+2]=(byte) (((int)item.Data.get(0)& 0x0000FF00) >> 8);
		        mPayloadWork[last_position+3]=(byte) (((int)item.Data.get(0)& 0x00FF0000) >> 16);
		        mPayloadWork[last_position+4]=(byte) (((int)item.Data.get(0)& 0xFF000000) >> 24);		        		        
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);		    
				break;
			case 0x09: //uints
				if(next_position>1)
				{
					   mPayload[last_position]|=0x80;
				}										
		    	last_position=next_position;
				next_position=next_position+2+(((int[])item.Data.get(0)).length*4);

	    		// Each int takes four little-endian bytes after the count byte, so 2 values need 2
	    		// + 8 bytes.
	    		mPayloadWork=new byte[mPayload.length+2+(((int[])item.Data.get(0)).length*4)];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
		        mPayloadWork[last_position]=0x09;
		        mPayloadWork[last_position+1]=(byte)((int[])item.Data.get(0)).length;
			    for (int i = 0; i < ((int[])item.Data.get(0)).length; i++)
			    {
			    	mPayloadWork[last_position+2+i*4]=(byte) (((int[])item.Data.get(0))[i]& 0x000000FF);
			    	mPayloadWork[last_position+3+i*4]=(byte) ((((int[])item.Data.get(0))[i]& 0x0000FF00) >> 8);
			    	mPayloadWork[last_position+4+i*4]=(byte) ((((int[])item.Data.get(0))[i]& 0x00FF0000) >> 16);
			    	mPayloadWork[last_position+5+i*4]=(byte) ((((int[])item.Data.get(0))[i]& 0xFF000000) >> 24);
			    }

	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);		    		
				break;
			case 0x0A: //string
				if(next_position>1)
				{
   		    	   mPayload[last_position]|=0x80;
				}												
		    	last_position=next_position;
				next_position=next_position+2+(((String)item.Data.get(0)).length());

	    		// Sized by character count, which matches the encoded length because ISO-8859-1
	    		// writes one byte per character; characters outside that charset become '?'.
	    		mPayloadWork=new byte[mPayload.length+2+(((String)item.Data.get(0)).length())];
				System.arraycopy(mPayload,0,mPayloadWork,0,mPayload.length);
		        mPayloadWork[last_position]=0x0A;		        		        
		        mPayloadWork[last_position+1]=(byte)((String)item.Data.get(0)).length();
		        try 
		        {
					System.arraycopy(((String)item.Data.get(0)).getBytes("ISO-8859-1"),0,mPayloadWork,last_position+2,((String)item.Data.get(0)).length());
				} 
		        catch (UnsupportedEncodingException e) 
		        {
				}
	    		mPayload=new byte[mPayloadWork.length];
		        System.arraycopy(mPayloadWork,0,mPayload,0,mPayloadWork.length);		    
				break;
		}	
	}
	
	/**
	 * Decodes the element at zero-based index in data, where data has the same layout as mPayload
	 * with the crypto byte at offset 0. Empty data, an index past the end or an unknown type byte
	 * all come back as a type-0 element with null Data, not as null.
	 */
	public Element<?> getElement(byte[] data , int index)
	{
		Element element;
		RawElement rawelement=getElementAtPosition(data , index);
		switch (rawelement.Type)
		{
		    case 0x00: //null
		    	element = new Element<Object>();
		    	element.Type=rawelement.Type;
		    	// The null type carries no value, so Data is null instead of an empty list.
		    	element.Data=null;
			    break;
			case 0x01: //byte
				element = new Element<Byte>();
				element.Type=rawelement.Type;
				// The raw signed byte is returned for both byte and ubyte; the caller reinterprets
				// the ubyte case.
				element.Data.add(rawelement.Data[0]);				
				break;
		    case 0x02: //ubyte
				element = new Element<Byte>();
				element.Type=rawelement.Type;
				element.Data.add(rawelement.Data[0]);				
			    break;			    
			case 0x03: //bytes
				Element<byte[]> elementbytes = new Element<byte[]>();
				elementbytes.Type=rawelement.Type;
				// The count byte is already gone, so the body array is returned as the value.
				elementbytes.Data.add(rawelement.Data);
				element = elementbytes;					
				break;
			case 0x04: //short
				Element<Short> elementshort = new Element<Short>();
				elementshort.Type=rawelement.Type;
				// Rebuilds the value low byte first, masking each byte so sign extension does not
				// spill into the high bits.
				elementshort.Data.add((short) (((rawelement.Data[0] & 0x00FF)) | ((rawelement.Data[1] & 0x00FF) << 8)));
				element = elementshort;
				break;
			case 0x05: //ushort
				Element<Short> elementushort = new Element<Short>();
				elementushort.Type=rawelement.Type;
				elementushort.Data.add((short) (((rawelement.Data[0] & 0x00FF)) | ((rawelement.Data[1] & 0x00FF) << 8)));
				element = elementushort;
				break;
			case 0x06: //shorts
				// Array size comes from the body length, since the count byte was stripped: 6 body
				// bytes give 3 shorts.
				short[] shortarray = new short[rawelement.Data.length/2] ;
				for (int i = 0 ; i < rawelement.Data.length/2;i++)
				{
					shortarray[i] =(short) (((rawelement.Data[i*2] & 0x00FF)) | ((rawelement.Data[(i*2) + 1] & 0x00FF) << 8));
				}
				Element<short[]> elementshorts = new Element<short[]>();
				elementshorts.Type=rawelement.Type;
				elementshorts.Data.add(shortarray);
				element = elementshorts;
				break;
			case 0x07: //int
				Element<Integer> elementint = new Element<Integer>();
				elementint.Type=rawelement.Type;
				elementint.Data.add((((rawelement.Data[0] & 0x000000FF)) | ((rawelement.Data[1] & 0x000000FF) << 8) | ((rawelement.Data[2] & 0x000000FF) << 16) | ((rawelement.Data[3] & 0x000000FF) << 24)));
				element = elementint;
				break;
			case 0x08: //uint
				Element<Integer> elementuint = new Element<Integer>();
				elementuint.Type=rawelement.Type;
				elementuint.Data.add((((rawelement.Data[0] & 0x000000FF)) | ((rawelement.Data[1] & 0x000000FF) << 8) | ((rawelement.Data[2] & 0x000000FF) << 16) | ((rawelement.Data[3] & 0x000000FF) << 24)));
				element = elementuint;
				break;
			case 0x09: //uints
				int[] intarray = new int[rawelement.Data.length/4] ;
				for (int i = 0 ; i < rawelement.Data.length/4;i++)
				{
					intarray[i] =(((rawelement.Data[i*4] & 0x000000FF)) | ((rawelement.Data[(i*4)+1] & 0x000000FF) << 8) | ((rawelement.Data[(i*4)+2] & 0x000000FF) << 16) | ((rawelement.Data[(i*4)+3] & 0x000000FF) << 24));
				}
				Element<int[]> elementints = new Element<int[]>();
				elementints.Type=rawelement.Type;
				elementints.Data.add(intarray);
				element = elementints;
				break;
			case 0x0A: //string
				Element<String> elementstring = new Element<String>();
				elementstring.Type=rawelement.Type;
        		try 
        		{
					elementstring.Data.add(new String(rawelement.Data,"ISO-8859-1"));
				}
        		catch (UnsupportedEncodingException e) 
        		{
					// Falls back to the platform default charset if ISO-8859-1 is reported
					// unsupported.
					elementstring.Data.add(new String(rawelement.Data));
				}
				element = elementstring;
				break;
			default:
				element = null;
		}
		return element;		
	}
	
	/**
	 * Counts elements by walking the continuation bits from offset 1, so the count ends at the
	 * first element without bit 7.
	 */
	public  int getNumberOfElements(byte[] data)
	{
		boolean more_packets=false;
		int index=1;
		int count=0;
		try
		{
			// Null data or a bare crypto byte holds no elements.
			if((data==null)||(data.length<=1))
			{
				return count;
			}
			else
			{
				do
				{
					if((data[index]& 0x80)==0)
						more_packets=false;
					else
						more_packets=true;
					count++;
					switch (data[index] & 0x7F)
					{
					    case 0x00: //null
						    index=index+1;						
						    break;
						case 0x01: //byte
							index=index+2;							
							break;
					    case 0x02: //ubyte
							index=index+2;							
						    break;			    
						case 0x03: //bytes
							// A negative count byte is read as unsigned by adding 256: a stored
							// -56 gives a 200-byte body plus the 2 header bytes.
							if(data[index+1]<0)
								index=index+(data[index+1]+256+2);
							else
								index=index+(data[index+1]+2);
							break;
						case 0x04: //short
							index=index+3;							
							break;
						case 0x05: //ushort
							index=index+3;							
							break;
						case 0x06: //shorts
							if(data[index+1]<0)
								index=index+((data[index+1]+256)*2+2);
							else
								index=index+(data[index+1]*2+2);
							break;
						case 0x07: //int
							index=index+5;							
							break;
						case 0x08: //uint
							index=index+5;
							break;
						case 0x09: //uints
							if(data[index+1]<0)
								index=index+((data[index+1]+256)*4+2);
							else
								index=index+(data[index+1]*4+2);										
							break;
						case 0x0A: //string
							if(data[index+1]<0)
								index=index+(data[index+1]+256+2);
							else
								index=index+(data[index+1]+2);
							break;
						default: //unknown type: its length is unknown, so counting ends here
							more_packets=false;
					}
					
				}while(more_packets);
				return count;		
			}
		}
		catch(Exception e)
		{
			// A length that runs past the end of data ends the walk with the count reached so far.
			return count;
		}
	}
	
	/**
	 * Walks from offset 1 element by element until the element numbered pos, ignoring continuation
	 * bits, then copies that element's body. Any exception returns the element with its defaults:
	 * type 0 and null Data.
	 */
	private RawElement getElementAtPosition(byte[] data , int pos)
	{

		RawElement newdata = new RawElement();
		int index=1;
		int lastindex=0;
		int count=-1;
		try
		{
			// Stays 0 when data is empty, which is why empty input decodes as a null element.
			byte type=0;
			byte[] val;
			int offset=0;
			if((data==null)||(data.length<=1))
			{
			}
			else
			{
				do
				{
					count++;
					lastindex=index;
					// An unknown type byte matches no case and leaves index unchanged, so the walk
					// stalls there and the negative length below throws, yielding the default
					// result.
					switch (data[index] & 0x7F)
					{
					    case 0x00: //null
						    index=index+1;
						    type=0x00;
						    offset=0;
						    break;
						case 0x01: //byte
							index=index+2;
				            type=0x01;
						    offset=0;
				            break;
					    case 0x02: //ubyte
							index=index+2;
				            type=0x02;
						    offset=0;
						    break;			    
						case 0x03: //bytes
							if(data[index+1]<0)
								index=index+(data[index+1]+256+2);
							else
								index=index+(data[index+1]+2);
				            type=0x03;
						    // offset 1 skips the count byte, which variable-length types carry
						    // after the type byte.
						    offset=1;
							break;
						case 0x04: //short
							index=index+3;
				            type=0x04;
						    offset=0;
				            break;
						case 0x05: //ushort
							index=index+3;
				            type=0x05;
						    offset=0;
				            break;
						case 0x06: //shorts
							if(data[index+1]<0)
								index=index+((data[index+1]+256)*2+2);
							else
								index=index+(data[index+1]*2+2);
				            type=0x06;
						    offset=1;
							break;
						case 0x07: //int
							index=index+5;
				            type=0x07;
						    offset=0;
						    break;
						case 0x08: //uint
							index=index+5;
				            type=0x08;
						    offset=0;
				            break;
						case 0x09: //uints
							if(data[index+1]<0)
								index=index+((data[index+1]+256)*4+2);
							else
								index=index+(data[index+1]*4+2);				            								
				            type=0x09;
						    offset=1;
							break;
						case 0x0A: //string
							if(data[index+1]<0)
								index=index+(data[index+1]+256+2);
							else
								index=index+(data[index+1]+2);
				            type=0x0A;
						    offset=1;
							break;
					}
					
				}while(count!=pos);
			}
			
			// Body length is the element size minus the type byte and any count byte. Example: a
			// 4-byte bytes element at offset 3 gives index 9 and 9 - 3 - 1 - 1 = 4 bytes copied
			// from offset 5.
			val = new byte[index-lastindex-1-offset];

			System.arraycopy(data,lastindex+1+offset,val,0,index-lastindex-1-offset);
			
			newdata.Type=type;
			newdata.Data=val;
			
			
		}
		catch(Exception e)
		{
			return newdata;
		}
		return newdata;
	}
	
}
