/*
 * Checks the PlugNPlay.doTransaction paths that need no card reader, against a GatewayServer
 * shared by the class, along with what main prints. A transaction type other than sale goes
 * straight to the gateway. Bad input is answered at once with 8002 and sends nothing. An
 * unreachable gateway gives 9999.
 */
package impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.ExampleApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pojo.Environment;
import stubs.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class PlugNPlayTest {

	private static GatewayServer gateway;
	private final ExampleApp app = new ExampleApp();

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new GatewayServer();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/**
	 * Reads the first result entry's code; a response whose result is an object would throw here.
	 */
	private static String code(String response) throws Exception {
		return new JSONObject(response).getJSONArray("result").getJSONObject(0).getString("responseCode");
	}

	@Test
	public void otherTransactionTypeGoesStraightToTheGateway() throws Exception {
		PlugNPlay.getInstance(app, RuntimeEnvironment.getApplication())
				.doTransaction("balance", "M1", "T1", 1002, 0, Environment.ANYOTHER, gateway.url());
		String response = ExampleApp.await(app.responses, 20000);
		assertEquals("0000", code(response));
		// The last request is this test's own, since tests run one at a time.
		Map<String, String> request = gateway.requests.get(gateway.requests.size() - 1);
		assertEquals("requestFromMPOSSDK", request.get("method"));
		assertEquals("balance", request.get("data"));
		assertEquals("M1", request.get("mid"));
		// The gateway's token is TOKEN plus its request count, so after the third request the
		// token is TOKEN3.
		assertEquals("TOKEN" + gateway.requests.size(), new JSONObject(response).getString("newToken"));
	}

	@Test
	public void missingFieldsOrNoAmountAreRefusedWith8002() throws Exception {
		PlugNPlay sdk = PlugNPlay.getInstance(app, RuntimeEnvironment.getApplication());
		int before = gateway.requests.size();
		// Each call has exactly one bad input: an empty type, an empty terminal id, a zero amount
		// on type 1001, or an empty URL. The answer is queued before doTransaction returns, so
		// poll() needs no wait.
		sdk.doTransaction("", "M1", "T1", 1002, 10, Environment.ANYOTHER, gateway.url());
		assertEquals("8002", code(app.responses.poll()));
		sdk.doTransaction("sale", "M1", "", 1002, 10, Environment.ANYOTHER, gateway.url());
		assertEquals("8002", code(app.responses.poll()));
		// A zero amount is refused here for 1001, while the balance test passes 0 with 1002 and
		// succeeds.
		sdk.doTransaction("sale", "M1", "T1", 1001, 0, Environment.ANYOTHER, gateway.url());
		assertEquals("8002", code(app.responses.poll()));
		sdk.doTransaction("sale", "M1", "T1", 1002, 10, Environment.ANYOTHER, "");
		assertEquals("8002", code(app.responses.poll()));
		assertEquals(before, gateway.requests.size());
	}

	@Test
	public void unreachableGatewayGives9999() throws Exception {
		PlugNPlay.getInstance(app, RuntimeEnvironment.getApplication())
				.doTransaction("balance", "M1", "T1", 1002, 0, Environment.ANYOTHER, "https://localhost:1/");
		assertEquals("9999", code(ExampleApp.await(app.responses, 20000)));
	}

	@Test
	public void mainPrintsTheAesRoundTrip() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output goes to a buffer and is put back in finally, so a throwing main cannot leave
		// later output captured.
		System.setOut(new PrintStream(printed, true));
		try {
			PlugNPlay.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("encryptedData "));
		assertTrue(text, text.contains("decryptedText method=getMerchantInfo&UUID=c0585caf-563e-425f-9df5-9cd6e2de3e3c&mid=100001000014079&tid=10014643&subId=S9BA300A4542"));
	}
}
