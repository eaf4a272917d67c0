// Stand-in for the in-app billing inventory (no store here): the purchases the store has recorded.
package util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	// Only code in this package (the store, or a test) records purchases.
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
