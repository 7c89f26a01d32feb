/*
 * Lets the user pick apps to install from two lists: APKs found in a local folder and regional
 * apps listed by a server. The lists sit side by side or on two pager pages, depending on a
 * boolean resource. onResume refreshes the installed-package map, network and account state,
 * rebuilds whichever list is stale and starts a local scan. Results come back through
 * onTaskComplete, where the shared m_task string ("local", "download" or "down") decides which
 * list receives them and what runs next. A local scan can chain a server listing, and a finished
 * download opens the installation dialog. Checkbox changes reach my_handler, which relabels the
 * install button, and installation outcomes arrive through onSuccess and onError, which both
 * finish the activity.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavex.android.wizard.service.AppUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCategory extends Activity implements View.OnClickListener, OnTaskCompleteListener, InstallationStatusInterface
{
	private String locale = "";
	
	/**
	 * Account type that checkAccount looks for and that signIn and createAccount ask
	 * AccountManager to add.
	 */
	public static final String ACCOUNT_TYPE = "com.cytavex.ereader";
	/**
	 * Options key set to 1 only by createAccount; signIn passes no options, so this is what tells
	 * the two account flows apart.
	 */
	public static final String START_POSITION_FOR_OUTREG = "start_position_for_out_reg";
	/**
	 * Refreshed in each onResume; with isOnline it gates the automatic server listing in
	 * onTaskComplete.
	 */
	private boolean isRegister = false;
	
	private boolean isOnline = false;
	
	/**
	 * Static and replaced on every onCreate. Each message carries arg1 as the list (0 local, 1
	 * download) and arg2 as the direction (1 check, 0 uncheck).
	 */
	static Handler my_handler;
	LinearLayout fr_no_connect;
	LinearLayout fr_no_register;
	private App chckApp = new App("separate_chk", "download", "download", "download", "download", false);
		
    /**
     * Installed packages keyed by package name, rebuilt in onResume before any list is redrawn, so
     * getView marks installed and updatable apps from current data.
     */
    public Map<String,PackageInfo> systemApks = new HashMap<String,PackageInfo>();
	/**
	 * Folder passed to the local DataLoading scan in onResume.
	 */
	public static String APK_PATH = "/mnt/sdcard/System/Apk/";
	public static String APK_PATH1 = "/mnt/sdcard1/System/Apk/";
	public static String APK_PATH2 = "/mnt/sdcard2/System/Apk/";
	public static String APK_PATH3 = "/mnt/external_sd/System/Apk/";
	
	/**
	 * Created in onCreate if absent; onDestroy empties its APK_FOLDER subfolder.
	 */
	public static String DOWNLOAD_PATH = "/mnt/sdcard/System/Apk/Download/";
	public static String ICON_FOLDER = "icon/";
	public static String APK_FOLDER = "apk/";
	/**
	 * Base location given to both the server listing task and DownloadTask.
	 */
	public static String SERVER_PATH = "http://wizard.dl.vendor.example/";
	String TAG = "AppCategory";

	/**
	 * Local-app list model; adapter_d below holds the server-listed apps.
	 */
	AppArrayAdapter adapter;
	AppArrayAdapter adapter_d;
	
	TabPageIndicator tbi;
	
	private PackageManager mPm;
	private AsyncTaskManager mAsyncTaskManager;
	/**
	 * Selects how onTaskComplete treats results: "local" is the folder scan, "download" is the
	 * server listing, "down" is the APK download started from the EULA dialog.
	 */
	private String m_task	= "local";
	/**
	 * Rebuilt from both adapters each time the installation dialog is created.
	 */
	private List<App> myApp     = new ArrayList<App>();
	private Button m_btnInstall;
	private Button bPrev;
	private DialogInterface.OnDismissListener onDismissHandler;
	
	/**
	 * Intent extra "mode", default 0. In mode 0 the apk_list_n layout is used, the pager opens on
	 * the download page, and finishing leads on to the TheEnd activity.
	 */
	private int mode = 0;
	ListView m_vwAppList;
	Button btn_check;
	/**
	 * True once a server listing has completed; it stops onResume from rebuilding the download
	 * list. It is reset when offline or unregistered.
	 */
	private boolean checked = false;
	/**
	 * True once local scan results were added; it stops onResume from rebuilding the local list
	 * and blocks duplicate adds. It is reset together with checked.
	 */
	private boolean checked_online = false;
	ListView m_vwDownloadList;
	private static final int DIALOG_INSTALL = 1;
	private static final int DIALOG_NO_CONNECT = 2;
    private static final int DIALOG_THIRD_APP = 3;
    private static final int DIALOG_NOT_FOUND = 4;
    private static final int DIALOG_NO_CONNECT_REGISTER = 5;
    
    /**
     * Read from R.bool.dual in onCreate: true puts both lists in one layout, false puts them on a
     * two-page MyViewPager.
     */
    boolean isDual = true;
	/**
	 * Builds the managed dialogs. Each one is built once and cached until removeDialog, which is
	 * why the install and EULA dialogs are removed before they need fresh content.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
	        case DIALOG_INSTALL:
	        		
	        		// Drops the cached EULA dialog so that a later showDialog builds it again with
	        		// the current listeners.
	        		removeDialog(DIALOG_THIRD_APP);
	        		myApp = new ArrayList<App>();
	        		
	        		// Collects every checked app, local list first, then the download list, as the
	        		// installation queue.
	        		for(int i = 0; i < adapter.getCount(); i++){
	        			App app = adapter.getItem(i);	        			
	        			if(app.getCheck())
	        				myApp.add(app);
	    			}
	        		for(int i = 0; i < adapter_d.getCount(); i++){
	        			App app = adapter_d.getItem(i);
	        			if(app.getCheck())
	        				myApp.add(app);
	    			}
	        		
	        		InstallationDialog installDialog =
	        			new InstallationDialog(
	        				this,
	        				this,
	        				myApp
	        		);
	        		result = installDialog;
	        		
	        		// Removing the dialog on dismiss makes the next showDialog(DIALOG_INSTALL)
	        		// rerun this case, so the queue reflects the checkboxes at that moment instead
	        		// of a stale list.
	        		onDismissHandler = new DialogInterface.OnDismissListener()
	        		{
    		  			public void onDismiss(DialogInterface dialog)
    		  			{
    		  				removeDialog(DIALOG_INSTALL);
    		  				Log.d(TAG, "Release SCREEN_DIM_WAKE_LOCK");
    		  				// Only in mode 0 does a closed installation lead on to the TheEnd
    		  				// activity.
    		  				if(mode == 0)
    		  				{
    			  				String theEndClass = "com.cytavex.android.wizard.TheEnd";
    			  				Intent it = new Intent();
    						    it.setClassName(AppCategory.this, theEndClass);
    						    startActivity(it);
    		  				}
    		  			}
    		  		};
	        		installDialog.setOnDismissListener( onDismissHandler );
	        		return result;
	        		
	        case DIALOG_NO_CONNECT:
                result = new AlertDialog.Builder(this)
                    .setTitle(
                    		getResources().getString(R.string.not_connected)
                    )
                    .setMessage(
                    		getResources().getString(R.string.no_connect_info)
                    )
                    .setPositiveButton(
                    		getResources().getString(R.string.dlg_btn_settings),
                    		new DialogInterface.OnClickListener()
                    		{
			                    public void onClick(DialogInterface dialog, int whichButton)
			                    {
			                         // Switches Wi-Fi on if it is disabled, then opens the system
			                         // Wi-Fi picker so the user can join a network.
			                         tryEnablingWifi();
			
			                         Intent intent = new Intent();
		                             intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.wifi.WifiPickerActivity"));
		                             intent.setAction("android.settings.WIFI_SETTINGS");
		                             startActivity(intent);
			                    }
                    		}
            		)
            		.setNegativeButton(
            				getResources().getString(R.string.cancel_action), 
            				new DialogInterface.OnClickListener()
            				{
			                    public void onClick(DialogInterface dialog, int whichButton)
			                    {
			                        /* User clicked Cancel */
			                    }
            				}
            		)
            	    .create();
	        	break;
	        case DIALOG_THIRD_APP:
                result = new AlertDialog.Builder(this)
                    .setTitle(
                    		getResources().getString(R.string.title_3rd_party_apps)
                    )
                    .setMessage(
                    		getResources().getString(R.string.eula_3rd_party_apps)
                    )
                    .setPositiveButton(
                    		getResources().getString(android.R.string.ok), 
                    		new DialogInterface.OnClickListener()
                    		{
			                    public void onClick(DialogInterface dialog, int whichButton)
			                    {
			                    	// checked means the server list is loaded. Only checked rows
			                    	// whose top value is "download" still need fetching; with
			                    	// none, or with no server list at all, installation starts
			                    	// directly.
			                    	if(checked){
			                    		m_task = "down";
			                			// Start our task
			                    		List<App> down = new ArrayList<App>();
			                    		for(int i = 0; i < adapter_d.getCount(); i++){			                    			
				        					if(adapter_d.getItem(i).getTop().equals("download") && adapter_d.getItem(i).getCheck())
				        						down.add(adapter_d.getItem(i));
				        				}
			                    		if(down != null && down.size() > 0){
			                    			// m_task "down" makes onTaskComplete open
			                    			// DIALOG_INSTALL when this download finishes, so the
			                    			// fetched files are installed in the same queue.
			                    			AsyncDownloadTaskManager mAsyncDTaskManager = new AsyncDownloadTaskManager(AppCategory.this, AppCategory.this);				
						        			mAsyncDTaskManager.setupTask(new DownloadTask(AppCategory.this, getResources(), SERVER_PATH, down));
			                    		} else{
			                    			showDialog(DIALOG_INSTALL);
			                    		}					        			
			                    	} else {
			                    		showDialog(DIALOG_INSTALL);
			                    	}
			                    }
                    		}
            		)
            	    .create();
	        	break;
	        case DIALOG_NOT_FOUND:
                result = new AlertDialog.Builder(this)
                    .setTitle(
                    		getResources().getString(R.string.title_3rd_party_apps)
                    )
                    .setMessage(
                    		getResources().getString(R.string.regional_not_found)
                    )
                    .setPositiveButton(
                    		getResources().getString(android.R.string.ok), 
                    		new DialogInterface.OnClickListener()
                    		{
			                    public void onClick(DialogInterface dialog, int whichButton)
			                    {
				                }
                    		}
            		)
            	    .create();
	        	break;
	        case DIALOG_NO_CONNECT_REGISTER:
                result = new AlertDialog.Builder(this)
                    .setTitle(
                    		getResources().getString(R.string.not_connected)
                    )
                    .setMessage(
                    		getResources().getString(R.string.no_connection_msg)
                    )
                    .setPositiveButton(
                    		getResources().getString(R.string.dlg_btn_settings),
                    		new DialogInterface.OnClickListener()
                    		{
			                    public void onClick(DialogInterface dialog, int whichButton)
			                    {
			                         tryEnablingWifi();
			
			                         Intent intent = new Intent();
		                             intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.wifi.WifiPickerActivity"));
		                             intent.setAction("android.settings.WIFI_SETTINGS");
		                             startActivity(intent);
			                    }
                    		}
            		)
            		.setNegativeButton(
            				getResources().getString(R.string.cancel_action), 
            				new DialogInterface.OnClickListener()
            				{
			                    public void onClick(DialogInterface dialog, int whichButton)
			                    {
			                         /* User clicked Cancel */
			                    }
            				}
            		)
            	    .create();
        		break;
	        default:
	        	result = super.onCreateDialog(id);
	        	break;
        }
        return result;
    }
	
	/**
	 * Maps each installed package name to its PackageInfo, queried with flags 0. An empty device
	 * gives an empty map, not null.
	 */
	public static Map<String,PackageInfo> getAppList( Context context )
    {   
		
		Map<String,PackageInfo> systemApks = new HashMap<String,PackageInfo>();
		
		List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo appInfo : installedPackages){
			systemApks.put( appInfo.packageName, appInfo );
		}
		return systemApks;
    }
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean checkOnline(){		// check network connection
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) 
            return true;
        else
        	return false;
	}
	
	/**
	 * True when at least one account of ACCOUNT_TYPE exists on the device.
	 */
	private boolean checkAccount(){
		AccountManager am = AccountManager.get( this );
		Account[] acts = am.getAccountsByType( ACCOUNT_TYPE );
		if ( acts.length > 0 )
			return true;	
		return false;
	}
	
	/**
	 * Starts the system add-account flow for ACCOUNT_TYPE with no options. The callback ignores
	 * the future's result and simply rechecks whether an account now exists, hiding the register
	 * panel if so. When offline it shows the no-connection dialog instead.
	 */
	private void signIn(){
		if(isOnline){
			AccountManager acm = AccountManager.get( this );
			acm.addAccount( ACCOUNT_TYPE,null,null,null,this,new AccountManagerCallback<Bundle>()
				{
		
					public void run(AccountManagerFuture<Bundle> arg0)
					{
						Account[] accounts = AccountManager.get( AppCategory.this ).getAccountsByType( ACCOUNT_TYPE );
						if ( accounts.length > 0 ){
							fr_no_register.setVisibility(View.GONE);
							
						}
					}
				},
			null );
		}
		else{
			showDialog(DIALOG_NO_CONNECT_REGISTER);
		}
	}
	
	/**
	 * Same flow as signIn, but it passes START_POSITION_FOR_OUTREG = 1 in the options bundle.
	 */
	private void createAccount(){
		AccountManager acm = AccountManager.get(this);		
		if(isOnline){
			Bundle options = new Bundle( 1 );
			options.putInt( START_POSITION_FOR_OUTREG, 1 );
			acm.addAccount(	ACCOUNT_TYPE, 
					null, 
					null, 
					options, 
					this, 
					new AccountManagerCallback<Bundle>()
			{	
				public void run(AccountManagerFuture<Bundle> arg0)
				{
					Account[] accounts = AccountManager.get( AppCategory.this ).getAccountsByType( ACCOUNT_TYPE );
					if ( accounts.length > 0 )
					{
						fr_no_register.setVisibility(View.GONE);
						
					}
				}
			}, null);
		} 
		else{
			showDialog(DIALOG_NO_CONNECT_REGISTER);
		}
		
	}
	
	/**
	 * Each is 1 when at least one row in its list is checked, else 0. They drive the button label
	 * and whether the install button shows the EULA dialog.
	 */
	private int local = 0;
	private int down = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		Log.d("TTTT", "start on create");
		// Runs on the main thread, so it can touch adapters and the install button.
		my_handler = new Handler()
		{
			@Override
			public void handleMessage( Message msg )
			{

				// The step below is overwritten at once by the rescan, so the stored value always
				// follows the real checkbox state. Example: two local apps checked and one
				// unchecked gives local-- and then a scan that finds one checked, so local = 1.
				int type = msg.arg1; // local/dowload - 0/1
				int state = msg.arg2; // increment/decrement - 1/0
				if (type == 0)
				{
					if (state == 1)
						local ++;
					else
						local --;
				}
				else if (type == 1)
				{
					if (state == 1)
						down ++;
					else
						down --;
				}
				if (type == 0)
				{
					local = 0;
					for(int i = 0; i < adapter.getCount(); i++){
	        			App app = adapter.getItem(i);
	        			if(app.getCheck()){
	        				local = 1;
	        			}
	        				
	    			}
				}
				if (type == 1)
				{
					down = 0;
					for(int i = 0; i < adapter_d.getCount(); i++){
	        			App app = adapter_d.getItem(i);
	        			if(app.getCheck()){
	        				down = 1;
	        			}
	        				
	    			}
				}
				
			
				// Label priority: any checked download row wins over local rows, and with neither
				// checked the button just advances the wizard.
				if (down > 0)
					m_btnInstall.setText(R.string.download_install);
				else if (local > 0)
					m_btnInstall.setText(R.string.install);
				else
					m_btnInstall.setText(R.string.next_action);
			}
		};
		
		isDual = getResources().getBoolean(R.bool.dual);
		mode = getIntent().getIntExtra("mode", 0);
		
		// mode 1 and mode 0 use different layouts, but both must supply previous, next and the
		// list views found below.
		if (mode == 1)
			setContentView(R.layout.apk_list);
		else
			setContentView(R.layout.apk_list_n);
		
		bPrev = (Button)findViewById(R.id.previous);
		bPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("APP", "set result cancel");
				// Back reports RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
    			AppCategory.this.finish();
			}
		});
		
		// mkdirs also creates any missing parent folders.
		File d_dir = new File(DOWNLOAD_PATH);
		if(!d_dir.exists()){
			d_dir.mkdirs();
		}
		
		final LayoutInflater inflate = getLayoutInflater();
		final View download_button = inflate.inflate( R.layout.download_button, null );
		m_btnInstall = (Button)findViewById(R.id.next);
		m_btnInstall.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				
				// With something checked, the EULA dialog must be accepted first. Otherwise the
				// step ends as a success, and mode 0 also moves on to TheEnd.
				if (down > 0 || local > 0)
					showDialog( DIALOG_THIRD_APP );
				else
				{
					setResult(RESULT_OK, new Intent().setAction("Success"));
					finish();
					if(mode == 0)
	    			{
		  				String theEndClass = "com.cytavex.android.wizard.TheEnd";
		  				Intent it = new Intent();
					    it.setClassName(AppCategory.this, theEndClass);
					    startActivity(it);
	    			}
					
				}
			}
		});
		
		final LayoutInflater inflater = getLayoutInflater();
		final View header = inflater.inflate( R.layout.header, null );
		TextView text = (TextView)header.findViewById( R.id.header );
		text.setText( R.string.to_download );
		// Both branches must assign m_vwAppList, m_vwDownloadList, btn_check, fr_no_connect and
		// fr_no_register, because onResume and onTaskComplete use them unconditionally.
		if (isDual) {
			m_vwAppList     		= (ListView)findViewById( R.id.local_apk );
			m_vwDownloadList		= (ListView)findViewById( R.id.download_apk );
			btn_check				= (Button)findViewById( R.id.btnCheck );
			fr_no_connect = (LinearLayout)findViewById(R.id.no_connect);
			fr_no_register = (LinearLayout)findViewById(R.id.no_register);

			Button btn_set_wifi;
			btn_set_wifi = (Button)fr_no_connect.findViewById(R.id.settings);
			btn_set_wifi.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					tryEnablingWifi();
					  Intent intent = new Intent();
	                  intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.wifi.WifiPickerActivity"));
	                  intent.setAction("android.settings.WIFI_SETTINGS");
	                  intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	                  startActivity(intent);
				}
			});
			
			Button btn_register = (Button)fr_no_register.findViewById(R.id.create);
			btn_register.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					createAccount();
				}
			});
			Button btn_signin = (Button)fr_no_register.findViewById(R.id.signIn);
			btn_signin.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					signIn();
				}
			});
		}
		else{
			// Page 0 holds the local list, and page 1 holds the download list together with the
			// no-connection and registration panels and the check button.
			MyViewPager pager = (MyViewPager)findViewById(R.id.pager);
			tbi = (TabPageIndicator)findViewById(R.id.tabIndicator);
			List<View> pages = new ArrayList<View>();
			View v = inflate.inflate(R.layout.port_list1, null);
			m_vwAppList     		= (ListView)v.findViewById( R.id.local_apk );
			pages.add(v);
			v = inflate.inflate(R.layout.port_list2, null);
			
			m_vwDownloadList		= (ListView)v.findViewById( R.id.download_apk );
			fr_no_connect = (LinearLayout)v.findViewById(R.id.no_connect);
			fr_no_register = (LinearLayout)v.findViewById(R.id.no_register);

			Button btn_set_wifi;
			btn_set_wifi = (Button)fr_no_connect.findViewById(R.id.settings);
			btn_set_wifi.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					tryEnablingWifi();
					  Intent intent = new Intent();
	                  intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.wifi.WifiPickerActivity"));
	                  intent.setAction("android.settings.WIFI_SETTINGS");
	                  intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	                  startActivity(intent);
				}
			});
			
			Button btn_register = (Button)fr_no_register.findViewById(R.id.create);
			btn_register.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					createAccount();
				}
			});
			Button btn_signin = (Button)fr_no_register.findViewById(R.id.signIn);
			btn_signin.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					signIn();
				}
			});
			btn_check				= (Button)v.findViewById( R.id.btnCheck );
			pages.add(v);
			
			pager.setAdapter(new ViewPagerAdapter(pages, this));
			// A limit of 2 keeps both pages alive, so list views and panels stay attached while
			// the user swipes.
			pager.setOffscreenPageLimit(2);
			tbi.setViewPager(pager);
			if(mode == 0)
				pager.setCurrentItem(1);
		}
		// Starts the server listing by hand. It relies on mAsyncTaskManager having been created in
		// onResume or onTaskComplete, and hides the button so the listing cannot start twice.
		btn_check.setOnClickListener( new View.OnClickListener() 
		{
    		public void onClick( View v ) 
    		{    
    			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo netInfo = cm.getActiveNetworkInfo();
    			if (netInfo != null && netInfo.isConnected()) {
    				v.setEnabled(false);			
    				btn_check.setVisibility(View.GONE);
    				m_task = "download";
    				mAsyncTaskManager.setupTask(new DataLoading(AppCategory.this, getResources(), SERVER_PATH, m_task));
    			} else {
    				showDialog( DIALOG_NO_CONNECT );	
    			}
    		}
    	});

	}
	
	/**
	 * Order matters: package map, network and account state are refreshed before the adapters are
	 * rebuilt, because getView and the gating flags read them.
	 */
	@Override
    protected void onResume()
    {	
		systemApks = getAppList( this );
		isOnline = checkOnline();
		isRegister = checkAccount();
		// Without an account or a connection both flags are cleared, so both lists are rebuilt and
		// reloaded once conditions change.
		if(!isRegister){
			if(fr_no_register != null){
				fr_no_register.setVisibility(View.VISIBLE);
			}
			checked = false;
			checked_online = false;
		}
		else{
			if(fr_no_register != null){
				fr_no_register.setVisibility(View.GONE);
			}
		}
		if(!isOnline){
			if(fr_no_connect != null){
				fr_no_connect.setVisibility(View.VISIBLE);
			}
			checked = false;
			checked_online = false;
		}
		else{
			if(fr_no_connect != null){ 
				fr_no_connect.setVisibility(View.GONE);
			}
		}
		
		// A new adapter discards earlier selections. The local list is refilled only when the scan
		// below completes.
		if(!checked_online){
			adapter = new AppArrayAdapter( this );
		     m_vwAppList.setAdapter( adapter );
	     	m_vwAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	    
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) {
	            	try {
						// Rows that are not an AppView, such as separator rows, fail the cast and
						// are ignored.
						AppView av = (AppView)view;
						av.click();
					}
					catch (Exception e) {
					}
	            }
	        });
		}

		// The local scan also restarts here when only the download list is stale; onTaskComplete
		// then skips adding local results because checked_online is already true.
		if(!checked){
			adapter_d = new AppArrayAdapter( this );
		     m_vwDownloadList.setAdapter( adapter_d );
	     	m_vwDownloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	    
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) {
	            	try {
						AppView av = (AppView)view;
						av.click();
					}
					catch (Exception e) {
					}
	            }
	        });
	     	mAsyncTaskManager = new AsyncTaskManager(this, this);
	     	// Lets the manager take over a task kept from the previous instance across a
	     	// configuration change before a new scan is started.
	     	mAsyncTaskManager.
	     	handleRetainedTask(getLastNonConfigurationInstance());

	     	m_task = "local";
			mAsyncTaskManager.setupTask(new DataLoading(this, getResources(), APK_PATH, m_task));
		}
		
     	super.onResume();
     }
	
	@Override
	protected void onStop(){
		// Starts the AppUpdate service whenever the activity leaves the screen; onStart stops it
		// again.
		Intent myintent = new Intent(this, AppUpdate.class );
		startService(myintent);			
		Log.d(TAG, "Start Service");
		super.onStop();
		
	}

	/**
	 * Deletes only plain entries directly inside the downloaded-APK folder; listFiles gives null
	 * when the folder cannot be listed, so nothing is deleted then.
	 */
	@Override
	protected void onDestroy()
	{
		File apk_download = new File(DOWNLOAD_PATH + APK_FOLDER);
		File[] apk_list = null;
		if(apk_download.exists()){
			apk_list = apk_download.listFiles();
		}
		
		if (apk_list != null){
			for(int i = 0; i < apk_list.length; i++){
				apk_list[i].delete();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Only logs the view id.
	 */
	public void onClick( View v )
	{
		Log.d( "click", "btn is = " + v.getId() );
	}
	
	/**
	 * Passes resource id 0 because getView builds every row itself and never uses the
	 * ArrayAdapter's default view.
	 */
	class AppArrayAdapter extends ArrayAdapter<App>
	{
		Context mContext;
	
		public AppArrayAdapter( Context ctx )
		{
			super( ctx, 0 );
			mContext = ctx;
		}
	
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// Mutates the item as it is drawn: an installed app is unchecked, but if its listed
			// version is nonzero and higher than the installed versionCode it is marked updated
			// and rechecked. Example: listed version 12 against installed 10 gives checked, and
			// version 0 skips the comparison.
			App app = getItem( position );
			
			if (systemApks.containsKey( app.getId() ))
			{
				app.setInstalled( true );
				app.setCheck( false );
				PackageInfo appInfo = systemApks.get( app.getId() );
				if (app.getVersion()!=0)
				{
					int curr_version;
					try
					{
						// Asks PackageManager again for the current versionCode. If the package
						// was removed after systemApks was built, the exception is logged and the
						// app stays merely installed.
						curr_version = getPackageManager().getPackageInfo( appInfo.packageName, 0 ).versionCode;
						if ( app.getVersion() > curr_version )
						{
							app.setUpdated( true );
							app.setCheck( true );
						}
					}
					catch ( PackageManager.NameNotFoundException e )
					{
						e.printStackTrace();
					}
				}
			}
			View view;
			
			// Marker names produce special rows instead of app rows; a description of "local"
			// chooses the local wording.
			if(app.getName().equals("separate")){ // Top of List
				view = View.inflate( AppCategory.this, R.layout.separate, null );
				TextView tv_name = (TextView)view.findViewById( R.id.appName );
				TextView tv_desc = (TextView)view.findViewById( R.id.appContext );

				if(app.getDescription().equals("local")){
					tv_name.setText(R.string.common_aps);
					tv_desc.setText("");
				}
				else{
					tv_name.setText(R.string.regional_aps);
					tv_desc.setText(R.string.regional_aps_desc);
				}
					
			}
			else if(app.getName().equals("separate_chk")){ // Top of List
				view = View.inflate( AppCategory.this, R.layout.regional_check, null );
			}
			else if(app.getName().equals("no_preloaded")){ // no any preloaded apps
				view = View.inflate( AppCategory.this, R.layout.no_preloaded, null );
				TextView tv_name = (TextView)view.findViewById( R.id.appName );
				if(app.getDescription().equals("local")){
					tv_name.setText(R.string.no_preloaded);
				}
				else
					tv_name.setText(R.string.regional_not_found);
					
			}
			else{
				// convertView is ignored, so every call creates a new AppView.
				view = new AppView( mContext, app );
				
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						AppView av = (AppView)v;
						av.click();
					}
				});
			}
			return view;
		}
	}

	/**
	 * Called when a listing or download task ends; a null task is ignored. Non-empty results go to
	 * the local list when m_task is "local" (once only), otherwise to the download list. Empty
	 * results for "local" or "download" add a "no_preloaded" placeholder row instead.
	 */
	public void onTaskComplete( Task task )
	{
		if ( task != null )
			{	
				if (task.getApps() != null){
					Log.d("TASK", "task finished result is " + task.getApps().size());
					if(task.getApps().size() > 0){//if finded some apps
						Log.d("TASK", "task finished found " + adapter_d.getCount());
						if(m_task.equals("local")){
							if(!checked_online)
								adapter.addAll( task.getApps() );
							checked_online = true;
						}
						else{
							adapter_d.addAll( task.getApps() );
							m_vwDownloadList.invalidate();
						}
						Log.d("TASK", "task finished found " + adapter_d.getCount());
					}
					else if((m_task.equals("local"))  ||(m_task.equals("download"))){//if no finded any apps
						if(m_task.equals("local"))
							adapter.add( new App("no_preloaded", m_task, "local", "local", "local", false));
						else
							adapter_d.add( new App("no_preloaded", m_task, "local", "local", "local", false));
					}
				}
				
				Log.d("AppCategory", " task is = " + m_task);
				Log.d("AppCategory", "count is = " + adapter.getCount());
				if(m_task.equals("download")){
					if(task.getApps() != null){
						if(task.getApps().size() > 0){
							
						}
					}
					// Marks the server list as loaded, so onResume keeps it and the EULA dialog
					// knows downloads are possible.
					checked = true;	
				}
				// Chains the server listing after a local scan, but only with an account, a
				// network and no loaded server list. A new manager is created and checks for a
				// retained task first, as in onResume.
				if ( m_task.equals( "local" ) && isRegister && isOnline && !checked)
				{
					btn_check.setVisibility(View.GONE);
					m_task = "download";
					mAsyncTaskManager = new AsyncTaskManager(this, this);
			     	mAsyncTaskManager.
			     	handleRetainedTask(getLastNonConfigurationInstance());
			     	
		     		mAsyncTaskManager.setupTask(new DataLoading(AppCategory.this, getResources(), SERVER_PATH, m_task));
				}
				// A finished APK download continues straight into installation of the checked
				// apps.
				if(m_task.equals("down"))
					showDialog(DIALOG_INSTALL);
			}
	}

	/**
	 * Always reports RESULT_OK with action "Error" and finishes. Only state 99 in mode 0 also
	 * starts TheEnd first.
	 */
	public void onError(int state)
	{
		setResult(RESULT_OK, new Intent().setAction("Error"));
		Log.d(TAG, "start on the error");
		if(state == 99  && mode == 0)
		{
			String theEndClass = "com.cytavex.android.wizard.TheEnd";
			Intent it = new Intent();
	    	it.setClassName(AppCategory.this, theEndClass);
	    	startActivity(it);
		}
		Log.d(TAG, "start the end" + mode);
		finish();
	}
	@Override
    protected void onStart()
    {
		// Stops the AppUpdate service started in onStop while this screen is visible.
		stopService(new Intent("android.intent.action.ACTION_SHUTDOWN", Uri.parse(""),
		        getApplicationContext(), AppUpdate.class));
		Log.d(TAG, "onStart, stop Service");
		super.onStart();
    }
	public void onStarting()
	{
	}
	/**
	 * Reports success to the caller with action "Success" and closes the activity.
	 */
	public void onSuccess(int state)
	{
		setResult(RESULT_OK, new Intent().setAction("Success"));

		if(mode == 0)
		{
			String theEndClass = "com.cytavex.android.wizard.TheEnd";
			Intent it = new Intent();
	    	it.setClassName(AppCategory.this, theEndClass);
		}
			
		
		finish();
		Log.d(TAG, "SUCCESS start the end " + mode);
	}

// turns wifi on if it is currently disabled
	private boolean tryEnablingWifi() {
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Stays true when WifiManager is unavailable or Wi-Fi is in any state other than disabled.
        // Otherwise it takes setWifiEnabled's result, which only says whether the request was
        // accepted.
        boolean enabled = true;
        if (wifiManager != null)
        {
          int wifiState = wifiManager.getWifiState();
          if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            enabled = wifiManager.setWifiEnabled(true);
          }
        }
        return enabled;
    }

}
