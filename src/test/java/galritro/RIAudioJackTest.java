/*
 * Drives a full RI flow through PlugNPlay as the example app calls it, with an RP750x reader on
 * the audio jack and a GatewayServer that records each request as a map. A chip sale runs first,
 * then a swiped sale that includes a PIN round trip, then a dongle id request. Answers arrive as
 * JSON strings in app.responses and are read with ExampleApp.await. The test counts gateway
 * requests across both sales, so their order and number matter.
 */
package galritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import example.ExampleApp;

import impl.PlugNPlay;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pojo.Environment;
import stubs.AudioJackReader;
import stubs.GatewayServer;
import stubs.PcmAudioTrack;
import stubs.Rp750xReader;
import wrapper.DongleDiscovery;

/** RI with the RP750x on the audio jack, through the SDK as the example app calls it, with the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class RIAudioJackTest {

	@Test
	public void theReaderOnTheJackIsFoundSellsAChipCardThenASwipedCardWithItsPinAndGivesItsSerial() throws Exception {
		GatewayServer gateway = new GatewayServer();
		AudioJackReader jack = new AudioJackReader(new Rp750xReader(Rp750xReader.SERIAL, Rp750xReader.Card.parse("chip")), false);
		// The reader is plugged in before discovery so dongleDiscover can find it on the jack.
		ExampleApp.plugIn();
		ExampleApp app = new ExampleApp();
		PlugNPlay sdk = PlugNPlay.getInstance(app, RuntimeEnvironment.getApplication());
		sdk.dongleDiscover();
		sdk.doTransaction("sale", "M1", "T1", 1001, 100, Environment.ANYOTHER, gateway.url());

		// Each answer is JSON whose "result" array holds the transaction outcome as its first
		// element.
		JSONObject answer = new JSONObject(ExampleApp.await(app.responses, 60000)).getJSONArray("result").getJSONObject(0);
		assertEquals("0000", answer.getString("responseCode"));
		// Discovery found one device, named "AudioJack", the first key in the dongle map.
		assertEquals("AudioJack", ((Device) DongleDiscovery.dongleMap.keySet().toArray()[0]).getName());
		List<Map<String, String>> requests = gateway.requests;
		// The chip sale makes two gateway calls: a request carrying card type 051 and the reader's
		// serial, then createChargeslip.
		assertEquals(2, requests.size());
		assertEquals("051", requests.get(0).get("cardType"));
		assertEquals(Rp750xReader.SERIAL, requests.get(0).get("dongleSerialNo"));
		assertEquals("createChargeslip", requests.get(1).get("method"));
		// At least one command sent to the reader starts with FF8115. The full command list is the
		// failure message.
		assertTrue(jack.reader.commands.toString(), jack.reader.commands.stream().anyMatch(c -> c.startsWith("FF8115")));

		// A swiped card, once the reader is quiet: the gateway asks for the PIN (0001), the reader's PIN
		// block goes back, then the slip.
		for (int heard = -1; heard != jack.reader.commands.size();) {
			// The loop repeats until a 2-second wait on a new, empty queue passes with no new
			// reader command, so the first sale has settled.
			heard = jack.reader.commands.size();
			ExampleApp.await(new LinkedBlockingQueue<>(), 2000);
		}
		// Swaps the card on the same reader so the next sale reads a swipe.
		jack.reader.card = Rp750xReader.Card.parse("swipe");
		sdk.doTransaction("sale", "M1", "T1", 1001, 100, Environment.ANYOTHER, gateway.url());
		answer = new JSONObject(ExampleApp.await(app.responses, 60000)).getJSONArray("result").getJSONObject(0);
		assertEquals("0000", answer.getString("responseCode"));
		// The swipe sale adds three requests to the two from the chip sale, making five, with card
		// type 021 on the first of them.
		assertEquals(5, requests.size());
		assertEquals("021", requests.get(2).get("cardType"));
		assertEquals(16, requests.get(3).get("customField7").length());
		assertEquals("createChargeslip", requests.get(4).get("method"));

		// Clearing the list first makes sure the await returns the id from this request and not an
		// older one.
		app.dongleIds.clear();
		sdk.getDongleId();
		assertEquals(Rp750xReader.SERIAL, ExampleApp.await(app.dongleIds, 20000));

		// Releases the manager, then stops the host, the jack and the gateway.
		RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x).release();
		ExampleApp.stopHost();
		jack.stop();
		gateway.stop();
	}
}
