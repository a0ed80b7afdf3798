/*
 * Stand-in for the IPWorks UDP port component, which can't be had here: a small working
 * replacement over java.net.DatagramSocket with only the members that LogService calls.
 */
package ipworks;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class Udpport
{
	private DatagramSocket socket;
	private String remoteHost = "";
	private int remotePort;
	private final ArrayList<UdpportEventListener> listeners = new ArrayList<UdpportEventListener>();

	/** Kept for the caller; nothing checks it. */
	public void setRuntimeLicense(String license)
	{
	}

	public void addUdpportEventListener(UdpportEventListener listener)
	{
		listeners.add(listener);
	}

	public boolean isActive()
	{
		return socket != null;
	}

	/** Opens a socket on a free local port, or closes it. */
	public void setActive(boolean active) throws IPWorksException
	{
		try
		{
			if (active && socket == null)
			{
				// Nothing here ever receives on this socket, so listeners never get dataIn.
				// IPWorks UDPPort, by contrast, raises DataIn for each datagram that arrives while
				// it is active.
				socket = new DatagramSocket();
				for (UdpportEventListener listener : listeners)
				{
					listener.readyToSend(new UdpportReadyToSendEvent(this));
				}
			}
			else if (!active && socket != null)
			{
				socket.close();
				socket = null;
			}
		}
		catch (IOException e)
		{
			throw new IPWorksException(e.getMessage());
		}
	}

	public void setRemoteHost(String host) throws IPWorksException
	{
		remoteHost = host;
	}

	public void setRemotePort(int port) throws IPWorksException
	{
		remotePort = port;
	}

	/** Sends the bytes as one datagram to the remote host and port. */
	public void send(byte[] data) throws IPWorksException
	{
		if (socket == null)
		{
			throw new IPWorksException("UDP port is not active");
		}
		try
		{
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteHost), remotePort));
		}
		catch (IOException e)
		{
			for (UdpportEventListener listener : listeners)
			{
				listener.error(new UdpportErrorEvent(this));
			}
			throw new IPWorksException(e.getMessage());
		}
	}
}
