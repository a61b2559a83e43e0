/*
 * Bluetooth connection behind open, list and close calls; as shown, open returns true, the list is
 * null, and close does nothing.
 */
package zenberel;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

public class BlueToothConnection {

	private static BluetoothAdapter mAdapter = null;
	
	public boolean open() {
		boolean success = true;
		
		return success;
	}

	public ArrayList<String> getBluetoothList() {
		ArrayList<String> s = null;
		
		return s;
	}

	public void close() {
		
	}

}
