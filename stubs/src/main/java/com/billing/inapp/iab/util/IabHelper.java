// Stand-in for the store's in-app billing service, which is not rebuilt here. It answers unpaid:
// setup succeeds, the store lists no product and holds no purchase, and a purchase flow fails.
// Only a test's own call to setTestStore can list a product, hold a purchase or let a flow succeed.
package com.billing.inapp.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	// The stand-in store: prices of listed products and purchases held, by product id.
	static Map<String, String> listed = new HashMap<String, String>();
	static Map<String, Purchase> held = new HashMap<String, Purchase>();
	static boolean purchasesSucceed;

	boolean disposed;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * For tests only: lists sku at price (null lists nothing), holds an owned purchase of it when
	 * owned, and lets purchase flows succeed when succeed; every call starts from an empty store.
	 */
	public static void setTestStore(String sku, String price, boolean owned, boolean succeed)
	{
		listed.clear();
		held.clear();
		if (price != null)
			listed.put(sku, price);
		if (owned)
			held.put(sku, new Purchase(sku, 0));
		purchasesSucceed = succeed;
	}

	/**
	 * Both arguments are ignored here; the library helper keeps them.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
	}

	/**
	 * Answers at once on the calling thread, unlike the library helper, which binds to the billing
	 * service and answers later.
	 */
	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
	{
		if (disposed)
			throw new IllegalStateException("IabHelper was disposed of.");
		Inventory inventory = new Inventory();
		inventory.purchaseMap.putAll(held);
		if (querySkuDetails && moreSkus != null)
			for (String sku : moreSkus)
				if (listed.containsKey(sku))
					inventory.skuMap.put(sku, new SkuDetails(sku, listed.get(sku)));
		return inventory;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		Inventory inventory = queryInventory(querySkuDetails, moreSkus);
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		if (!purchasesSucceed || !listed.containsKey(sku))
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable."), null);
			return;
		}
		Purchase purchase = new Purchase(sku, 0);
		held.put(sku, purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Flows end at once here, so no result is ever pending.
		return false;
	}

	public void flagEndAsync()
	{
	}

	public void dispose()
	{
		disposed = true;
	}
}
