/*
 * Stand-in for the IPWorks UDP port listener (see Udpport).
 */
package ipworks;

import java.util.EventListener;

public interface UdpportEventListener extends EventListener
{
	public void readyToSend(UdpportReadyToSendEvent e);
	public void error(UdpportErrorEvent e);
	public void dataIn(UdpportDataInEvent e);
}
