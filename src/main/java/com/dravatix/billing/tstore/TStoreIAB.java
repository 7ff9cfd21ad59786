/*
 * Implements the billing interface on the TStore in-app plugin, where store calls are request
 * strings sent through IapPlugin with asynchronous callbacks. A purchase passes a confirmation
 * dialog and sendPaymentRequest, then a purchase-history query for that product refreshes local
 * state; restorePurchase loads the full history and then the product catalogue. Two shared
 * structures hold the state: a list of owned product ids and a map from id to product record,
 * whose price and endDate drive price strings and the subscription dialog. Results from plugin
 * callbacks are posted through a Handler, so the listener runs on the thread that built the
 * object.
 */
package com.dravatix.billing.tstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dravatix.billing.IN2GBilling;
import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.billing.SubsSKU;
import com.dravatix.viewer.IIssue;
import com.dravatix.viewer.IMedia;
import com.dravatix.viewer.ISubsSKU;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * TStoreIAB
 * <PRE>
 * TStore 마켓 구매관리 클래스
 * 
 * </PRE>
 */
public class TStoreIAB implements IN2GBilling {

	/**
	 * Store application id, sent with every command and payment request.
	 */
	private String appid;
	private String pid;
	private Context mContext;
	private IapPlugin mPlugin;
	/**
	 * Owned product ids. Purchases and per-product history lookups append to it; only a successful
	 * restore replaces it. Duplicates can occur, which contains checks ignore.
	 */
	private ArrayList<String> arrSKUs;
	/**
	 * Product records keyed by id, taken from purchase history or from the catalogue.
	 */
	private HashMap<String, Response.Product> mapProductInfo;
	
	/**
	 * Bound to the constructing thread, which therefore needs a Looper; posted listener calls run
	 * there.
	 */
	private Handler mHandler;	
	private CommandBuilder mBuilder;

	// Constructor
	
	public TStoreIAB(Context context, String appid) {
		
		mContext = context;
		this.appid = appid;
		// Derived id: "00" followed by appid from its third character on, so "AB123456" gives
		// "00123456"; an empty appid or one shorter than six characters uses "unavailable", giving
		// "00available".
		pid = "00" + (TextUtils.isEmpty(appid) ||appid.length() < 6 ? "unavailable" : appid).substring(2);
		
		mPlugin = IapPlugin.getPlugin(context);
		mHandler = new Handler();
		mBuilder = new CommandBuilder();
		arrSKUs = new ArrayList<String>();
		mapProductInfo = new HashMap<String, Response.Product>();
	}

	// Override

	@Override
	public void initialize(final N2GBillingHandler.OnPurchaseListener listener) {
		
		// Reports success immediately and synchronously; nothing is contacted.
		listener.onSucceed();
	}

	@Override
	public void requestPurchase(final Activity activity, final String productId, final N2GBillingHandler.OnPurchaseListener listener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Precondition: productId must already be in mapProductInfo, normally from
		// restorePurchase, since the dialog reads its name and price.
		Response.Product product = mapProductInfo.get(productId);
		// The price is cast to int for display, so 1500.0 shows as 1500.
		builder.setMessage(product.name + " 상품 구매는 " + (int)product.price + "원이 결제됩니다. 결제하시겠습니까?");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// TStore Server와 통신해서 결제처리함
				ParamsBuilder pb = new ParamsBuilder();
				pb.put("appid", appid);
				pb.put("product_id", productId);
				String parameter = pb.build();
				// Payment is sent only after the user confirms. On success the returned products
				// are recorded, and getProductInfo re-queries this product's history before
				// success is reported.
				mPlugin.sendPaymentRequest(parameter , new IapPlugin.RequestCallback(){
					
					@Override
					public void onResponse(IapResponse iapResponse) {

						Response response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
						// Code "0000" is the branch treated as success; any other code is reported
						// as a failure.
						if (response.result.code.equals("0000")) {
							
							Log.d("N2GBilling", "requestPurchase - succeed : " + response.result.message);
							for (Response.Product product : response.result.product) {
								arrSKUs.add(product.id);
								mapProductInfo.put(product.id, product);
							}
							getProductInfo(productId, listener);
						}
						else {
							
							Log.d("N2GBilling", "requestPurchase - failed : " + response.result.message);
							mHandler.post(new Runnable() {
								public void run() {
									listener.onFailed();
								}
							});
						}
					}
					
					@Override
					public void onError(final String errorCode, final String errorMessage, final String errorDetail) {

						mHandler.post(new Runnable() {
							public void run() {
								Log.d("N2GBilling", "requestPurchase - failed : " + errorCode + ", " + errorMessage + ", " + errorDetail);
								listener.onFailed();
							}
						});
					}
				});
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Declining reports failure directly, since dialog clicks already run on the UI
				// thread.
				listener.onFailed();
			}
		});
		builder.show();
	}
	
	@Override
	public void requestIssuePurchase(Activity activity, IIssue issue, N2GBillingHandler.OnPurchaseListener listener) {
		
		requestPurchase(activity, issue.getProductId(), listener);
	}

	@Override
	public void requestSubscription(Activity activity, String productId, N2GBillingHandler.OnPurchaseListener listener) {
		
		// Subscriptions take the same confirmed payment path as one-time products.
		requestPurchase(activity, productId, listener);
	}
	
	@Override
	public void requestMediaSubscription(Activity activity, ISubsSKU subsSKU, N2GBillingHandler.OnPurchaseListener listener) {
		
		requestSubscription(activity, subsSKU.getProductId(), listener);
	}
	
	@Override
	public void restorePurchase(ArrayList<String> arrProductIds, final N2GBillingHandler.OnPurchaseListener listener) {

		// Queries the app's full purchase history.
		String json = mBuilder.requestPurchaseHistory(appid);
		mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback(){
			@Override
			public void onResponse(IapResponse iapResponse) {

				Response response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
				if (response.result.code.equals("0000")) {
					
					Log.d("N2GBilling", "restorePurchase - succeed : " + response.result.message);
					// Success replaces both the owned list and the record map with the history,
					// then loads the catalogue.
					arrSKUs.clear();
					mapProductInfo.clear();
					for (Response.Product product : response.result.product) {
						arrSKUs.add(product.id);
						mapProductInfo.put(product.id, product);
					}
					requestProductsInfo(listener);
				}
				else {

					Log.d("N2GBilling", "restorePurchase - failed : " + response.result.message);
					// A failed history query still loads the catalogue, so prices and the purchase
					// dialog can work; the listener's result then comes from that catalogue
					// request alone.
					requestProductsInfo(listener);
				}
			}
			@Override
			public void onError(final String errorCode, final String errorMessage, final String errorDetail) {
				
				// Transport errors skip the catalogue and report failure on the handler's thread.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {

						Log.d("N2GBilling", "restorePurchase - failed : " + errorCode + ", " + errorMessage + ", " + errorDetail);
						listener.onFailed();				
					}
				});		
			}
		});
	}
	
	private void requestProductsInfo(final N2GBillingHandler.OnPurchaseListener listener) {
		
		String json = mBuilder.requestProductInfo(appid);
		mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback(){
			@Override
			public void onResponse(IapResponse iapResponse) {

				Response response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
				if (response.result.code.equals("0000")) {
					
					Log.d("N2GBilling", "requestProductsInfo - succeed : " + response.result.message);
					for (Response.Product product : response.result.product) {
						
						// Only fills ids missing from the map, so history records with their
						// endDate are kept in place of catalogue entries.
						if (!mapProductInfo.containsKey(product.id)) mapProductInfo.put(product.id, product);					
					}
					
					mHandler.post(new Runnable() {
						public void run() {
							listener.onSucceed();
						}
					});
				}
				else {

					Log.d("N2GBilling", "requestProductsInfo - failed : " + response.result.message);
					mHandler.post(new Runnable() {
						public void run() {
							listener.onFailed();
						}
					});
				}
			}
			@Override
			public void onError(final String errorCode, final String errorMessage, final String errorDetail) {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {

						Log.d("N2GBilling", "requestProductsInfo - failed : " + errorCode + ", " + errorMessage + ", " + errorDetail);
						listener.onFailed();				
					}
				});		
			}
		});		
	}
	
	@Override
	public boolean isPurchased(String productId) {
		
		// isPurchased, isIssuePurchased and hasSubscription all check the same list, so purchases
		// and subscriptions are not told apart.
		return arrSKUs.contains(productId);
	}
	
	@Override
	public boolean isIssuePurchased(IIssue issue) {
		
		return arrSKUs.contains(issue.getProductId());
	}

	@Override
	public boolean hasSubscription(String productId) {
		
		return arrSKUs.contains(productId);
	}
	
	@Override
	public boolean hasMediaSubscription(IMedia media) {
		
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
		
		// One row per subscription plus a final cancel row; with two SKUs, rows 0 and 1 act and
		// row 2 dismisses.
		CharSequence[] items = new CharSequence[subsSize+1];
		for (int i = 0; i < arrSubsSKUs.size(); ++i) {
			
			SubsSKU subs = arrSubsSKUs.get(i);
			String suffix;
			// Owned rows show the first eight characters of endDate as the expiry, or a
			// placeholder if the record or date is missing; rows not owned get the sign-up label.
			if (arrSKUs.contains(subs.getProductId())) {
				
				String buff = null;
				try { buff = mapProductInfo.get(subs.getProductId()).endDate.substring(0, 8); } catch (Exception e) { e.printStackTrace(); }
				if (TextUtils.isEmpty(buff)) suffix = " (????????만료)"; else suffix = " (" + buff + "만료)";		
			}
			else suffix = " 가입";
			items[i] = subs.title + suffix;
		}
		items[subsSize] = activity.getString(android.R.string.cancel);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which < subsSize) {
					
					String productId = arrSubsSKUs.get(which).productId;
					// For an owned subscription, an endDate parsed as yyyyMMddHHmmss that lies
					// before now means it has expired, so it is bought again. Otherwise, including
					// a missing record or an unparseable date, the row goes to cancellation.
					if (arrSKUs.contains(productId))
					{
						Response.Product product = mapProductInfo.get(productId);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						try
						{
							Date endDate = sdf.parse(product.endDate);
							if (endDate.before(new Date(System.currentTimeMillis()))) {
								requestSubscription(activity, arrSubsSKUs.get(which).productId, listener);
								return;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						requestCancelSubscription(activity, productId, listener);
					}
					else
						requestSubscription(activity, arrSubsSKUs.get(which).productId, listener);
				}
				else dialog.dismiss();
			}
		});
		builder.show();		
	}
	
	private void requestCancelSubscription(final Activity activity, final String productId, final N2GBillingHandler.OnPurchaseListener listener) {
		
		// Sends a product-properties command with action "cancel_subscription" for this product.
		String json = mBuilder.chnageProductProperties(appid, "cancel_subscription", productId);
		mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback(){
			@Override
			public void onResponse(IapResponse iapResponse) {

				Response response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
				if (response.result.code.equals("0000")) {
					
					Log.d("N2GBilling", "cancel subscription - succeed : " + response.result.message);
					// Refreshing this product's history is what calls the listener; the server's
					// message is shown separately in a dialog on the handler's thread.
					getProductInfo(productId, listener);
					
					final String result = response.result.message;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(result);
							builder.setPositiveButton(android.R.string.ok, null);
							builder.show();
						}
					});	
				}
				else {

					Log.d("N2GBilling", "cancel subscription - failed : " + response.result.message);
					mHandler.post(new Runnable() {
						public void run() {
							listener.onFailed();
						}
					});
				}
			}
			@Override
			public void onError(final String errorCode, final String errorMessage, final String errorDetail) {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {

						Log.d("N2GBilling", "cancel subscription - failed : " + errorCode + ", " + errorMessage + ", " + errorDetail);
						listener.onFailed();				
					}
				});		
			}
		});		
	}

	/**
	 * Nothing to forward, because TStore results arrive through plugin callbacks, not
	 * onActivityResult.
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		
	}

	@Override
	public String getPriceString(String productId) {
		
		Response.Product product = mapProductInfo.get(productId);
		// Truncated won price, so 3300.0 gives "3300원"; unknown ids give "?원".
		return product != null ? (int)product.price + "원" : "?원";
	}
	
	@Override
	public String getIssuePrice(IIssue issue) {
		
		return getPriceString(issue.getProductId());
	}
	
	@Override
	public ArrayList<String> getSubscriptionPrice(IMedia media) {
		
		ArrayList<String> arrPrice = new ArrayList<String>();
		// One entry per subscription SKU, in the media's order.
		for (ISubsSKU sku : media.getSubsSKUs()) arrPrice.add(getPriceString(sku.getProductId()));
		return arrPrice;
	}	
	
	private void getProductInfo(final String productId, final N2GBillingHandler.OnPurchaseListener listener) {
		
		// Asks for the purchase history of this one product. Matching records are appended to the
		// list and overwrite their map entries, so other owned ids remain.
		String json = mBuilder.requestPurchaseHistory(appid, productId);
		mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback(){
			@Override
			public void onResponse(IapResponse iapResponse) {

				Response response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
				if (response.result.code.equals("0000")) {
					
					Log.d("N2GBilling", "getProductInfo - succeed : " + response.result.message);
					for (Response.Product product : response.result.product) {
						arrSKUs.add(product.id);
						mapProductInfo.put(product.id, product);
					}
					
					mHandler.post(new Runnable() {
						public void run() {
							listener.onSucceed();
						}
					});
				}
				else {

					Log.d("N2GBilling", "getProductInfo - failed : " + response.result.message);
					mHandler.post(new Runnable() {
						public void run() {
							listener.onFailed();
						}
					});
				}
			}
			@Override
			public void onError(final String errorCode, final String errorMessage, final String errorDetail) {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {

						Log.d("N2GBilling", "getProductInfo - failed : " + errorCode + ", " + errorMessage + ", " + errorDetail);
						listener.onFailed();				
					}
				});		
			}
		});		
	}
}
