// Stands in for the U8000S scanner SDK, which is absent here. No scanner opens (openScan returns
// false); the other calls do nothing, so no scan broadcast is ever sent.
package android.device;

public class ScanDevice {

	public boolean openScan() {
		return false;
	}

	public void closeScan() {
	}

	public void startScan() {
	}

	public void stopScan() {
	}

	public void setOutScanMode(int mode) {
	}

	public void setScanLaserMode(int mode) {
	}

	public void setScanVibrate() {
	}

	public void setScanBeep() {
	}

	public void setScanUnBeep() {
	}
}
