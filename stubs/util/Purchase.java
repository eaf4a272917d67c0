// Stand-in for an in-app billing purchase (no store here).
package util;

public class Purchase {
	final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}
}
