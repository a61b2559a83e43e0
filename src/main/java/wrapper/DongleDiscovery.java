/*
 * Finds card-reader dongles by running an Android Bluetooth scan and an RP750x device-manager
 * search side by side, and collects the results in two static maps. startDongleDiscovery resets
 * state, switches Bluetooth on when needed, and then findDevices registers DEVICEFOUND and starts
 * both searches. DEVICEFOUND sorts scanned devices by name, and each time a scan ends it either
 * notifies the Wrapper or scans again. The search listener adds audio-jack readers and retries on
 * its own counter. All fields are static and shared, so startDongleDiscovery must run before
 * findDevices or either receiver, because they read mContext, mAdapter and the maps.
 */
package wrapper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.HashMap;
import java.util.Map;

import wrapperutils.Logger;

public class DongleDiscovery {

	private static Wrapper myWrapper;
	private static BluetoothAdapter mAdapter;
	private static Context mContext;
	private static Logger mLog;
	/**
	 * RI readers keyed by SDK Device, taken from Bluetooth names containing "RP7" and from
	 * audio-jack readers. Each startDongleDiscovery replaces it with an empty map, and it is null
	 * before the first call.
	 */
	public static Map<Device, Dongle> dongleMap;
	public static Map<BluetoothDevice, Dongle> bluetoothDeviceMap;

	private DongleDiscovery() {
	}

	/** Number of retries for dongle discovery */
	protected static int retryCount = 0;
	protected static int retryCounter = 0;
	/**
	 * Counts consecutive scan finishes with both maps empty. It is reset to 0 on success, after
	 * the third empty scan, and in disConnect.
	 */
	public static int discoveryCount = 0;
	/**
	 * Set true by either search path once it finds a device or runs out of retries, and cleared by
	 * startDongleDiscovery and disConnect.
	 */
	public static boolean discoveryComplete;

	private static SearchListener searchListener = new RP750xDongleSearchListener();
	private static DeviceManager deviceManager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);

	/**
	 * Start discovery of dongles.All the supported dongles are discovered here
	 *
	 * @param context
	 * @param mWrapper
	 */
	public static void startDongleDiscovery(Context context, Wrapper mWrapper) {
		myWrapper = mWrapper;
		mContext = context;
		discoveryComplete = false;
		dongleMap = new HashMap<Device, Dongle>();
		bluetoothDeviceMap = new HashMap<BluetoothDevice, Dongle>();
		mAdapter = (BluetoothAdapter.getDefaultAdapter());
		// When the adapter is off, enable is called once and findDevices runs from ADAPTERON once
		// the adapter reports on, or at once when enable has already turned it on, because
		// startDiscovery needs Bluetooth on.
		if (!mAdapter.isEnabled()) {
			mContext.registerReceiver(ADAPTERON, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			// If enable returns false, the receiver is dropped and the method returns with no
			// search. If enable returns true but the adapter is still turning on, the receiver is
			// kept, the method returns, and ADAPTERON starts the search later.
			if (!mAdapter.enable() || mAdapter.isEnabled()) {
				mContext.unregisterReceiver(ADAPTERON);
			}
			if (!mAdapter.isEnabled()) {
				return;
			}
		}
		DongleDiscovery.findDevices();
	}

	/**
	 * Ignores every state except STATE_ON, so it stays registered through STATE_TURNING_ON. It
	 * unregisters before searching so that a later switch-on does not start another search.
	 */
	private static final BroadcastReceiver ADAPTERON = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
				mContext.unregisterReceiver(ADAPTERON);
				DongleDiscovery.findDevices();
			}
		}
	};

	public static void findDevices() {
		mContext.registerReceiver(DEVICEFOUND, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// The same receiver is registered under a second filter, so a single unregisterReceiver
		// later drops both actions. Each retry through findDevices registers it again.
		mContext.registerReceiver(DEVICEFOUND, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		mAdapter.startDiscovery();
		deviceManager.searchDevices(mContext, searchListener);
	}

	public static final BroadcastReceiver DEVICEFOUND = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && device.getName() != null) {
					System.out.println("Name :" + device.getName());
					// This test runs before the RP7 test, so a name such as "KT-RP7" ends up only
					// in bluetoothDeviceMap, as JP.
					if (device.getName().startsWith("KT")) {
						System.out.println("start search device");
						bluetoothDeviceMap.put(device, Dongle.JP);
					} else if (device.getName() != null && device.getName().contains("RP7")) {
						// Construct the device object
						Device riDevice = new Device(DeviceType.RP750x, CommunicationType.Bluetooth,
								device.getName(), device.getAddress());
						dongleMap.put(riDevice, Dongle.RI);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Any result ends discovery at once. This branch and the next one cannot both run,
				// because they test the same two maps.
				if (!bluetoothDeviceMap.isEmpty() || !dongleMap.isEmpty()) {
					mContext.unregisterReceiver(DEVICEFOUND);
					discoveryComplete = true;
					discoveryCount = 0;
					myWrapper.discoveryComplete();
				}
				if (bluetoothDeviceMap.isEmpty() && dongleMap.isEmpty()) {
					discoveryCount++;
					System.out.println("value of discoveryCount ======>" + discoveryCount);
					// The first and second empty scans restart the scan. The third notifies the
					// Wrapper with both maps empty and tears the scan down.
					if (discoveryCount >= 3) {
						discoveryComplete = true;
						myWrapper.discoveryComplete();
						if (mAdapter.isDiscovering()) {
							mAdapter.cancelDiscovery();
						}
						mContext.unregisterReceiver(DEVICEFOUND);
						discoveryCount = 0;
					} else
						mAdapter.startDiscovery();
				}
				System.out.println("ACTION_FINI");
			}
		}
	};

	/**
	 * Unregister receiver
	 */
	public static void destroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, for example when DEVICEFOUND already unregistered itself after a scan.
		try {
			if (mContext != null && DEVICEFOUND != null) {
				mContext.unregisterReceiver(DEVICEFOUND);
			}
		} catch (IllegalArgumentException ie) {
			ie.printStackTrace();
		}
		try {
			if (mContext != null) {
				mContext.unregisterReceiver(ADAPTERON);
			}
		} catch (IllegalArgumentException ie) {
			// not waiting for the adapter to turn on
		}
	}

	public static class RP750xDongleSearchListener implements SearchListener {

		private static final String AUDIO_JACK = "AudioJack";

		@Override
		public void onDeviceDiscovered(final Device device) {

			// Only audio-jack readers are kept here, and their name and identifier are overwritten
			// with the fixed AUDIO_JACK label. Bluetooth RP750x readers enter dongleMap through
			// the name check in DEVICEFOUND.
			if (device.getConnectionType().equals(CommunicationType.AudioJack)) {
				device.setName(AUDIO_JACK);
				device.setIdentifier(AUDIO_JACK);
				dongleMap.put(device, Dongle.RI);
			}
		}

		@Override
		public void onDiscoveryComplete() {
			// Checks both maps. Up to three searches run. Each retry through findDevices also
			// re-registers DEVICEFOUND and restarts the Bluetooth scan.
			DongleDiscovery.retryCount++;

			// On empty results, the first and second SDK searches call findDevices again. The
			// third resets retryCount to 0 and sets discoveryComplete without notifying the
			// Wrapper.
			if (!dongleMap.isEmpty() || !bluetoothDeviceMap.isEmpty()) {
				DongleDiscovery.retryCount = 0;
				discoveryComplete = true;
			} else if (DongleDiscovery.retryCount < 3) {
				DongleDiscovery.findDevices();
			} else {
				DongleDiscovery.retryCount = 0;
				discoveryComplete = true;
			}
		}
	}

	public static int getRetryCount() {
		return retryCount;
	}

	public static void setRetryCount(int retryCount) {
		DongleDiscovery.retryCount = retryCount;
	}

	/**
	 * Turns Bluetooth off and resets the scan counter and the completion flag. It does nothing
	 * when the adapter is already off and leaves both maps unchanged.
	 */
	public static void disConnect() {
		if (mAdapter.isEnabled()) {
			mAdapter.disable();
			discoveryCount = 0;
			discoveryComplete = false;
			System.out.println("Bluetooth system disconnected");
		}
	}
}
