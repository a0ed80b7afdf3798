/*
 * Holds the seven header fields of a frame and converts them to and from the 13 bytes on the wire.
 * ctClient builds one to send, and parses one from every 13 bytes it reads to learn how long the
 * payload is.
 */
package com.dravavia.ctlink.client;

/**
 * The header in front of every ctLink frame on the TCP link. All numbers are low byte first.
 *
 * <pre>
 * offset size field
 *  0     2    type
 *  2     2    subtype
 *  4     2    tag ID (the command ID of the packet)
 *  6     1    tag source
 *  7     1    tag destination
 *  8     1    flags, bit 0: the receiver must ack the frame
 *  9     4    payload length
 * 13     ...  payload: one crypto byte, then the elements as ctClientMessage.addItem builds them
 * </pre>
 *
 * Frames of type CONTROL_TYPE belong to the link itself: the registration the client sends after
 * connecting (client type as short, then the types and the subtypes it registers as uints), and
 * the alive request and its answer, which have no elements.
 */
public class ctHeader
{
	public static final int		HEADER_LENGTH			= 13;
	public static final short	CONTROL_TYPE			= 0;
	public static final short	REGISTRATION_SUBTYPE	= 1;
	public static final short	ALIVE_SUBTYPE			= 2;
	public static final short	ALIVE_RESPONSE_SUBTYPE	= 3;

	private short	mType;
	private short	mSType;
	private short	mTagID;
	private byte	mTagSource;
	private byte	mTagDestination;
	private boolean	mAckFlag;
	private int		mPayloadLength;

	/**
	 * Every field stays zero until parseHeader fills it.
	 */
	public ctHeader()
	{
	}

	public ctHeader(short type, short stype, short tagid, byte tagsource, byte tagdestination, boolean ackflag, int payloadlength)
	{
		mType = type;
		mSType = stype;
		mTagID = tagid;
		mTagSource = tagsource;
		mTagDestination = tagdestination;
		mAckFlag = ackflag;
		mPayloadLength = payloadlength;
	}

	public void parseHeader(byte[] header)
	{
		// Each byte is masked with 0xFF before shifting so a byte above 0x7F is not sign-extended;
		// bytes 0x34, 0x12 give 0x1234. The array must hold at least 13 bytes.
		mType = (short)((header[0] & 0xFF) | ((header[1] & 0xFF) << 8));
		mSType = (short)((header[2] & 0xFF) | ((header[3] & 0xFF) << 8));
		mTagID = (short)((header[4] & 0xFF) | ((header[5] & 0xFF) << 8));
		mTagSource = header[6];
		mTagDestination = header[7];
		// Only bit 0 is read; the other flag bits are ignored.
		mAckFlag = (header[8] & 0x01) != 0;
		mPayloadLength = (header[9] & 0xFF) | ((header[10] & 0xFF) << 8) | ((header[11] & 0xFF) << 16) | ((header[12] & 0xFF) << 24);
	}

	public byte[] getBytes()
	{
		byte[] header = new byte[HEADER_LENGTH];
		header[0] = (byte)mType;
		header[1] = (byte)(mType >> 8);
		header[2] = (byte)mSType;
		header[3] = (byte)(mSType >> 8);
		header[4] = (byte)mTagID;
		header[5] = (byte)(mTagID >> 8);
		header[6] = mTagSource;
		header[7] = mTagDestination;
		header[8] = (byte)(mAckFlag ? 1 : 0);
		// Writes the length low byte first: 300 (0x12C) gives 0x2C, 0x01, 0x00, 0x00.
		for (int i = 0; i < 4; i++)
		{
			header[9 + i] = (byte)(mPayloadLength >> (8 * i));
		}
		return header;
	}

	public short getType()
	{
		return mType;
	}

	public short getSType()
	{
		return mSType;
	}

	public short getTagID()
	{
		return mTagID;
	}

	public byte getTagSource()
	{
		return mTagSource;
	}

	public byte getTagDestination()
	{
		return mTagDestination;
	}

	public boolean getAckFlag()
	{
		return mAckFlag;
	}

	public int getPayloadLength()
	{
		return mPayloadLength;
	}
}
