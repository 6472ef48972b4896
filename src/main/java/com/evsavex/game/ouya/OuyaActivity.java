/*
 * Game activity built on DEMainActivity that adds OUYA console support. A static block enables the
 * standalone store, and onCreate initializes the controller library before the base setup runs.
 * While the static connected flag is set, an account-change receiver is registered in onStart and
 * removed in onStop. Purchase flags are kept per product in SharedPreferences, listeners merge
 * fetched products and receipts, and the static requestPurchase(int) forwards to the OuyaManager
 * singleton. guessControllerId picks a controller constant from the static deviceName.
 */
package com.evsavex.game.ouya;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.evsavex.game.base.activities.DEMainActivity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.Receipt;

public class OuyaActivity extends DEMainActivity
{
	public static final String DEBUG_KEY = "GT_OUYA";
	public static final boolean DEBUG_MODE  = true;
	
	public static final String DEVELOPER_ID    = "00000000-0000-0000-0000-000000000000";
	public static final String OUYA_PREF_FILE  = "OUYA_FILE";
	/**
	 * Format pattern for the per-product preference key: identifier "sword" gives
	 * "OUYA_KEY_sword".
	 */
	public static final String OUYA_PREF_KEY   = "OUYA_KEY_%s";
	/**
	 * The two outcome codes given to OuyaManager's finishPayment: PASS_CODE when the item counts
	 * as bought, DO_NOT_PASS_CODE otherwise.
	 */
	public static final int PASS_CODE = 1;
	public static final int DO_NOT_PASS_CODE = 2;
	
	protected static byte[] applicationKey;
	
	/**
	 * Static, so every instance and the static guessControllerId share it; onCreate resets it to
	 * false.
	 */
	private static boolean connected;
	
	protected static List<Purchasable> purchasableList;
	protected static String[] purchasableItems;
	
	public static String deviceName;
	
    private OuyaFacade ouyaFacade;
	private PublicKey publicKey;
	private List<Product> productList=null;
	private ArrayList<Receipt> receiptList=null;
	private final Map<String, Product> outstandingPurchaseRequests = new HashMap<String, Product>();
	
	private AuthBroadcastReceiver authBroadcastReceiver;
	
	/**
	 * Set in onCreate so that static entry points such as requestPurchase(int) can reach the live
	 * activity as a Context.
	 */
	public static OuyaActivity ouyaInstance;
	
	static
	{
		// The store this game uses; DEMainActivity.onCreate finishes without an enabled one.
		mExtStandalone.enable();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the static entry points already see this instance
		// during the base setup.
		ouyaInstance = this;
		
		connected = false;

        OuyaController.init(this);
		
		super.onCreate(savedInstanceState);
	}
	
	public void onStart()
	{
	    // onStop unregisters under the same test, so the flag has to hold the same value from
	    // start to stop for registration and removal to pair up.
	    if (connected)
	    {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
			authBroadcastReceiver = new AuthBroadcastReceiver();
			registerReceiver(authBroadcastReceiver, intentFilter);
	    }
	    
	    Log.i(DEBUG_KEY, "OUYA onStart");
	    
		super.onStart();
	}
	
	public void onStop()
	{
	    if (connected)
	    {
	    	unregisterReceiver(authBroadcastReceiver);
	    }
	    
	    Log.i(DEBUG_KEY, "OUYA onStop");
	    
		super.onStop();
	}

	public void onDestroy()
	{
		// The facade is shut down only when it has been created.
		if (ouyaFacade != null)
			ouyaFacade.shutdown();
		
		Log.i(DEBUG_KEY, "OUYA onDestroy");
		
		super.onDestroy();
	}
	
		protected boolean getProcessMotionAsKey()
	{
		return false;
	}

	/** The Bluetooth service of the two-player mode: the same on both phones. */
	protected String getGameUUID()
	{
		return "b1af2866-422b-425e-8b38-6b5158aa5f72";
	}
	
	protected boolean getInfinitGame()
	{
		return false;
	}
	
	
	protected void gamePostLeaderboard(int idLeaderboard, int score, int subScore, int mode)
	{
		super.gamePostLeaderboard(idLeaderboard, score, subScore, mode);
	}

	protected void buildLeaderboardsList()
	{
    }

	protected void buildAchievementsList()
	{
    }
	
    ///////////////////////
	// OUYA
	// IN-APP BILLING
	
	private boolean isOfflinePurchased(String identifier)
	{
		boolean isPurchased = false;
		SharedPreferences settings = getSharedPreferences(OUYA_PREF_FILE, 0);
		// Mode 0 is MODE_PRIVATE; a missing key reads as false, so an item never recorded counts
		// as not bought.
		isPurchased = settings.getBoolean(String.format(OUYA_PREF_KEY, identifier), false);
		return isPurchased;
	}
	
	private void setOfflinePurchased(String identifier, boolean isPurchased)
	{
		SharedPreferences settings = getSharedPreferences(OUYA_PREF_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(String.format(OUYA_PREF_KEY, identifier), isPurchased);
		// commit writes synchronously and returns only once the flag is stored, unlike apply.
		editor.commit();
	}
	
	private boolean isOnlinePurchased(Product product)
	{
		boolean isPurchased = false;
		// A null list means no receipts have been fetched, so every product reads as not bought
		// online.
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
		// Joins the identifiers with commas and no trailing comma: a, b, c give "a,b,c", and an
		// empty list gives "".
		for (int i = 0; i < products.size(); i++)
		{
	    	sb.append( products.get(i).getIdentifier() );
	    	if(i<products.size()-1)
	    		sb.append(',');
	    }
        return sb.toString();
	}
	
	private String getReceiptsString(Collection<Receipt> receipts)
	{
	    int i=0;
		StringBuffer sb = new StringBuffer();
	    for(Receipt receipt : receipts){
	    	sb.append( receipt.getIdentifier() );
	    	// A Collection has no index, so the counter i tracks the position and the comma is
	    	// left off after the last receipt.
	    	if(i<receipts.size()-1)
	    		sb.append(',');
	    	i++;
	    }
        return sb.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestProducts()
	{
	}
	
	private void requestReceipts()
	{
	}
	
	public static void requestPurchase(int productIndex)
	{
		// Delegates to the singleton, which is created on the first call with this activity as its
		// Context; before onCreate runs, ouyaInstance is still null.
		OuyaManager.getInstance(ouyaInstance).requestPurchase(productIndex);
	}
	
	private void requestPurchase(Product product) throws GeneralSecurityException, UnsupportedEncodingException, JSONException
	{
	}

    private void checkReceipts(){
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
			// Clears the local flag of every fetched product, while ReceiptListener sets flags to
			// true, so the value that remains depends on which callback runs last.
			productList = products;
			for(Product product : products)
				setOfflinePurchased(product.getIdentifier(), false);
			Log.i(DEBUG_KEY, String.format("Fetched products: %s", getProductsString(products)));
		}

		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle extras)
		{
			Log.e(DEBUG_KEY, String.format("Could not fetch products (code: %d, message: %s)", errorCode, errorMessage));
		}
	}
	
	private class ReceiptListener implements OuyaResponseListener<Collection<Receipt>>
	{
		@Override
		public void onSuccess(Collection<Receipt> receipts)
		{
			// Created lazily and only appended to, so receipts from repeated fetches accumulate,
			// duplicates included.
			if (receiptList == null)
				receiptList = new ArrayList<Receipt>();
			for (Receipt receipt : receipts)
			{
				setOfflinePurchased(receipt.getIdentifier(), true);
				receiptList.add(receipt);
			}
			Log.i(DEBUG_KEY, String.format("Fetched receipts: %s", getReceiptsString(receipts)));
		}
		
		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle extras)
		{
			Log.e(DEBUG_KEY, String.format("Could not fetch receipts (code: %d, message: %s)", errorCode, errorMessage));
		}

		@Override
		public void onCancel()
		{
			Log.i(DEBUG_KEY, String.format("Fetch receipts cancelled!"));
		}
	}
	
	/**
	 * When connected, returns CONTROLLER_OUYA for "M.O.J.O.", for names containing "OUYA", and by
	 * default, and CONTROLLER_FORGE for "Razer Forge". deviceName must then be non-null, because
	 * contains dereferences it.
	 * When not connected, it defers to the base class.
	 */
	public static final int guessControllerId()
	{
		if( connected )
		{
			Log.i(OuyaActivity.DEBUG_KEY, "CONTROLLER OUYA");
			if( "M.O.J.O.".equals(deviceName) )
				return CONTROLLER_OUYA;
			
			if( deviceName.contains("OUYA") )
				return CONTROLLER_OUYA;
			
			if( "Razer Forge".equals(deviceName) )
				return CONTROLLER_FORGE;
			
			// default
			return CONTROLLER_OUYA;
		}
	
		return DEMainActivity.guessControllerId();
	}
	
	
}
