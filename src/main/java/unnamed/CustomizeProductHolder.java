package unnamed;

import print.io.beans.CustomizeProduct;

// Hands the product being designed from a grid screen to the editor.
public class CustomizeProductHolder {
	/**
	 * A single static slot: setting it replaces any product stored earlier.
	 */
	public static CustomizeProduct product;
}
