/*
 * Singleton that turns page-layer commands into work on one scanner, one configurator and a list
 * of per-device connections. init runs once and only creates the list, configurator and scanner
 * when an appID is given; it also starts resolving the remote host in the background and registers
 * hRecvScand for scanner messages. hRecvScand keeps each entry's local address current and
 * forwards scan results to the context saved by starScand. open finds or adds an entry whose
 * openID is its index in devList, control uses that index, and entries are never removed, so
 * indices stay valid.
 */
package com.garrato.iot;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  网关模块，接受页面层发送过来的命令以及消息回调
 * 维护一个设备链表
 */

public class iotModle {
	private static final String IOT_TAG = "IOT";
	private UZModuleContext moduleContext_scb = null;

	/**
	 * Made with the no-argument constructor while the singleton is created, so messages are
	 * handled on the Looper of the thread that first calls getInstance.
	 */
	Handler hRecvScand = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case devScand.eDev_updata:
			case devScand.eDev_onLan: { // 设备上线或信息更新
				PidScandStruct mp = (PidScandStruct) msg.obj;
				devInfo dev;
				Log.i(IOT_TAG, "on=" + mp.dev);
				int flag = 1;
				for (int i = 0; i < devList.size(); i++) {
					dev = devList.get(i);
					if (dev.dev.equals(mp.dev)) {
						dev.localIP = mp.ip;
						dev.localPORT = mp.port;
						flag = 0;
						break;
					}
				}
				if (flag == 1) {
					dev = new devInfo(mp.dev,appID);
					dev.localIP = mp.ip;
					dev.localPORT = mp.port;
					if (Address_remote != null) {
						dev.remoteIP = Address_remote.getHostAddress();
						dev.remotePORT = PORT_remote;
					}
					// openID equals the index the entry gets: with two entries present, the new
					// one gets openID 2 at index 2, which control reads directly.
					dev.openID = devList.size();
					devList.add(dev);
				}
				break;
			}
			case devScand.eDev_outlan: {
				PidScandStruct mp = (PidScandStruct) msg.obj;
				devInfo dev;
				Log.i(IOT_TAG, "out=" + mp.dev);
				for (int i = 0; i < devList.size(); i++) {
					dev = devList.get(i);
					if (dev.dev.equals(mp.dev)) {
						// Only the local address is cleared; the entry stays so its openID and
						// remote address remain usable.
						dev.localIP = "";
						break;
					}
				}
				break;
			}
			case devScand.eDev_scandCB: { // 设备消息回调
				// Scan results are passed on only between starScand and stopScand, as mac, pid and
				// keytype.
				if (moduleContext_scb != null) {
					PidScandStruct mp = (PidScandStruct) msg.obj;
					JSONObject ret = new JSONObject();
					try {
						ret.put("mac", mp.dev);
						ret.put("pid", mp.pid);
						ret.put("keytype", mp.keytype);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext_scb.success(ret, false);
				}
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	};

	protected void method() {
		System.out.println("SingletonInner");
	}

	public static iotModle getInstance() {
		return SingletonHolder.instance;
	}

	private iotModle() {

	}

	// 静态内部类（只要使用但类内部类（不管是否加载到内存），它就一定要先初始化，所以不用做特殊处理。）
	private static class SingletonHolder {
		/**
		 * Built on the first getInstance, when the JVM initialises this holder class; class
		 * initialisation runs once even under concurrent calls.
		 */
		private static iotModle instance = new iotModle();
	}

	public ArrayList<devInfo> devList; // 创建一个设备列表能包含多个设备

	private devConfig s_devConfig; // 创建一个配置器，有并只有一个
	private devScand s_devScand; // 创建一个扫描器，有并只有一个
	private InetAddress Address_remote;
	private String hostName;
	private int PORT_remote;
	private packageStruct spackageStruct;
	private String appID;

	private int initflag = 0;

	public void init(UZModuleContext moduleContext) {
		// A second call returns at once; the flag is reset below when appID is missing, so init
		// can be retried.
		if (initflag != 1) {
			initflag = 1;
		}else{
			return;
		}
		hostName = moduleContext.optString("hostName");
		if (hostName.equals("")) {
			hostName = "p2p.iot-vendor.example";
		}
		// Resolution finishes on another thread, so entries created before it completes get no
		// remote address, as the null checks in hRecvScand and open show.
		Address_remote = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Address_remote = InetAddress.getByName(hostName);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}).start();
		PORT_remote = moduleContext.optInt("hostPort");
		if (PORT_remote == 0) {
			PORT_remote = 27102;
		}
		appID = moduleContext.optString("appID");
		if (appID.equals("")) {
			JSONObject ret = new JSONObject();
			try {
				ret.put("state", -1);
				ret.put("message", "must appID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, false);
			initflag = 0;
			return;
		}
		devList = new ArrayList<devInfo>();
		s_devConfig = new devConfig();
		s_devScand = new devScand();
		s_devScand.addCallBack(hRecvScand);
		spackageStruct = new packageStruct();
	}
	
	public void getLanguage(UZModuleContext moduleContext) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", 0);
			ret.put("language", Locale.getDefault().getLanguage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, true);
	}

	/**
	* 模块配置接口，通过智能配置/一键配置的方式连接设备
	* @param moduleContext
	* @return 配置器的返回值
	*/
	public int starSMNT(UZModuleContext moduleContext) {
		String sSSID = moduleContext.optString("ssid");
		String sPSW = moduleContext.optString("psw");
		return s_devConfig.starSMNT(sSSID, sPSW);
	}
	/**
	* 停止模块配置模式
	* @param moduleContext
	* 
	*/
	public void stopSMNT(UZModuleContext moduleContext) {
		s_devConfig.stopSMNT();
	}
	/**
	 * 开始扫描，扫描结果通过回调返回
	 * @param moduleContext
	 * 
	 * */
	public void starScand(UZModuleContext moduleContext) {
		s_devScand.starScand();
		// The scanner clears its callback list first, so every device that answers afterwards is
		// reported to this context.
		moduleContext_scb = moduleContext;
	}
	/**
	 * 停止扫描回调
	 * @param moduleContext
	 */
	public void stopScand(UZModuleContext moduleContext) {
		moduleContext_scb = null;
		s_devScand.stopScand();
	}
	/**
	* 打开一个模块通信链接
	* @param moduleContext
	* 
	*/

	public void open(UZModuleContext moduleContext) {
		Log.i(IOT_TAG, "jsmethod_open");
		String sDev = moduleContext.optString("dev");
		String sKey = moduleContext.optString("key");
		Log.i(IOT_TAG, "jsmethod_open :sDev=" + sDev);
		Log.i(IOT_TAG, "initflag =" + initflag);
		// Lookup uses the upper-cased id, matching the ids stored here; the original string still
		// goes to devInfo.open.
		devInfo ret = getdevInfo(sDev.toUpperCase());
		Log.i(IOT_TAG, "ret =" + ret);
		if (ret == null) {
			ret = new devInfo(sDev.toUpperCase(),appID);
			if (Address_remote != null) {
				ret.remoteIP = Address_remote.getHostAddress();
				ret.remotePORT = PORT_remote;
			}
			ret.openID = devList.size();
			devList.add(ret);
		}
		Log.i(IOT_TAG, "ret.open");
		ret.open(sDev, sKey, moduleContext);
	}
	/**
	* 常规控制方法
	* @param moduleContext
	* 
	*/
	public void control(UZModuleContext moduleContext) {
		int openid = moduleContext.optInt("openID");
		// openID is the devList index given out by open or hRecvScand; an index past the end is
		// answered with state -1.
		if (openid >= devList.size()) {
			JSONObject ret = new JSONObject();
			try {
				ret.put("state", -1);
				ret.put("message", "no this open id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, false);
		} else {
			long cmd = moduleContext.optLong("cmd");
			int len = moduleContext.optInt("len");
			JSONArray jdata = moduleContext.optJSONArray("data");
			byte[] data = comFunction.jArryToByte(jdata);
			devInfo dev = devList.get(openid);
			dev.control(cmd, len, data, moduleContext);
		}
	}

	public void Pause(UZModuleContext moduleContext) {
		s_devScand.Pause();
		s_devConfig.Pause();
	}

	public void Wake(UZModuleContext moduleContext) {
		s_devScand.Wake();
		s_devConfig.Wake();
	}

	/**
	 * Exact, case-sensitive match; open upper-cases the id before calling.
	 */
	private devInfo getdevInfo(String m_dev) { // 找不到链接就返回空
		devInfo ret = null;
		for (int i = 0; i < devList.size(); i++) {
			ret = devList.get(i);
			if (ret.dev.equals(m_dev)) {
				return ret;
			}
		}
		return null;
	}

}
