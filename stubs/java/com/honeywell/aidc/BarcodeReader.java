// Stands in for the Honeywell AIDC SDK (Dolphin 75e), which is absent here. No reader can be
// created, so no events are ever sent.
package com.honeywell.aidc;

import java.util.Map;

public class BarcodeReader {

	public interface BarcodeListener {
		void onBarcodeEvent(BarcodeReadEvent event);

		void onFailureEvent(BarcodeFailureEvent event);
	}

	public interface TriggerListener {
		void onTriggerEvent(TriggerStateChangeEvent event);
	}

	private BarcodeReader() {
	}

	public void addBarcodeListener(BarcodeListener listener) {
	}

	public void addTriggerListener(TriggerListener listener) {
	}

	public void setProperty(String name, String value) throws UnsupportedPropertyException {
	}

	public void setProperties(Map<String, Object> properties) {
	}

	public void claim() throws ScannerUnavailableException {
		throw new ScannerUnavailableException("No barcode reader is connected");
	}

	public void release() {
	}
}
