// Stands in for the Honeywell AIDC SDK (Dolphin 75e), which is absent here. The manager is
// handed over at once and lists no connected barcode reader.
package com.honeywell.aidc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AidcManager {

	public interface CreatedCallback {
		void onCreated(AidcManager aidcManager);
	}

	private AidcManager() {
	}

	public static void create(Context ctx, CreatedCallback callback) {
		callback.onCreated(new AidcManager());
	}

	public List<BarcodeReaderInfo> listConnectedBarcodeDevices() {
		return new ArrayList<BarcodeReaderInfo>();
	}

	public BarcodeReader createBarcodeReader(String name) {
		throw new IllegalArgumentException("No barcode reader named " + name + " is connected");
	}
}
