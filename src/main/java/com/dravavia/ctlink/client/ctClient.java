/*
 * Runs one TCP link to a central as a bound Android service. A link thread connects, writes the
 * registration frame and then reads header-plus-payload frames until the socket fails. One writer
 * thread sends all outgoing bytes in order. Every result is posted to the main looper, where the
 * connected flag, the out list, the tick runnables and all listener calls live. A generation
 * counter rises on each connect attempt and each close, and it tags every posted event so that
 * events of an abandoned socket are dropped.
 */
package com.dravavia.ctlink.client;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ctLink client: keeps a TCP link to the alarm central, sends the queued packets as their
 * ready, remove and retry flags say, hands every received frame to the listeners, sends alive
 * frames and raises the UDP keep-alive tick. Frames are laid out as ctHeader describes. Sockets
 * are read and written on threads of their own; every listener call and every change of the out
 * list happens on the main looper.
 */
public class ctClient extends Service
{
	private static final String	LOG_TAG				= "ctClient";
	/**
	 * All three values are milliseconds: the connect timeout, the pause before a reconnect
	 * attempt, and the period of rQueue.
	 */
	private static final int	CONNECT_TIMEOUT		= 10000;
	private static final int	RECONNECT_PAUSE		= 5000;
	private static final int	QUEUE_INTERVAL		= 100;

	public class ctClientBinder extends Binder
	{
		public ctClient getService()
		{
			return ctClient.this;
		}
	}

	private final IBinder							binder = new ctClientBinder();
	/**
	 * Every loop over listeners works on a toArray copy, so a listener may add or remove listeners
	 * from inside a callback.
	 */
	private final Vector<IctClientListener>			listeners = new Vector<IctClientListener>();
	private final Vector<ctClientMessage>			packetOutList = new Vector<ctClientMessage>();
	private final Handler							handler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so TCP frames and UDP datagrams leave in the order they were handed over,
	 * and socket writes never run on the main looper.
	 */
	private final ExecutorService					writer = Executors.newSingleThreadExecutor();

	private boolean		enableLog;
	private short		clientType;
	private int			ipRemotePort;
	private int			udpRemotePort;
	private int			udpKeepAliveTick;
	private int			serverAliveTick;
	private int			connectRetry;
	/**
	 * Attempts still allowed for the current outage; Connect and every successful link reset it to
	 * connectRetry.
	 */
	private int			connectRetriesLeft;
	/**
	 * Starts as two empty rows because linkUp always reads rows 0 and 1; any array passed to
	 * setRegistration needs at least two rows as well.
	 */
	private int[][]		registration = new int[][] { {}, {} };

	private String		remoteHost = "";
	private String		localIP = "";
	private Socket		socket;
	private boolean		connected;
	/**
	 * linkLost schedules a reconnect only while this is true.
	 */
	private boolean		linkWanted;
	/** Raised by every Connect and Disconnect, so the events of an older socket are dropped. */
	private int			generation;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		// Disconnect first closes the socket and removes the ticks; shutdown then lets writes
		// already queued finish.
		Disconnect();
		writer.shutdown();
		super.onDestroy();
	}

	public void setEnableLog(boolean enable)
	{
		enableLog = enable;
	}

	public void addctClientEventListener(IctClientListener listener)
	{
		listeners.add(listener);
	}

	public void delctClientEventListener(IctClientListener listener)
	{
		listeners.remove(listener);
	}

	public void setClientType(short type)
	{
		clientType = type;
	}

	public void setIP_Remote_Port(int port)
	{
		ipRemotePort = port;
	}

	public void setUDP_Remote_Port(int port)
	{
		udpRemotePort = port;
	}

	/** Seconds between UDP keep-alives while connected; 0 sends none. */
	public void setUDPKeepAliveTick(int seconds)
	{
		udpKeepAliveTick = seconds;
		// The old tick is always removed first, so calling this again never leaves two repeating
		// runnables. The seconds are widened to long before multiplying, so 30 gives 30000 ms.
		// While not connected, only the value is stored, and linkUp applies it on connect.
		handler.removeCallbacks(rUDPKeepAlive);
		if (connected && udpKeepAliveTick > 0)
		{
			handler.postDelayed(rUDPKeepAlive, udpKeepAliveTick * 1000L);
		}
	}

	/** Seconds between alive frames while connected; 0 sends none. */
	public void setctServerAliveTick(int seconds)
	{
		serverAliveTick = seconds;
		// Same pattern as setUDPKeepAliveTick: remove first, then repost only while connected and
		// with a positive period.
		handler.removeCallbacks(rServerAlive);
		if (connected && serverAliveTick > 0)
		{
			handler.postDelayed(rServerAlive, serverAliveTick * 1000L);
		}
	}

	/** How often a failed or dropped link is connected again; -1 without end. */
	public void setConnectRetry(int retry)
	{
		connectRetry = retry;
	}

	/** Row 0 holds the types, row 1 the subtypes, column for column. */
	public void setRegistration(int[][] reg)
	{
		// Kept by reference and read again by linkUp at every connect.
		registration = reg;
	}

	public Vector<ctClientMessage> getPacketOutList()
	{
		// Returns the live list, not a copy; rQueue iterates it on the main looper.
		return packetOutList;
	}

	public String getLocalIP()
	{
		return localIP;
	}

	/** Connects to the address stored under settings_system_ip, 127.0.0.1 when none is. */
	public void Connect()
	{
		Connect(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("settings_system_ip", "127.0.0.1"));
	}

	public void Connect(String address)
	{
		remoteHost = address;
		// linkWanted and a fresh retry budget are set before startConnect, so even a failed first
		// attempt can be retried.
		linkWanted = true;
		connectRetriesLeft = connectRetry;
		// A reconnect still waiting would otherwise start a second link thread.
		handler.removeCallbacks(rReconnect);
		startConnect();
	}

	public void Disconnect()
	{
		linkWanted = false;
		handler.removeCallbacks(rReconnect);
		// closeLink returns true only if the link had been up, so onDisconnected is raised once
		// per established link and never for an unfinished attempt; that attempt is abandoned
		// because closeLink raises generation.
		if (closeLink())
		{
			raiseDisconnected("Disconnect requested");
		}
	}

	/** Frames the message, queues it and starts the timer of the packet at the head. */
	public void sendData(final ctClientMessage message)
	{
		byte[] payload = message.getPayload();
		// The header carries the payload length, and the packet is the 13 header bytes followed by
		// the payload, so a 20-byte payload gives a 33-byte packet.
		ctHeader header = new ctHeader(message.getType(), message.getSType(), message.getTagID(), message.getTagSource(), message.getTagDestination(), message.getAckFlag(), payload.length);
		byte[] packet = new byte[ctHeader.HEADER_LENGTH + payload.length];
		System.arraycopy(header.getBytes(), 0, packet, 0, ctHeader.HEADER_LENGTH);
		System.arraycopy(payload, 0, packet, ctHeader.HEADER_LENGTH, payload.length);
		// Header and packet are stored before the message is posted, so the queue only ever holds
		// complete messages; only the add runs on the main looper, so callers may use any thread.
		message.setHeader(header.getBytes());
		message.setPacket(packet);
		handler.post(new Runnable()
		{
			public void run()
			{
				packetOutList.add(message);
				startHeadTimer();
			}
		});
	}

	/** Sends the bytes as one datagram to the central's host and UDP port. */
	public void sendUDPAlive(final byte[] data)
	{
		// Host and port are read at call time, not when the writer runs; each datagram uses its
		// own DatagramSocket, which is closed in finally even when the send fails.
		final String host = remoteHost;
		final int port = udpRemotePort;
		writer.execute(new Runnable()
		{
			public void run()
			{
				DatagramSocket udp = null;
				try
				{
					udp = new DatagramSocket();
					udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
				}
				catch (IOException e)
				{
					// Uses postLog because log calls listeners, and those calls must happen on the
					// main looper.
					postLog("ERROR", "UDP keep-alive not sent: " + e.getMessage());
				}
				finally
				{
					if (udp != null)
					{
						udp.close();
					}
				}
			}
		});
	}

	private void startConnect()
	{
		// The new generation is taken before the thread starts, so any older link thread now fails
		// its generation checks; host and port are copied so later setters do not change this
		// attempt.
		final int gen = ++generation;
		final String host = remoteHost;
		final int port = ipRemotePort;
		log("DEBUG", "Connecting to " + host + ":" + port);
		new Thread(new Runnable()
		{
			public void run()
			{
				Socket s = new Socket();
				try
				{
					// connect blocks for up to CONNECT_TIMEOUT. A timeout or a refusal arrives as
					// IOException and goes to linkLost the same way as a dropped link.
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
					s.setTcpNoDelay(true);
					DataInputStream in = new DataInputStream(s.getInputStream());
					// false means a newer Connect or a Disconnect superseded this attempt while it
					// was connecting; linkUp has already closed the socket.
					if (!linkUp(gen, s))
					{
						return;
					}
					// The loop ends only by an exception: readFully throws EOFException when the
					// central closes the link, and a socket closed by closeLink makes the blocked
					// read throw as well.
					while (true)
					{
						byte[] headerBytes = new byte[ctHeader.HEADER_LENGTH];
						in.readFully(headerBytes);
						ctHeader header = new ctHeader();
						header.parseHeader(headerBytes);
						// The payload size comes from the header just read, so each frame is
						// consumed whole before the next header is read.
						byte[] payload = new byte[header.getPayloadLength()];
						in.readFully(payload);
						received(gen, header, headerBytes, payload);
					}
				}
				catch (IOException e)
				{
					// Closed here as well, because a socket that failed before linkUp stored it is
					// unknown to closeLink.
					try
					{
						s.close();
					}
					catch (IOException e1)
					{
					}
					linkLost(gen, e.getMessage());
				}
			}
		}, "ctClient-link").start();
	}

	/** Runs on the link thread once connected: registers the client, then raises onConnected. */
	private boolean linkUp(final int gen, final Socket s) throws IOException
	{
		// The lock makes the generation check and the store of socket one step against closeLink,
		// which raises generation and closes socket under the same lock. Without the lock, a
		// Disconnect could fall between the check and the store and leave an open socket behind.
		synchronized (this)
		{
			if (gen != generation)
			{
				s.close();
				return false;
			}
			socket = s;
			localIP = s.getLocalAddress().getHostAddress();
		}
		// The registration goes out directly on this thread, before the connected state is posted.
		// It is therefore always the first frame on the link, ahead of anything rQueue or
		// rServerAlive write. Its payload holds one element with clientType, then one element per
		// registration row.
		ctClientMessage reg = new ctClientMessage();
		ctClientMessage.Element<Short> type = reg.new Element<Short>();
		type.Type = 4;
		type.Data.add(clientType);
		reg.addItem(type);
		for (int row = 0; row < 2; row++)
		{
			ctClientMessage.Element<int[]> column = reg.new Element<int[]>();
			column.Type = 9;
			column.Data.add(registration[row]);
			reg.addItem(column);
		}
		byte[] payload = reg.getPayload();
		OutputStream out = s.getOutputStream();
		out.write(new ctHeader(ctHeader.CONTROL_TYPE, ctHeader.REGISTRATION_SUBTYPE, (short)0, (byte)0, (byte)0, false, payload.length).getBytes());
		out.write(payload);
		out.flush();
		handler.post(new Runnable()
		{
			public void run()
			{
				// Checked again because a Disconnect may have run between the write and this post.
				if (gen != generation)
				{
					return;
				}
				connected = true;
				connectRetriesLeft = connectRetry;
				log("DEBUG", "Connected to " + remoteHost);
				// Calling the setters with their own values restarts both ticks now that connected
				// is true.
				setUDPKeepAliveTick(udpKeepAliveTick);
				setctServerAliveTick(serverAliveTick);
				// Packets queued while offline have waited in packetOutList; they go out on the
				// first run if their ready flag is set.
				handler.post(rQueue);
				for (IctClientListener l : listeners.toArray(new IctClientListener[0]))
				{
					// onConnectionChange gets status 0 here and status 1 in raiseDisconnected.
					l.onConnectionChange("CONNECTED", remoteHost, 0);
					l.onConnected(remoteHost);
				}
			}
		});
		return true;
	}

	private void received(final int gen, final ctHeader header, final byte[] headerBytes, final byte[] payload)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if (gen != generation)
				{
					return;
				}
				// Control frames end here. An alive answer raises onAliveResponse; any other
				// control subtype is dropped and never reaches onDataReceived.
				if (header.getType() == ctHeader.CONTROL_TYPE)
				{
					if (header.getSType() == ctHeader.ALIVE_RESPONSE_SUBTYPE)
					{
						for (IctClientListener l : listeners.toArray(new IctClientListener[0]))
						{
							l.onAliveResponse();
						}
					}
					return;
				}
				// Every other frame becomes a new ctClientMessage with the raw header, the payload
				// and the parsed fields; all listeners receive the same instance.
				ctClientMessage message = new ctClientMessage();
				message.setHeader(headerBytes);
				message.setPayload(payload);
				message.setType(header.getType());
				message.setSType(header.getSType());
				message.setTagID(header.getTagID());
				message.setTagSource(header.getTagSource());
				message.setTagDestination(header.getTagDestination());
				message.setAckFlag(header.getAckFlag());
				log("DEBUG", "Frame [" + header.getType() + "," + header.getSType() + "] received");
				for (IctClientListener l : listeners.toArray(new IctClientListener[0]))
				{
					l.onDataReceived(message);
				}
			}
		});
	}

	private void linkLost(final int gen, final String reason)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// Drops reports of a link that has already been replaced, such as the read failure
				// caused by Disconnect closing the socket.
				if (gen != generation)
				{
					return;
				}
				if (closeLink())
				{
					raiseDisconnected(reason);
				}
				// connectRetry -1 retries without end and never counts down; otherwise each retry
				// spends one. With connectRetry 2: fail, 1 left, retry; fail, 0 left, retry; fail,
				// no retry, so three attempts in all. With 0 there is never a retry.
				if (linkWanted && (connectRetry == -1 || connectRetriesLeft > 0))
				{
					if (connectRetriesLeft > 0)
					{
						connectRetriesLeft--;
					}
					handler.postDelayed(rReconnect, RECONNECT_PAUSE);
				}
			}
		});
	}

	/** Closes the socket and stops the ticks; true when the link was up. */
	private boolean closeLink()
	{
		// Must run on the main looper, because it clears connected and removes the tick runnables;
		// rQueue, rServerAlive and rUDPKeepAlive all stop here.
		boolean wasConnected = connected;
		connected = false;
		handler.removeCallbacks(rQueue);
		handler.removeCallbacks(rServerAlive);
		handler.removeCallbacks(rUDPKeepAlive);
		synchronized (this)
		{
			// Raising generation makes every event from the old socket's threads fail its check,
			// whether already posted or still to come.
			generation++;
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
				}
				socket = null;
			}
		}
		return wasConnected;
	}

	private void raiseDisconnected(String reason)
	{
		log("DEBUG", "Disconnected from " + remoteHost + ": " + reason);
		for (IctClientListener l : listeners.toArray(new IctClientListener[0]))
		{
			l.onConnectionChange("DISCONNECTED", reason, 1);
			l.onDisconnected(remoteHost);
		}
	}

	private void write(final byte[] frame)
	{
		// socket and generation are captured on the main looper, so a later failure names the link
		// this frame was meant for; with no socket the frame is not sent.
		final Socket s = socket;
		final int gen = generation;
		if (s == null)
		{
			return;
		}
		writer.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					OutputStream out = s.getOutputStream();
					out.write(frame);
					out.flush();
				}
				catch (IOException e)
				{
					// Write failures take the same path as read failures; the stale generation
					// makes linkLost ignore them once the link is replaced.
					linkLost(gen, e.getMessage());
				}
			}
		});
	}

	private void startHeadTimer()
	{
		// Only the packet at the head has its timer started here, and not again while
		// getTimerActive is true; an empty list does nothing.
		if (!packetOutList.isEmpty() && !packetOutList.get(0).getTimerActive())
		{
			packetOutList.get(0).startTimer();
		}
	}

	/** Sends every packet whose ready flag is set and drops those that are to be removed. */
	private final Runnable rQueue = new Runnable()
	{
		public void run()
		{
			for (Iterator<ctClientMessage> it = packetOutList.iterator(); it.hasNext();)
			{
				ctClientMessage message = it.next();
				// Each set ready flag sends the packet once and is then cleared. A packet without
				// the remove flag stays in the list and is sent again only when its ready flag is
				// set again.
				if (message.getPacketReadyFlag())
				{
					message.setPacketReadyFlag(false);
					write(message.getPacket());
					log("DEBUG", "Packet [" + message.getType() + "," + message.getSType() + "] with tag ID " + message.getTagID() + " sent");
					if (message.getRemoveFlag())
					{
						// Its timer is stopped first, then it is removed through the iterator so
						// the loop stays valid.
						message.stopTimer();
						it.remove();
					}
				}
			}
			// After removals, the new head gets its timer started. The runnable then reposts
			// itself, and only closeLink's removeCallbacks ends the cycle.
			startHeadTimer();
			handler.postDelayed(rQueue, QUEUE_INTERVAL);
		}
	};

	private final Runnable rServerAlive = new Runnable()
	{
		public void run()
		{
			// An alive request is a bare 13-byte header with payload length 0; its answer shows up
			// in received as onAliveResponse.
			write(new ctHeader(ctHeader.CONTROL_TYPE, ctHeader.ALIVE_SUBTYPE, (short)0, (byte)0, (byte)0, false, 0).getBytes());
			handler.postDelayed(rServerAlive, serverAliveTick * 1000L);
		}
	};

	private final Runnable rUDPKeepAlive = new Runnable()
	{
		public void run()
		{
			// Sends nothing itself; it only tells listeners that the keep-alive is due.
			for (IctClientListener l : listeners.toArray(new IctClientListener[0]))
			{
				l.onUDPAliveReadyToSend();
			}
			handler.postDelayed(rUDPKeepAlive, udpKeepAliveTick * 1000L);
		}
	};

	private final Runnable rReconnect = new Runnable()
	{
		public void run()
		{
			// Does not reset connectRetriesLeft, so retries keep counting down until a link
			// succeeds.
			startConnect();
		}
	};

	/**
	 * For use off the main looper: log calls listeners, so it is posted there.
	 */
	private void postLog(final String level, final String message)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				log(level, message);
			}
		});
	}

	private void log(String level, String message)
	{
		// Silent unless setEnableLog(true) was called; every line carries LOG_TAG.
		if (enableLog)
		{
			for (IctClientListener l : listeners.toArray(new IctClientListener[0]))
			{
				l.onLogMessage(level, LOG_TAG, message);
			}
		}
	}
}
