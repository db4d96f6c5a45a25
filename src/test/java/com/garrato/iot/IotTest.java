/*
 * Runs the module's phone queries on Robolectric: each test sets up Wi-Fi or locale state, calls a
 * jsmethod_ directly and reads the JSON answers that the stub context collects. JUnit makes a
 * fresh instance for each test, so the module and the answer list start empty every time.
 */
package com.garrato.iot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone queries, through iot made as the engine makes it. */
@RunWith(RobolectricTestRunner.class)
public class IotTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final iot module = new iot(new UZWebView(context));
	private final List<JSONObject> answers = new ArrayList<JSONObject>();
	/**
	 * The call has empty parameters, and every answer passed to success is appended to answers in
	 * order while the delete flag is dropped.
	 */
	private final UZModuleContext call = new UZModuleContext(new JSONObject(), (ret, delete) -> answers.add(ret));

	@Test
	public void getSSIDAnswersTheWifiNameWithoutQuotes() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		// The shadow Wi-Fi manager reports this info as the current connection; without this step
		// the module finds no connection, as the next test shows.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		module.jsmethod_getSSID(call);

		assertEquals(0, answers.get(0).getInt("status"));
		assertEquals("HomeNet", answers.get(0).getString("ssid"));
	}

	@Test
	public void getSSIDWithoutConnectionAnswersNoWifi() throws Exception {
		module.jsmethod_getSSID(call);

		assertEquals(-1, answers.get(0).getInt("status"));
		assertEquals("no wifi", answers.get(0).getString("msg"));
	}

	@Test
	public void getLanguageAnswersThePhoneLanguage() throws Exception {
		// This sets the JVM's default locale, and only its language code, "zh", is expected back.
		Locale.setDefault(Locale.CHINA);

		module.jsmethod_getLanguage(call);

		assertEquals(1, answers.size());
		assertEquals("zh", answers.get(0).getString("language"));
	}
}
