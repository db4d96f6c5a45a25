package com.garrato.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs through iot, against the device stand-in run as its own program. The gateway is one per
 * process, so the init job runs first, before any init with an appID.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	private static final String DEV = "A1B2C3D4E5F60718";
	private static final String PID = "0A0B0C0D01020304";
	private static final String KEY = "00112233AABBCCDD";

	private final iot module = new iot(new UZWebView(RuntimeEnvironment.getApplication()));
	private final List<Process> devices = new ArrayList<Process>();

	@After
	public void stopDevices() throws Exception {
		for (Process device : devices) {
			device.destroy();
			device.waitFor();
		}
		devices.clear();
	}

	@Test
	public void job1InitWithoutAppIdAnswersMustAppId() throws Exception {
		JSONObject ret = answer("init", "{hostName:'127.0.0.1'}");
		assertEquals(-1, ret.getInt("state"));
		assertEquals("must appID", ret.getString("message"));
	}

	@Test
	public void job2SmartConfigCarriesTheLongestWifiSsidAndPassword() throws Exception {
		List<String> device = startDevice(DEV, "1", "28100");
		init();
		String ssid = "HomeNet-upstairs-5GHz-extender-2", psw = "0123456789".repeat(6) + "abc";
		assertEquals(0, module.jsmethod_starSMNT(context("{ssid:'" + ssid + "',psw:'" + psw + "'}", new ArrayList<JSONObject>())));
		awaitLine(device, "smnt ssid=" + ssid + " psw=" + psw, 15000);
		call("stopSMNT", "{}");
	}

	@Test
	public void job2SmartConfigIsDecodedByTheDeviceUntilStopped() throws Exception {
		List<String> device = startDevice(DEV, "1", "28100");
		init();
		assertEquals(0, module.jsmethod_starSMNT(context("{ssid:'HomeNet',psw:'secret123'}", new ArrayList<JSONObject>())));
		awaitLine(device, "smnt ssid=HomeNet psw=secret123", 5000);
		call("stopSMNT", "{}");
		// The 300 ms lets packets already sent land, and the count must then stay unchanged for
		// 3.5 s, showing that stopSMNT ended the sending.
		Thread.sleep(300);
		int decoded = count(device, "smnt");
		Thread.sleep(3500);
		assertEquals(decoded, count(device, "smnt"));
	}

	@Test
	public void job3ScanAnswersEachDeviceUntilStopped() throws Exception {
		startDevice(DEV, "1", "27100");
		init();
		List<JSONObject> answers = call("starScand", "{}");
		awaitAnswer(answers, 5000);
		assertEquals(DEV, answers.get(0).getString("mac"));
		assertEquals(PID, answers.get(0).getString("pid"));
		assertEquals(1, answers.get(0).getInt("keytype"));

		call("stopScand", "{}");
		stopDevices();
		// A second device with another id appears after stopScand; its probe line shows the
		// gateway still probes, yet the answer list must stay at one entry.
		List<String> other = startDevice("0000000000000BBB", "0", "27100");
		awaitLine(other, "probe", 5000);
		IotExample.keepLooping(500);
		assertEquals(1, answers.size());
	}

	@Test
	public void job4OpenAnswersByKeyAndReach() throws Exception {
		onLan(startDevice(DEV, "0", "27100"));
		JSONObject ret = answer("open", "{dev:'" + DEV + "',key:'0011223300000000'}");
		assertEquals(101, ret.getInt("state"));
		ret = answer("open", "{dev:'" + DEV.toLowerCase() + "',key:'" + KEY + "'}");
		assertEquals(100, ret.getInt("state"));
		assertEquals(DEV, ret.getString("dev"));
		assertTrue(ret.getInt("openID") >= 0);
		ret = answer("open", "{dev:'FFFFFFFF00000000',key:'" + KEY + "'}");
		assertEquals(102, ret.getInt("state"));
		assertEquals("dev offline", ret.getString("message"));
	}

	@Test
	public void job4OpenGoesThroughTheRelayOnceTheDeviceMissesThreeProbes() throws Exception {
		onLan(startDevice(DEV, "0", "27100"));
		stopDevices();
		// The same device now answers only on 27102, the relay side, and 9 s of looping gives the
		// gateway time to miss the three probes before open is tried.
		List<String> relay = startDevice(DEV, "0", "27102");
		IotExample.keepLooping(9000);
		assertEquals(100, answer("open", "{dev:'" + DEV + "',key:'" + KEY + "'}").getInt("state"));
		assertTrue(count(relay, "cmd 0x2030") > 0);
	}

	@Test
	public void job5ControlAnswersTheDevicesReply() throws Exception {
		int openID = open();
		JSONObject ret = answer("control", "{openID:" + openID + ",cmd:12288,len:3,data:[1,2,3]}");
		assertEquals(200, ret.getInt("state"));
		assertEquals(12289, ret.getInt("cmd"));
		assertEquals(3, ret.getInt("len"));
		assertEquals("[1,2,3]", ret.getJSONArray("data").toString());

		ret = answer("control", "{openID:999,cmd:12288}");
		assertEquals(-1, ret.getInt("state"));
		assertEquals("no this open id", ret.getString("message"));
	}

	@Test
	public void job5ControlSwitchesToTheNewKey() throws Exception {
		int openID = open();
		JSONObject ret = answer("control", "{openID:" + openID + ",cmd:8208,len:8,data:[9,8,7,6,5,4,3,2]}");
		assertEquals(200, ret.getInt("state"));
		assertEquals(8209, ret.getInt("cmd"));
		ret = answer("control", "{openID:" + openID + ",cmd:12288,len:1,data:[5]}");
		assertEquals(200, ret.getInt("state"));
		assertEquals("[5]", ret.getJSONArray("data").toString());
	}

	@Test
	public void job5ControlToADeviceThatIsGoneTimesOut() throws Exception {
		int openID = open();
		stopDevices();
		JSONObject ret = answer("control", "{openID:" + openID + ",cmd:12288,len:1,data:[5]}");
		assertEquals(201, ret.getInt("state"));
		assertEquals("control timeout", ret.getString("message"));
	}

	@Test
	public void job6PauseStopsProbesUntilWake() throws Exception {
		List<String> device = startDevice(DEV, "0", "27100");
		init();
		awaitLine(device, "probe", 5000);
		// After Pause, 300 ms allows a probe already in flight to arrive, and after that none may
		// come for 4.5 s.
		call("Pause", "{}");
		try {
			Thread.sleep(300);
			int probes = count(device, "probe");
			Thread.sleep(4500);
			assertEquals(probes, count(device, "probe"));
		} finally {
			// Wake runs in finally so that a failed assertion cannot leave the process-wide
			// gateway paused for later tests; probes must then resume within 2.5 s.
			call("Wake", "{}");
		}
		int probes = count(device, "probe");
		Thread.sleep(2500);
		assertTrue(count(device, "probe") > probes);
	}

	private int open() throws Exception {
		onLan(startDevice(DEV, "0", "27100"));
		JSONObject ret = answer("open", "{dev:'" + DEV + "',key:'" + KEY + "'}");
		assertEquals(100, ret.getInt("state"));
		return ret.getInt("openID");
	}

	/** Inits the gateway and waits until it has seen the device's answer to a probe. */
	private void onLan(List<String> device) throws Exception {
		init();
		awaitLine(device, "probe", 5000);
		IotExample.keepLooping(500);
	}

	private void init() throws Exception {
		call("init", "{appID:'0102030405060708',hostName:'127.0.0.1'}");
	}

	/** Makes a page call and returns the answers it gets. */
	private List<JSONObject> call(String name, String params) throws Exception {
		List<JSONObject> answers = new ArrayList<JSONObject>();
		// The name must match a public jsmethod_ method taking UZModuleContext, and answers that
		// arrive later are still appended to the returned list.
		iot.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context(params, answers));
		return answers;
	}

	/** Makes a page call and waits for its first answer. */
	private JSONObject answer(String name, String params) throws Exception {
		List<JSONObject> answers = call(name, params);
		awaitAnswer(answers, 5000);
		return answers.get(0);
	}

	private static UZModuleContext context(String params, List<JSONObject> answers) throws Exception {
		return new UZModuleContext(new JSONObject(params), (ret, delete) -> answers.add(ret));
	}

	private static void awaitAnswer(List<JSONObject> answers, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// keepLooping(0) idles the main looper once and sleeps 20 ms, so answers posted there can
		// arrive between checks; if none arrives within ms, the check fails with "no answer".
		while (answers.isEmpty() && System.currentTimeMillis() < end) {
			IotExample.keepLooping(0);
		}
		assertTrue("no answer", !answers.isEmpty());
	}

	/** Starts the device stand-in as its own program and returns the lines it prints. */
	private List<String> startDevice(String dev, String keytype, String ports) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		// The java launcher reads further options from the argument file target/run.args.
		command.add("@target/run.args");
		command.add("com.garrato.iot.standin.DeviceStandIn");
		command.add(dev);
		command.add(PID);
		command.add(KEY);
		command.add(keytype);
		for (String port : ports.split(" ")) {
			command.add(port);
		}
		// Error output is merged into the same stream, so stack traces also land in the line list.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		devices.add(process);
		List<String> lines = new ArrayList<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					// The list is locked because count reads it from the test thread while this
					// thread appends.
					synchronized (lines) {
						lines.add(line);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
		awaitLine(lines, "ready", 10000);
		return lines;
	}

	private static void awaitLine(List<String> lines, String start, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (count(lines, start) == 0 && System.currentTimeMillis() < end) {
			IotExample.keepLooping(0);
		}
		// Lines are matched by prefix, and on timeout the message lists every line printed so far.
		assertTrue("device printed no \"" + start + "\": " + lines, count(lines, start) > 0);
	}

	private static int count(List<String> lines, String start) {
		synchronized (lines) {
			return (int) lines.stream().filter(line -> line.startsWith(start)).count();
		}
	}
}
