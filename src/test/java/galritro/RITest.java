/*
 * Runs the SDK end to end under Robolectric against an Rp750xBluetooth reader and a GatewayServer.
 * Each test builds a reader with a card description and adds its device to ExampleApp.nearby. It
 * then calls PlugNPlay, Wrapper or DongleDiscovery and waits on ExampleApp's queues or on the
 * commands the reader has logged. The wait helpers run the main looper through ExampleApp.await,
 * because the SDK's callbacks arrive there. One gateway serves the whole class, so request checks
 * only look at entries past a count taken before the call.
 */
package galritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;

import example.ExampleApp;

import impl.PlugNPlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import model.SDKService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pojo.Environment;
import stubs.GatewayServer;
import stubs.KtPaypad;
import stubs.Rp750xBluetooth;
import stubs.Rp750xReader;
import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;
import wrapper.WrapperServices;

/** RI's jobs through the SDK, as the example app calls it, with the RP750x reader stand-in on Bluetooth and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RITest {

	/**
	 * Shared by every test in the class, so its requests list keeps growing; each test reads only
	 * the entries added after its own starting count.
	 */
	private static GatewayServer gateway;
	/**
	 * JUnit makes a new instance per test, so each test gets its own app and its own responses and
	 * dongleIds queues.
	 */
	private final ExampleApp app = new ExampleApp();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by reader(); stop() dereferences it, so each test here must call reader() before
	 * anything else.
	 */
	private Rp750xBluetooth rp7;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new GatewayServer();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/**
	 * Once the reader is quiet, it is released, as an app's end does, and the test waits for both of the
	 * release's disconnect reports (the second when the link has closed), so the next test opens it afresh.
	 */
	@After
	public void stop() throws Exception {
		quiet();
		// The cast requires the manager for this device type to be a LandiReader. The handler is
		// registered before release() so that neither disconnect report can arrive unseen.
		LandiReader manager = (LandiReader) RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
		AtomicInteger disconnects = new AtomicInteger();
		manager.registerDeviceStatusHandler(new DeviceStatusHandler() {
			@Override
			public void onConnected() {
			}

			@Override
			public void onDisconnected() {
				disconnects.incrementAndGet();
			}

			@Override
			public void onError(String message) {
			}
		});
		manager.release();
		// If both reports have not come within until's 30 s, its assertion fails the teardown.
		until(() -> disconnects.get() == 2);
		RI.setBusy(false);
		ExampleApp.stopHost();
		rp7.stop();
	}

	/** Waits until the reader has heard nothing new for a second. */
	private void quiet() throws InterruptedException {
		// heard starts at -1 so the loop always runs once. Each pass records the log size, waits
		// one second, and stops when the size did not change over that second. For example, sizes
		// 5 and then 7 take two waits; a third look that still finds 7 ends the loop.
		for (int heard = -1; heard != rp7.reader.commands.size();) {
			heard = rp7.reader.commands.size();
			// Nothing is ever added to this new queue, so the call only serves as a one-second
			// wait that keeps the looper running.
			ExampleApp.await(new LinkedBlockingQueue<>(), 1000);
		}
	}

	private void reader(String card) {
		// Builds the reader with the fixed SERIAL that later tests expect as the dongle id, and
		// the fixed NAME that the picker and discovery tests match.
		rp7 = new Rp750xBluetooth(new Rp750xReader(Rp750xReader.SERIAL, Rp750xReader.Card.parse(card)), Rp750xBluetooth.NAME, Rp750xBluetooth.ADDRESS);
		// Putting the device in nearby is what lets discovery and the picker find it.
		ExampleApp.nearby.add(rp7.device);
	}

	/** Runs the main looper, as ExampleApp.await does, until the condition holds or 30 s are up. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Checks every 20 ms against a wall-clock deadline, so a condition that never holds costs
		// the full 30 s before failing.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			ExampleApp.await(new LinkedBlockingQueue<>(), 20);
		}
		// The condition is checked again after the loop, so a timeout fails the test here instead
		// of letting it run on.
		assertTrue(condition.getAsBoolean());
	}

	private boolean received(String command) {
		// Matches by prefix over the reader's whole log since it was built, so any data after the
		// given hex is ignored.
		return rp7.reader.commands.stream().anyMatch(c -> c.startsWith(command));
	}

	private void sale() {
		PlugNPlay sdk = PlugNPlay.getInstance(app, context);
		// Discovery runs before the sale. With type 1001 and amount 100, the amount shows up in
		// the card data as 000000010000 and on the display as INR 100.00.
		sdk.dongleDiscover();
		sdk.doTransaction("sale", "M1", "T1", 1001, 100, Environment.ANYOTHER, gateway.url());
	}

	/** The list of the picker dialog the SDK shows, once it shows. */
	private static ListView picker() throws InterruptedException {
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Assumes the dialog's content view holds the list as its first child.
		return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<>();
		// Reads through the adapter, so the order is the order the list shows; the applications
		// test compares that order directly.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i));
		}
		return items;
	}

	private static JSONObject result(String response) throws Exception {
		// Reads only the first entry of the result array. SDK errors carry result as an object, so
		// tests expecting an error parse the response themselves.
		return new JSONObject(response).getJSONArray("result").getJSONObject(0);
	}

	/** A Wrapper that reports the dongle's status, as the app's listener, once discovery has picked its dongle. */
	private Wrapper discovered(BlockingQueue<String> heard) throws InterruptedException {
		// Both flags are static and outlive any one Wrapper, so they are cleared before discovery
		// starts.
		Wrapper.dongleFlag = false;
		Wrapper.paymentFlag = false;
		Wrapper wrapper = new Wrapper(context, Dongle.NONE, new WrapperServices() {
			@Override
			public void onDongleConnected(boolean status) {
				heard.add("connected " + status);
			}
		});
		DongleDiscovery.startDongleDiscovery(context, wrapper);
		// For this reader, discovery is done once the wrapper's sdk becomes 2; JPTest expects 3
		// for the paypad.
		until(() -> wrapper.getSdk() == 2);
		return wrapper;
	}

	@Test
	public void discoveryPicksRiAndTheReaderOpens() throws Exception {
		reader("chip");
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		Wrapper wrapper = discovered(heard);
		assertEquals(Rp750xBluetooth.NAME, wrapper.getSelectedDevice().getName());

		// initialize() is called only after discovery has picked the device. The listener then
		// hears "connected true", and the reader must later get a command starting FF00020000.
		wrapper.initialize();
		assertEquals("connected true", ExampleApp.await(heard, 20000));
		until(() -> received("FF00020000"));
	}

	@Test
	public void pickerListsTheKtPaypadAndTheReaderAndTheChosenOneGoesOn() throws Exception {
		reader("chip");
		KtPaypad kt = new KtPaypad("swipe", KtPaypad.SGTIN, KtPaypad.PAN, KtPaypad.PIN);
		ExampleApp.nearby.add(kt.device);
		// With two devices nearby, asking for the dongle id makes the SDK show its picker instead
		// of choosing one itself.
		PlugNPlay.getInstance(app, context).getDongleId();

		ListView list = picker();
		List<Object> names = items(list);
		// Sorted because the picker's order is not what is being checked here.
		assertEquals(Arrays.asList("KT-6789", Rp750xBluetooth.NAME), names.stream().sorted().collect(java.util.stream.Collectors.toList()));
		// The paypad is not chosen: it is switched off, so that only the reader answers the one socket Robolectric has.
		kt.stop();
		// The position comes from the unsorted list, because the click uses the adapter's own
		// position.
		int position = names.indexOf(Rp750xBluetooth.NAME);
		list.performItemClick(null, position, position);
		// The chosen reader's serial arriving on dongleIds shows the SDK went on with that device.
		assertEquals(Rp750xReader.SERIAL, ExampleApp.await(app.dongleIds, 30000));
	}

	@Test
	public void dongleIdComesFromTheCapabilitiesThenTheAidsAndKeysLoad() throws Exception {
		reader("chip");
		PlugNPlay.getInstance(app, context).getDongleId();

		assertEquals(Rp750xReader.SERIAL, ExampleApp.await(app.dongleIds, 30000));
		// A sale asked for while the keys load waits for them: the load runs to its end.
		PlugNPlay.getInstance(app, context).doTransaction("sale", "M1", "T1", 1001, 100, Environment.ANYOTHER, gateway.url());
		// Both counts are checked only after the key count reaches 31, so the 9 AIDs must be
		// loaded by then.
		until(() -> rp7.reader.keys.size() == 31);
		assertEquals(9, rp7.reader.aids.size());
	}

	@Test
	public void chipSaleGoesOnlineThenCompletesOnTheCardThenTakesTheChargeSlip() throws Exception {
		reader("chip");
		// Marks where this sale's requests begin in the shared list.
		int first = gateway.requests.size();
		sale();

		JSONObject answer = result(ExampleApp.await(app.responses, 40000));
		assertEquals("0000", answer.getString("responseCode"));
		assertTrue(answer.getString("printData"), answer.getString("printData").startsWith("MID M1"));
		List<Map<String, String>> requests = gateway.requests.subList(first, gateway.requests.size());
		// A chip sale makes exactly two calls: the authorisation, with cardType 051, the reader's
		// serial and TLV card data, and then the charge slip.
		assertEquals(2, requests.size());
		assertEquals("051", requests.get(0).get("cardType"));
		assertEquals(Rp750xReader.SERIAL, requests.get(0).get("dongleSerialNo"));
		String tlv = requests.get(0).get("cardData");
		// Card data is written as tag|value pairs, and the test searches it as plain text.
		assertTrue(tlv, tlv.contains("9F02|000000010000") && tlv.contains("004F|A0000000031010") && tlv.contains("9F27|80"));
		assertEquals("createChargeslip", requests.get(1).get("method"));
		assertTrue(received("FF8115"));

		// A refund the wrapper refuses (a minus amount) leaves the next sale a purchase.
		quiet();
		// With a minus amount, the wrapper turns down the refund; the sale that follows must still
		// carry 009C|00 in its first request.
		SDKService.getInstance().getMyWrapper().readCard("-1,refund");
		int second = gateway.requests.size();
		PlugNPlay.getInstance(app, context).doTransaction("sale", "M1", "T1", 1001, 100, Environment.ANYOTHER, gateway.url());
		assertEquals("0000", result(ExampleApp.await(app.responses, 40000)).getString("responseCode"));
		tlv = gateway.requests.get(second).get("cardData");
		assertTrue(tlv, tlv.contains("009C|00"));
	}

	@Test
	public void swipedSaleTakesThePinOnTheReaderThenTheChargeSlip() throws Exception {
		reader("swipe");
		int first = gateway.requests.size();
		sale();

		JSONObject answer = result(ExampleApp.await(app.responses, 40000));
		assertEquals("0000", answer.getString("responseCode"));
		List<Map<String, String>> requests = gateway.requests.subList(first, gateway.requests.size());
		// A swiped sale makes three calls. The first has an empty customField7. The second, sent
		// after the PIN, has a 16-character customField7 and a 20-character customField6. The
		// third is the charge slip.
		assertEquals(3, requests.size());
		assertEquals("021", requests.get(0).get("cardType"));
		assertEquals("", requests.get(0).get("customField7"));
		assertEquals(16, requests.get(1).get("customField7").length());
		assertEquals(20, requests.get(1).get("customField6").length());
		assertEquals("createChargeslip", requests.get(2).get("method"));
		assertEquals(1, rp7.reader.beeps);
		List<String> texts = rp7.reader.texts;
		// Exactly three display texts must appear, each starting with the prefix the reader
		// records. The amount line allows any number of spaces between INR and 100.00.
		assertTrue(texts.toString(), texts.size() == 3 && texts.get(0).startsWith("1,1:SWIPED SUCCESSFULLY")
				&& texts.get(1).matches("1,1:AMOUNT +INR 100\\.00") && texts.get(2).equals("1,3:PRESS ENTER TO"));
		assertTrue(received("FF080008"));
	}

	@Test
	public void severalApplicationsGoThroughThePickerAndTheChosenOneIsSold() throws Exception {
		// The two AID=label fields give the card two applications. The picker must list their
		// labels in this order.
		reader("chip,5413330089020011,2612,TEST/MASTER,1234,A0000000041010=MASTERCARD,A0000000043060=MAESTRO");
		int first = gateway.requests.size();
		sale();

		ListView list = picker();
		assertEquals(Arrays.asList("MASTERCARD", "MAESTRO"), items(list));
		// Position 1 picks the second application, so the gateway gets AID A0000000043060 with
		// label MAESTRO, and the reader gets a command carrying that AID.
		list.performItemClick(null, 1, 1);
		JSONObject answer = result(ExampleApp.await(app.responses, 40000));
		assertEquals("0000", answer.getString("responseCode"));
		String tlv = gateway.requests.get(first).get("cardData");
		assertTrue(tlv, tlv.contains("004F|A0000000043060") && tlv.contains("0050|MAESTRO"));
		assertTrue(received("FF8112000007A0000000043060"));
	}

	@Test
	public void dongleControlReachesTheReaderOrClosesIt() throws Exception {
		reader("chip");
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		Wrapper wrapper = discovered(heard);
		wrapper.initialize();
		assertEquals("connected true", ExampleApp.await(heard, 20000));
		until(() -> received("FF00020000"));

		wrapper.pause();
		// pause() must send a command starting FF00000000. The log size is then noted so the
		// resume check can compare against it.
		until(() -> received("FF00000000"));
		int sent = rp7.reader.commands.size();
		wrapper.resume();
		// Nothing is expected on heard; the half-second await only runs the looper, so that
		// anything resume() sends would be logged first.
		ExampleApp.await(heard, 500);
		assertEquals(sent, rp7.reader.commands.size());
		wrapper.stopTransaction();
		until(() -> received("FF8116"));
		wrapper.dongleWakeUp();
		until(() -> rp7.reader.backlight);
		wrapper.destroy();
		assertEquals("connected false", ExampleApp.await(heard, 20000));
		// After destroy(), the listener must hear "connected false" and the Bluetooth channel must
		// close.
		until(() -> !CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH).isConnected());
	}

	@Test
	public void errorStatusWordFromTheReaderReachesTheAppAsTheSdkErrorCode() throws Exception {
		// The sw field sets the status word the reader answers with. The app must see it as SDK
		// code 5105.
		reader("chip,,,,,sw=C10B");
		// transResponse is static and lasts across tests, so it is cleared before this failing
		// sale.
		SDKService.transResponse = null;
		sale();

		String response = ExampleApp.await(app.responses, 40000);
		assertEquals("5105", new JSONObject(response).getJSONObject("result").getString("responseCode"));
		// Even after the error, the reader must still receive the command starting FF8116 that the
		// control test sees after stopTransaction().
		until(() -> received("FF8116"));
	}
}
