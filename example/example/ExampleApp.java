package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import impl.PlugNPlay;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import pojo.Environment;
import service.IMPOS;
import stubs.AudioJackReader;
import stubs.GatewayServer;
import stubs.KtPaypad;
import stubs.PcmAudioTrack;
import stubs.Rp750xBluetooth;
import stubs.Rp750xReader;
import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;
import wrapper.WrapperServices;

/**
 * The example app: it plays the merchant app's part on Robolectric, calls the SDK as chosen on the
 * command line, and prints each callback. Start it with the README's example command, e.g.
 * -Dexample.calls=transaction,dongleId,discover,main -Dexample.transType=1002 -Dexample.data=... -Dexample.mid=...
 * -Dexample.tid=... -Dexample.amount=... -Dexample.env=ANYOTHER -Dexample.url=... (default: the gateway stand-in;
 * "down" points at a closed port) -Dexample.wait=seconds; the devices present: -Dexample.devices=kt (the KT paypad
 * stand-in) with -Dexample.card=swipe|chip|fail, -Dexample.sgtin=..., -Dexample.pan=..., -Dexample.pin=...;
 * audiojack (the RP750x stand-in on the audio jack, plugged in) with -Dexample.card as Rp750xReader.Card.parse reads it;
 * rp7 (the RP750x stand-in on Bluetooth) with -Dexample.card the same way.
 * The call "appDiscover" discovers in app mode; "wait" only runs the looper for the wait; "connect" opens the dongle
 * discovery picks on the app's own Wrapper, which "pause", "resume", "stopTransaction", "dongleWakeUp" and "destroy"
 * then drive; "g2x" and "g4x" swipe on a swiper stand-in; "rp350x" reads the capabilities and "rp100x" waits for a swipe
 * of -Dexample.card on an audio-jack stand-in with -Dexample.serial=... -Dexample.pick=<item> is the user's click in a
 * picker dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class ExampleApp implements IMPOS {

	public final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
	public final BlockingQueue<String> dongleIds = new LinkedBlockingQueue<>();
	/** The Bluetooth devices in reach: the host's scans find these. */
	public static final List<BluetoothDevice> nearby = new CopyOnWriteArrayList<>();
	private static final Map<String, ServiceController<?>> services = new HashMap<>();
	private static int startId;
	/** The registrations that have had the sticky headset-plug broadcast. */
	private static final Set<ShadowApplication.Wrapper> plugHeard = Collections.newSetFromMap(new IdentityHashMap<>());
	private static KtPaypad kt;

	@Override
	public void onReturnDongleId(String dongleId) {
		System.out.println("[app] onReturnDongleId: " + dongleId);
		dongleIds.add(String.valueOf(dongleId));
	}

	@Override
	public void onResponse(String responseString) {
		System.out.println("[app] onResponse: " + responseString);
		responses.add(responseString);
	}

	/** Runs the main looper, as Android would, until the queue has an entry or the time is up. */
	public static <T> T await(BlockingQueue<T> queue, long millis) throws InterruptedException {
		until(() -> !queue.isEmpty(), millis);
		return queue.poll();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	private static void until(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			host();
			pick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The user's part: in the SDK's picker dialog (dongle or application) the item -Dexample.pick names is clicked. */
	private static void pick() throws InterruptedException {
		String choice = System.getProperty("example.pick");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (choice == null || dialog == null || !dialog.isShowing()) {
			return;
		}
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (choice.equals(String.valueOf(list.getItemAtPosition(i)))) {
				System.out.println("[app] picks " + choice);
				// Robolectric has one RFCOMM socket for all devices: a paypad not chosen goes out of reach.
				if (kt != null && !choice.startsWith("KT")) {
					kt.stop();
				}
				list.performItemClick(null, i, i);
				return;
			}
		}
	}

	/**
	 * Android's part that Robolectric leaves to the app: a service the SDK starts runs (a running one
	 * gets the new start), and a Bluetooth scan the SDK starts ends, having found the devices nearby.
	 */
	public static void host() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = shadowOf(app).getNextStartedService();
		if (start != null && start.getComponent() != null) {
			String name = start.getComponent().getClassName();
			try {
				ServiceController<?> service = services.get(name);
				if (service == null) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create().startCommand(0, ++startId));
				} else {
					service.withIntent(start).startCommand(0, ++startId);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
			broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			for (BluetoothDevice device : nearby) {
				broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			}
			broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
		// A receiver registered for the headset plug gets the sticky plug broadcast after registering, as
		// Android posts it (Robolectric hands it over within registerReceiver, before the SDK is ready for it).
		Intent plug = app.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		for (ShadowApplication.Wrapper registration : shadowOf(app).getRegisteredReceivers()) {
			if (plug != null && registration.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG) && plugHeard.add(registration)) {
				new Handler(Looper.getMainLooper()).post(() -> registration.broadcastReceiver.onReceive(registration.context, plug));
			}
		}
	}

	/** A reader is plugged into the audio jack: the wired headset is on, and the sticky headset-plug broadcast says so. */
	public static void plugIn() {
		Application app = RuntimeEnvironment.getApplication();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "h2w").putExtra("microphone", 1));
		for (ShadowApplication.Wrapper registration : shadowOf(app).getRegisteredReceivers()) {
			if (registration.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)) {
				plugHeard.add(registration);
			}
		}
	}

	/**
	 * Sends a broadcast as Android does: one delivery for each registration it matches, but none to a
	 * receiver unregistered before its turn (Robolectric's sendBroadcast would still deliver it).
	 */
	private static void broadcast(Intent intent) {
		Handler main = new Handler(Looper.getMainLooper());
		for (ShadowApplication.Wrapper registration : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (registration.intentFilter.hasAction(intent.getAction())) {
				main.post(() -> {
					for (ShadowApplication.Wrapper still : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
						if (still.broadcastReceiver == registration.broadcastReceiver) {
							registration.broadcastReceiver.onReceive(registration.context, intent);
							return;
						}
					}
				});
			}
		}
	}

	/** The end of the run: its services stop, as Android stops them, and its devices go out of reach. */
	public static void stopHost() {
		for (ServiceController<?> service : services.values()) {
			service.destroy();
		}
		services.clear();
		nearby.clear();
		plugHeard.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * A reader through the reader API: connect, then wait for a swipe (G2x, G4x, RP100x) or read the capabilities
	 * (RP350x), then type, status and release.
	 */
	private void useReader(Context context, DeviceType type, long wait) throws InterruptedException {
		DeviceManager reader = RoamReaderUnifiedAPI.getDeviceManager(type);
		BlockingQueue<String> connected = new LinkedBlockingQueue<>();
		reader.initialize(context, new DeviceStatusHandler() {
			public void onConnected() {
				System.out.println("[app] " + type + " onConnected");
				connected.add(type.toString());
			}

			public void onDisconnected() {
				System.out.println("[app] " + type + " onDisconnected");
			}

			public void onError(String message) {
				System.out.println("[app] " + type + " onError: " + message);
			}
		});
		DeviceResponseHandler handler = new DeviceResponseHandler() {
			public void onResponse(Map<Parameter, Object> data) {
				ExampleApp.this.onResponse(String.valueOf(data));
			}

			public void onProgress(ProgressMessage message, String text) {
				System.out.println("[app] " + type + " onProgress: " + message);
			}
		};
		if (type == DeviceType.RP350x || type == DeviceType.RP100x) { // the audio-jack readers take commands once connected
			await(connected, wait);
		}
		if (type == DeviceType.RP350x) {
			reader.getConfigurationManager().getDeviceCapabilities(handler);
		} else {
			reader.getTransactionnManager().waitForMagneticCardSwipe(handler);
		}
		await(responses, wait);
		System.out.println("[app] type " + reader.getType() + ", status " + reader.getStatus() + ", release " + reader.release());
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		GatewayServer gateway = new GatewayServer();
		String url = System.getProperty("example.url", gateway.url());
		if ("down".equals(url)) {
			url = "https://localhost:1/";
		}
		long wait = Long.parseLong(System.getProperty("example.wait", "20")) * 1000;
		kt = null;
		AudioJackReader jack = null;
		Rp750xBluetooth rp7 = null;
		for (String device : System.getProperty("example.devices", "").split(",")) {
			switch (device.trim()) {
				case "kt":
					kt = new KtPaypad(System.getProperty("example.card", "swipe"), System.getProperty("example.sgtin", KtPaypad.SGTIN),
							System.getProperty("example.pan", KtPaypad.PAN), System.getProperty("example.pin", KtPaypad.PIN));
					nearby.add(kt.device);
					break;
				case "rp7": // an RP750x on Bluetooth, with -Dexample.card=chip|swipe|... (Rp750xReader.Card.parse)
					rp7 = new Rp750xBluetooth(new Rp750xReader(Rp750xReader.SERIAL, Rp750xReader.Card.parse(System.getProperty("example.card", "chip"))),
							Rp750xBluetooth.NAME, Rp750xBluetooth.ADDRESS);
					nearby.add(rp7.device);
					break;
				case "audiojack": // an RP750x on the audio jack, with -Dexample.card=chip|swipe (Rp750xReader.Card.parse)
					jack = new AudioJackReader(new Rp750xReader(Rp750xReader.SERIAL, Rp750xReader.Card.parse(System.getProperty("example.card", "chip"))), false);
					plugIn();
					break;
				case "":
					break;
				default:
					System.out.println("[app] unknown device " + device);
			}
		}
		PlugNPlay sdk = PlugNPlay.getInstance(this, context);
		Wrapper dongle = null;
		for (String call : System.getProperty("example.calls", "transaction").split(",")) {
			switch (call.trim()) {
				case "transaction":
					sdk.doTransaction(System.getProperty("example.data", "request"), System.getProperty("example.mid", "100001000014079"),
							System.getProperty("example.tid", "10014643"), Integer.parseInt(System.getProperty("example.transType", "1002")),
							Double.parseDouble(System.getProperty("example.amount", "100")),
							Environment.valueOf(System.getProperty("example.env", "ANYOTHER")), url);
					await(responses, wait);
					break;
				case "dongleId":
					sdk.getDongleId();
					await(dongleIds, wait);
					break;
				case "discover":
					sdk.dongleDiscover();
					await(responses, wait);
					break;
				case "main":
					PlugNPlay.main(new String[0]);
					break;
				case "appDiscover": // app mode: the names found go to the WrapperListener (WrapperServices prints them)
					Wrapper wrapper = new Wrapper(context, Dongle.NONE, new WrapperServices());
					wrapper.setApp();
					DongleDiscovery.startDongleDiscovery(context, wrapper);
					await(responses, wait);
					break;
				case "connect": // the app's own Wrapper on the dongle discovery picks, opened; pause, resume, ... use it
					dongle = new Wrapper(context, Dongle.NONE, new WrapperServices() {
						@Override
						public void onDongleConnected(boolean status) {
							onResponse("dongle connected " + status);
						}
					});
					DongleDiscovery.startDongleDiscovery(context, dongle);
					Wrapper discovered = dongle;
					until(() -> discovered.getSdk() != 0, wait);
					dongle.initialize();
					await(responses, wait);
					break;
				case "pause":
				case "resume":
				case "stopTransaction":
				case "dongleWakeUp":
					Wrapper.class.getMethod(call.trim()).invoke(dongle);
					await(new LinkedBlockingQueue<>(), 2000);
					break;
				case "destroy":
					dongle.destroy();
					await(responses, wait);
					break;
				case "g2x":
				case "g4x": // a swiper stand-in, plugged in unless -Dexample.swiper=unplugged; -Dexample.track1=..., -Dexample.track2=...
					((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(!"unplugged".equals(System.getProperty("example.swiper")));
					SwiperController.setCard(System.getProperty("example.track1", "%B4761739001010119^VISA TEST/CARD^25121011000000000000?"),
							System.getProperty("example.track2", ";4761739001010119=25121011000000000000?"));
					useReader(context, "g2x".equals(call.trim()) ? DeviceType.G2x : DeviceType.G4x, wait);
					break;
				case "rp350x": // its audio-jack stand-in (square waves), plugged in, with -Dexample.serial=... -Dexample.card=...
				case "rp100x": // its audio-jack stand-in (MH coding)
					boolean rp350x = "rp350x".equals(call.trim());
					String serial = System.getProperty("example.serial", Rp750xReader.SERIAL);
					Rp750xReader.Card card = Rp750xReader.Card.parse(System.getProperty("example.card", "swipe"));
					if (jack != null) {
						jack.stop();
					}
					jack = new AudioJackReader(rp350x ? new AudioJackReader.Rp350x(serial, card) : new AudioJackReader.Rp100x(serial, card), !rp350x);
					plugIn();
					useReader(context, rp350x ? DeviceType.RP350x : DeviceType.RP100x, wait);
					break;
				case "wait":
					await(new LinkedBlockingQueue<>(), wait);
					break;
				default:
					System.out.println("[app] unknown call " + call);
			}
		}
		gateway.stop();
		stopHost();
		if (kt != null) {
			kt.stop();
		}
		if (rp7 != null) {
			rp7.stop();
		}
		if (jack != null) {
			jack.stop();
		}
	}
}
