// Stand-in for the store's in-app billing service (not rebuilt here): a purchase the store holds.
package com.billing.inapp.iab.util;

public class Purchase
{
	String sku;
	int purchaseState;

	Purchase(String sku, int purchaseState)
	{
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}

	public String getSku()
	{
		return sku;
	}
}
