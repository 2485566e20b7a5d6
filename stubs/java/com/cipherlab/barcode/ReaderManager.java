// Stands in for the CipherLab RK25 barcode SDK, which is absent here. There is no reader service
// to connect to, so its SERVICE_CONNECTED broadcast never comes and these calls do nothing.
package com.cipherlab.barcode;

import android.content.Context;

import com.cipherlab.barcode.decoder.Decoders;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

public class ReaderManager {

	private ReaderManager() {
	}

	public static ReaderManager InitInstance(Context ctx) {
		return new ReaderManager();
	}

	public void SetActive(boolean active) {
	}

	/** No reader is attached here, so there is no type to report: 0. */
	public int GetReaderType() {
		return 0;
	}

	public void Get_ReaderOutputConfiguration(ReaderOutputConfiguration config) {
	}

	public void Set_ReaderOutputConfiguration(ReaderOutputConfiguration config) {
	}

	public void Set_Decoders_Status(Decoders decoders) {
	}

	public void Release() {
	}
}
