/*
 * Encodes and decodes the device protocol's binary frames, writing every integer little-endian.
 * build_packet and get_packet handle a 28-byte header (magic, destination and source ids as two
 * 32-bit words each, command, index, length) followed by a payload. build_Data and get_Data handle
 * a 10-byte token, command and length header. get_PidStruct turns a scan reply into pid and dev
 * hex strings. The hex helpers print the most significant byte first, so a text id reads in the
 * reverse order of its wire bytes.
 */
package com.garrato.iot;

import org.json.JSONArray;
import org.json.JSONException;

public class comFunction
{
	/**
	 * get_packet compares only the low 32 bits of this value with the first header word.
	 */
	public static final long MAGIC 			= -2064274028L;

	/**
	 * Each reply code is its request code plus one (0x90 to 0x91, 0x2030 to 0x2031); devInfo's
	 * control handler relies on this rule to spot success.
	 */
	public static final long CMD_PID_SCAN 		= 0x00000090;
	public static final long CMD_PID_SCAN_ACK 	= 0x00000091;
	public static final long CMD_DATA 			= 0x00001000;
	public static final long CMD_DATA_KEY_ERR 	= 0x00001002;
	public static final long CMD_GET_TOKEN 		= 0x00002030;
	public static final long CMD_GET_TOKEN_ACK 	= 0x00002031;

	/**
	 * Values for devConfig's sender flag.
	 */
	public static final int  eState_Null  = 0;
	public static final int  eState_Run   = 1;
	public static final int  eState_Pause = 2;
	public static final int  eState_Stop  = 3;

	/**
	 * Keeps only the low 32 bits, least significant byte first; for example, 0x00001000 becomes
	 * {0x00, 0x10, 0x00, 0x00}.
	 */
	public static byte[] longToByte(long number)
	{
		long temp = number;
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) (temp & 0xff);//将最低位保存在最低位
			temp = temp >> 8; // 向右移8位
		}
		return b;
	}
	
	/**
	 * Keeps only the low 16 bits, least significant byte first, so 0x1234 becomes {0x34, 0x12}.
	 */
	public static byte[] intToByte(int number)
	{  
		int temp = number;
		byte[] b = new byte[2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) (temp & 0xff);
			temp = temp >> 8; // 向右移8位
		}
		return b;  
	}
	
	/**
	 * Reads b[0..3] as an unsigned little-endian value in 0..0xFFFFFFFF; it needs at least 4
	 * bytes.
	 */
	public static long byteToLong(byte[] b)
	{
		long s0 = b[0] & 0xff;// 最低位
		long s1 = b[1] & 0xff;
		long s2 = b[2] & 0xff;
		long s3 = b[3] & 0xff;
		s3 <<= 24;
		s2 <<= 16;
		s1 <<= 8;
		long s = s0 | s1 | s2 | s3;
		
		return s & 0xFFFFFFFFl;
	}
	
	/**
	 * Reads b[0..1] as an unsigned value in 0..65535.
	 */
	public static int byteToInt(byte[] b)
	{
		int s0 = b[0] & 0xff;// 最低位
		int s1 = b[1] & 0xff;
		s1 <<= 8;
		int s = s0 | s1;
		
		return s & 0xFFFF;
	}

	/**
	 * Always returns two uppercase digits: 0x0A gives "0A".
	 */
	public static String OnebyteTo2Hex(byte b)
	{
        String stmp = Integer.toHexString(b & 0xFF);
        if (stmp.length() == 1) {
            stmp = '0' + stmp;
        }
		
		return stmp.toUpperCase();
	}
	
	
	/**
	 * Prints the low 32 bits as 8 hex digits, most significant first: 0x1234ABCD gives "1234ABCD".
	 */
	public static String LongTo4Hex(long b)
	{
		String ret = "";
		
		byte h1 = (byte)((b >> 24) & 0xFFl);
		byte h2 = (byte)((b >> 16) & 0xFFl);
		byte h3 = (byte)((b >>  8) & 0xFFl);
		byte h4 = (byte)((b >>  0) & 0xFFl);
		
		ret = ret + OnebyteTo2Hex(h1);
		ret = ret + OnebyteTo2Hex(h2);
		ret = ret + OnebyteTo2Hex(h3);
		ret = ret + OnebyteTo2Hex(h4);
		
		return ret;
	}
	
	
	/**
	 * Prints the low 16 bits as 4 hex digits.
	 */
	public static String IntTo2Hex(long b)
	{
		String ret = "";
		
		byte h3 = (byte)((b >>  8) & 0xFFl);
		byte h4 = (byte)((b >>  0) & 0xFFl);
		
		ret = ret + OnebyteTo2Hex(h3);
		ret = ret + OnebyteTo2Hex(h4);
		
		return ret;
	}
	
	
	/**
	 * Splits a 16-digit hex id into two 32-bit halves: flag 0 parses characters 0..7 and any other
	 * flag parses 8..15, so "0011223344556677" with flag 0 gives 0x00112233. A shorter string
	 * throws from substring.
	 */
	public static long StringToHex(String str,int flag)
	{
		long ret = 0;
		
		if(flag == 0)//high
		{
			String tmp = str.substring(0,8);
			ret = Long.parseLong(tmp,16);
		}else//low
		{
			String tmp = str.substring(8,16);
			ret = Long.parseLong(tmp,16);
		}
		
		return ret;
	}
	

	/**
	 * dst words are written before src words even though src comes first in the arguments;
	 * get_packet reads them back in the same dst-then-src order.
	 */
	public static byte [] build_packet(long src0,long src1,long dst0,long dst1,long cmd,int idx,int len,byte[] parm)
	{
		byte[] ret;
		
		byte m_magic[] = longToByte(MAGIC 	);
		byte m_dst0[]  = longToByte(dst0  	);
		byte m_dst1[]  = longToByte(dst1  	);
		byte m_src0[]  = longToByte(src0  	);
		byte m_src1[]  = longToByte(src1  	);
		byte m_cmd[]   = longToByte(cmd 	);
		byte m_idx[]   = intToByte(idx 		);
		byte m_len[]   = intToByte(len 		);

		int i,j=0,parm_len=0;
		// The payload part of the frame takes exactly len bytes, not parm.length.
		if(parm != null)  parm_len = len;
		ret = new byte[m_magic.length+m_dst0.length+m_dst1.length+m_src0.length+m_src1.length+m_cmd.length+m_idx.length+m_len.length+parm_len];
		
		for (i = 0;i < m_magic.length;i++ ,j++)
			ret[j] = m_magic[i];
		
		for (i = 0;i < m_dst0.length;i++ ,j++)
			ret[j] = m_dst0[i];
		for (i = 0;i < m_dst1.length;i++ ,j++)
			ret[j] = m_dst1[i];
		
		for (i = 0;i < m_src0.length;i++ ,j++)
			ret[j] = m_src0[i];
		for (i = 0;i < m_src1.length;i++ ,j++)
			ret[j] = m_src1[i];
		
		for (i = 0;i < m_cmd.length;i++ ,j++)
			ret[j] = m_cmd[i];
		
		for (i = 0;i < m_idx.length;i++ ,j++)
			ret[j] = m_idx[i];
		
		for (i = 0;i < m_len.length;i++ ,j++)
			ret[j] = m_len[i];
		
		for (i = 0;i < len;i++ ,j++)
			ret[j] = parm[i];
		
		return ret;
	}
	
	/**
	 * The payload is every byte after the 28-byte header; the header's len field is stored but
	 * never used to bound it.
	 */
	public static packageStruct get_packet(byte[] data)
	{
		packageStruct ret;
		
		// 4 magic bytes, five 4-byte words and two 2-byte fields add up to 28.
		if(data.length < 4+5*4+2+2)  return null;
		
		ret = new packageStruct();
		
		int offset = 0;
		
		/*获取 Magic*/
		ret.magic = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		
		/*判断是否为正确包*/
		if((int)ret.magic != (int)MAGIC) return null;
		
		ret.dst0  = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		ret.dst1  = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		
		ret.src0  = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		ret.src1  = byteToLong(byteTobyte(data,offset,4));
		offset += 4;

		ret.cmd = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		ret.idx = byteToInt(byteTobyte(data,offset,2));
		offset += 2;
		ret.len = byteToInt(byteTobyte(data,offset,2));
		offset += 2;
		
		ret.payload = byteTobyte(data,offset,data.length-offset);
		
		return ret;
	}


	/**
	 * Expects 8 pid bytes, 8 dev bytes and one key-type byte, 21 in all; ip and port stay unset
	 * here.
	 */
	public static PidScandStruct get_PidStruct(byte[] data)
	{
		PidScandStruct ret;
		
		if(data.length < 16+5)  return null;
		
		ret = new PidScandStruct();
		
		int offset = 0;
		
		/*获取 PID*/
		long pid0 = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		long pid1 = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		
		long dev0 = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		long dev1 = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		
		// Each 4-byte word is decoded and then printed in big-endian order, so wire bytes 78 56 34
		// 12 become "12345678".
		ret.pid = LongTo4Hex(pid0);
		ret.pid += LongTo4Hex(pid1);

		ret.dev = LongTo4Hex(dev0);
		ret.dev += LongTo4Hex(dev1);

		// Only the low nibble of the key-type byte is kept.
		ret.keytype = (byte)(data[offset++] & 0xf);

		return ret;
	}


	/**
	 * Unlike build_packet, this sizes the payload from parm.length, so len only fills the header
	 * field.
	 */
	public static byte [] build_Data(long token,long cmd,int len,byte[] parm)
	{
		byte[] ret;
		
		byte m_token[] = longToByte(token);
		byte m_cmd[]   = longToByte(cmd);
		byte m_len[]   = intToByte(len);

		int i,j=0,parm_len=0;
		if(parm != null)  parm_len = parm.length;
		ret = new byte[m_token.length+m_cmd.length+m_len.length+parm_len];
		
		for (i = 0;i < m_token.length;i++ ,j++)
			ret[j] = m_token[i];
		for (i = 0;i < m_cmd.length;i++ ,j++)
			ret[j] = m_cmd[i];
		for (i = 0;i < m_len.length;i++ ,j++)
			ret[j] = m_len[i];
		for (i = 0;i < parm_len;i++ ,j++)
			ret[j] = parm[i];
		
		return ret;
	}
	

	/**
	 * The declared length must fit in the bytes that follow, or null is returned; any bytes after
	 * it are ignored.
	 */
	public static dataStruct get_Data(byte[] data)
	{
		dataStruct ret;
		
		if(data.length < 8+2)  return null;
		
		ret = new dataStruct();
		
		int offset = 0;
		
		/*获取 Token*/
		ret.token = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		ret.cmd   = byteToLong(byteTobyte(data,offset,4));
		offset += 4;
		
		ret.len = byteToInt(byteTobyte(data,offset,2));
		offset += 2;
		
		if(ret.len > data.length - offset)  return null;
		
		ret.payload = byteTobyte(data,offset,ret.len);
		
		return ret;
	}


	/**
	 * Each element is cut to its low 8 bits, so 255 becomes -1 and 256 becomes 0. An element that
	 * getInt rejects is left at 0 after its stack trace is printed.
	 */
	public static byte[] jArryToByte(JSONArray ja)
	{
		byte[] ret = null;
		
		if(ja == null) return null;
		
		ret = new byte[ja.length()];
		
		for (int i = 0;i < ja.length();i++ )
		{
			try
			{
				ret[i] = (byte)ja.getInt(i);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Copies b[offset..offset+len-1]; a range that runs past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] byteTobyte(byte[] b,int offset ,int len)
	{
		byte []ret = new byte[len];
		
		for (int i = 0;i < len;i++)
			ret[i] = b[i+offset];
		
		return ret;
	}
}
