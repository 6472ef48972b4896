/*
 * Singleton holding in-app purchase state for the OUYA library. It answers the game's purchase
 * requests by calling the native finishPayment with PASS_CODE or DO_NOT_PASS_CODE. The first
 * getInstance call keeps its Context in a static field and initializes the controller library;
 * onDestroy shuts the facade down and clears the singleton. requestPurchase(int) maps an index in
 * purchasableItems to a product and tests fetched receipts before the stored SharedPreferences
 * flag. setPurchasableItems must run before requestPurchase(int), which reads the array's length.
 */
package com.evsavex.game.ouya;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.Receipt;

public final class OuyaManager
{
	public static final String DEBUG_KEY = "GT_OUYA";
	public static final boolean DEBUG_MODE  = false;
	
	public static final String DEVELOPER_ID    = "00000000-0000-0000-0000-000000000000";
	public static final String OUYA_PREF_FILE  = "OUYA_FILE";
	public static final String OUYA_PREF_KEY   = "OUYA_KEY_%s";
	public static final int PASS_CODE = 1;
	public static final int DO_NOT_PASS_CODE = 2;
	
	private static byte[] applicationKey;
	
	/**
	 * Two views of the same ids: the raw strings that requestPurchase(int) indexes, and
	 * Purchasable wrappers built from them.
	 */
	private static List<Purchasable> purchasableList;
	private static String[] purchasableItems;
	
    private OuyaFacade ouyaFacade;
	private PublicKey publicKey;
	private List<Product> productList;
	private List<Receipt> receiptList;
	private final Map<String, Product> outstandingPurchaseRequests = new HashMap<String, Product>();
	private AuthBroadcastReceiver authBroadcastReceiver;
	
	private boolean connected = false;
	
	private static Context context;
	private static Activity activity;
	private static OuyaManager instance;
	
	private OuyaManager(Context context)
	{
		OuyaManager.context = context;
		OuyaController.init(context);
	}

	public static OuyaManager getInstance(Context context)
	{
		// Later calls return the existing instance and ignore their argument, so the stored
		// Context is the one passed first after creation or after onDestroy.
		if(instance==null)
		instance = new OuyaManager(context);
		return instance;
	}
	
	////////////
	// Static 
	
	public static void setApplicationKey(byte[] b64appKey)
	{
		applicationKey = b64appKey;
	}

	public static void setPurchasableItems(String[] list)
	{
		purchasableItems = list;
		
		// Rebuilt from scratch on each call; a null list throws NullPointerException in the loop.
		purchasableList = new ArrayList<Purchasable>();
		for(String item : purchasableItems)
			purchasableList.add(new Purchasable(item));
	}
	
	////////////
	// OuyaManager Interface  
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void onStart()
	{
	    // onStop removes the receiver under the same test, so connected must keep its value
	    // between the two calls for the registration to be undone.
	    if (connected)
	    {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
			authBroadcastReceiver = new AuthBroadcastReceiver();
			context.registerReceiver(authBroadcastReceiver, intentFilter);
	    }
	}
	
	public void onStop()
	{
	    if (connected)
	    {
	    	context.unregisterReceiver(authBroadcastReceiver);
	    }
	}

	public void onDestroy()
	{
		if (ouyaFacade != null)
			ouyaFacade.shutdown();
		// Clearing the singleton makes the next getInstance build a fresh manager with a new
		// Context.
		OuyaManager.instance = null;
	}
	
    ///////////////////////
	// OUYA
	// IN-APP BILLING
	
	private void requestPurchase(Product product) throws GeneralSecurityException, UnsupportedEncodingException, JSONException
	{
		// On this path finishPayment is not called at all.
		if (!connected)
		{
			return;
		}
		
		// One SHA1PRNG generator supplies the request id, the AES key and the IV.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

		// This is an ID that allows you to associate a successful purchase with
		// its original request.
		String uuid = Long.toHexString(random.nextLong());

		// The request body is a JSON object holding two fields, "uuid" and "identifier".
		JSONObject purchaseRequest = new JSONObject();
		purchaseRequest.put("uuid", uuid);
		purchaseRequest.put("identifier", product.getIdentifier());
		String purchaseRequestJson = purchaseRequest.toString();

		// A fresh 16-byte key gives AES-128 for the body; the key bytes are then RSA-encrypted
		// with publicKey.
		byte[] keyBytes = new byte[16];
		random.nextBytes(keyBytes);
		SecretKey key = new SecretKeySpec(keyBytes, "AES");

		byte[] ivBytes = new byte[16];
		random.nextBytes(ivBytes);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		// Naming the "BC" provider makes getInstance throw when that provider is absent;
		// requestPurchase(int) turns any such exception into DO_NOT_PASS_CODE.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		cipher.doFinal(purchaseRequestJson.getBytes("UTF-8"));

		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		cipher.doFinal(keyBytes);

		Purchasable purchasable = new Purchasable(product.getIdentifier());

		// Keyed by uuid so each request id maps back to its product; the lock guards the shared
		// map.
		synchronized(outstandingPurchaseRequests)
		{
			outstandingPurchaseRequests.put(uuid, product);
		}
	}

	public void requestPurchase(int productIndex)
	{
		// An out-of-range index, such as 3 with three items, is refused at once; purchasableItems
		// must already be set, or reading its length throws.
		if(productIndex<0 || productIndex>=purchasableItems.length)
		{
			finishPayment(DO_NOT_PASS_CODE);
			return;
		}
		
		String productIdentifier = purchasableItems[productIndex];
		Product currentProduct = null;
		if(productList != null)
		{
			// Linear search by identifier; a null productList, meaning nothing has been fetched,
			// skips straight to the offline flag.
			for (Product product : productList)
			{
				if (product.getIdentifier().equals(productIdentifier))
				{
					currentProduct = product;
					break;
				}
			}
		}
		// Order of checks: a fetched product with a matching receipt passes; a fetched product
		// without one starts a purchase; an unfetched product falls back to the stored flag.
		if(currentProduct!=null)
		{
			boolean isOnlinePurchased = false;
			isOnlinePurchased = isOnlinePurchased(currentProduct);
			if (isOnlinePurchased)
			{
				finishPayment(PASS_CODE);
			}
			else
			{
				try
				{
					requestPurchase(currentProduct);
				}
				catch (Exception e)
				{
					finishPayment(DO_NOT_PASS_CODE);
				}
			}
		}
		else if(isOfflinePurchased(productIdentifier))
		{
			finishPayment(PASS_CODE);
		}
		else
		{
			finishPayment(DO_NOT_PASS_CODE);
		}
	}
	
	private boolean isOfflinePurchased(String identifier)
	{
		boolean isPurchased = false;
		SharedPreferences settings = context.getSharedPreferences(OUYA_PREF_FILE, 0);
		// A missing key reads as false, so an item never recorded is refused.
		isPurchased = settings.getBoolean(String.format(OUYA_PREF_KEY, identifier), false);
		return isPurchased;
	}
	
	private void setOfflinePurchased(String identifier, boolean isPurchased)
	{
		SharedPreferences settings = context.getSharedPreferences(OUYA_PREF_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(String.format(OUYA_PREF_KEY, identifier), isPurchased);
		editor.commit();
	}
	
	private boolean isOnlinePurchased(Product product)
	{
		boolean isPurchased = false;
		if(receiptList!=null)
		{
			for(Receipt receipt : receiptList)
            {
                if (receipt.getIdentifier().equals(product.getIdentifier()))
                {
                    isPurchased = true;
                    break;
                }
            }
		}
		return isPurchased;
	}
	
	private String getProductsString(List<Product> products)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < products.size(); i++)
		{
	    	sb.append( products.get(i).getIdentifier() );
	    	if(i<products.size()-1)
	    		sb.append(',');
	    }
        return sb.toString();
	}
	
	private String getReceiptsString(List<Receipt> receipts)
	{
		StringBuffer sb = new StringBuffer();
	    // Comma-joins the receipt identifiers without a trailing comma: two receipts x and y give
	    // "x,y".
	    for (int i = 0; i < receipts.size(); i++)
		{
	    	sb.append( receipts.get(i).getIdentifier() );
	    	if(i<receipts.size()-1)
	    		sb.append(',');
	    }
	    return sb.toString();
	}

	private void requestProducts()
	{
	}
	
	private void requestReceipts()
	{
	}

    private void checkReceipts()
    {
    }
	
	private class AuthBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			requestReceipts();
		}
	}
	
	private class ProductListener extends CancelIgnoringOuyaResponseListener<List<Product>>
	{
		@Override
		public void onSuccess(List<Product> products)
		{
			// Resets every fetched product's stored flag to false; a true flag survives only if
			// something sets it again afterwards.
			productList = products;
			for(Product product : products)
				setOfflinePurchased(product.getIdentifier(), false);
		}

		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle extras)
		{
		}
	}
	
	private class ReceiptListener implements OuyaResponseListener<Collection<Receipt>>
	{
		@Override
		public void onSuccess(Collection<Receipt> receipts)
		{
		}
		
		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle extras)
		{
		}

		@Override
		public void onCancel()
		{
		}
	}
	
	/**
	 * Implemented in native code; each call reports one purchase outcome to the game.
	 */
	public native void finishPayment(int passcode);
}
