/*
 * Talks to the Google Play In-app Billing service (API version 3) over a bound AIDL interface to
 * check whether one product has been bought and to read its price. bindBillingService starts an
 * asynchronous bind whose ServiceConnection stores the interface in mService. isPurchased and
 * getPrice take the interface as an argument and return false or null when it is null or a query
 * fails. getServiceConnection exposes the connection so the caller can unbind it.
 */
package com.ixtevan.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtil {

	IInAppBillingService mService;
	private String devPayload = "YOUR_DEVELOPER_PAYLOAD";
	private String productId = "smart_controls_pro_key";
	private int reqCode = 4563;
	private Context context;
	/**
	 * Fills mService once the bind completes and clears it on disconnect.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);			
		}
	};
	
	public int getReqCode() {
		return reqCode;
	}

	public void setReqCode(int reqCode) {
		this.reqCode = reqCode;
	}

	public String getDevPayload() {
		return devPayload;
	}

	public void setDevPayload(String devPayload) {
		this.devPayload = devPayload;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public BillingUtil(Context ctx) {
		this.context = ctx;
	}
	
	/**
	 * Returns mService as it is at call time. The binding completes later through
	 * onServiceConnected, so a first call can return null, and the interface has to be read again
	 * after the connection is made.
	 */
	public IInAppBillingService bindBillingService(){
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent,
                mServiceConn, Context.BIND_AUTO_CREATE);
		return mService;
	}
	
	/**
	 * Lists owned in-app items with a null continuation token and returns true if any parsed
	 * entry's productId equals getProductId(). RESPONSE_CODE 0 means success; other codes, a
	 * RemoteException or a null service give false. Entries that fail to parse are logged and
	 * skipped.
	 */
	public boolean isPurchased(IInAppBillingService mService) {
		boolean status = false;
		if (mService != null) {
			try {
				Bundle ownedItems = mService.getPurchases(3, 
						context.getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
		    		ArrayList<String> purchaseDataList = 
		    				ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    		for (int i = 0; i < purchaseDataList.size(); ++i) {
		    			try {
		        			String purchaseData = purchaseDataList.get(i);
		        			JSONObject jo;
		    				jo = new JSONObject(purchaseData);
		    				String productId = jo.getString("productId");
		        			if(getProductId().equals(productId)){
		        				status = true;
		        			}
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			}
		    		}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return status;
	}
	
	/**
	 * Requests details for productId alone and returns the "price" string of the last entry that
	 * parses. Returns null when the service is null, the response code is nonzero, the details
	 * list is empty, every entry fails to parse, or a RemoteException occurs.
	 */
	public String getPrice(IInAppBillingService mService) {
		String price = null;
		if (mService != null) {
			try {
				ArrayList<String> skuList = new ArrayList<String>();
				skuList.add(productId);
			    Bundle querySkus = new Bundle();
			    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			    Bundle ownedItems = mService.getSkuDetails(3, 
			    		context.getPackageName(), "inapp", querySkus);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
		    		ArrayList<String> purchaseDataList = 
		    				ownedItems.getStringArrayList("DETAILS_LIST");
				    if (!CommonUtil.isNullOrEmpty(purchaseDataList)) {
			    		for (int i = 0; i < purchaseDataList.size(); ++i) {
			    			try {
			        			String purchaseData = purchaseDataList.get(i);
			        			JSONObject jo = new JSONObject(purchaseData);
			        			price = jo.getString("price");
			    			} catch (JSONException e) {
			    				e.printStackTrace();
			    			}
			    		}
				    }
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return price;
	}

	/**
	 * Callers use this to unbind from the same connection that bindBillingService used.
	 */
	public ServiceConnection getServiceConnection() {
		return mServiceConn;
	}
	
}
