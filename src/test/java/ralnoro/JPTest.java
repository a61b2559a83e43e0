/*
 * Runs the SDK end to end under Robolectric against a KtPaypad and a GatewayServer. Tests that
 * need the paypad build one with a card kind, add its device to ExampleApp.nearby, and then go
 * through DongleDiscovery, Wrapper or PlugNPlay while waiting on ExampleApp's queues. kt.commands
 * logs every command code the paypad got, in order, and tests search that log. The gateway is
 * shared by the class, so request checks start from a count taken before the call.
 */
package ralnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import example.ExampleApp;

import impl.PlugNPlay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pojo.Environment;
import stubs.GatewayServer;
import stubs.KtPaypad;
import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;
import wrapper.WrapperServices;

/** JP's jobs through the SDK, as the example app calls it, with the KT paypad stand-in and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JPTest {

	/**
	 * The serial the paypad reports. Tests expect it as the dongle id and as dongleSerialNo on a
	 * sale's first request.
	 */
	private static final String SERIAL = "KT0028123456789";
	private static GatewayServer gateway;
	private final ExampleApp app = new ExampleApp();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Stays null in tests that never build a paypad, which stop() allows for.
	 */
	private KtPaypad kt;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new GatewayServer();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	@After
	public void stop() throws Exception {
		ExampleApp.stopHost();
		if (kt != null) {
			kt.stop();
		}
	}

	private void paypad(String card) {
		kt = new KtPaypad(card, KtPaypad.SGTIN, KtPaypad.PAN, KtPaypad.PIN);
		ExampleApp.nearby.add(kt.device);
	}

	private static JSONObject result(String response) throws Exception {
		return new JSONObject(response).getJSONArray("result").getJSONObject(0);
	}

	/** The SDK's errors carry one result object, not an array. */
	private static String error(String response) throws Exception {
		return new JSONObject(response).getJSONObject("result").getString("responseCode");
	}

	/**
	 * Returns the first app answer within 30 s. It may be a result array or an error object, so
	 * callers choose between result() and error().
	 */
	private String sale(String card) throws Exception {
		paypad(card);
		PlugNPlay sdk = PlugNPlay.getInstance(app, context);
		sdk.dongleDiscover();
		sdk.doTransaction("sale", "M1", "T1", 1001, 100, Environment.ANYOTHER, gateway.url());
		return ExampleApp.await(app.responses, 30000);
	}

	/** A Wrapper that reports the dongle's status and the names found, as the app's listener. */
	private Wrapper discover(BlockingQueue<String> heard) {
		// Both flags are static and outlive any one Wrapper, so each test clears them first.
		Wrapper.dongleFlag = false;
		Wrapper.paymentFlag = false;
		return new Wrapper(context, Dongle.NONE, new WrapperServices() {
			@Override
			public void onDongleConnected(boolean status) {
				heard.add("connected " + status);
			}

			@Override
			public void onCompleteDiscovery(ArrayList<String> names) {
				// The names list is queued as its toString form, for example [KT-6789].
				heard.add(String.valueOf(names));
			}
		});
	}

	@Test
	public void discoveryPicksTheKtPaypadAndConnectsIt() throws Exception {
		paypad("swipe");
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		Wrapper wrapper = discover(heard);
		DongleDiscovery.startDongleDiscovery(context, wrapper);

		assertEquals("connected true", ExampleApp.await(heard, 20000));
		// Without app mode, discovery connects the paypad itself: sdk becomes 3, the wrapper holds
		// the paypad's device, and command 0004 must be in the log.
		assertEquals(3, wrapper.getSdk());
		assertEquals(kt.device, wrapper.getBluetoothDevice());
		assertTrue(kt.commands.contains("0004"));
	}

	@Test
	public void appModeHandsTheNamesToTheListener() throws Exception {
		paypad("swipe");
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		Wrapper wrapper = discover(heard);
		// In app mode, discovery hands the names to the listener instead of connecting, so sdk
		// stays 0.
		wrapper.setApp();
		try {
			DongleDiscovery.startDongleDiscovery(context, wrapper);
			assertEquals("[KT-6789]", ExampleApp.await(heard, 20000));
			assertEquals(0, wrapper.getSdk());
		} finally {
			Field app = Wrapper.class.getDeclaredField("app"); // static, and nothing in the SDK sets it back
			app.setAccessible(true);
			// Left true, the flag would put every later discovery in this run into app mode.
			app.setBoolean(null, false);
		}
	}

	@Test
	public void noDongleGives5100() throws Exception {
		// With nothing in nearby, discovery answers 5100 as an error object.
		PlugNPlay.getInstance(app, context).dongleDiscover();

		assertEquals("5100", error(ExampleApp.await(app.responses, 20000)));
	}

	@Test
	public void dongleIdComesFromTheSgtinThenTheEmvParametersLoad() throws Exception {
		paypad("swipe");
		PlugNPlay.getInstance(app, context).getDongleId();

		// The serial must arrive twice on dongleIds, the second time within 30 s, while the
		// parameters load.
		assertEquals(SERIAL, ExampleApp.await(app.dongleIds, 20000));
		assertEquals(SERIAL, ExampleApp.await(app.dongleIds, 30000));
		// The log must end with exactly this run: 2306, nine 2308, 230A, thirty-one 2305, 2307 and
		// 0001, with a 2309 somewhere before it.
		String loads = "2306," + String.join(",", Collections.nCopies(9, "2308")) + ",230A,"
				+ String.join(",", Collections.nCopies(31, "2305")) + ",2307,0001";
		String all = String.join(",", kt.commands);
		assertTrue(all, all.contains("2309,") && all.endsWith(loads));
	}

	@Test
	public void swipedSaleTakesThePinThenTheChargeSlip() throws Exception {
		int first = gateway.requests.size();
		JSONObject answer = result(sale("swipe"));

		assertEquals("0000", answer.getString("responseCode"));
		assertTrue(answer.getString("printData"), answer.getString("printData").startsWith("MID M1"));
		List<Map<String, String>> requests = gateway.requests.subList(first, gateway.requests.size());
		// Three requests: the first with an empty customField7, the second with a 16-character one
		// after the PIN, then the charge slip. The paypad must have received 2501.
		assertEquals(3, requests.size());
		assertEquals("021", requests.get(0).get("cardType"));
		assertEquals(SERIAL, requests.get(0).get("dongleSerialNo"));
		assertEquals("", requests.get(0).get("customField7"));
		assertEquals(16, requests.get(1).get("customField7").length());
		assertEquals("createChargeslip", requests.get(2).get("method"));
		assertTrue(kt.commands.contains("2501"));
	}

	@Test
	public void chipSaleWritesTheIssuerDataThenTakesTheChargeSlip() throws Exception {
		int first = gateway.requests.size();
		JSONObject answer = result(sale("chip"));

		assertEquals("0000", answer.getString("responseCode"));
		List<Map<String, String>> requests = gateway.requests.subList(first, gateway.requests.size());
		// Two requests. The slip request carries the sale's response code 0000, and the paypad
		// must have received 2303.
		assertEquals(2, requests.size());
		assertEquals("051", requests.get(0).get("cardType"));
		assertTrue(requests.get(0).get("cardData"), requests.get(0).get("cardData").contains("9F02|000000010000"));
		assertEquals("createChargeslip", requests.get(1).get("method"));
		assertEquals("0000", requests.get(1).get("responseCode"));
		assertTrue(kt.commands.contains("2303"));
	}

	@Test
	public void failedCardReadGivesTheSdkErrorCode() throws Exception {
		int first = gateway.requests.size();

		assertEquals("5107", error(sale("fail")));
		// The failed read is answered with 5107 before any gateway request is made.
		assertEquals(first, gateway.requests.size());
	}
}
