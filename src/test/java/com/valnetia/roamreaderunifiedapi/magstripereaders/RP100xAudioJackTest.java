/*
 * Runs the RP100x device manager against an AudioJackReader whose card is a swipe built from a
 * PAN, an expiry and a name. Status events and the swipe response share one blocking queue, read
 * with ExampleApp.await. The test plugs in, awaits "connected", then waits for a swipe. It expects
 * tracks 1 and 2 built from the same card values, each returned as upper-case hex of its ASCII.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import example.ExampleApp;
import stubs.AudioJackReader;
import stubs.PcmAudioTrack;
import stubs.Rp750xReader;

/** The RP100x on the audio jack (the MH link): it connects once plugged in, and a swipe comes back with its tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class RP100xAudioJackTest {

	@Test
	public void connectsAndReadsASwipe() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AudioJackReader jack = new AudioJackReader(new AudioJackReader.Rp100x("RP100X00042",
				Rp750xReader.Card.parse("swipe,5413330089020011,2712,DOE/JANE")), true);
		// Shared by the status and response handlers, so await returns the connect event before
		// the swipe data.
		BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP100x);
		manager.initialize(context, new DeviceStatusHandler() {
			public void onConnected() {
				events.add("connected");
			}

			public void onDisconnected() {
				events.add("disconnected");
			}

			public void onError(String message) {
				events.add(message);
			}
		});
		ExampleApp.plugIn();
		// The swipe is requested only after the connection is reported.
		assertEquals("connected", ExampleApp.await(events, 20000));

		manager.getTransactionnManager().waitForMagneticCardSwipe(new DeviceResponseHandler() {
			public void onResponse(Map<Parameter, Object> data) {
				events.add(data);
			}

			public void onProgress(ProgressMessage message, String text) {
			}
		});
		// The queue holds plain Objects, so the swipe response is cast back to a map.
		Map<?, ?> swipe = (Map<?, ?>) ExampleApp.await(events, 20000);
		// Track 2 holds the PAN, then '=', then the expiry 2712 from the card spec. Track 1 also
		// puts the name DOE/JANE between '^' separators.
		assertEquals(hex(";5413330089020011=27121011000000000?"), swipe.get(Parameter.Track2Data));
		assertEquals(hex("%B5413330089020011^DOE/JANE^27121011000000000000?"), swipe.get(Parameter.Track1Data));
		jack.stop();
	}

	/**
	 * Encodes the ASCII bytes as two upper-case hex digits each, to match how the response map
	 * carries the tracks.
	 */
	private static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
