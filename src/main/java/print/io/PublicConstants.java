package print.io;

public class PublicConstants {

	/**
	 * Ids of the products that get their own screens. Compared with Product.getId() and
	 * CartItem.getProductId().
	 */
	public static class ProductIds {
		/**
		 * startAppropriateActivity picks screens by these values and tests some other ids as bare
		 * numbers. Changing a value changes which product gets which screen.
		 */
		public static final int THROW_PILLOWS = 101;
		public static final int COASTERS = 102;
		public static final int SHOWER_CURTAINS = 103;
		public static final int THICK_PRINTS = 104;
		public static final int FLEECE_BLANKETS = 105;
		public static final int WOVEN_BLANKETS = 106;
		public static final int METAL_MAGNETS = 107;
		public static final int BEACH_BAGS = 108;
		public static final int MAGNETGRAM = 109;
		public static final int ACRYLIC_PRINTS = 110;
		public static final int WOOD_PRINTS = 111;
	}
}
