// Stands in for the CipherLab RK25 barcode SDK, which is absent here.
package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.KeyboardEmulationType;

public class ReaderOutputConfiguration {
	public KeyboardEmulationType enableKeyboardEmulation;
}
