/*
 * Stand-in for the ctLink alarm central, which is not rebuilt here: a plain server that lets the
 * app's ctLink client run. It listens on a TCP port and a UDP port on 127.0.0.1, speaks the frames
 * that ctHeader describes, prints every frame it receives and every UDP keep-alive, acks every
 * frame that asks for an ack, answers alive frames, and sends a frame only when its operator says
 * so: by lines on standard input when run by hand, by method calls in tests. It invents no answer
 * of its own.
 *
 * Run by hand (after mvn compile):  java -cp target/classes ctlinkcentral.CtLinkCentral 8888 7777
 * Lines it takes:
 *   send <subtype> <element> ...   elements as b:<byte> s:<short> i:<int> t:<text>
 *   drop                           closes the client's link
 *   stop / accept                  stops or starts accepting clients
 *   quit
 */
package ctlinkcentral;

import com.dravavia.ctlink.client.ctHeader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class CtLinkCentral
{
	public static final short CLIENT_TYPE = 525;
	public static final short ACK_SERVER_TO_CLIENT = 10001;

	/** A frame as received: its header and its elements in order. */
	public static class Frame
	{
		public short type;
		public short subtype;
		public short tagID;
		public byte tagSource;
		public boolean ackRequired;
		public byte crypto;
		public List<Object> elements = new ArrayList<Object>();

		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder("[" + type + "," + subtype + "] tag " + tagID + ":");
			for (Object e : elements)
			{
				s.append(' ').append(e instanceof int[] ? Arrays.toString((int[]) e) : String.valueOf(e));
			}
			return s.toString();
		}
	}

	public final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();
	public final LinkedBlockingQueue<Frame> registrations = new LinkedBlockingQueue<Frame>();
	public final LinkedBlockingQueue<byte[]> keepAlives = new LinkedBlockingQueue<byte[]>();

	private final int tcpPort;
	private final DatagramSocket udp;
	private ServerSocket server;
	private volatile Socket client;
	private volatile boolean closed;

	public CtLinkCentral(int tcpPort, int udpPort) throws IOException
	{
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
		server = new ServerSocket(tcpPort, 5, loopback);
		this.tcpPort = server.getLocalPort();
		thread("udp", this::readUdp);
		startAccepting();
	}

	public int getTcpPort()
	{
		return tcpPort;
	}

	public int getUdpPort()
	{
		return udp.getLocalPort();
	}

	public boolean isConnected()
	{
		return client != null;
	}

	/** Sends a frame of the client type: Byte, Short, Integer and String elements. */
	public void send(int subtype, Object... elements) throws IOException
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0);
		for (int i = 0; i < elements.length; i++)
		{
			int more = i < elements.length - 1 ? 0x80 : 0;
			Object e = elements[i];
			if (e instanceof Byte)
			{
				payload.write(0x01 | more);
				payload.write((Byte) e);
			}
			else if (e instanceof Short)
			{
				payload.write(0x04 | more);
				payload.write((Short) e & 0xFF);
				payload.write(((Short) e >> 8) & 0xFF);
			}
			else if (e instanceof Integer)
			{
				payload.write(0x07 | more);
				for (int b = 0; b < 4; b++)
				{
					payload.write(((Integer) e >> (8 * b)) & 0xFF);
				}
			}
			else
			{
				byte[] text = ((String) e).getBytes(StandardCharsets.ISO_8859_1);
				payload.write(0x0A | more);
				payload.write(text.length);
				payload.write(text, 0, text.length);
			}
		}
		short tag = elements.length > 0 && elements[0] instanceof Short ? (Short) elements[0] : 0;
		write(new ctHeader(CLIENT_TYPE, (short) subtype, tag, (byte) 0, (byte) 1, true, payload.size()), payload.toByteArray());
		System.out.println("SENT " + subtype + " " + Arrays.toString(elements));
	}

	/** Closes the client's link, as a dropped connection. */
	public void dropLink() throws IOException
	{
		Socket s = client;
		client = null;
		if (s != null)
		{
			s.close();
		}
		System.out.println("DROPPED");
	}

	public synchronized void stopAccepting() throws IOException
	{
		server.close();
		System.out.println("NOT ACCEPTING");
	}

	public synchronized void startAccepting() throws IOException
	{
		if (server.isClosed())
		{
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), tcpPort), 5);
		}
		final ServerSocket listening = server;
		thread("accept", () -> accept(listening));
		System.out.println("ACCEPTING on 127.0.0.1:" + tcpPort + ", UDP " + getUdpPort());
	}

	public void close() throws IOException
	{
		closed = true;
		stopAccepting();
		dropLink();
		udp.close();
	}

	private void accept(ServerSocket listening)
	{
		try
		{
			while (!closed)
			{
				final Socket s = listening.accept();
				client = s;
				System.out.println("CONNECTED " + s.getRemoteSocketAddress());
				thread("client", () -> read(s));
			}
		}
		catch (IOException e)
		{
			// the server socket was closed
		}
	}

	private void read(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true)
			{
				byte[] headerBytes = new byte[ctHeader.HEADER_LENGTH];
				in.readFully(headerBytes);
				ctHeader header = new ctHeader();
				header.parseHeader(headerBytes);
				byte[] payload = new byte[header.getPayloadLength()];
				in.readFully(payload);
				Frame f = new Frame();
				f.type = header.getType();
				f.subtype = header.getSType();
				f.tagID = header.getTagID();
				f.tagSource = header.getTagSource();
				f.ackRequired = header.getAckFlag();
				f.crypto = payload.length > 0 ? payload[0] : 0;
				f.elements = decode(payload);
				if (f.type == ctHeader.CONTROL_TYPE && f.subtype == ctHeader.ALIVE_SUBTYPE)
				{
					System.out.println("ALIVE");
					write(new ctHeader(ctHeader.CONTROL_TYPE, ctHeader.ALIVE_RESPONSE_SUBTYPE, (short) 0, (byte) 0, (byte) 0, false, 0), new byte[0]);
					continue;
				}
				if (f.type == ctHeader.CONTROL_TYPE)
				{
					System.out.println("REGISTERED " + f);
					registrations.add(f);
					continue;
				}
				System.out.println("RECEIVED " + f);
				frames.add(f);
				if (f.ackRequired && f.elements.size() > 1)
				{
					send(ACK_SERVER_TO_CLIENT, f.elements.get(0), f.elements.get(1), (short) 0);
				}
			}
		}
		catch (IOException e)
		{
			if (client == s)
			{
				client = null;
			}
			System.out.println("LINK CLOSED");
		}
	}

	private void readUdp()
	{
		byte[] buffer = new byte[512];
		try
		{
			while (true)
			{
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				udp.receive(p);
				byte[] data = Arrays.copyOf(p.getData(), p.getLength());
				System.out.println("UDP KEEP-ALIVE " + Arrays.toString(data));
				keepAlives.add(data);
			}
		}
		catch (IOException e)
		{
			// the socket was closed
		}
	}

	private synchronized void write(ctHeader header, byte[] payload) throws IOException
	{
		Socket s = client;
		if (s == null)
		{
			throw new IOException("no client is connected");
		}
		OutputStream out = s.getOutputStream();
		out.write(header.getBytes());
		out.write(payload);
		out.flush();
	}

	/** Reads the elements that follow the crypto byte; bit 7 of a type byte marks that another follows. */
	static List<Object> decode(byte[] p)
	{
		List<Object> out = new ArrayList<Object>();
		int i = 1;
		boolean more = p.length > 1;
		while (more && i < p.length)
		{
			int type = p[i] & 0x7F;
			more = (p[i] & 0x80) != 0;
			i++;
			switch (type)
			{
				case 0x00:
					out.add(null);
					break;
				case 0x01:
				case 0x02:
					out.add(p[i]);
					i += 1;
					break;
				case 0x04:
				case 0x05:
					out.add((short) ((p[i] & 0xFF) | ((p[i + 1] & 0xFF) << 8)));
					i += 2;
					break;
				case 0x07:
				case 0x08:
					out.add(readInt(p, i));
					i += 4;
					break;
				case 0x09:
				{
					int[] values = new int[p[i] & 0xFF];
					for (int n = 0; n < values.length; n++)
					{
						values[n] = readInt(p, i + 1 + n * 4);
					}
					out.add(values);
					i += 1 + values.length * 4;
					break;
				}
				case 0x0A:
				{
					int len = p[i] & 0xFF;
					out.add(new String(p, i + 1, len, StandardCharsets.ISO_8859_1));
					i += 1 + len;
					break;
				}
				default:
				{
					int len = p[i] & 0xFF;
					int size = type == 0x06 ? 2 : 1;
					out.add(Arrays.copyOfRange(p, i + 1, i + 1 + len * size));
					i += 1 + len * size;
				}
			}
		}
		return out;
	}

	private static int readInt(byte[] p, int i)
	{
		return (p[i] & 0xFF) | ((p[i + 1] & 0xFF) << 8) | ((p[i + 2] & 0xFF) << 16) | ((p[i + 3] & 0xFF) << 24);
	}

	private static void thread(String name, Runnable r)
	{
		Thread t = new Thread(r, "central-" + name);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception
	{
		CtLinkCentral central = new CtLinkCentral(args.length > 0 ? Integer.parseInt(args[0]) : 8888, args.length > 1 ? Integer.parseInt(args[1]) : 7777);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] w = line.trim().split("\\s+");
			try
			{
				if (w[0].equals("send") && w.length > 1)
				{
					Object[] elements = new Object[w.length - 2];
					for (int n = 2; n < w.length; n++)
					{
						String v = w[n].substring(2);
						switch (w[n].charAt(0))
						{
							case 'b': elements[n - 2] = Byte.parseByte(v); break;
							case 's': elements[n - 2] = Short.parseShort(v); break;
							case 'i': elements[n - 2] = Integer.parseInt(v); break;
							default: elements[n - 2] = v;
						}
					}
					central.send(Integer.parseInt(w[1]), elements);
				}
				else if (w[0].equals("drop")) central.dropLink();
				else if (w[0].equals("stop")) central.stopAccepting();
				else if (w[0].equals("accept")) central.startAccepting();
				else if (w[0].equals("quit")) break;
				else System.out.println("? send <subtype> b:|s:|i:|t:<value> ..., drop, stop, accept, quit");
			}
			catch (Exception e)
			{
				System.out.println("ERROR " + e.getMessage());
			}
		}
		central.close();
	}
}
