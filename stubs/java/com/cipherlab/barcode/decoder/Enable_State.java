// Stands in for the CipherLab RK25 barcode SDK, which is absent here.
package com.cipherlab.barcode.decoder;

public enum Enable_State {
	TRUE
}
