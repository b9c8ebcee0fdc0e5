/*
 * An abstract activity base that runs a Google Play licence check once permissions are granted
 * and, if access is allowed, downloads the APK expansion files behind a progress screen before
 * handing over to the loader. onPermissionsGranted mixes a device string into the salt, decodes
 * the public key once, creates the downloader stub and starts the check through setLicenseChecker.
 * PlayLicenseCheckerCallback routes results to playAllow, which posts downloadExpansionFiles, or
 * to playDontAllow, which ends the activity. Download callbacks drive the progress views, and
 * STATE_COMPLETED, like a "no download required" result, calls startPrimo. Subclasses supply
 * getXorKey.
 */
package com.cyvotor.igo.javaclient.googleplay;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.R;

import java.io.File;

public abstract class IgoActivityGooglePlay extends IgoActivity implements IDownloaderClient {
	private static final String Logname = "IgoActivityGooglePlay";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window features are requested before any content view is set, because Android
		// rejects requestWindowFeature after setContentView; initializeDownloadUI sets the content
		// view later.
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			requestWindowFeature(Window.FEATURE_PROGRESS); 
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		}
	}

	/**
	 * Returns the repeating key that onPermissionsGranted XORs over Config.playStorePublicKey,
	 * byte i against k[i % k.length].
	 */
	protected abstract byte[] getXorKey();

	@Override
	protected void onPermissionsGranted() {
		super.onPermissionsGranted();
		if (!isFinishing()) {
			// When the sentinel check fails, the downloader's database is deleted so the download
			// service re-evaluates the files instead of trusting earlier records.
			if (!Application.sentinelMatch(Application.anApplication.getResources()))
				clearDownloadDatabase();
			// License checks
			mStartPrimoCalled = false;
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			String deviceModel = Build.MODEL;
	        String manufacturer = Build.MANUFACTURER;
			// Builds a device string by inserting model and manufacturer characters into
			// ANDROID_ID at positions that wrap modulo the growing length. For example, with id
			// "ab", model "XY" and manufacturer "M": 'X' at 0 gives "Xab", 'Y' at 2%3=2 gives
			// "XaYb", and 'M' at 0 gives "MXaYb".
			StringBuilder builder = new StringBuilder(android_id);
			for (int i=0; i<deviceModel.length(); i++) {
				builder.insert(i*2%builder.length(), deviceModel.charAt(i));
			}
			for (int i=0; i<manufacturer.length(); i++) {
				builder.insert(i*3%builder.length(), manufacturer.charAt(i));
			}
			// Each salt byte is XORed with a character of the device string, cycling by i %
			// length, so the salt differs per device and is changed in place on this instance.
			for (int i=0; i<mSalt.length; i++)
				mSalt[i] ^= (byte)builder.charAt(i%builder.length());	
		
			// The key array is XORed in place, and a second pass would restore the stored bytes,
			// so the static flag limits decoding to once per process.
			if (Config.publicKeyDecodeNeeded) {
				byte[] k = getXorKey();
				for (int i=0; i<Config.playStorePublicKey.length; i++) {
					Config.playStorePublicKey[i] ^= k[i%k.length];
				}
				Config.publicKeyDecodeNeeded = false;
			}
							
			mDownloadUiInitialised = false;
			// A no-argument Handler binds to the looper of the thread running this method, so
			// later posts from licence callbacks run on that thread.
			mHandler = new Handler();
			
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
					ExpansionFileDownloaderService.class);
			mLicenseCheckerCallback = new PlayLicenseCheckerCallback();
			// The device string also keys the AES policy cache, so cached licence responses are
			// only readable on the same device and package.
			setLicenseChecker(builder.toString());
			if (mDownloaderClientStub != null) {
				DebugLogger.D3(Logname, "onPermissionsGranted() mDownloaderClientStub != null"); //$NON-NLS-1$
				mDownloaderClientStub.connect(this);
			}
		}
	}
    /**
     * Publishes the salt and key to the download service's static fields so the service's own
     * checks use the same values. It then builds the LVL checker with a CustomLicencingPolicy and
     * starts an asynchronous checkAccess, whose answer arrives in mLicenseCheckerCallback.
     */
    protected void setLicenseChecker(String deviceId) {
		ExpansionFileDownloaderService.SALT = IgoActivityGooglePlay.this.mSalt;
		ExpansionFileDownloaderService.BASE64_PUBLIC_KEY = new String(Config.playStorePublicKey);
		CustomLicencingPolicy customPolicy = new CustomLicencingPolicy(IgoActivityGooglePlay.this,
							new AESObfuscator(ExpansionFileDownloaderService.SALT, getPackageName(), deviceId));
		mLicenseChecker = new LicenseChecker(IgoActivityGooglePlay.this, customPolicy, ExpansionFileDownloaderService.BASE64_PUBLIC_KEY);
		mLicenseChecker.checkAccess(mLicenseCheckerCallback);
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	private ProgressDialog progressDialog =  null;
	@Override
	protected void showLoadAnimation() {
		// The message depends on the same sentinel check used in onPermissionsGranted: "loading"
		// when it matches, "installing" otherwise. The dialog is indeterminate and not cancelable,
		// so it stays until hideLoadAnimation.
		progressDialog = new ProgressDialog(this);
		String loadingStr;
		if (Application.sentinelMatch(getResources()))
			loadingStr = getResources().getString(R.string.loading_motonav);
		else
			loadingStr = getResources().getString(R.string.installing_motonav);
		DebugLogger.D5(Logname, "showLoadAnimation: "+ loadingStr); //$NON-NLS-1$
		progressDialog.setMessage(loadingStr);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void hideLoadAnimation() {
		// Null-guarded, so calling it twice, or before showLoadAnimation, does nothing.
		if (progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	// Placeholder salt; supply the application's own 20 random bytes
	byte[] mSalt = new byte[] {
	          0,   0,   0,   0, 
	          0,   0,   0,   0,
	          0,   0,   0,   0, 
	          0,   0,   0,   0,
	          0,   0,   0,   0
    };
    /**
     * Created in setLicenseChecker; holds the checker whose asynchronous answer reaches
     * PlayLicenseCheckerCallback.
     */
    private LicenseChecker mLicenseChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
	
    // Callbacks from Google Play Licensing
   	private class PlayLicenseCheckerCallback implements LicenseCheckerCallback {
   		@Override
    	public void allow(int policyReason) {
   			// RETRY in allow means the policy still granted access, so it proceeds like LICENSED;
   			// any other reason ends the activity with no message.
   			if (policyReason ==Policy.LICENSED)
   				playAllow();
   			else if (policyReason == Policy.RETRY)
   				playAllow();
   			else {
   				playDontAllow(UNKNOWN); 
   			}
  		}
   		@Override
    	public void dontAllow(int policyReason) {
   			// Maps the policy reason to a message id: NOT_LICENSED shows the "not licensed" toast,
   			// RETRY asks the user to connect to the internet, and anything else finishes silently.
   			if (policyReason==Policy.NOT_LICENSED)
   				playDontAllow(NOT_LICENSED);
   			else if(policyReason==Policy.RETRY)
   				playDontAllow(CONNECT_TO_INTERNET);
   			else {
   				playDontAllow(UNKNOWN); 
   			}
   		}
   		@Override
    	public void applicationError(int errorCode) {
   			// The switch only picks a label for the log; every error code, known or not, is then
   			// handled as NOT_LICENSED, so the user sees the "not licensed" toast and the activity
   			// finishes.
   			String reason = "unknown error"; //$NON-NLS-1$
   			switch (errorCode) {
	   		case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME: 
	   			reason = "ERROR_INVALID_PACKAGE_NAME"; //$NON-NLS-1$
	   			break;
	   		case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
	   			reason = "ERROR_NON_MATCHING_UID"; //$NON-NLS-1$
	   			break;
	   		case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
	   			reason = "ERROR_NOT_MARKET_MANAGED";  //$NON-NLS-1$
	   			break;
	   		case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
	   			reason = "ERROR_CHECK_IN_PROGRESS";  //$NON-NLS-1$
	   			break;
	   		case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
	   			reason = "ERROR_INVALID_PUBLIC_KEY";  //$NON-NLS-1$
	   			break;
	   		case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
	   			reason = "ERROR_MISSING_PERMISSION";  //$NON-NLS-1$
	   			break; 
   			}
   			DebugLogger.D5(Logname, String.format("response: application error %d: %s", errorCode, reason));   //$NON-NLS-1$
   			dontAllow(Policy.NOT_LICENSED);
   		}
    }   
    
	/**
	 * mStartPrimoCalled makes this run at most once after onPermissionsGranted resets it, even
	 * though both the no-download path and STATE_COMPLETED call it. The dialog and loader start
	 * are posted to the UI thread because callers may be on other threads.
	 */
	protected void startPrimo() {
		DebugLogger.D5(Logname,"startPrimo()"); //$NON-NLS-1$
		if (!mStartPrimoCalled) {
			mStartPrimoCalled = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoadAnimation();
					startLoaderThread();
				}
			});
		}
	}

    /**
     * Null until onPermissionsGranted (or initializeDownloadUI) creates it, which is why onStart
     * and onStop check before connecting.
     */
    private IStub mDownloaderClientStub;
    private Handler mHandler;
    /**
     * Reset to false in onPermissionsGranted and set in startPrimo to stop a second loader start.
     */
    private boolean mStartPrimoCalled;

	@Override
	protected void onStart() {
		// Reconnects the stub on each start so download updates resume, matching the disconnect in
		// onStop.
		super.onStart();
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
	}
	//----------------------------------------------------------------------------------------------------------------
	// Downloader stuff
	//-----------------------------------------------------------------------------------------------------------------
	private int mState;
	/**
	 * Proxy to the download service, set in onServiceConnected; the pause and cellular buttons
	 * send their requests through it.
	 */
	private IDownloaderService mRemoteService;
	
	// UI stuff
	private TextView mStatusTextView;
	private TextView mProgressFractionView;
	private TextView mProgressPercentView;
	private TextView mAverageSpeedView;
	private TextView mTimeRemainingView;
	private View mDashboardView;
	private View mCellMessageView;
	private ProgressBar mPB;
	private Button mPauseButton;
	private Button mWiFiSettingsButton;
	private boolean mStatePaused;
	/**
	 * Stays false until initializeDownloadUI has bound the views; onDownloadStateChanged and
	 * onDownloadProgress return early while it is false, because their view fields are still null.
	 */
	private boolean mDownloadUiInitialised = false; 

	/**
	 * Only changes the status text when the state differs from the last one seen.
	 */
	private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Records the paused flag the pause button reads on its next click; a paused download shows
     * "resume" and a running one shows "pause".
     */
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume :
            R.string.text_button_pause;
        mPauseButton.setText(stringResourceID);
    }

    private void initializeDownloadUI() {
            // Set up user interaction to pause/resume the download
            if (mDownloaderClientStub == null)
            	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);

    		// Replaces the activity's content with the downloader layout, and every view field
    		// below is looked up from it.
    		setContentView(R.layout.play_apkx_downloader);
    		mPB = findViewById(R.id.progressBar);
    		mStatusTextView = findViewById(R.id.statusText);
    		mProgressFractionView = findViewById(R.id.progressAsFraction);
    		mProgressPercentView = findViewById(R.id.progressAsPercentage);
    		mAverageSpeedView = findViewById(R.id.progressAverageSpeed);
    		mTimeRemainingView = findViewById(R.id.progressTimeRemaining);
    		mDashboardView = findViewById(R.id.downloaderDashboard);
    		mCellMessageView = findViewById(R.id.approveCellular);
    		mPauseButton = findViewById(R.id.pauseButton);
    		mWiFiSettingsButton = findViewById(R.id.wifiSettingsButton);
    		
            mPauseButton.setOnClickListener(new View.OnClickListener() {
               @Override
				public void onClick(View v) {
                    // Sends the opposite of the current state to the service, then flips the label
                    // right away instead of waiting for the next state callback.
                    if (mStatePaused) {
                        mRemoteService.requestContinueDownload();
                    } else {
                        mRemoteService.requestPauseDownload();
                    }
                    setButtonPausedState(!mStatePaused);
                }
            });

            mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });

            Button resumeOnCell = findViewById(R.id.resumeOverCellular); 
            resumeOnCell.setOnClickListener( new View.OnClickListener() {
                @Override
				public void onClick(View view) {
            		// Permits cellular downloads, resumes the transfer and hides the cellular
            		// prompt in one step.
            		mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    mRemoteService.requestContinueDownload();
                    mCellMessageView.setVisibility(View.GONE);
                }
            });
            // Set last so that callbacks arriving while the views are being bound still return
            // early.
            mDownloadUiInitialised = true;
	}
    private void downloadExpansionFiles() {
    	DebugLogger.D5(Logname, "downloadExpansionFiles()"); //$NON-NLS-1$
		try {
			Intent launchIntent = getIntent();
			// The notification's PendingIntent reopens this same activity class with the launch
			// intent's action and categories, and FLAG_UPDATE_CURRENT refreshes any existing
			// intent with request code 0.
			Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
			intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null)
				for (String category : launchIntent.getCategories()) {
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExpansionFileDownloaderService.class);
			// Any result other than NO_DOWNLOAD_REQUIRED means the service was started, so the
			// progress UI is shown; if the files are already present, loading starts at once.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				DebugLogger.D3(Logname, "downloadExpansionFiles(): starting download..."); //$NON-NLS-1$
            	initializeDownloadUI();			// start download
			} else {
				DebugLogger.D3(Logname, "downloadExpansionFiles(): no download required"); //$NON-NLS-1$
				startPrimo();
			}
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the trace is printed and neither the download UI nor
            // startPrimo runs.
            e.printStackTrace();
        } 
    }
      
    // IDownloaderClient
    @Override
    public void onServiceConnected(Messenger m) {
    	DebugLogger.D5(Logname,"onServiceConnected()"); //$NON-NLS-1$
        // Wraps the service messenger in a proxy and registers this client's messenger so that
        // state and progress callbacks come back to this activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    // IDownloaderClient
    @Override
    public void onDownloadStateChanged(int newState) {
    	if (!mDownloadUiInitialised) {
    		DebugLogger.D3(Logname, String.format("onDownloadStateChanged(%d), ui not initialized, return", newState)); //$NON-NLS-1$
    		return;
    	}
    	DebugLogger.D3(Logname, String.format("onDownloadStateChanged(%d)", newState)); //$NON-NLS-1$
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Each state sets whether the dashboard and cellular prompt show, whether the bar is
        // indeterminate and the pause button's label. PAUSED_BY_REQUEST, roaming and SD-card
        // states keep the dashboard visible, while failures and Wi-Fi or cellular pauses hide it.
        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
            indeterminate = true;
            paused = false;
            break;
        case IDownloaderClient.STATE_CONNECTING:
        case IDownloaderClient.STATE_FETCHING_URL:
            showDashboard = true;
            paused = false;
            indeterminate = true;
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
            indeterminate = false;
            showDashboard = true;
            paused = false;
            break;

        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            paused = true;
            showDashboard = false;
            indeterminate = false;
            break;
            
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
        case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
            showDashboard = false;
            paused = true;
            indeterminate = false;
            showCellMessage = true;
            break;

        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            paused = true;
            indeterminate = false;
            break;
            
        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            paused = true;
            indeterminate = false;
            break;
        // Completion skips the view updates and hands over to the loader.
        case IDownloaderClient.STATE_COMPLETED:
            startPrimo();
            return;
        default:
            DebugLogger.D5(Logname, String.format("onDownloadStateChanged(): unknown state: %d", newState)); //$NON-NLS-1$
            paused = true;
            indeterminate = true;
            break;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is only set when it changes.
        if (mDashboardView.getVisibility() != newDashboardVisibility) {
            mDashboardView.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessageView.getVisibility() != cellMessageVisibility) {
            mCellMessageView.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
    	if (!mDownloadUiInitialised)
    		return;
        mAverageSpeedView.setText(getString(R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemainingView.setText(getString(R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Byte counts are shifted right by 8, that is divided by 256, so they fit ProgressBar's
        // int range; 3,000,000,000 bytes, above Integer.MAX_VALUE, becomes 11,718,750. The
        // percentage is computed in long, so 1,500,000,000 * 100 / 3,000,000,000 gives 50.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        mProgressPercentView.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFractionView.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }
      
    /**
     * Message ids for playDontAllow; only NOT_LICENSED and CONNECT_TO_INTERNET show a toast, and
     * UNKNOWN just finishes.
     */
    public static final int UNKNOWN = 0;
    public static final int NOT_LICENSED = 1;
    public static final int CONNECT_TO_INTERNET = 2;

    private void playAllow() {
    	// Posted through mHandler so the download start runs on the handler's thread rather than
    	// the licence callback thread.
    	mHandler.post(new Runnable() {
    		@Override
			public void run() {
    			downloadExpansionFiles();
    		}});
    }

    private void playDontAllow(final int messageId) {
    	if (messageId == NOT_LICENSED || messageId == CONNECT_TO_INTERNET) {
    		// The toast goes through the application's current IgoActivity on its UI thread. The
    		// 5-second sleep that follows delays the posted finish so the long toast can be read.
    		final IgoActivity activity = Application.getIgoActivity();              
    		final int stringId = (messageId == NOT_LICENSED ? R.string.not_licensed : R.string.connect_to_internet);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, stringId, Toast.LENGTH_LONG).show();
				}
			});
			try {
				Thread.sleep(5000);
			}
			catch (InterruptedException e) {
			}
    	}
    	mHandler.post(new Runnable() {
    		@Override
			public void run() {
    			finish();
    		}});
    }

	public void clearDownloadDatabase() {
		File databases;
		File cache = getCacheDir();
		// The databases folder is found as a sibling of the cache directory under the app's data
		// directory.
		File dataDir = cache.getParentFile();	// data dir
	    if (dataDir!=null && dataDir.exists()) {
	    	databases = new File(dataDir, "databases"); //$NON-NLS-1$
	        if (databases.exists()) {
	        	File db = new File(databases, "DownloadsDB"); //$NON-NLS-1$
	        	// A missing file makes delete return false, so nothing is logged and no error is
	        	// raised; the journal is removed too so the database is not partly restored.
	        	if (db.delete())
	        		DebugLogger.D3(Logname, "clearDownloadDatabase() "+databases.getAbsolutePath()+"/"+"DownloadsDB deleted");  //$NON-NLS-1$ //$NON-NLS-2$
	        	db = new File(databases, "DownloadsDB-journal"); //$NON-NLS-1$
	        	if (db.delete())
	        		DebugLogger.D3(Logname, "clearDownloadDatabase() "+databases.getAbsolutePath()+"/"+"DownloadsDB-journal deleted");  //$NON-NLS-1$ //$NON-NLS-2$
	        }
	    }
	}
}
