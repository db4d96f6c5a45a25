/*
 * Broadcasts one fixed scan packet over UDP to port 27100 and collects the devices that answer,
 * reporting changes to registered Android Handlers. The constructor builds the packet and starts
 * two endless threads on one socket: the sender broadcasts every broad_speed ms and then ages each
 * known device, and the receiver parses CMD_PID_SCAN_ACK replies and feeds them to updataList_Rec
 * and updataList_scb. devList drives online, update and offline messages, scbList drives scan
 * callbacks, and every message carries the PidScandStruct held in the list as its obj.
 */
package com.garrato.iot;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * 模块扫描器，自发现协议的实现，向27100端口广播
 */
public class devScand {
	public final static int eDev_onLan = 100; // 上线消息,主动推送
	public final static int eDev_outlan = 101; // 离线消息,主动推送
	public final static int eDev_updata = 102; // dev信息更新消息,主动推送
	public final static int eDev_scandCB = 103; // 扫描回调信息

	private DatagramSocket socket_scan; // 扫描器用的socket()
	private int broad_speed; // 扫描器广播速度，数字越大扫描间隔越大
	private InetAddress scandAddress_sen;
	private DatagramPacket scandPackage_sen;
	private byte[] sendData_sen; // 打包babckage用的bayt[]
	private Message msg;
	private byte[] rec_data;
	private DatagramPacket RecPackage;
	private byte[] recbyte;
	private ArrayList<Handler> cbList; // 用于应用程序注册回调

	private Thread tScand_sen;
	private Thread tScand_rec;
	/**
	 * eState_Run or eState_Pause of comFunction. Pause and Wake only switch between these two
	 * values.
	 */
	private volatile int scand_flag; // 控制扫描器暂停用旗标，1为running

	/**
	 * Read and changed by updataList_Rec and updataList_Send, which are synchronized on this
	 * scanner because they run on the receive and send threads.
	 */
	public ArrayList<PidScandStruct> devList; // 用来保存发现设备的链表

	public void starScand() { // 扫描器开始扫描
		// Dropping earlier results makes every device that answers afterwards count as new in
		// updataList_scb, so it is reported again.
		scbList.clear();
	}

	public void stopScand() { // 扫描器结束扫描
	}

	public ArrayList<PidScandStruct> scbList;

	public devScand() { // 创建扫描器
		try {
			// Replies sent back to this socket's local port arrive on the same socket, where the
			// receive thread reads them.
			socket_scan = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		broad_speed = 2000; // 扫描间隔，ms
		try {
			// The target can be set through the iot.scanAddress system property; otherwise the
			// limited broadcast address is used.
			scandAddress_sen = InetAddress.getByName(System.getProperty("iot.scanAddress", "255.255.255.255"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		sendData_sen = comFunction.build_packet(0L, 0L, 0L, 0L, comFunction.CMD_PID_SCAN, 0, 0, null);
		scandPackage_sen = new DatagramPacket(sendData_sen,
				sendData_sen.length, scandAddress_sen, 27100);
        msg = new Message();
        rec_data = new byte[1024];
        RecPackage = new DatagramPacket(rec_data, rec_data.length);
        recbyte = new byte[1024];
		cbList = new ArrayList<Handler>();
		devList = new ArrayList<PidScandStruct>();
		scbList = new ArrayList<PidScandStruct>();
		scand_flag = comFunction.eState_Run;
		// Both loops start here and have no exit condition, so each scanner keeps its two threads
		// and socket running.
		tScand_sen = new Thread(rScand_sen);
		tScand_sen.start();
		tScand_rec = new Thread(rScand_rec);
		tScand_rec.start();
	}
	
	/**
	 * Milliseconds between broadcasts; the sender reads it at each sleep, so a change applies from
	 * the next cycle, and it must not be negative because it goes to Thread.sleep.
	 */
	public void setSpeed(int speed) {
		broad_speed = speed;
	}

	public void Pause() { // 扫描器载暂停状态
		if(scand_flag == comFunction.eState_Run){
			scand_flag = comFunction.eState_Pause;
		}
	}
	
	public void Wake() {
		if(scand_flag == comFunction.eState_Pause){
			scand_flag = comFunction.eState_Run;
		}
	}

	public void addCallBack(Handler f_cb) {
		cbList.add(f_cb);
	}

	public void delCallBack(Handler f_cb) {
		cbList.remove(f_cb);
	}

	/**
	 * scb_flag is 0 for an unseen device, 1 for a known one with nothing to report, and 2 when a
	 * stored keytype of 1 is answered with 0. A device first answering with keytype 1 is reported
	 * as new, reported again when it answers with 0, then stays silent; a change from 0 back to 1
	 * is neither stored nor reported.
	 */
	private void updataList_scb(PidScandStruct mPs) { // 更新扫描回调列表，新设备或keytype由1变为0时通知
		PidScandStruct scb_dev = null;
		int scb_flag = 0;
		for (int i = 0; i < scbList.size(); i++) {
			scb_dev = scbList.get(i);
			if (!scb_dev.dev.equals(mPs.dev)) { // 不是该设备,继续查找
				continue;
			}
			scb_flag = 1;
			if (scb_dev.keytype == 1) { // keytype由1变为0时需要回调
				if (mPs.keytype == 0) {
					scb_dev.keytype = mPs.keytype;
					scb_flag = 2;
				}
			}
			break;
		}
		if (scb_flag == 0) { // 没找到
			scb_dev = mPs;
			scbList.add(mPs);
		}

		if (scb_flag == 0 || scb_flag == 2) { // 有新消息则打包发送
			for (int i = 0; i < cbList.size(); i++) { // 防止上下文发生变化广播一下
				msg = cbList.get(i).obtainMessage();
				msg.what = eDev_scandCB;
				msg.obj = scb_dev;
				msg.sendToTarget();
			}
		}
	}

	/**
	 * flag 0 adds the device and sends eDev_onLan; flag 2, set by a change of pid, keytype, ip or
	 * port or by a timeout of 3 or more, sends eDev_updata. The list entry itself is sent and
	 * later updated in place, so receivers see that same object change.
	 */
	private synchronized void updataList_Rec(PidScandStruct mPs) { // 用新接收的消息更新设备列表，新加的发上线通知，信息有变化或重新上线的发更新通知
		PidScandStruct dev = null;
		int flag = 0;
		for (int i = 0; i < devList.size(); i++) {
			dev = devList.get(i);
			if (!dev.dev.equals(mPs.dev)) { // 不是该设备,继续查找
				continue;
			}
			flag = 1;
			if (!dev.pid.equals(mPs.pid)) {
				dev.pid = mPs.pid;
				flag = 2;
			}
			if (dev.keytype != mPs.keytype) {
				dev.keytype = mPs.keytype;
				flag = 2;
			}
			if (!dev.ip.equals(mPs.ip)) {
				dev.ip = mPs.ip;
				flag = 2;
			}
			if (dev.port != mPs.port) {
				dev.port = mPs.port;
				flag = 2;
			}
			if (dev.timeout >= 3) {
				flag = 2;
			}
			dev.timeout = 0;
			break;
		}
		if (flag == 0) { // 没找到
			dev = mPs;
			devList.add(mPs);
		}
		if (flag == 0) { // 成功插入消息
			for (int i = 0; i < cbList.size(); i++) { // 防止上下文发生变化广播一下
				msg = cbList.get(i).obtainMessage();
				msg.what = eDev_onLan;
				msg.obj = dev;
				msg.sendToTarget();
			}
		} else if (flag == 2) { // 设备信息有变化
			for (int i = 0; i < cbList.size(); i++) { // 防止上下文发生变化广播一下
				msg = cbList.get(i).obtainMessage();
				msg.what = eDev_updata;
				msg.obj = dev;
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * After a reply timeout is 0; the next three broadcasts raise it to 1, 2 and 3, and the fourth
	 * sends eDev_outlan once and parks it at 4, which later rounds skip until a reply resets it.
	 */
	private synchronized void updataList_Send() { // 每次广播时累加未响应次数，达到3次时发出离线通知
		PidScandStruct dev;
		for (int i = 0; i < devList.size(); i++) {
			dev = devList.get(i);
			if (dev.timeout > 3) {
				continue;
			}
			if (dev.timeout == 3) {
				dev.timeout++; // 确保只广播一次
				if (cbList.size() > 0) { // 防止上下文发生变化广播一下
					for (int j = 0; j < cbList.size(); j++) {
						Message msg = cbList.get(j).obtainMessage(); // 发送线程自己的消息
						msg.what = eDev_outlan;
						msg.obj = dev;
						msg.sendToTarget();
					}
				}
				continue;
			}
			if (dev.timeout >= 0 && dev.timeout < 3) {
				dev.timeout++;
			}
		}
	}
	public PidScandStruct checkList(String m_dev){
		PidScandStruct dev;
		for (int i = 0; i < devList.size(); i++) {
			dev = devList.get(i);
			if (dev.dev.equals(m_dev.toUpperCase())) {
				return dev;
			}
		}
		return null;
	}

	private Runnable rScand_sen = new Runnable() {

		@Override
		public void run() {
			boolean run_flag = true;
			while (run_flag) {
				try {
					// Aging follows a successful send only, so devices are not counted as missing
					// while paused or when sending throws.
					if(scand_flag == comFunction.eState_Run){
						socket_scan.send(scandPackage_sen);
						updataList_Send(); // 更新设备离线计时
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(broad_speed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Runnable rScand_rec = new Runnable() {

		@Override
		public void run() {
			boolean run_flag = true;
			while (run_flag) {
				try {
					socket_scan.receive(RecPackage);
					System.arraycopy(RecPackage.getData(),
							RecPackage.getOffset(), recbyte, 0,
							RecPackage.getLength());
					packageStruct pStruct = comFunction.get_packet(recbyte);
					if (pStruct != null) {
						if (pStruct.cmd == comFunction.CMD_PID_SCAN_ACK) {
							PidScandStruct pidStruct = comFunction.get_PidStruct(pStruct.payload);
							if (pidStruct != null) {
								// Address and port are taken from the datagram's sender rather
								// than from the payload.
								pidStruct.ip = RecPackage.getAddress()
										.getHostAddress();
								pidStruct.port = RecPackage.getPort();
								updataList_Rec(pidStruct); //检查设备列表中设备存在项
								updataList_scb(pidStruct); //配置模块时调用回调函数
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
