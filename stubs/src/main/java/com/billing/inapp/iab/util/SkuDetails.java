// Stand-in for the store's in-app billing service (not rebuilt here): a product the store lists.
package com.billing.inapp.iab.util;

public class SkuDetails
{
	String sku;
	String price;

	SkuDetails(String sku, String price)
	{
		this.sku = sku;
		this.price = price;
	}

	public String getPrice()
	{
		return price;
	}
}
