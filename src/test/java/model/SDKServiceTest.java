/*
 * Feeds hand-built gateway replies to SDKService.responseFromMPOS and checks where each one goes.
 * A PIN code goes to the wrapper's pinPrompt, and issuer data goes to confirmTransaction. A plain
 * approval triggers a charge-slip request and then a merged answer. Anything else goes to the app
 * unchanged. Each test starts from the singleton that PlugNPlay.getInstance sets up, with a sale's
 * settings and a Wrapper whose two card calls are logged in dongleCalls. The transaction type also
 * acts as state: -1001 marks the next reply as the charge-slip answer, merged with the sale answer
 * held in the static transResponse.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import example.ExampleApp;

import impl.PlugNPlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pojo.Environment;
import stubs.GatewayServer;
import wrapper.Dongle;
import wrapper.Wrapper;
import wrapper.WrapperServices;

/** The sale's answers as SDKService handles them: PIN prompt, chip write, charge slip, or the app. */
@RunWith(RobolectricTestRunner.class)
public class SDKServiceTest {

	private static GatewayServer gateway;
	private final ExampleApp app = new ExampleApp();
	/**
	 * New for each test, so every test sees only its own wrapper calls.
	 */
	private final List<String> dongleCalls = new ArrayList<>();
	private SDKService service;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new GatewayServer();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	@Before
	public void sale() {
		// Ties this test's app, whose responses queue the service writes to, to the SDK before the
		// singleton is fetched.
		PlugNPlay.getInstance(app, RuntimeEnvironment.getApplication());
		service = SDKService.getInstance();
		service.setTransType(1001);
		service.setEnvType(Environment.ANYOTHER);
		service.setViaUrl(gateway.url());
		// Only pinPrompt and confirmTransaction are overridden; every other wrapper method runs as
		// written.
		service.setMyWrapper(new Wrapper(RuntimeEnvironment.getApplication(), Dongle.NONE, new WrapperServices()) {
			@Override
			public void pinPrompt(String txnId) {
				dongleCalls.add("pin " + txnId);
			}

			@Override
			public void confirmTransaction(String responseCode, String authCode, String issuerData) {
				dongleCalls.add("chip " + responseCode + " " + authCode + " " + issuerData);
			}
		});
	}

	/**
	 * Builds a reply in the gateway's shape: newToken N1, and one result entry with txnId TX1234,
	 * AuthCode A1 and printData P1. extra is placed before the closing brace, so it must start
	 * with a comma.
	 */
	private static String sale(String code, String extra) {
		return "{\"newToken\":\"N1\",\"result\":[{\"responseCode\":\"" + code + "\",\"txnId\":\"TX1234\",\"AuthCode\":\"A1\","
				+ "\"MID\":\"M1\",\"TID\":\"T1\",\"imei\":\"\",\"serialNo\":\"S1\",\"pinBlock\":\"\",\"printData\":\"P1\"" + extra + "}]}";
	}

	@Test
	public void pinCodesAskTheDongleForAPin() {
		service.responseFromMPOS(sale("0001", ""));
		service.responseFromMPOS(sale("0002", ""));
		// Codes 0001 and 0002 each prompt for a PIN with 1234 taken from TX1234. The type stays
		// 1001, and the app gets nothing.
		assertEquals(List.of("pin 1234", "pin 1234"), dongleCalls);
		assertEquals(1001, service.getTransType());
		assertNull(app.responses.poll());
	}

	@Test
	public void issuerDataGoesToTheChip() {
		service.responseFromMPOS(sale("0000", ",\"issuerData\":\"910A00\""));
		// issuerData on an approval sends the code, auth code and issuer data to the card. It also
		// turns the type into -1001, the same value the slip tests below set by hand.
		assertEquals(List.of("chip 0000 A1 910A00"), dongleCalls);
		assertEquals(-1001, service.getTransType());
	}

	@Test
	public void approvalAsksForTheChargeSlipAndMergesItsAnswer() throws Exception {
		service.responseFromMPOS(sale("0000", ""));
		// The charge-slip request goes over the network, so the merged answer has to be awaited
		// rather than polled.
		JSONObject answer = new JSONObject(ExampleApp.await(app.responses, 20000));
		Map<String, String> slip = gateway.requests.get(gateway.requests.size() - 1);
		assertEquals("createChargeslip", slip.get("method"));
		assertEquals("TX1234", slip.get("transactionId"));
		assertEquals("A1", slip.get("AuthCode"));
		assertEquals("N1", answer.getString("newToken"));
		// The merged answer keeps the sale's token N1 and its printData P1, not the slip's.
		assertEquals("P1", answer.getJSONArray("result").getJSONObject(0).getString("printData"));
		assertEquals(List.of(), dongleCalls);
	}

	@Test
	public void approvalWithoutTheDeviceFieldsStillAsksForTheChargeSlip() throws Exception {
		// Removes imei, serialNo and pinBlock. The slip request still goes out, with serialNo sent
		// as an empty string.
		service.responseFromMPOS(sale("0000", "").replace(",\"imei\":\"\",\"serialNo\":\"S1\",\"pinBlock\":\"\"", ""));
		ExampleApp.await(app.responses, 20000);
		Map<String, String> slip = gateway.requests.get(gateway.requests.size() - 1);
		assertEquals("createChargeslip", slip.get("method"));
		assertEquals("", slip.get("serialNo"));
	}

	@Test
	public void anyOtherCodeGoesToTheApp() {
		service.responseFromMPOS(sale("0051", ""));
		// A declined code, or a body that is not JSON, reaches the app exactly as given and never
		// touches the wrapper.
		assertEquals(sale("0051", ""), app.responses.poll());
		service.responseFromMPOS("Service Unavailable");
		assertEquals("Service Unavailable", app.responses.poll());
		assertEquals(List.of(), dongleCalls);
	}

	@Test
	public void aReplyMissingAFieldStillReachesTheApp() {
		// Without txnId, an approval goes straight to the app instead of triggering a slip
		// request.
		String noTxnId = sale("0000", "").replace("\"txnId\":\"TX1234\",", "");
		service.responseFromMPOS(noTxnId);
		assertEquals(noTxnId, app.responses.poll());

		// When the held sale answer has no newToken, the slip reply reaches the app unmerged.
		SDKService.transResponse = sale("0000", "").replace("\"newToken\":\"N1\",", "");
		service.setTransType(-1001);
		String slip = "{\"result\":[{\"responseCode\":\"0000\",\"printData\":\"slip\"}]}";
		service.responseFromMPOS(slip);
		assertEquals(slip, app.responses.poll());
	}

	@Test
	public void chargeSlipMergeCarriesTheV2FieldsOnlyOnApproval() throws Exception {
		// The held sale answer has version V2 and four extra fields, which an approved slip must
		// have copied in next to the sale's printData.
		SDKService.transResponse = sale("0000", ",\"version\":\"V2\",\"originatedTransactionId\":\"O1\",\"dealerId\":\"D1\","
				+ "\"dealerSubId\":\"DS1\",\"invoiceNumber\":\"I1\"");
		service.setTransType(-1001);
		service.responseFromMPOS("{\"result\":[{\"responseCode\":\"0000\",\"printData\":\"slip\"}]}");
		JSONObject merged = new JSONObject(app.responses.poll()).getJSONArray("result").getJSONObject(0);
		assertEquals("P1", merged.getString("printData"));
		assertEquals("O1", merged.getString("originatedTransactionId"));
		assertEquals("D1", merged.getString("dealerId"));
		assertEquals("DS1", merged.getString("dealerSubId"));
		assertEquals("I1", merged.getString("invoiceNumber"));

		// A declined slip answer gets only the sale's token. It keeps its own printData and gets
		// none of the V2 fields.
		service.responseFromMPOS("{\"result\":[{\"responseCode\":\"0051\",\"printData\":\"slip\"}]}");
		JSONObject declined = new JSONObject(app.responses.poll());
		assertEquals("N1", declined.getString("newToken"));
		assertEquals("slip", declined.getJSONArray("result").getJSONObject(0).getString("printData"));
		assertFalse(declined.getJSONArray("result").getJSONObject(0).has("dealerId"));

		// When the sale's printData is null, the merge keeps the slip's own printData.
		SDKService.transResponse = sale("0000", "").replace("\"P1\"", "null");
		service.setTransType(-1001);
		service.responseFromMPOS("{\"result\":[{\"responseCode\":\"0000\",\"printData\":\"slip\"}]}");
		assertEquals("slip", new JSONObject(app.responses.poll()).getJSONArray("result").getJSONObject(0).getString("printData"));
	}
}
