/*
 * Shows the upgrade screen and runs an in-app purchase through the Google Play billing service.
 * onCreate binds to that service, and the connection callback stores the binder in mService. Once
 * connected, it either records an existing purchase in settings and closes the screen, or shows
 * the price. performBilling needs mService to be set; it starts the buy flow, and the outcome
 * comes back through onActivityResult. There the returned product id and payload are checked
 * against BillingUtil before the purchase is saved.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.BillingUtil;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends Activity {
	private Context context;
	private BillingUtil billUtil;
	private IInAppBillingService mService;
	private SettingsManager settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.buy_layout);
		settings = new SettingsManager(context);
		billUtil = new BillingUtil(context);
		Intent intent = getIntent();
		// The summary block is filled in and shown only when the caller passes a non-empty
		// "summaryText" extra. Otherwise the layout keeps its default state.
		if (intent != null && !CommonUtil.isNullOrEmpty(intent.getStringExtra("summaryText"))) {
			((TextView) findViewById(R.id.summaryText)).setText(Html.fromHtml("<br><b>"
					+ intent.getStringExtra("summaryText") + "</b><br>"));
			findViewById(R.id.summarylayout).setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.infoText))
				.setText(Html.fromHtml("<br>Go Pro to enable the following features:<br>"
						+ "<br><b>1. Add Infinite number of Profiles </b> <br>"
						+ "<br> <b>2. Talking Notifications Pro </b><br>"
						+ "<br><b>3. Remove Ads </b><br>"));
		// Binding is asynchronous, so mService stays null until onServiceConnected runs. Tapping
		// buy before then only shows the connection toast.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);

	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// An owner is not offered the purchase again: the flag is saved and the screen closes.
			// If not owned, the label changes only when getPrice returns a non-empty string.
			if (billUtil.isPurchased(mService)) {
				// already purchased
				Toast.makeText(context, "Hooray!! You have already purchased our App.... :)", Toast.LENGTH_LONG).show();
				settings.setPurchased(true);
				finish();
			} else {//load price
				String price = billUtil.getPrice(mService);
				if (!CommonUtil.isNullOrEmpty(price)) {
					((TextView) findViewById(R.id.playBuyText)).setText("Buy for ".concat(price));
				}
			}
		}
	};

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void performBilling(View v) {
		try {
			if (mService != null) {
				// The buy bundle is requested (billing API version 3, type "inapp") before
				// ownership is rechecked. If the item is already owned, the bundle goes unused.
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), billUtil.getProductId(), "inapp",
						billUtil.getDevPayload());
				if (!billUtil.isPurchased(mService)) {
					// get pending intent and start for purchase.
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The result comes back to onActivityResult under billUtil.getReqCode(). The
					// three zeros are the flag mask, the flag values and the extra flags.
					startIntentSenderForResult(pendingIntent.getIntentSender(), billUtil.getReqCode(), new Intent(),
							Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				} else {
					settings.setPurchased(true);
					Toast.makeText(context, "Hooray!! You have already purchased our app..", Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				Toast.makeText(this, "Unable to connect with Google Play. Check your data connection and try again.",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// Any exception lands here, such as a remote call failing or the bundle lacking
			// "BUY_INTENT", and it is reported as a generic purchase failure.
			Toast.makeText(this, "Purchase Failed. There was some problem with Google Play.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code or null data are ignored silently, with no toast.
		if (data != null && requestCode == billUtil.getReqCode()) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			boolean status = false;
			if (purchaseData != null && resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String devPayload = jo.getString("developerPayload");
					// The purchase is accepted only if both the SKU and the payload match. A
					// missing JSON key throws, which leaves status false, and the failure toast
					// follows.
					if (billUtil.getProductId().equals(sku) && billUtil.getDevPayload().equals(devPayload)) {
						settings.setPurchased(true);
						Toast.makeText(context, "Hooray!! You have successfully purchased our app :)", Toast.LENGTH_LONG)
								.show();
						status = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!status) {
				Toast.makeText(this, "Purchase Failed. There was some problem with Google Play.", Toast.LENGTH_LONG).show();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(mServiceConn);
	}
}
