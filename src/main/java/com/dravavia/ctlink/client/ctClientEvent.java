/*
 * Event object that carries a header and a payload as byte arrays and a status flag; the
 * constructor keeps the given array references.
 */
package com.dravavia.ctlink.client;

import java.util.EventObject;

public class ctClientEvent extends EventObject 
{
	private static final long serialVersionUID = 1L;
	
	public byte[] header;
	
	public byte[] payload;
	
	public boolean status;
	
	public ctClientEvent(Object source, byte[] header, byte[] payload, boolean status)
	{
        super(source);
        this.header = header;
        this.payload = payload;
        this.status = status;
    }	
}
