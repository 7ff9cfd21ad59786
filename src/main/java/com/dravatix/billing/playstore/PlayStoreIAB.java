/*
 * Implements the app's billing interface on Google Play through an IabHelper. initialize starts
 * the helper's asynchronous setup, the request methods launch purchase or subscription flows whose
 * results arrive via handleActivityResult, and restorePurchase queries the inventory. Ownership is
 * tracked in one list of SKU strings that successful flows append to and a restore replaces, and
 * every is/has check reads that list. Prices come from the inventory kept by the last successful
 * restore, so initialize should succeed before flows start, and restorePurchase should run before
 * prices are shown.
 */
package com.dravatix.billing.playstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravatix.billing.IN2GBilling;
import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.billing.SubsSKU;
import com.dravatix.viewer.IIssue;
import com.dravatix.viewer.IMedia;
import com.dravatix.viewer.ISubsSKU;

import java.util.ArrayList;

/**
 * PlayStoreIAB
 * <PRE>
 * 안드로이드 마켓 구매관리 클래스
 * 
 * </PRE>
 */
public class PlayStoreIAB implements IN2GBilling {

	/**
	 * Created in the constructor with the license key; every store call goes through it.
	 */
	private IabHelper mHelper;
	/**
	 * Last inventory from a successful restorePurchase; null until then, which getPriceString
	 * turns into "?".
	 */
	private Inventory inventory;
	/**
	 * SKUs known to be owned, shared by one-time purchases and subscriptions; appended on each
	 * successful flow and replaced wholesale on restore.
	 */
	private ArrayList<String> arrSKUs;

	// Constructor
	
	public PlayStoreIAB(Context context, String playstoreLicenseKey) {
		
		mHelper = new IabHelper(context, playstoreLicenseKey);
		mHelper.enableDebugLogging(true);
		arrSKUs = new ArrayList<String>();
	}

	// Override

	@Override
	public void initialize(final N2GBillingHandler.OnPurchaseListener listener) {
		
		try
		{
			// Setup is asynchronous: the listener gets onSucceed or onFailed only once the helper
			// reports its result, so no flow should be started before that.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
				@Override
				public void onIabSetupFinished(IabResult result) {
				
					if (result.isSuccess()) {
						Log.d("N2GBilling", "initialize - onSucceed");
						listener.onSucceed();
					}
					else {
						Log.d("N2GBilling", "initialize - onFailed");
						listener.onFailed();
					}
				}
			});
		}
		catch (IllegalStateException e) {
			// An IllegalStateException from the helper is reported to the listener as a failure
			// instead of propagating to the caller.
			e.printStackTrace();
			listener.onFailed();
		}		
	}
	
	@Override
	public void requestPurchase(final Activity activity, String productId, final N2GBillingHandler.OnPurchaseListener listener) {
		
		try
		{
			// The inner listener is reached only after the Activity forwards onActivityResult to
			// handleActivityResult with N2GBillingHandler.REQUEST_CODE.
			mHelper.launchPurchaseFlow(activity, productId, N2GBillingHandler.REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {

				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					
					if (result.isFailure()) {
						Log.d("N2GBilling", "requestPurchase - failed : " + result);
						// Clears the helper's in-progress flag so that a later flow can be
						// launched.
						mHelper.flagEndAsync();
					}
					else {
						// Records the bought SKU at once, so isPurchased answers true without a
						// restore.
						arrSKUs.add(info.getSku());
						Log.d("N2GBilling", "requestPurchase - succeed : " + info);
						listener.onSucceed();
					}
				}
			});
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			listener.onFailed();
		}
	}
	
	@Override
	public void requestIssuePurchase(Activity activity, IIssue issue, final N2GBillingHandler.OnPurchaseListener listener) {
		
		String productId;
		// Issues without a product id fall back to "p" plus the issue id, so issue 42 becomes
		// "p42"; isIssuePurchased builds the same id, so both agree.
		if (TextUtils.isEmpty(issue.getProductId())) productId = "p" + issue.getIssueId(); else productId = issue.getProductId();
		requestPurchase(activity, productId, listener);
	}

	@Override
	public void requestSubscription(final Activity activity, String productId, final N2GBillingHandler.OnPurchaseListener listener) {
		
		try
		{
			mHelper.launchSubscriptionPurchaseFlow(activity, productId, N2GBillingHandler.REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {

				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					
					if (result.isFailure()) {
						Log.w("N2GBilling", "requestSubscription - failed : " + result);
						listener.onFailed();
					}
					else {
						arrSKUs.add(info.getSku());
						Log.d("N2GBilling", "requestSubscription - succeed : " + info);
						listener.onSucceed();
					}
				}
			});
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			listener.onFailed();
		}
	}
	
	@Override
	public void requestMediaSubscription(Activity activity, ISubsSKU subsSKU, final N2GBillingHandler.OnPurchaseListener listener) {
		
		requestSubscription(activity, subsSKU.getProductId(), listener);
	}
	
	@Override
	public void restorePurchase(ArrayList<String> arrProductIds, final N2GBillingHandler.OnPurchaseListener listener) {
		
		try
		{
			// Passing true asks for SKU details of arrProductIds along with ownership, which is
			// what later gives getPriceString its prices.
			mHelper.queryInventoryAsync(true, arrProductIds, new IabHelper.QueryInventoryFinishedListener() {
				
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					
					if (result.isFailure()) {
						Log.w("N2GBilling", "restorePurchase - failed : " + result);
						listener.onFailed();
					}
					else {
						
						// Keeps the whole inventory for price lookups and rebuilds the owned list
						// from it, dropping SKUs that are no longer owned.
						inventory = inv;
						arrSKUs.clear();
						for (String sku : inv.getAllOwnedSkus()) arrSKUs.add(sku);
						Log.d("N2GBilling", "restorePurchase - succeed.");
						listener.onSucceed();
					}					
				}
			});
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			listener.onFailed();
		}
	}
	
	@Override
	public boolean isPurchased(String productId) {
		
		// Exact string match. Purchases and subscriptions share the list, so this and
		// hasSubscription give the same answer.
		return (arrSKUs.contains(productId));
	}
	
	@Override
	public boolean isIssuePurchased(IIssue issue) {
		
		String productId;
		if (TextUtils.isEmpty(issue.getProductId())) productId = "p" + issue.getIssueId(); else productId = issue.getProductId();
		return isPurchased(productId);
	}

	@Override
	public boolean hasSubscription(String productId) {
		
		return (arrSKUs.contains(productId));
	}
	
	@Override
	public boolean hasMediaSubscription(IMedia media) {
		
		// True as soon as any of the media's subscription SKUs is owned; false for an empty list.
		for (ISubsSKU subsSKU : media.getSubsSKUs()) {
			if (hasSubscription(subsSKU.getProductId())) return true;
		}
		return false;
	}
	
	@Override
	public void showSubscriptionDialog(final Activity activity, String title, final ArrayList<SubsSKU> arrSubsSKUs, final N2GBillingHandler.OnPurchaseListener listener) {
		
		final int subsSize = arrSubsSKUs.size();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (!TextUtils.isEmpty(title)) builder.setTitle(title);
		
		// Two extra rows follow the subscriptions: a store-page entry and cancel. With two SKUs,
		// rows 0 and 1 subscribe, row 2 opens the store page and row 3 dismisses.
		CharSequence[] items = new CharSequence[subsSize+2];
		for (int i = 0; i < arrSubsSKUs.size(); ++i) {
			
			SubsSKU subs = arrSubsSKUs.get(i);
			items[i] = subs.title;
		}
		items[subsSize] = "Play store";
		items[subsSize+1] = activity.getString(android.R.string.cancel);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which < subsSize) requestSubscription(activity, arrSubsSKUs.get(which).productId, listener);
				else if (which == subsSize) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens this app's own listing by package name through the market scheme.
					intent.setData(Uri.parse("market://details?id="+activity.getPackageName()));
					activity.startActivity(intent);
				}
				else dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Must be called from the host Activity's onActivityResult, or purchase and subscription
		// flows never deliver their results.
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getPriceString(String productId) {
		
		String price;
		try
		{
			// Any failure here, including a null inventory before the first restore, is caught and
			// yields "?".
			price = inventory.getSkuDetails(productId).getPrice();
		}
		catch (Exception e) {
			e.printStackTrace();
			price = "?";
		}
		return price;
	}
	
	@Override
	public String getIssuePrice(IIssue issue) {
		
		return getPriceString(issue.getProductId());
	}
	
	@Override
	public ArrayList<String> getSubscriptionPrice(IMedia media) {
		
		ArrayList<String> arrPrice = new ArrayList<String>();
		// One entry per subscription SKU in the media's order, with "?" where no price is known.
		for (ISubsSKU sku : media.getSubsSKUs()) arrPrice.add(getPriceString(sku.getProductId()));
		return arrPrice;
	}

}
