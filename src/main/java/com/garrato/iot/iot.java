/*
 * Exposes JavaScript-callable jsmethod_ entry points of a UZModule; all but getSSID forward
 * unchanged to the iotModle singleton, and the calls that use its scanner, configurator or device
 * list need its init to have succeeded first.
 */
package com.garrato.iot;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class iot extends UZModule {
	
	public iot(UZWebView webView) {
		super(webView);
	}

	/**
	* 网关的初始化过程
	* @param moduleContext
	*/
	public void jsmethod_init(UZModuleContext moduleContext) {
		iotModle.getInstance().init(moduleContext);
	}
	/**
	 * 模块配置接口，通过智能配置/一键配置的方式连接设备
	 * @param moduleContext
	 * 
	 */
	public int jsmethod_starSMNT(UZModuleContext moduleContext) {
		return iotModle.getInstance().starSMNT(moduleContext);
	}
	
	public void jsmethod_stopSMNT(UZModuleContext moduleContext) {
		iotModle.getInstance().stopSMNT(moduleContext);
	}
	
	public void jsmethod_starScand(UZModuleContext moduleContext) {
		iotModle.getInstance().starScand(moduleContext);
	}
	
	public void jsmethod_stopScand(UZModuleContext moduleContext) {
		iotModle.getInstance().stopScand(moduleContext);
	}	
	/**
	 * 打开/创建dev
	 * @param moduleContext
	 */

	public void jsmethod_open(UZModuleContext moduleContext) {
		iotModle.getInstance().open(moduleContext);
	}
	/**
	* 常规控制方法
	* @param moduleContext
	* 
	*/
	public void jsmethod_control(UZModuleContext moduleContext) {
		iotModle.getInstance().control(moduleContext);
	}
	public void jsmethod_getLanguage(UZModuleContext moduleContext) {
		iotModle.getInstance().getLanguage(moduleContext);
	}
	public void jsmethod_Pause(UZModuleContext moduleContext) {
		iotModle.getInstance().Pause(moduleContext);
	}
	public void jsmethod_Wake(UZModuleContext moduleContext) {
		iotModle.getInstance().Wake(moduleContext);
	}
	
	public void jsmethod_getSSID(UZModuleContext moduleContext) {
		WifiManager wm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		String ssid = "";
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				ssid = wi.getSSID();
				// Android wraps an SSID that decodes as UTF-8 in double quotes; they are stripped
				// here, and the length check leaves a bare pair of quotes unchanged.
				if (ssid.length() > 2 && ssid.startsWith("\"")
						&& ssid.endsWith("\"")) {
					ssid = ssid.substring(1, ssid.length() - 1);
				}
			}
		}
		JSONObject ret = new JSONObject();
		try {
			// Android reports this placeholder when it cannot give an SSID, such as with no Wi-Fi
			// connection; the ssid field is returned either way, and is an empty string with
			// status 0 when WifiManager or WifiInfo is missing.
			if (ssid.equals("<unknown ssid>")) {
				ret.put("status", -1);
				ret.put("msg", "no wifi");
			} else {
				ret.put("status", 0);
				ret.put("msg", "wifi read ok");
			}
			ret.put("ssid", ssid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, true);
	}
	
}
