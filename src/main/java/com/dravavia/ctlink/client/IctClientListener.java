/*
 * Callback set through which ctClient reports received frames, the link going up and down, alive
 * answers, the UDP keep-alive tick and log lines; ctClient calls every method on the main looper.
 */
package com.dravavia.ctlink.client;

import java.util.EventListener;

/**
 * Receives the events of a ctClient. Every call arrives on the main looper.
 */
public interface IctClientListener extends EventListener
{
	public void onDataReceived(ctClientMessage message);
	public void onConnected(String remotehost);
	public void onDisconnected(String remotehost);
	public void onConnectionChange(String connectionevent, String description, Integer statuscode);
	public void onAliveResponse();
	public void onUDPAliveReadyToSend();
	public void onLogMessage(String level, String tag, String message);
}
