package com.garrato.iot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: plays the app engine's part on Robolectric's application context, and nothing more.
 * It creates the module as the engine does and makes the page calls in the file named on the
 * command line, one a line as {@code <name> <json params>}; {@code wait <ms>} keeps the main looper
 * running that long. Each answer is printed as a JSON line. The setting iot.wifi is the name of
 * the Wi-Fi network the phone is on (none when unset).
 */
@RunWith(RobolectricTestRunner.class)
public class IotExample {

	public static void main(String[] args) {
		// JUnitCore creates the test class itself, so the calls file can only reach run() through
		// a system property.
		System.setProperty("iot.calls", args[0]);
		Result result = new JUnitCore().run(IotExample.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when run() passed, so a caller can test the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String wifi = System.getProperty("iot.wifi");
		// Without iot.wifi no connection info is set, so the module sees no Wi-Fi network.
		if (wifi != null) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(wifi);
			shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
		iot module = new iot(new UZWebView(context));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("iot.calls")))) {
			// The line splits only at its first whitespace, so the JSON params may contain spaces.
			// A "wait" line with no number fails on call[1].
			String[] call = line.trim().split("\\s+", 2);
			if (call[0].isEmpty() || call[0].startsWith("#")) {
				continue;
			}
			if (call[0].equals("wait")) {
				keepLooping(Long.parseLong(call[1]));
				continue;
			}
			// A call with no params gets an empty JSON object.
			JSONObject params = new JSONObject(call.length > 1 ? call[1] : "{}");
			UZModuleContext moduleContext = new UZModuleContext(params,
					(ret, delete) -> print(call[0], "answer", ret));
			// An unknown call name throws NoSuchMethodException and ends the whole run.
			Object returned = iot.class.getMethod("jsmethod_" + call[0], UZModuleContext.class)
					.invoke(module, moduleContext);
			if (returned != null) {
				print(call[0], "return", returned);
			}
			// Runs the main looper's pending tasks once, so answers given at once print before the
			// next call.
			keepLooping(0);
		}
	}

	private static void print(String call, String kind, Object value) {
		try {
			System.out.println(new JSONObject().put("call", call).put(kind, value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void keepLooping(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// A do-while idles at least once even for 0 ms. The 20 ms sleep gives other threads time
		// to post.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}
}
