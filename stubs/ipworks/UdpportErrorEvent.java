/*
 * Stand-in for an IPWorks UDP port event (see Udpport).
 */
package ipworks;

import java.util.EventObject;

public class UdpportErrorEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no error code or description, unlike the IPWorks Error event.
	 */
	public UdpportErrorEvent(Object source)
	{
		super(source);
	}
}
