package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import impl.PlugNPlay;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pojo.Environment;
import service.IMPOS;
import stubs.GatewayServer;

/**
 * The example app: it plays the merchant app's part on Robolectric, calls the SDK as chosen on the
 * command line, and prints each callback. Start it with the README's example command, e.g.
 * -Dexample.calls=transaction,dongleId,discover,main -Dexample.transType=1002 -Dexample.data=... -Dexample.mid=...
 * -Dexample.tid=... -Dexample.amount=... -Dexample.env=ANYOTHER -Dexample.url=... (default: the gateway stand-in;
 * "down" points at a closed port) -Dexample.wait=seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp implements IMPOS {

	public final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
	public final BlockingQueue<String> dongleIds = new LinkedBlockingQueue<>();

	@Override
	public void onReturnDongleId(String dongleId) {
		System.out.println("[app] onReturnDongleId: " + dongleId);
		dongleIds.add(dongleId);
	}

	@Override
	public void onResponse(String responseString) {
		System.out.println("[app] onResponse: " + responseString);
		responses.add(responseString);
	}

	/** Runs the main looper, as Android would, until the queue has an entry or the time is up. */
	public static String await(BlockingQueue<String> queue, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (queue.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return queue.poll();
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
		PlugNPlay sdk = PlugNPlay.getInstance(this, context);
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
				default:
					System.out.println("[app] unknown call " + call);
			}
		}
		gateway.stop();
	}
}
