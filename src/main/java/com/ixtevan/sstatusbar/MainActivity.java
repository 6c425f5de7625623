/*
 * Runs the home screen: it decides at creation whether to upgrade the saved profiles or go
 * straight to loading them, then shows the profile list and one switch per feature of the selected
 * profile. Loading, upgrading, adding and deleting profiles each run on a worker thread behind a
 * progress dialog, and each ends by posting a code to renderList. That handler runs on the main
 * thread and rebuilds the views: code 3 starts loading, 2 renders after loading or after a failed
 * delete, 1 follows a delete and 0 follows an add. The threads, the handler and the listeners
 * share selProfile, activeProfileId and isInit, so an upgrade always runs before loading and
 * rendering. Switch listeners change the beans of the selected profile, and onPause passes those
 * changes to updateChanges once loading has succeeded.
 */
package com.ixtevan.sstatusbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixtevan.bean.ProfileBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.gallery.AlbumViewActivity;
import com.ixtevan.service.ControllerService;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.AppException;
import com.ixtevan.util.AppNotificationManager;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.Constants;
import com.ixtevan.util.CustomTextView;
import com.ixtevan.util.DatabaseHelper;
import com.ixtevan.util.ProfileUtil;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

import java.util.Locale;
import java.util.Map;

/**
 * The anonymous Handler in renderList is an inner class that holds a reference to this activity;
 * the annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {

	/**
	 * Request to check tts engine installed on device.
	 */
	private final int TTS_CHECK_REQUEST = 54;

	/**
	 * Request to check tts engine on notification settings.
	 */
	private final int TTS_CHECK_REQUEST_NOTIFY = 55;

	/**
	 * Request to open settings page.
	 */
	private final int SETTINGS_REQUEST = 43;

	/**
	 * Set to this activity in onCreate and used by dialogs, intents and toasts, including inside
	 * listeners and worker threads.
	 */
	private Context context;
	/**
	 * Holds only the most recent progress dialog; each showProgressDialog call replaces it, and
	 * renderList dismisses whichever one is current.
	 */
	private ProgressDialog dialog;

	/**
	 * Util to save settings
	 */
	private SettingsManager settings;

	/**
	 * Util to save selected profile
	 */
	private SelectedProfileUtil selProfile;

	/**
	 * Util to save profiles
	 */
	private ProfileUtil pUtil;

	/**
	 * The profile id the screen last rendered; onResume compares it with the selected id to decide
	 * whether the list must be rebuilt, so every place that selects a profile here also updates
	 * it.
	 */
	private int activeProfileId;

	/**
	 * Set by the loading thread only after selProfile and pUtil were created without an exception;
	 * onResume and onPause skip all profile work until then, because selProfile may still be null.
	 */
	private boolean isInit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity_layout);
		context = this;

		settings = new SettingsManager(context);
		// Resets the ad pause flag on every creation; onResume passes this flag to loadAds.
		settings.setAdPaused(false);

		// Show clearplus section only if Gesture Launcher is not installed.
		try {
			// createPackageContext throws NameNotFoundException when that package is not
			// installed, so the catch block is the only place that makes the section and its
			// separator visible.
			context.createPackageContext("com.ixtevan.bubbly", 0);
		} catch (PackageManager.NameNotFoundException e) {
			findViewById(R.id.clearplusSection)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.separator00).setVisibility(View.VISIBLE);
		}

		// A stored version code lower than the installed one means the saved profiles must be
		// upgraded: onUpdate ends in initObjects through code 3. Otherwise the launch prompts run
		// and loading starts at once, so launches are not counted on an upgrade launch.
		if (CommonUtil.getCurrentAppVersion(context) > settings
				.getVersionCode()) {
			showWhatsNew();
			onUpdate(settings.getVersionCode());
		} else {
			showBuyNow();
			initObjects();
		}
	}

	/**
	 * Upgrades the stored profiles from oldVersion on a worker thread, then posts code 3 so
	 * renderList starts loading them.
	 */
	private void onUpdate(final int oldVersion) {
		// Reads the purchase flag and writes it back unchanged through the setter, for stored
		// settings older than version 7.
		if(oldVersion < 7)
		{
			// Re-save the purchase status.
			settings.setPurchased(settings.isPurchased());
		}
		// The new version code is saved only after updateAllProfiles returns; if it throws, the
		// old code stays stored and the next onCreate runs the upgrade again.
		Thread updateThread = new Thread() {
			@Override
			public void run() {
				try {
					ProfileUtil pUtil = new ProfileUtil(context);
					pUtil.updateAllProfiles(oldVersion);
					settings.setVersionCode(CommonUtil
							.getCurrentAppVersion(context));
				} catch (AppException e) {
					e.printStackTrace();
				}

				// Posted even after a failure, so the progress dialog is always dismissed and
				// loading still starts.
				renderList.sendEmptyMessage(3);
			}
		};
		// The dialog is shown before the thread starts, and the handler runs on this thread only
		// after this method returns, so the dialog field is set before renderList reads it.
		showProgressDialog("Updating saved profiles..");
		updateThread.start();
	}

	/**
	 * Counts launches and picks at most one prompt for this launch: the tutorial, the buy screen
	 * or the rating dialog.
	 */
	private void showBuyNow() {
		final int ESTIMATE_USE_COUNT = 25;

		// Checked before the increment, so only the very first counted launch opens the tutorial.
		if (settings.getAppLaunchCount() == 0) {
			Intent i = new Intent(context, HelpActivity.class);
			// Launching activity first time. Show Tutorial instead of buy
			// section
			startActivity(i);
		}

		settings.incrementAppLaunchCount();
		if (!settings.isPurchased()) {
			// Every 25th launch opens the buy screen, and the rating prompt appears on other
			// multiples of 10. For example, launch 50 is a multiple of both and opens the buy
			// screen, while 20, 30 and 40 show the rating dialog when the app is unrated and data
			// is available.
			if (settings.getAppLaunchCount() % ESTIMATE_USE_COUNT == 0) {
				Intent i = new Intent(context, BuyActivity.class);
				startActivity(i);
			} else if ((settings.getAppLaunchCount() % 10 == 0)
					&& (!settings.isRated()) && CommonUtil.isDataAvailable(context)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						Html.fromHtml("Kindly spare few seconds to rate us :)"))
						.setTitle("Rate & Comment")
						.setPositiveButton("Rate Now",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// The rated flag is stored before any store link is
										// opened, so the prompt never returns on later launches,
										// whichever link works.
										settings.setRatedStatus(true);
										// The market scheme is tried first; when no activity
										// handles it, ActivityNotFoundException falls back to the
										// web address with the same package id.
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW, Uri.parse("market://details?id="
															+ context.getPackageName())));
										}catch (android.content.ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
													+ context.getPackageName())));
										}
									}
								})
						.setNegativeButton("Later",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										dialog.dismiss();
									}
								}).setCancelable(false);

				// The builder was made non-cancelable, so back does not close the dialog; the user
				// must press Rate Now or Later.
				Dialog myDialog = builder.create();
				myDialog.show();
			}
		}
	}

	private void showWhatsNew() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Html.fromHtml turns the br and i tags into line breaks and italics in the message.
		builder.setMessage(
				Html.fromHtml("<br>1. Gesture Launcher.<br><br>2. Option to add your own radio/music app like <i>Spotify</i> in air gesture control.<br><br>3. Minor Bug Fixes.<br>"))
				.setTitle("Whats New in v1.11!")
				.setPositiveButton("Dismiss",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

		Dialog myDialog = builder.create();
		myDialog.show();
	}

	private void showProgressDialog(String message) {
		// Indeterminate and not cancelable, so the user cannot close it; only renderList dismisses
		// it when the worker finishes.
		dialog = ProgressDialog.show(this, null, message, true, false);
	}

	private void initObjects() {
		// Gets the shared selected-profile instance and a ProfileUtil before anything reads them,
		// then posts code 2 so the list and the switches are rendered.
		Thread initThread = new Thread() {
			@Override
			public void run() {
				try {
					selProfile = SelectedProfileUtil.getInstance(context);
					pUtil = new ProfileUtil(context);
					int profId = pUtil.getNextProfileId();
					// A next id of 1 or less is treated as a first launch with no saved profiles.
					// A profile named Default Profile is created with that id and selected.
					// Elsewhere id 1 is the profile that cannot be deleted and the one used as a
					// fallback.
					if (profId <= 1) {
						// First launch. 
						startActivity(new Intent(context,
								GetStartedActivity.class));
						//Create a default profile.
						ProfileBean p = new ProfileBean();
						p.setDefaultValues(profId, "Default Profile");
						selProfile.addProfile(p);
						selProfile.setSelectedProfile(profId);
						activeProfileId = profId;
					}
					isInit = true;
					// Refreshes the widgets after the selected profile may have changed.
					CommonUtil.updateWidgets(context);

				} catch (AppException e) {
					e.printStackTrace();
				}

				// Sent even after an exception; renderList then swallows any failure from
				// rendering with a null selProfile.
				renderList.sendEmptyMessage(2);
			}
		};
		showProgressDialog("Retrieving Profiles..");
		initThread.start();
	}

	private void deleteProfile(final int profileId, final String profileName) {
		Thread deleteThread = new Thread() {
			@Override
			public void run() {
				try {
					// A failed delete posts code 2, so the list is rebuilt from whatever remains
					// with no "Deleted" toast.
					selProfile.deleteProfile(profileId);
				} catch (AppException e) {
					e.printStackTrace();
					renderList.sendEmptyMessage(2);
					return;
				}
				// On success the deleted name travels in the message bundle so renderList can show
				// it in the "Deleted" toast.
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("profileName", profileName);
				msg.setData(bundle);
				msg.what = 1;
				renderList.sendMessage(msg);
			}
		};
		showProgressDialog("Deleting Profile..");
		deleteThread.start();
	}

	private void addProfile(final String profileName) {
		// Creates a profile with the next free id, makes it the selected and active profile,
		// refreshes the widgets, then posts code 0.
		Thread addThread = new Thread() {
			@Override
			public void run() {
				try {
					ProfileBean p = new ProfileBean();
					p.setDefaultValues(pUtil.getNextProfileId(), profileName);
					selProfile.addProfile(p);
					selProfile.setSelectedProfile(p.getProfileId());
					activeProfileId = p.getProfileId();
					CommonUtil.updateWidgets(context);
				} catch (AppException e) {
					e.printStackTrace();
				}

				// Sent even when adding failed, so the dialog is still dismissed and the list
				// rebuilt.
				renderList.sendEmptyMessage(0);
			}
		};
		showProgressDialog("Creating Profile..");
		addThread.start();
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the main thread and may touch views that the worker threads must not touch.
	 */
	private Handler renderList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Null until the first showProgressDialog call.
				if (dialog != null) {
					dialog.dismiss();
				}

				// Code 3 renders nothing itself; it starts loading, and loading later posts code 2
				// to render.
				if (msg.what == 3) {
					// Update complete.
					initObjects();
				} else {
					// Every code other than 3 rebuilds the list first, then each adds its own
					// step: code 2 sets the switches, 1 shows the deleted name and 0 shows the new
					// profile.
					createProfileList();
					if (msg.what == 2) {
						setSwitchStates();
					} else if (msg.what == 1) {
						Bundle bundle = msg.getData();
						Toast.makeText(context,
								"Deleted: "
										+ bundle.getString("profileName",
												"Seleted Profile"),
								Toast.LENGTH_SHORT).show();
					} else if (msg.what == 0) {
						// Toggles the profile panel, so after an add it collapses if it was open.
						profileSelectionVisiblity(null);
						Toast.makeText(
								context,
								"Activated: "
										+ selProfile.getProfileName()
												.concat(".\nGo ahead and edit your controls."),
								Toast.LENGTH_LONG).show();
						setSwitchStates();
					}
				}
			} catch (AppException e) {
				// AppException is printed and any other exception is swallowed, so a failed render
				// leaves the screen as it was.
				e.printStackTrace();
			} catch (Exception e) {
				// Ignored.
			}
		}
	};

	/**
	 * type becomes the request code, so onActivityResult can tell whether the check came from the
	 * speaking-phone path or the notification path.
	 */
	private void checkTtsEngine(int type) {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(
				checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// When no activity answers the check intent, no TTS engine can be checked, and the install
		// offer is shown directly.
		if (resolveInfo == null) {
			// TextToSpeech engine not present ...
			showTtsInstall();
		} else {
			startActivityForResult(checkIntent, type);

		}
	}

	private void showTtsInstall() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				"Text to Speech Enginge not installed. Do you want to install it now from the play store?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Launch install engine
								Intent installIntent = new Intent();
								installIntent
										.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
								// The install intent is resolved first; with no handler it shows a
								// toast instead of throwing ActivityNotFoundException.
								ResolveInfo resolveInfo = getPackageManager()
										.resolveActivity(installIntent,
												PackageManager.MATCH_DEFAULT_ONLY);
								if (resolveInfo == null) {
									// No Google Play Store
									Toast.makeText(context,
											"There's no play store found on your device!",
											Toast.LENGTH_LONG).show();
								} else {
									startActivity(installIntent);
								}

							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

		Dialog myDialog = builder.create();
		myDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TTS_CHECK_REQUEST
				|| requestCode == TTS_CHECK_REQUEST_NOTIFY) {
			// Any other result offers the engine install instead.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// Stored so later launches skip the engine check. Then the launcher is called
				// again: it now sees the flag set and opens its screen, for example the speaking
				// mode screen after TTS_CHECK_REQUEST.
				settings.setTtsPresent(true);
				// TTS exixts
				if (requestCode == TTS_CHECK_REQUEST) {
					launchSpeakingPhoneActivity(null);
				} else {
					launchSpeakingNotifyActivity(null);
				}
			} else {
				// Install tts engine.
				showTtsInstall();
			}
		} else if (requestCode == SETTINGS_REQUEST) {
			// Profile 1 is selected, the cached selected profile is
			// reset, and the profiles are updated from the current database version. That ends in
			// a fresh initialisation through code 3.
			if (resultCode == RESULT_OK) {
				try {
					// Set 1 as the default profile and reload the profiles.
					settings.setSelectedProfile(1);
					// Set together with the selection, so onResume sees no mismatch before the
					// reload finishes.
					activeProfileId = 1;
					selProfile.resetInstance(context);
					// The current database version is passed as oldVersion; onUpdate also saves
					// the app version code, shows the progress dialog and posts code 3, which
					// starts loading again.
					onUpdate(DatabaseHelper.getInstance(context).getReadableDatabase().getVersion());
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds the profile rows from the id-to-name map of the selected-profile instance and wires
	 * delete and select actions to each row.
	 */
	private void createProfileList() throws AppException {
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.profileListSection);
		final CustomTextView selectedProf = (CustomTextView) findViewById(R.id.selectedProfileText);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Locale.US keeps the upper-case header the same whatever the device locale.
		selectedProf.setText(selProfile.getProfileName().toUpperCase(Locale.US));

		Map<Integer, String> map = selProfile.getIdNamePair();
		// Old rows are removed only when the map has entries; a null or empty map leaves the
		// previous rows on screen.
		if (map != null && map.size() > 0) {
			// Remove All Views
			listLayout.removeAllViewsInLayout();
			// Each listener captures its own entry, so a click acts on that row's id and name even
			// after later rebuilds.
			for (final Map.Entry<Integer, String> entry : map.entrySet()) {
				RelativeLayout view = (RelativeLayout) inflater.inflate(
						R.layout.text_layout, null);
				ImageView btn = (ImageView) view.findViewById(R.id.deleteBtn);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						String message = "Are you sure, you want to delete the profile".concat("?");
						// The name is added to the question only when it is not null or empty.
						if(!CommonUtil.isNullOrEmpty(entry.getValue())) {
                            message = "Are you sure, you want to delete the profile: ".concat(entry.getValue()).concat("?");
                        }
						builder.setMessage(message).setPositiveButton("Delete",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											// When the active profile is deleted, profile 1 is
											// selected and the switches re-rendered before the
											// delete thread starts, so the switches never show the
											// profile being removed.
											if(selProfile.getProfileId() == entry.getKey())
											{
												//Deleting the active profile.
												//Switch to default profile 
												//and reset switch states.
												selProfile.setSelectedProfile(1);
												activeProfileId = 1;
												setSwitchStates();
												CommonUtil.updateWidgets(context);
											}
											deleteProfile(entry.getKey(), entry.getValue());
										} catch (AppException e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
						});
									
						Dialog myDialog = builder.create();
						myDialog.show();
					}
				});
				// Cannot Delete Default Profile
				if (entry.getKey() == 1) {
					btn.setVisibility(View.GONE);
				}
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							selProfile.setSelectedProfile(entry.getKey());
							// Updating the active id here stops onResume from rebuilding the list
							// for this selection.
							activeProfileId = entry.getKey();
							Toast.makeText(context,
									"Activated: " + entry.getValue(),
									Toast.LENGTH_SHORT).show();
							selectedProf.setText(selProfile.getProfileName()
									.toUpperCase(Locale.US));
							setSwitchStates();

							// Hide layout again
							profileSelectionVisiblity(null);
							CommonUtil.updateWidgets(context);
						} catch (AppException e) {
							e.printStackTrace();
						}
					}
				});
				CustomTextView profileNameText = (CustomTextView) view
						.findViewById(R.id.defaultProfileText);
				profileNameText.setText(entry.getValue());
				listLayout.addView(view);
			}
		}
	}

	/**
	 * Applies the selected profile to every feature switch. Each switch is enabled from the stored
	 * hardware flags, checked from its bean, and given a listener that writes the bean. Turning a
	 * feature on while its bean is not yet customized usually marks it customized and opens its
	 * setup screen once.
	 */
	private void setSwitchStates() {
		Switch onMediaSwitch = (Switch) findViewById(R.id.onMediaSwitch);

		// The controller service is started when either feature that needs it is on in this
		// profile.
		if (selProfile.getAirOnMediaBean().isEnabled()
				|| selProfile.getShakeControlBean().isEnabled()) {
			startService(new Intent(context, ControllerService.class));
		}

		// When the battery alert is on with its upper-limit flag, the trigger broadcast is sent on
		// every render.
		if (selProfile.getBatteryAlertBean().isEnabled() && selProfile.getBatteryAlertBean().isUpperLimitFlag()) {
			sendBroadcast(new Intent(Constants.TRIGGER_ACTION));
		}
		
		/**
		 * Air Gesture Controls.
		 */
		if (!settings.isProximityPresent()) {
			// Air gesture media control needs a proximity sensor.
			onMediaSwitch.setEnabled(false);
		} else {
			onMediaSwitch.setEnabled(true);
		}
		onMediaSwitch.setChecked(selProfile.getAirOnMediaBean().isEnabled());
		onMediaSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The service is started before the bean is enabled. This listener does
						// not set the customized flag, so each enable opens the setup screen until
						// the flag is set somewhere else.
						if (isChecked) {
							startService(new Intent(context,
									ControllerService.class));
						}
						selProfile.getAirOnMediaBean().setEnabled(isChecked);

						if (isChecked
								&& !selProfile.getAirOnMediaBean()
										.isCustomized()) {
							launchOnMediaActivity(null);
						}
					}
				});

		Switch phoneRings = (Switch) findViewById(R.id.phoneRingsSwitch);
		// Call features need both a proximity sensor and phone support.
		if (!settings.isProximityPresent() || !settings.isPhonePresent()) {
			phoneRings.setEnabled(false);
		} else {
			phoneRings.setEnabled(true);
		}
		phoneRings.setChecked(selProfile.getAirOnRPhoneBean()
				.isEnabled());
		phoneRings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				selProfile
						.getAirOnRPhoneBean()
						.setEnabled(isChecked);

				if (isChecked
						&& !selProfile
								.getAirOnRPhoneBean()
								.isCustomized()) {
					selProfile
							.getAirOnRPhoneBean()
							.setCustomized(true);
					launchOnRPhoneActivity(null);
				}

			}
		});

		Switch phonePickups = (Switch) findViewById(R.id.activeCallSwitch);
		if (!settings.isProximityPresent() || !settings.isPhonePresent()) {
			phonePickups.setEnabled(false);
		} else {
			phonePickups.setEnabled(true);
		}
		phonePickups
				.setChecked(selProfile.getAirOnAPhoneBean().isEnabled());
		phonePickups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				selProfile.getAirOnAPhoneBean()
						.setEnabled(isChecked);

				if (isChecked
						&& !selProfile.getAirOnAPhoneBean()
								.isCustomized()) {
					selProfile.getAirOnAPhoneBean()
							.setCustomized(true);
					launchOnAPhoneActivity(null);
				}

			}
		});

		/**
		 * Device Control 
		 *
		 */
		Switch shake = (Switch) findViewById(R.id.shakeSwitch);
		// The switch needs only phone support, but launchShakeControlActivity also requires an
		// accelerometer and shows the unsupported toast without one.
		shake.setEnabled(settings.isPhonePresent());
		shake.setChecked(selProfile.getShakeControlBean().isEnabled());
		shake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					startService(new Intent(context, ControllerService.class));
				}
				selProfile.getShakeControlBean().setEnabled(
						isChecked);

				if (isChecked
						&& !selProfile.getShakeControlBean()
								.isCustomized()) {
					selProfile.getShakeControlBean()
							.setCustomized(true);
					launchShakeControlActivity(null);
				}
			}
		});

		Switch speakingMode = (Switch) findViewById(R.id.speakingModeSwitch);
		speakingMode.setEnabled(settings.isPhonePresent());
		speakingMode.setChecked(selProfile.getSpeakinModeBean().isEnabled());
		speakingMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				selProfile.getSpeakinModeBean().setEnabled(isChecked);

				if (isChecked
						&& !selProfile.getSpeakinModeBean().isCustomized()) {
					// With TTS known to be present the feature is marked customized. Otherwise the
					// switch and the bean are turned off, and the launcher starts the engine
					// check. A passing check then opens the setup screen, but the switch stays off
					// until the user turns it on again.
					if (settings.isTtsPresent()) {
						selProfile.getSpeakinModeBean().setCustomized(true);
					} else {
						// setChecked(false) calls this same listener again with false, which only
						// writes false to the bean again.
						buttonView.setChecked(false);
						selProfile.getSpeakinModeBean().setEnabled(false);
					}
					launchSpeakingPhoneActivity(null);
				}

			}
		});

		Switch speakingNotify = (Switch) findViewById(R.id.speakingNotifySwitch);
		speakingNotify.setChecked(selProfile.getSpeakingNotifyBean()
				.isEnabled());
		speakingNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				selProfile.getSpeakingNotifyBean()
						.setEnabled(isChecked);

				if (isChecked
						&& !selProfile.getSpeakingNotifyBean()
								.isCustomized()) {
					// Customized flag is not set here.
					if(checkForNotificationListener()) {
						launchSpeakingNotifyActivity(null);
					} else {
						buttonView.setChecked(false);
						selProfile.getSpeakingNotifyBean().setEnabled(false);
					}
				}

			}
		});

		Switch pocketMode = (Switch) findViewById(R.id.pocketModeSwitch);
		// Pocket mode needs both phone support and a proximity sensor, the same checks its
		// launcher makes.
		if (settings.isPhonePresent() && settings.isProximityPresent()) {
			pocketMode.setEnabled(true);
		} else {
			pocketMode.setEnabled(false);
		}
		pocketMode.setChecked(selProfile.getPocketModeBean().isEnabled());
		pocketMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				selProfile.getPocketModeBean().setEnabled(isChecked);

				if (isChecked
						&& !selProfile.getPocketModeBean()
								.isCustomized()) {
					selProfile.getPocketModeBean()
							.setCustomized(true);
					launchPocketModeActivity(null);
				}

			}
		});

		Switch flipMode = (Switch) findViewById(R.id.flipModeSwitch);
		// Flip mode uses the same phone and proximity checks as pocket mode.
		if (settings.isPhonePresent() && settings.isProximityPresent()) {
			flipMode.setEnabled(true);
		} else {
			flipMode.setEnabled(false);
		}
		flipMode.setChecked(selProfile.getFlipModeBean().isEnabled());
		flipMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				selProfile.getFlipModeBean().setEnabled(isChecked);

				if (isChecked
						&& !selProfile.getFlipModeBean().isCustomized()) {
					selProfile.getFlipModeBean().setCustomized(true);
					launchFlipModeActivity(null);
				}

			}
		});
		
		/**
		 * Automation Section
		 *
		 */
		Switch autoControlCalls = (Switch) findViewById(R.id.callControlSwitch);
		// Call automation needs only phone support.
		if (!settings.isPhonePresent()) {
			autoControlCalls.setEnabled(false);
		} else {
			autoControlCalls.setEnabled(true);
		}
		autoControlCalls.setChecked(selProfile.getAutoControlCallBean()
				.isEnabled());
		autoControlCalls
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						selProfile
								.getAutoControlCallBean()
								.setEnabled(isChecked);

						if (isChecked
								&& !selProfile.getAutoControlCallBean()
										.isCustomized()) {
							selProfile.getAutoControlCallBean()
									.setCustomized(true);
							launchCallControlActivity(null);
						}

					}
				});

		Switch autoControlSMS = (Switch) findViewById(R.id.smsControlSwitch);
		// SMS automation needs only phone support.
		if (!settings.isPhonePresent()) {
			autoControlSMS.setEnabled(false);
		} else {
			autoControlSMS.setEnabled(true);
		}
		autoControlSMS.setChecked(selProfile.getAutoControlSMSBean().isEnabled());
		autoControlSMS
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						selProfile.getAutoControlSMSBean()
								.setEnabled(isChecked);

						if (isChecked
								&& !selProfile.getAutoControlSMSBean()
										.isCustomized()) {
							selProfile.getAutoControlSMSBean()
									.setCustomized(true);
							launchSmsControlActivity(null);
						}

					}
				});
		
		/**
		 * Tools Section
		 *
		 */
		Switch batteryAlert = (Switch) findViewById(R.id.batteryAlertSwitch);
		// Battery alert has no hardware check, so this switch is never disabled.
		batteryAlert.setChecked(selProfile.getBatteryAlertBean().isEnabled());
		batteryAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				selProfile.getBatteryAlertBean().setEnabled(isChecked);

				// Turning the alert on sends the trigger broadcast at once, before the setup
				// screen opens.
				if (isChecked) {
					sendBroadcast(new Intent(Constants.TRIGGER_ACTION));
				}

				if (isChecked
						&& !selProfile.getBatteryAlertBean().isCustomized()) {
					selProfile.getBatteryAlertBean().setCustomized(true);
					launchBatteryAlertActivity(null);
				}

			}
		});
	}

	/**
	 * Toggles the profile panel and flips its arrow. It takes a View so a layout click can call
	 * it; the code here passes null.
	 */
	public void profileSelectionVisiblity(View view) {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.hiddenProfileSelection);
		ImageView arrow = (ImageView) findViewById(R.id.profileSectionArrow);
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.GONE);
			arrow.setImageResource(R.drawable.down_arrow_dark);
		} else {
			layout.setVisibility(View.VISIBLE);
			arrow.setImageResource(R.drawable.up_arrow_dark);
		}
	}

	public void launchOnMediaActivity(View view) {
		// Each launcher checks the same stored hardware flags as its switch and shows the
		// unsupported toast instead of opening the screen.
		if (settings.isProximityPresent()) {
			context.startActivity(new Intent(context, OnMediaActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchAirGallery(View view) {
		if (settings.isProximityPresent()) {
			context.startActivity(new Intent(context, AlbumViewActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchOnRPhoneActivity(View view) {
		if (settings.isProximityPresent() && settings.isPhonePresent()) {
			context.startActivity(new Intent(context, OnRPhoneActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchOnAPhoneActivity(View view) {
		if (settings.isProximityPresent() && settings.isPhonePresent()) {
			context.startActivity(new Intent(context, OnAPhoneActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchSpeakingPhoneActivity(View view) {
		// Without a known TTS engine this runs the engine check, and onActivityResult calls this
		// method again after a pass.
		if (settings.isPhonePresent()) {
			if (settings.isTtsPresent()) {
				context.startActivity(new Intent(context,
						SpeakingModeActivity.class));
			} else {
				checkTtsEngine(TTS_CHECK_REQUEST);
			}
		} else {
			featureNotSupported();
		}
	}
	
	public void launchSpeakingNotifyActivity(View view) {
		// There is no phone check here. When the listener or accessibility access is off, only the
		// enable dialog appears.
		if (settings.isTtsPresent()) {
			if(checkForNotificationListener()) {
				context.startActivity(new Intent(context,
						SpeakingNotifyActivity.class));
			}
		} else {
			checkTtsEngine(TTS_CHECK_REQUEST_NOTIFY);
		}
	}


	public void launchShakeControlActivity(View view) {
		if (settings.isAccelPresent() && settings.isPhonePresent()) {
			context.startActivity(new Intent(context,
					ShakeControlActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchPocketModeActivity(View view) {
		if (settings.isPhonePresent() && settings.isProximityPresent()) {
			context.startActivity(new Intent(context,
					PocketModeActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchFlipModeActivity(View view) {
		if (settings.isPhonePresent() && settings.isProximityPresent()) {
			context.startActivity(new Intent(context, FlipModeActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchCallControlActivity(View view) {
		if (settings.isPhonePresent()) {
			context.startActivity(new Intent(context,
					CallControlActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchSmsControlActivity(View view) {
		if (settings.isPhonePresent()) {
			context.startActivity(new Intent(context, SmsControlActivity.class));
		} else {
			featureNotSupported();
		}
	}

	public void launchBatteryAlertActivity(View view) {
			// Opens its screen with no hardware check, matching the switch that is never disabled.
			context.startActivity(new Intent(context, BatteryAlertActivity.class));
	}

	public void launchCalibrateActivity(View view) {
		// Each menu action first toggles the menu closed.
		menuSelectionVisiblity(null);
		context.startActivity(new Intent(context,
				CalibrateActivity.class));
	}

	public void launchSettingsActivity(View view) {
		menuSelectionVisiblity(null);
		// Started for a result so a RESULT_OK return resets the selection to profile 1 and reloads
		// the profiles.
		startActivityForResult(new Intent(context, SettingsActivity.class),
				SETTINGS_REQUEST);
	}

	public void launchBuyActivity(View view) {
		context.startActivity(new Intent(context, BuyActivity.class));
	}

	public void menuSelectionVisiblity(View view) {
		// Shows or hides the menu panel; it takes a View so a layout click can call it.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.hiddenMenuSection);
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
	}

	private void featureNotSupported() {
		Toast.makeText(context, "This feature is not supported by your Device!",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Button handler for adding a profile; the String overload above does the actual work.
	 */
	public void addProfile(View view) {

		// A null map does nothing. Without a purchase, two or more profiles send the user to the
		// buy screen: with 2 saved profiles the size is 2 and 2 >= 2, so no dialog opens.
		if (selProfile.getIdNamePair() != null) {
			if (!settings.isPurchased()
					&& (selProfile.getIdNamePair().size() >= 2)) {
				Intent i = new Intent(context, BuyActivity.class);
				i.putExtra("summaryText",
						"Only Two Profiles can be created in Free Version.");
				startActivity(i);
			} else {
				final EditText textInput = new EditText(context);
				// Names are capped at 20 characters and typed with words capitalized.
				textInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
				textInput.setHint("Enter Profile Name");
				textInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				textInput.setCursorVisible(true);
				textInput.requestFocus();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("ADD PROFILE")
						.setView(textInput)
						.setPositiveButton("Add",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String profileName = textInput
												.getText().toString();
										if (!CommonUtil
												.isNullOrEmpty(profileName)) {
											// Calls the String overload, which creates the profile
											// on a worker thread.
											addProfile(profileName);
										} else {
											textInput
													.setBackgroundColor(Color.RED);
											Toast.makeText(
													context,
													"Profile Name cannot be Empty!",
													Toast.LENGTH_SHORT).show();
										}
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

				Dialog myDialog = builder.create();
				myDialog.show();
			}
		}
	}

	public void moreApps(View view) {
		menuSelectionVisiblity(null);
		startActivity(new Intent(context, HelpActivity.class));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Before loading has succeeded, selProfile may be null, so the profile UI is skipped.
		if (isInit) {
			// The list is rebuilt only when another screen changed the selected profile, but the
			// switches are always re-applied so changes made in setup screens show up.
			if (activeProfileId != selProfile.getProfileId()) {
				try {
					createProfileList();
				} catch (AppException e) {
					e.printStackTrace();
				}
			}

			setSwitchStates();
		}

		if (settings.isPurchased()) {
			((ImageView) findViewById(R.id.goProIcon))
					.setVisibility(View.GONE);
		} else {
			((ImageView) findViewById(R.id.goProIcon))
					.setVisibility(View.VISIBLE);
		}
		
		// Receives the ad pause flag that onCreate reset, together with the purchase status.
		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
	}
	
	/**
	 * Returns true only when the app already has notification access: through the notification
	 * listener from API 18 (JELLY_BEAN_MR2), or through accessibility settings on older releases.
	 * Otherwise it shows a dialog that opens the matching settings page and returns false at once,
	 * without waiting for the user.
	 */
	private boolean checkForNotificationListener() {
		boolean retVal = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Use notification listener
			if (!CommonUtil.isNotificationListenerOn(context)) {
				// Notification listener is not enabled. Show dialog here.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Notification Listener")
						.setMessage(
								Html.fromHtml("To access the notifications, Notification Listener for <b>Smart Controls</b> needs to be enabled from system settings."))
						.setPositiveButton("Enable",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// Open notification listener page directly.
										Intent i = new Intent(
												"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
										// Request code 0 matches neither branch of
										// onActivityResult, so returning from the settings page
										// changes nothing here.
										startActivityForResult(i, 0);
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});

				Dialog myDialog = builder.create();
				myDialog.show();
			} else {
				// Return true. This will allow speaking notify to be started.
				retVal = true;
			}
		} else {
			// Use Accessibility service
			if (!CommonUtil.isAccessibilitySettingsOn(context)) {
				// Accessibility service is not enabled. Show dialog here.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Accessibility Services")
						.setMessage(
								Html.fromHtml("To access the notifications, Accessibility Services for <b>Smart Controls</b> needs to be enabled from system settings."))
						.setPositiveButton("Enable",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// Open accessibility services page directly.
										Intent i = new Intent(
												Settings.ACTION_ACCESSIBILITY_SETTINGS);
										startActivityForResult(i, 0);
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});

				Dialog myDialog = builder.create();
				myDialog.show();
			} else {
				// Return true. This will allow speaking notify to be started.
				retVal = true;
			}
		}
		
		return retVal;
	}

	public void downloadAirGallery(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				Html.fromHtml("This will install Air Gesture Gallery as a separate app. Do you wish to continue?"))
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									// The market scheme is tried first, then the web address for
									// the same package if no activity handles it.
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixtevan.airgesturegallery")));
								}catch (android.content.ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ixtevan.airgesturegallery")));
								}
							}
						}).setNegativeButton("Not Now",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		Dialog myDialog = builder.create();
		myDialog.show();
	}

	public void downloadBubbly(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				Html.fromHtml("This will install Gesture Launcher as a separate app. Do you wish to continue?"))
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									// Same market-then-web fallback as downloadAirGallery.
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.ixtevan.bubbly")));
								}catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=com.ixtevan.bubbly")));
								}
							}
						}).setNegativeButton("Not Now",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		Dialog myDialog = builder.create();
		myDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Saves through updateChanges only after loading succeeded, so the bean edits made by
			// the switch listeners are handed over whenever the screen leaves the foreground.
			if (isInit && selProfile != null) {
				selProfile.updateChanges();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancel the app notification when the activity is destroyed.
		(new AppNotificationManager(context, "")).cancelNotification(Constants.NOTIFICATION_ID_GESTURE_CONTROL);
	}

}
