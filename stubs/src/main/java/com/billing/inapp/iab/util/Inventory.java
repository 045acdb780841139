// Stand-in for the store's in-app billing service (not rebuilt here): the listed products and held
// purchases one query returns.
package com.billing.inapp.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return purchaseMap.get(sku);
	}
}
