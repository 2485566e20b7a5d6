// Stands in for the Bluetooth SPP library (TX-COM Tinyom II), which is absent here. Bluetooth is
// reported as the host's BluetoothAdapter reports it; no SPP service runs, so nothing connects and
// no data is received.
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BluetoothSPP {

	public interface OnDataReceivedListener {
		void onDataReceived(byte[] data, String message);
	}

	public BluetoothSPP(Context context) {
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public boolean isServiceAvailable() {
		return false;
	}

	public void setupService() {
	}

	public void startService(boolean isAndroid) {
	}

	public void autoConnect(String name) {
	}

	public void setOnDataReceivedListener(OnDataReceivedListener listener) {
	}
}
