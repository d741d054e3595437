package print.io;

import print.io.beans.CallbackInfo;

/**
 * Implemented by the host app to hear about cart changes and completed orders.
 */
public interface PIOCallback {

	/**
	 * itemCount is the number of items in the cart after the change.
	 */
	void onCartChange(int itemCount);

	void onOrderComplete(CallbackInfo info);
}
