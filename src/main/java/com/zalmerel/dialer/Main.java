/*
 * Runs the dialer's main screen. On create it checks app integrity, then drives startup through
 * messageHandler, whose numbered messages start the store version check, create the dialer client
 * and build the five-tab layout. onTabChanged records the tab index that onBackPressed uses either
 * to move back to the Dialer tab or to ask whether to exit. While PrefKeys.isNoProfile is false,
 * blockTabTouches locks tab switching so the user stays on Settings. StoreVersionTask scrapes the
 * Play Store version and feeds it back as message 2, which shows an update dialog once the
 * activity is visible and its tabs exist.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Data;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.callback.DialerClient;
import com.zalmerel.dialer.fragment.ContactsFragment;
import com.zalmerel.dialer.fragment.DialerFragment;
import com.zalmerel.dialer.fragment.HistoryFragment;
import com.zalmerel.dialer.fragment.MoreFragment;
import com.zalmerel.dialer.fragment.SettingsFragment;
import com.zalmerel.dialer.util.AppIntegrity;
import com.zalmerel.dialer.util.NetworkUtils;
import com.zalmerel.dialer.view.MyFragmentTabHost;
import com.component.CkslibraryEnum;
import com.crashlytics.android.Crashlytics;
import com.goldlite.dialer.R;

import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import io.fabric.sdk.android.Fabric;

/**
 * Listens for its own tab changes and for AuthController callbacks; onAuthReady is what ends the
 * splash wait in message 1.
 */
public class Main extends FragmentActivity
implements TabHost.OnTabChangeListener, AuthController.AuthListener
{
	/**
	 * Assigned in onCreate only after the duplicate-launch check, so an instance that finishes at
	 * once never replaces it.
	 */
	private static Main instance = null;
	/**
	 * Of these codes, only requestCodeOne is matched in onRequestPermissionsResult.
	 */
	private final int requestCodeOne=10;
	private final int requestCodeTwo=11;
	private final int requestCodeThree=12;
	private final int requestCodeFour=13;
	/**
	 * Seven runtime permissions; grantStates below is sized from this array's length.
	 */
	private static String[] permissions = {
		"android.permission.RECORD_AUDIO",
		"android.permission.READ_CONTACTS", 
		"android.permission.WRITE_CONTACTS", 
		"android.permission.READ_PHONE_STATE",
		"android.permission.PROCESS_OUTGOING_CALLS",
		"android.permission.CALL_PHONE", 
		"android.permission.WRITE_EXTERNAL_STORAGE"
	};
	private static int[] grantResults = new int[7];
	private static int[] grantStates = new int[permissions.length];
	/**
	 * Dismissed in DnsResolveTask.onPostExecute, so it must be non-null by the time that task
	 * finishes.
	 */
	ProgressDialog progressDialog;
	/**
	 * Null until setupTabs runs; blockTabTouches and onBackPressed both check for null before
	 * using it.
	 */
	MyFragmentTabHost tabHost;
	/**
	 * True while the blocking touch listeners are attached; onBackPressed removes them only when
	 * this is set.
	 */
	private boolean tabTouchBlocked = false;
	/**
	 * Index reported by onTabChanged, from 0 to 4 in the order setupTabs adds the tabs; -1 means
	 * no known tab yet, and onBackPressed then does nothing.
	 */
	private int currentTabIndex = -1;
	private Animation splashLayoutAnimation = null;
	private Animation splashObjAnimation = null;
	/**
	 * Set in onResume and cleared in onPause and on exit; showUpdateDialog shows nothing while it
	 * is false.
	 */
	boolean visible = false;
	/**
	 * True from the start of a store version check until tabs are built; message 2 defers its
	 * update dialog while this is set, and onStart builds the tabs if it is still set.
	 */
	private boolean tabsPending = false;
	/**
	 * Result of the integrity check in startUp; when false, the version check and client creation
	 * are skipped and the internal error dialog is shown.
	 */
	boolean licensed = true;
	boolean updatePending = false;
	/**
	 * Set by onAuthReady; message 1 keeps rescheduling itself until this is true.
	 */
	private boolean splashFinished = false;


	/**
	 * Drops the first seven characters and the last one, turns '*' into '-', splits on '-' and
	 * takes the first two parts as custom MCC and MNC. Example: "1234567470*02#" becomes
	 * "470*02#", then "470-02", giving MCC "470" and MNC "02". Input of seven characters or fewer,
	 * or with no separator, returns false and leaves DialerManager unchanged.
	 */
	public static boolean parseMccMnc(String message) {
		boolean success=false;
		if(message.length()>7) {
			message = message.substring(7);
			message = message.replace("*", "-");
			String parts[] = message.substring(0, message.length() - 1).split("-");
			if (parts != null) {
				if (parts.length > 1) {
					DialerManager.useCustomMccMnc = true;
					DialerManager.customMcc = parts[0];
					DialerManager.customMnc = parts[1];
					success = true;
				}
			}
		}
		return success;
	}

	// 0: splash, 1: wait for auth then show tabs, 2: store version result,
	// 3: init client, 4: start store version check, 5: show tabs
	private final Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 2 carries a String in obj (the store version); every other code sees an
			// empty string here.
			int code = msg.what;
			String data = "";
			if(msg.obj!=null)
				data = (String) msg.obj;
			switch (code) {
				case 0:
					setContentView(R.layout.splash_layout);
					setUpSplashHistoryScreen();
					// The version check runs only when licensed, but tabsPending is set either way
					// so that onStart or message 1 or 5 still builds the tabs.
					if (licensed) {
						final StoreVersionTask stv = new StoreVersionTask();
						stv.execute();
					}
					tabsPending = true;
				break;
				case 1:
					// Polls every 2500 ms until onAuthReady sets splashFinished; removing pending
					// 1 messages first keeps only one poll queued.
					if (!splashFinished) {
						messageHandler.removeMessages(code);
						msg = Message.obtain();
						msg.what = 1;
						messageHandler.sendMessageDelayed(msg, 2500);
						// Returning here skips the removeMessages call at the end of
						// handleMessage, which would otherwise drop the poll just queued.
						return;
					} else {
						clearSplashAnimations();
						tabsPending = false;
						setupTabs();
						if (!licensed) {
							showInternalError();
						}
						// An update found while the tabs were pending is shown now that the tab
						// layout exists.
						if (updatePending) {
							showUpdateDialog(data);
							updatePending = false;
						}
					}
				break;
				case 2:
					if (licensed) {
						// a store version that is not major.minor[...] counts as 0.0: never newer
						String versions[] = data.matches("\\d+\\.\\d+(\\..*)?") ? data.split("\\.") : new String[] {"0", "0"};
						// Example: data "3.2.1" gives mj 3 and mn 2, and the rest is ignored. With
						// installed 3.1 the minor comparison marks it newer; with installed 2.9
						// the major comparison does; with installed 3.2 it is not newer.
						int mj = Integer.parseInt(versions[0]);
						int mn = Integer.parseInt(versions[1]);
						Context context = getApplicationContext();
						int cv[] = NetworkUtils.getVersionParts(context);
						if (mj > cv[0] || (mj >= cv[0] && mn > cv[1])) {

							// A newer version either asks for an update in a dialog or only shows
							// a toast, depending on PrefKeys.isDialerUpdateRequired for this
							// version string.
							if (PrefKeys.isDialerUpdateRequired(context, data)) {

								// While tabs are still pending, the dialog waits in updatePending
								// until message 1 or 5 builds the tabs.
								if (!tabsPending) {
									showUpdateDialog(data);
								} else {
									updatePending = true;
								}
							}
							else {
								Toast.makeText(context, "New Version Available!", Toast.LENGTH_SHORT).show();
							}
						}
					}
				break;
				case 3:
					if (licensed) {
						// Only obtains the DialerClient singleton; startUp sends this message 2000
						// ms after the others.
						DialerClient.getInstance();
					}
				break;
				case 4:
					// Same as message 0 except that no splash layout is shown.
					if (licensed) {
						final StoreVersionTask stv = new StoreVersionTask();
						stv.execute();
					}
					tabsPending = true;
				break;
				case 5:
					// Builds the tabs at once without waiting for authentication, unlike message
					// 1.
					tabsPending = false;
					setupTabs();
					if (!licensed) {
						showInternalError();
					}
					if (updatePending) {
						showUpdateDialog(data);
						updatePending = false;
					}
				break;
			}
			// Drops any other queued message with the same code, so a duplicate that is already
			// waiting does not run again.
			super.removeMessages(code);
		}

	};

	/**
	 * OK finishes the activity; the builder keeps its default cancelable setting, so closing the
	 * dialog any other way leaves the activity open.
	 */
	private void showWarningDialog(String msg){
		new AlertDialog.Builder(Main.this)
				.setTitle("Warning")
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.create()
				.show();
	}

	/**
	 * Restores the defaults that parseMccMnc overrides, so showRuntimeDetails falls back to the
	 * MCC and MNC read from the network.
	 */
	public static void resetOperatorCodes() {
		DialerManager.customMcc = "0";
		DialerManager.customMnc = "0";
		DialerManager.useCustomMccMnc = false;
	}
	
	/**
	 * Resets the cached opcode and auth time to 0 whenever the installed version name differs from
	 * the saved one. It then runs the integrity check and, if that passes, queues the startup
	 * messages and starts CksTabService. onRequestPermissionsResult calls it again once every
	 * permission is granted.
	 */
	private void startUp() {
		Context appContext = getApplicationContext();
		if(appContext!=null) {
			String versionName = "2.0.0";
			String lastDialerVersion = "";
			// If the package lookup throws, versionName stays "2.0.0" and the saved version stays
			// empty, so the reset below still runs.
			try {
				PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
				versionName = pInfo.versionName;
				lastDialerVersion = Preferences.getString(appContext, "dialerversion", "");
			} catch (Exception e) {
			}
			if (!versionName.equals(lastDialerVersion)) {
				Preferences.putInt(appContext, PrefKeys.cacheOpcodeKey, 0);
				String Key = PrefKeys.authTimeKey;
				if (appContext != null) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putLong(Key, 0);
					editor.commit();
				}
				Preferences.putString(appContext, "dialerversion", versionName);
			}
		}
		final String appName = getString(R.string.app_name);
		final String hashKey = AppIntegrity.iconDigest(getApplicationContext());
		final String versionName = NetworkUtils.getVersionName(getApplicationContext());
		final int versionCode = NetworkUtils.getVersionCode(getApplicationContext());
		licensed = AppIntegrity.isGenuine(getApplicationContext(), appName, hashKey, versionName, versionCode);
		if (!licensed){
			showInternalError();
		}else {
			PrefKeys.defaultFlag=true;
			// Message 4 is queued before 5 with the same 100 ms delay, so the version check starts
			// and sets tabsPending before message 5 builds the tabs and clears the flag; message 3
			// fetches the client 2000 ms later.
			Message msg = Message.obtain();
			msg.what = 4;
			messageHandler.sendMessageDelayed(msg, 100);
			msg = Message.obtain();
			msg.what = 3;
			messageHandler.sendMessageDelayed(msg, 2000);
			msg = Message.obtain();
			msg.what = 5;
			messageHandler.sendMessageDelayed(msg, 100);
			// Registers this activity for the onAuthReady and resetAuth callbacks.
			AuthController.setListener(this);
			Intent startIntent = new Intent(getApplicationContext(),CksTabService.class);
			startService(startIntent);
		}

	}
	
	/**
	 * Inflates the tab indicator layout into itself and fills in the tab's icon and label.
	 */
	private final class TabIndicatorView extends LinearLayout{
		
		  public TabIndicatorView(final Context context, int drawable, String label){
		    super(context);
		    LayoutInflater inflater = LayoutInflater.from(context);
		    View view = inflater.inflate(R.layout.tab_indicator_layout, this);
		    ((ImageView)view.findViewById(R.id.tab_icon)).setImageResource(drawable);
		    ((TextView)view.findViewById(R.id.tab_label)).setText(label);
		  }
	  }
	
	/**
	 * Replaces the content with the tab layout and adds the tabs in the order History, Settings,
	 * Dialer, Contacts, More, which onTabChanged maps back to 0 through 4. When
	 * PrefKeys.isNoProfile is false it locks the tabs and opens Settings; otherwise it opens
	 * Dialer.
	 */
	private void setupTabs() {
			setContentView(R.layout.main);
			tabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
			tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
			tabHost.addTab(tabHost.newTabSpec("History").setIndicator(new TabIndicatorView(this, R.drawable.tab_history, "History")), HistoryFragment.class, null);
			// update is true when no update is available, so the plain settings icon is used then
			// and the new-update icon otherwise.
			boolean update=!PrefKeys.isDialerUpdateAvailable(CksTabService.getAppContext());
			int settingsIconDraw = update?R.drawable.tab_setting:R.drawable.tab_settings_new_update;
		   	tabHost.addTab(tabHost.newTabSpec("Settings").setIndicator(new TabIndicatorView(this, settingsIconDraw, "Settings")), SettingsFragment.class, null);
		   	tabHost.addTab(tabHost.newTabSpec("Dialer").setIndicator(new TabIndicatorView(this, R.drawable.tab_dialer, "Dialer")), DialerFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("Contacts").setIndicator(new TabIndicatorView(this, R.drawable.tab_contact, "Contacts")), ContactsFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("More").setIndicator(new TabIndicatorView(this, R.drawable.tab_more, "More")), MoreFragment.class, null);
			tabHost.setOnTabChangedListener(Main.this);
			boolean profile=PrefKeys.isNoProfile(getApplicationContext());
			if(!profile) {
				blockTabTouches();
				tabHost.setCurrentTab(1);
			} else
				tabHost.setCurrentTab(2);
		}
	
	/**
	 * Acts only when both splash animations are set, and nulls them afterwards so that later calls
	 * from onPause or message 1 do nothing.
	 */
	private void clearSplashAnimations() {
		if (splashLayoutAnimation != null && splashObjAnimation != null) {
			LinearLayout sya = (LinearLayout) findViewById(R.id.splashLayout);
			if (sya != null) {
				sya.clearAnimation();
			}
			LinearLayout sya1 = (LinearLayout) findViewById(R.id.splashObj);
			if (sya1 != null) {
				sya1.clearAnimation();
			}
			splashLayoutAnimation = null;
			splashObjAnimation = null;
		}
	}
	
	/**
	 * Yes clears the saved auth and custom DNS addresses, resets the operator codes and dialer
	 * state, stops CksTabService and resets PhoneStateReceiver before finishing. The dialog cannot
	 * be cancelled, so the user must choose a button; any exception while building it is ignored.
	 */
	private void confirmExit() {
		try{
			if(!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setTitle(R.string.app_name);
				builder.setIcon(R.drawable.ic_launcher)
						.setMessage("Want to exit?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int id) {
								PrefKeys.defaultFlag = true;
								Preferences.putString(Main.this, "auth_ip_1", "");
								Preferences.putString(Main.this, "dns_ip_custom", "");
								resetOperatorCodes();
								DialerManager.resetState();
								Intent startIntent = new Intent(getApplicationContext(),CksTabService.class);
								stopService(startIntent);
								PhoneStateReceiver.reset();
								visible = false;
								finish();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * Restarts both splash animations on their views when both are set; it relies on the splash
	 * layout being the current content, which message 0 sets just before calling it.
	 */
	private void setUpSplashHistoryScreen() {
		if (splashLayoutAnimation != null && splashObjAnimation != null) {
			LinearLayout sya=(LinearLayout)findViewById(R.id.splashLayout);
			sya.clearAnimation();
			sya.startAnimation(splashLayoutAnimation);
			sya=(LinearLayout)findViewById(R.id.splashObj);
			sya.clearAnimation();
			sya.startAnimation(splashObjAnimation);
		}
	}

	
	/**
	 * Shows nothing unless the activity is visible and not finishing. Both buttons first save ver
	 * under lastdialerversionupdate. Download then opens this package's store page, and a failure
	 * to start that page is ignored.
	 */
	public final void showUpdateDialog(final String ver) {
		if(visible&&!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("New Update Available")
					.setMessage("A new version of " + getString(R.string.app_name) + " is available. Version Code " + ver)
					.setCancelable(false)
					.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							String packageName = getPackageName();

							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("lastdialerversionupdate", ver);
							editor.commit();
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
							} catch (Exception e) {
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {

							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("lastdialerversionupdate", ver);
							editor.commit();
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}
	
	/**
	 * A '|' in the name becomes a space because name and number are sent joined by '|'. The number
	 * keeps only digits and '+', '*', '#' and ','; for example "+1 (555) 010-2" becomes
	 * "+15550102". A positive backAfter then runs onBackPressed.
	 */
	public final void submitContact(String name,String number,int backAfter){
			name = name.replaceAll("[|]", " ");
		number = number.replaceAll("[^\\d+*#,]", "");
		PhoneStateReceiver.getDialer().notifyListener(CkslibraryEnum.JContact,name+"|"+number);
		if(backAfter>0)
			onBackPressed();
	}
	
	/**
	 * Puts a touch listener on each tab indicator. While PrefKeys.isNoProfile is false, the
	 * listener consumes the finger-up event and so blocks the tab switch; once it turns true,
	 * touches pass through. Does nothing before setupTabs creates tabHost.
	 */
	public final void blockTabTouches() {
		if (tabHost != null) {
			TabWidget tw = tabHost.getTabWidget();
			tabTouchBlocked = true;
			if (tw != null) {
				for (int ch = 0; ch < tw.getChildCount(); ch++) {
					tw.getChildAt(ch).setOnTouchListener(new View.OnTouchListener() {
						@Override
						public final boolean onTouch(View v, MotionEvent event) {

							if(event.getAction() == MotionEvent.ACTION_UP) {

								return !PrefKeys.isNoProfile(Main.this);
							}

							return false;
						}
					});
				}
			}
		}
	}
	
	 @Override
     public final void onAuthReady(){
		 splashFinished=true;
	 }

	 @Override
	 public final void resetAuth(){
		 PrefKeys.connectivityChecked=false;
	 }

	 /**
	  * Queries the Google public DNS JSON API in the background for the domain in params[0] and
	  * shows the reply in a scrollable dialog.
	  */
	 public final class DnsResolveTask extends AsyncTask<String,String,String >{

			@Override
			protected final String doInBackground(String... params) {
				return resolveDomain(params);
			}

			private String resolveDomain(String... params) {
				String txt = "";
				org.apache.http.impl.client.DefaultHttpClient hc = new org.apache.http.impl.client.DefaultHttpClient();
				try {
					String domain = params[0];
					org.apache.http.client.methods.HttpGet hg = new org.apache.http.client.methods.HttpGet("https://dns.google.com/resolve?name=" + domain);
					String json = org.apache.http.util.EntityUtils.toString(hc.execute(hg).getEntity());
					if(json!=null&&!json.isEmpty()) {
						// Parsing the body and printing it again as JSON means that a body which
						// is not JSON throws, is logged, and yields an empty result.
						JSONObject jsonObject = new JSONObject(json);
						txt = jsonObject.toString();
					}
				} catch (Exception e) {
					Log.e("Domain Resolve Error",e.toString());
					e.printStackTrace();
				} finally {
					// Shutting down the connection manager releases this one-off client whether or
					// not the request succeeded.
					hc.getConnectionManager().shutdown();
				}

				return txt;
			}

			@Override
			protected final void onPostExecute(String result) {

				progressDialog.dismiss();
				try {
					if (!isFinishing()) {
						String domains = result;
						LayoutInflater inflater = LayoutInflater.from(Main.this);
						View view = inflater.inflate(R.layout.scrollable_view, null);
						TextView formattedText;
						formattedText = (TextView) view.findViewById(R.id.formattedText);
						formattedText.setText(domains);

						AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						builder.setTitle("Google DNS Auth Domain Response")
								.setView(view)
								.setCancelable(true)
								.setPositiveButton("Ok", new NoOpClickListener(Main.this));
						builder.create().show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	/**
	 * Builds a text report of the opcode, username, MCC and MNC, the three stored IP lists, the OS
	 * version and the device model, and shows it in a scrollable dialog. Any exception is printed,
	 * and then no dialog appears.
	 */
	public final void showRuntimeDetails() {
		try {
			if(!isFinishing()) {
				LayoutInflater inflater = LayoutInflater.from(Main.this);
				View view = inflater.inflate(R.layout.scrollable_view, null);
				TextView formattedText;
				formattedText = (TextView) view.findViewById(R.id.formattedText);
				String stat = "";
				Context context = CksTabService.getAppContext();
				DialerClient.getInstance();
				stat+="\nParent OpCode: 800006";
				int opcode = Preferences.getInt(context,PrefKeys.opcodeKey,0);
				stat += "\nOpCode : " + opcode+"\n";
				String userName = Preferences.getString(context, PrefKeys.usernameKey, "");
				stat += "\nUsername : " + userName+"\n";
				String mcc = "", mnc = "";
				// Custom codes set by parseMccMnc take precedence over the values NetworkUtils
				// reads from the network.
				if (DialerManager.useCustomMccMnc) {
						mcc = DialerManager.customMcc;
						mnc = DialerManager.customMnc;
				} else {
					mcc = NetworkUtils.getMcc(context);
					mnc = NetworkUtils.getMnc(context);
				}
				stat += "\nMCC : " + mcc+"\n";
				stat += "\nMNC : " + mnc+"\n";

				String authIpListData = Preferences.getString(context, PrefKeys.authIpListKey, "");
				// Each IP list is stored Base64-encoded; it is decoded, parsed by
				// NetworkUtils.parseIpList and numbered from 1 in the loop below.
				byte authBytes[] = Base64.decode(authIpListData, Base64.DEFAULT);
				List<String> authIps = NetworkUtils.parseIpList(authBytes);
				String list="";
				for(int ix=0;ix<authIps.size();ix++){
					list+=(ix+1)+". "+authIps.get(ix)+"\n";
				}
				stat+="\nAuth IP list : \n"+ list+"\n";

				String dnsIpListData=Preferences.getString(context, PrefKeys.dnsIpListKey, "");
				byte dnsBytes[]=Base64.decode(dnsIpListData, Base64.DEFAULT);
				List<String> dnsIps = NetworkUtils.parseIpList(dnsBytes);
				String dnsList="";
				for(int ix=0;ix<dnsIps.size();ix++){
					dnsList+=(ix+1)+". "+dnsIps.get(ix)+"\n";
				}
				stat+="\nDNS IP list : \n"+ dnsList+"\n";

				String primaryIpListData=Preferences.getString(context, PrefKeys.primaryIpListKey, "");
				byte vpnBytes[]=Base64.decode(primaryIpListData, Base64.DEFAULT);
				List<String> vpnIps = NetworkUtils.parseIpList(vpnBytes);
				String vpnList="";
				for(int ix=0;ix<vpnIps.size();ix++){
					vpnList+=(ix+1)+". "+vpnIps.get(ix)+"\n";
				}
				stat+="\nVPN IP list : \n"+ vpnList+"\n";

				String os = "Android " + Build.VERSION.RELEASE;
				stat += "\nOperating System : " + os+"\n";

				String model = Build.MODEL;
				stat += "\nDevice model : " + model+"\n";
				formattedText.setText(stat);

				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setTitle("Runtime Details")
						.setView(view)
						.setCancelable(true)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int id) {
							}
						});
				builder.create().show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Delete clears the saved credentials through PrefKeys, confirms this with a toast and reloads
	 * the balance; Cancel only closes the dialog.
	 */
	public final void confirmClearCache() {
		try {
			if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setTitle("Delete all cache data?")
						.setCancelable(true)
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int id) {

								PrefKeys.clearSavedCredentials(CksTabService.getAppContext());
								Toast.makeText(CksTabService.getAppContext(),"All settings cleared",Toast.LENGTH_LONG).show();
								PhoneStateReceiver.getDialer().loadBalance();
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * OK stops CksTabService, resets PhoneStateReceiver and finishes the activity.
	 */
	public final void showInternalError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		builder.setTitle("Internal Error!")
			.setMessage("Please contact with your provider")
			.setCancelable(true)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					
					Intent startIntent = new Intent(getApplicationContext(),CksTabService.class);
					stopService(startIntent);
					PhoneStateReceiver.reset();
					finish();
				}
			});
			builder.create().show();
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data){
		super.onActivityResult(reqCode, resCode, data);
		if(reqCode==88){		
			if (resCode == Activity.RESULT_OK) {          
				Uri uri = data.getData();       
				String number;
				String name;
				String[] proj = {Data.DATA1, Data.DISPLAY_NAME}; 
				Cursor cursor = getContentResolver().query(uri, proj, null, null, null);       
				if(cursor!=null&&cursor.getCount()>0)
				{
					cursor.moveToFirst();    
					number = cursor.getString(cursor.getColumnIndex(Data.DATA1));  
					name=cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
					submitContact(name , number,0);
				} 					
				if(cursor!=null){
					cursor.close();
				}
			}
			onBackPressed();
		}
	}
	
	@Override
	public void onBackPressed() {
		if(tabHost!=null&&currentTabIndex!=-1){
			if(currentTabIndex==2) {
				confirmExit();
			} else if (currentTabIndex == 1){
				if(PrefKeys.isNoProfile(getApplicationContext())) {
					if (tabHost != null && tabTouchBlocked == true) {
						TabWidget tw = tabHost.getTabWidget();
						tabTouchBlocked = false;
						if (tw != null) {
							for (int ch = 0; ch < tw.getChildCount(); ch++) {
								tw.getChildAt(ch).setOnTouchListener(null);
							}
						}
					}
					tabHost.setCurrentTab(2);
				} else {
					confirmExit();
				}
			} else {
				tabHost.setCurrentTab(2);
			}
		}
	}

	private boolean reinstallNeeded=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Fabric.with(this, new Crashlytics());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A launcher start on top of an existing task finishes at once, so the running instance is
		// reused instead of a second one starting over it.
		if (!isTaskRoot() && getIntent() != null) {
			final  Intent intent =getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		instance=this;
		startUp();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		int count=0;
		switch(requestCode) {
			case requestCodeOne:
			if (grantResults.length > 0) {
				for(int ix = 0; ix < grantResults.length; ix++) {
					if(grantResults[ix] == PackageManager.PERMISSION_GRANTED){
						count++;
					}
				}
			}
			if (reinstallNeeded) {
				showWarningDialog("Please uninstall then reinstall and grant permission to proceed");
			}else if (count < grantResults.length){
				showWarningDialog("Needed all permission to proceed");
			} else {
				startUp();
			}
			break;
		}
	}
	
	/**
	 * Downloads this app's Play Store page with Jsoup and reads the text of the first element
	 * marked itemprop=softwareVersion; any error, including a missing element, yields null.
	 */
	public final class StoreVersionTask extends AsyncTask<Void, String, String> {
        
		@Override
        protected final String doInBackground(Void ... params) {
			String versionOfApp=null;
			    String urlOfApp ="https://play.google.com/store/apps/details?id=" + getPackageName().trim();
			    try{
			        Document doc = Jsoup.connect(urlOfApp).get();
			        Elements ele = doc.select("[itemprop=softwareVersion]");
					Element element = ele.first();
			        versionOfApp = element.text();
			    }catch(Exception e){}
			return versionOfApp;
        }
		
		@Override
		public final void onPostExecute(String version){
			super.onPostExecute(version);
			// A non-null version reaches messageHandler as message 2 after 5500 ms; null ends the
			// check without any message.
			if(version!=null) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = version;
				messageHandler.sendMessageDelayed(msg, 5500);
			}
		}
    }
	
	 @Override
	 public void onPause(){
		 super.onPause();
		 visible = false;
		 messageHandler.removeCallbacksAndMessages(null);
		 clearSplashAnimations();
	 }
	
	 @Override
	 public void onResume() {
		super.onResume();
		visible=true;
		if(DialerManager.state == CkslibraryEnum.ERegistered) {
			if (!DialerClient.getInstance().IsReady()) {
				PhoneStateReceiver.getDialer().refreshBalance();
			}
		}
	}
	
	 @Override
	 public void onTabChanged(String tabId) {
		 int tabIndex=-1;
		 if(tabId.equals("History")) {
			 tabIndex=0;
		 } else if(tabId.equals("Settings")) {
			 tabIndex=1;
		 } else if(tabId.equals("Dialer")) {
			 tabIndex=2;
		 } else if(tabId.equals("Contacts")){
			 tabIndex=3;
		 }else if(tabId.equals("More")){
		 	tabIndex=4;
		 }
		 currentTabIndex=tabIndex;
	  }
	 
	 @Override
	 public void onStart(){
		super.onStart();
		if(tabsPending) {
			setupTabs();
			tabsPending=false;
		}
	 }
	
	}
