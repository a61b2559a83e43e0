/*
 * Runs the RP350x device manager against an AudioJackReader that answers as the reader, with
 * Robolectric using the PcmAudioTrack shadow. Status callbacks and command responses go into one
 * blocking queue, and ExampleApp.await takes the next item from it within a time limit. The order
 * matters: the jack is plugged in, "connected" is awaited, and only then are capabilities
 * requested. Finally the test checks both the reported serial and the exact command the reader
 * received.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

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

/** The RP350x on the audio jack: it connects once plugged in, and answers a command over the audio link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class RP350XAudioJackTest {

	@Test
	public void connectsAndReadsCapabilities() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The serial given here is the one expected back as InterfaceDeviceSerialNumber.
		AudioJackReader jack = new AudioJackReader(new AudioJackReader.Rp350x("RP350X00042", null), false);
		// One queue serves both handlers, so await returns events in the order they arrived.
		BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP350x);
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
		// Plugging in is what lets initialize report a connection. Until then no "connected" event
		// arrives.
		ExampleApp.plugIn();
		assertEquals("connected", ExampleApp.await(events, 20000));

		manager.getConfigurationManager().getDeviceCapabilities(new DeviceResponseHandler() {
			public void onResponse(Map<Parameter, Object> data) {
				events.add(data);
			}

			public void onProgress(ProgressMessage message, String text) {
			}
		});
		// The queue holds plain Objects, so the capabilities response is cast back to a map.
		Map<?, ?> capabilities = (Map<?, ?>) ExampleApp.await(events, 20000);
		assertEquals("RP350X00042", capabilities.get(Parameter.InterfaceDeviceSerialNumber));
		// The reader must have received exactly one command, FF00020000, for the capabilities
		// request.
		assertEquals("[FF00020000]", jack.reader.commands.toString());
		jack.stop();
	}
}
