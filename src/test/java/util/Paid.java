package util;

/** Test helper: makes the billing stand-in's store hold (or drop) the "premium" purchase. */
public class Paid {
	public static void add() {
		IabHelper.store.purchases.put("premium", new Purchase("premium"));
	}

	public static void clear() {
		IabHelper.store.purchases.clear();
	}
}
