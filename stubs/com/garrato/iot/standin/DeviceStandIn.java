package com.garrato.iot.standin;

import com.garrato.iot.comFunction;
import com.garrato.iot.dataStruct;
import com.garrato.iot.packageStruct;
import com.iot.aes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for a Wi-Fi device, and for the relay server, which answers as the device does: a plain
 * program built on the module's own packet code (comFunction) and com.iot.aes.
 * Arguments: dev pid key (16 hex digits each), keytype, then the UDP ports it listens on.
 * It answers scan probes and encrypted commands on each port, and on the smart-config port 28100
 * decodes SSID and password from the packet lengths. It prints a line for each thing it gets.
 */
public class DeviceStandIn {
	private static final int SMNT_PORT = 28100;

	private final String dev;
	private final String pid;
	private final byte keytype;
	private long key0, key1;
	private long token;
	private final Random random = new Random();

	// smart config: the six lengths of the row being read, and the rows read so far by tag
	private final int[] group = new int[6];
	private int groupLen;
	private final Map<Integer, Integer> rows = new HashMap<Integer, Integer>();

	public static void main(String[] args) throws IOException {
		DeviceStandIn device = new DeviceStandIn(args[0].toUpperCase(), args[1].toUpperCase(), args[2], Byte.parseByte(args[3]));
		for (int i = 4; i < args.length; i++) {
			DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[i]));
			new Thread(() -> device.serve(socket)).start();
		}
		System.out.println("ready: dev " + device.dev + " on ports " + String.join(" ", Arrays.copyOfRange(args, 4, args.length)));
	}

	private DeviceStandIn(String dev, String pid, String key, byte keytype) {
		this.dev = dev;
		this.pid = pid;
		this.keytype = keytype;
		key0 = comFunction.StringToHex(key, 0);
		key1 = comFunction.StringToHex(key, 1);
	}

	private void serve(DatagramSocket socket) {
		DatagramPacket received = new DatagramPacket(new byte[2048], 2048);
		while (true) {
			try {
				socket.receive(received);
				if (socket.getLocalPort() == SMNT_PORT) {
					smartConfig(received.getLength());
				} else {
					answer(socket, Arrays.copyOf(received.getData(), received.getLength()), received.getSocketAddress());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void answer(DatagramSocket socket, byte[] data, SocketAddress from) throws IOException {
		packageStruct p = comFunction.get_packet(data);
		if (p == null) {
			return;
		}
		long dev0 = comFunction.StringToHex(dev, 0), dev1 = comFunction.StringToHex(dev, 1);
		byte[] reply;
		if (p.cmd == comFunction.CMD_PID_SCAN) {
			System.out.println("probe from " + from);
			byte[] payload = new byte[17];
			System.arraycopy(comFunction.longToByte(comFunction.StringToHex(pid, 0)), 0, payload, 0, 4);
			System.arraycopy(comFunction.longToByte(comFunction.StringToHex(pid, 1)), 0, payload, 4, 4);
			System.arraycopy(comFunction.longToByte(dev0), 0, payload, 8, 4);
			System.arraycopy(comFunction.longToByte(dev1), 0, payload, 12, 4);
			payload[16] = keytype;
			reply = comFunction.build_packet(dev0, dev1, p.src0, p.src1, comFunction.CMD_PID_SCAN_ACK, p.idx, payload.length, payload);
		} else if (p.cmd == comFunction.CMD_DATA && p.dst0 == dev0 && p.dst1 == dev1) {
			byte[] block = new byte[p.len];
			aes.dec(p.payload, block, p.len, key0, key1);
			dataStruct ds = comFunction.get_Data(block);
			if (ds == null) {
				System.out.println("key error from " + from);
				reply = comFunction.build_packet(dev0, dev1, p.src0, p.src1, comFunction.CMD_DATA_KEY_ERR, p.idx, 0, null);
			} else {
				System.out.println("cmd 0x" + Long.toHexString(ds.cmd) + " from " + from);
				byte[] answer = ds.payload;
				if (ds.cmd == comFunction.CMD_GET_TOKEN) {
					token = random.nextInt() & 0xFFFFFFFFL;
					answer = comFunction.longToByte(token);
				} else if (ds.cmd == 0x2010) {
					key0 = comFunction.byteToLong(ds.payload);
					key1 = comFunction.byteToLong(comFunction.byteTobyte(ds.payload, 4, 4));
				}
				byte[] inner = comFunction.build_Data(token, ds.cmd + 1, answer.length, answer);
				byte[] sealed = new byte[inner.length + 16];
				int len = aes.enc(inner, sealed, inner.length, key0, key1);
				reply = comFunction.build_packet(dev0, dev1, p.src0, p.src1, 0x1001, p.idx, len, sealed);
			}
		} else {
			return;
		}
		socket.send(new DatagramPacket(reply, reply.length, from));
	}

	/**
	 * Each row comes as six lengths, base | (running id mod 4) << 4 | nibble: the tag's high and low
	 * nibbles on base 320, the value's on 384, tag XOR value's on 448. Tags 1 and 2 carry the SSID
	 * and password lengths, 3 on their bytes, 254 and 255 the checksum.
	 */
	private void smartConfig(int length) {
		int base = length >> 6, id = length >> 4 & 3;
		if (groupLen > 0 && (base != 5 + groupLen / 2 || ((group[0] >> 4) + groupLen & 3) != id)) {
			groupLen = 0;
		}
		if (groupLen == 0 && base != 5) {
			return;
		}
		group[groupLen++] = length;
		if (groupLen < 6) {
			return;
		}
		groupLen = 0;
		int tag = nibbles(0), value = nibbles(2);
		if ((tag ^ value) != nibbles(4)) {
			return;
		}
		rows.put(tag, value);
		Integer ssidLen = rows.get(1), pswLen = rows.get(2), sumHigh = rows.get(254), sumLow = rows.get(255);
		if (ssidLen == null || pswLen == null || sumHigh == null || sumLow == null) {
			return;
		}
		byte[] bytes = new byte[ssidLen + pswLen];
		int sum = ssidLen + pswLen;
		for (int i = 0; i < bytes.length; i++) {
			Integer b = rows.get(3 + i);
			if (b == null) {
				return;
			}
			bytes[i] = (byte) (int) b;
			sum += b;
		}
		rows.clear();
		if ((sum & 0xFFFF) == (sumHigh << 8 | sumLow)) {
			System.out.println("smnt ssid=" + new String(bytes, 0, ssidLen, StandardCharsets.UTF_8)
					+ " psw=" + new String(bytes, ssidLen, pswLen, StandardCharsets.UTF_8));
		}
	}

	private int nibbles(int at) {
		return (group[at] & 0xF) << 4 | group[at + 1] & 0xF;
	}
}
