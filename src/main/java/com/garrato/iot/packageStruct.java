package com.garrato.iot;

/**
 * Fields of one protocol packet. cmd 0x90 is the scan probe and 0x91 is a device's reply.
 */
public class packageStruct { //协议
	public long   magic;
	public long   dst0;//目的地址0 
	public long   dst1;//目的地址1
	public long   src0;//源地址0
	public long   src1;//源地址1
	public int  idx; //数据包id
	public long   cmd;//命令号
	public int  len;//数据长度
	public byte []  payload; //数据

}
