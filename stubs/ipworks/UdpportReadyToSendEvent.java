/*
 * Stand-in for an IPWorks UDP port event (see Udpport).
 */
package ipworks;

import java.util.EventObject;

public class UdpportReadyToSendEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public UdpportReadyToSendEvent(Object source)
	{
		super(source);
	}
}
