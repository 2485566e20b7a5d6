// Stands in for the CipherLab RK25 barcode SDK, which is absent here.
package com.cipherlab.barcode.decoder;

public class Decoders {
	public Enable_State enableCode128;
}
