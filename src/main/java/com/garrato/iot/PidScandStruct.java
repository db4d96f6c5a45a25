/*
 * Holds one scan result: address, port, dev and pid hex strings, key type, timeout.
 */
package com.garrato.iot;

public class PidScandStruct
{
	public String ip;
	public int port;
	public String dev;
	public String pid;
	public byte keytype;
	public int timeout = 0;
}
