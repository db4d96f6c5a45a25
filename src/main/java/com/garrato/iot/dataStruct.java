package com.garrato.iot;

/**
 * Decoded get_Data frame: token, command, declared length and payload.
 */
public class dataStruct
{
	public long 	token;
	public long 	cmd;
	public int 		len;
	public byte[] 	payload;
}
