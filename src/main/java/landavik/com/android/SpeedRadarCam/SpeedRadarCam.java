/*
 * Measures the speed of objects crossing the camera preview between two draggable circles, and
 * saves qualifying frames as stamped gray JPEG snapshots. calcMotions turns the gray bytes in
 * mPreviewByteBuffer into a downsampled frame-difference image in mIntBuffer. The circle tests
 * look in that image for pixels above mSchwelle and timestamp each hit; when the opposite circle
 * was hit last, calcSpeed turns the entered distance and the time gap into a speed that is shown,
 * spoken and possibly photographed. Nearly all state is static and shared with the three threads
 * started in initProg, while view updates are posted to mHandler on the UI thread. The camera
 * follows the preview surface's lifecycle, and onStart runs a consent dialog, a banner and a
 * capped interstitial sequence.
 */
package landavik.com.android.SpeedRadarCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedRadarCam extends Activity implements MediaScannerConnection.MediaScannerConnectionClient,
        View.OnClickListener, TextToSpeech.OnInitListener, SurfaceHolder.Callback {

    /**
     * Folder for snapshots, built once when the class loads from the external storage root; it
     * ends with a slash so takeSnapshot and onMediaScannerConnected can append a file name
     * directly.
     */
    public final static String SRC_DIRECTORY = Environment.getExternalStorageDirectory().toString()
            + "/SpeedRadarCam/";

    /**
     * Preferences store for the measurement options, opened in onCreate, so readConfig and
     * saveConfig cannot run before onCreate.
     */
    private static SharedPreferences mConfig = null;
    public final static String PREFS_NAME = "SpeedRadarCamPrefs";

    static Camera mCamera;

    SurfaceView mSurface01;
    SurfaceView mSurface02;
    SurfaceView mSurface03;
    /**
     * Holder 01 carries the live camera preview and reports surface lifecycle to this activity;
     * holder 02 is drawn by hand in updateSurfaceView02 with the motion image.
     */
    static SurfaceHolder mSurface01Holder;
    static SurfaceHolder mSurface02Holder;
    static SurfaceHolder mSurface03Holder;

    static Paint mBrush01;
    static Paint mBrush02;
    /**
     * Reused destination rectangle for stretching the motion bitmap across surface 02; it is reset
     * to the canvas size on every draw.
     */
    static Rect mSurfaceView02DestRect;

    /**
     * Camera-resolution frame of one byte per pixel, mPreviewSize long; calcMotions samples it and
     * takeSnapshot turns it into a gray picture.
     */
    static byte[] mPreviewByteBuffer;
    static List<Camera.Size> mPreviewsSupported;
    static Bitmap mOverlayBitmap;
    public static Bitmap mBufferBitmap;

    static ImageView mImageOverlay01;
    static RelativeLayout mRela;
    static RelativeLayout mRelaMain;
    static EditText mDistanceEditText;
    static TextView mVelocityTextView;
    static TextView mTextView3;
    static TextView mTextView5;
    static LinearLayout mLayout01;
    static LinearLayout mLayout02;
    static LinearLayout mLayout03;
    static LinearLayout mLayoutButton2;
    static LinearLayout mLayoutButton3;
    static Button mButton1;
    static Button mButton2;
    static Button mButton3;
    static Button mButton4;

    /**
     * mWidth and mHeight start as the preview size and are divided by the sampling factors in
     * initProg, so after that they describe the analysis grid, not the camera. mAbstand is the gap
     * in analysis pixels allowed between a bright pixel and a box in analyzePixel; the Test and
     * Finish triples are centre and radius of the start and finish circles, also in analysis
     * pixels.
     */
    static int mWidth, mHeight, mAbstand, mBitsize, mTestCirclex, mTestCircley, mTestCircler,
            mFinishCirclex, mFinishCircley, mFinishCircler, mPreviewSize;

    /**
     * Undivided preview size kept apart from mWidth and mHeight, because takeSnapshot needs the
     * full size to build its bitmap from mPreviewByteBuffer.
     */
    static int mPreviewSizeWidth;
    static int mPreviewSizeHeight;

    /**
     * Millisecond timestamps of the last hit on the start circle and on the finish circle;
     * calcSpeed uses only their absolute difference, so travel in either direction is measured.
     */
    static long mTimeMark1, mTimeMark2;
    /**
     * Toggled by button1; in this class it decides whether paintOverlay draws the coloured state
     * border.
     */
    public static boolean mRunning;

    /**
     * mIntBuffer holds the opaque gray difference image of mBitsize entries; mTempIntBuffer keeps
     * the previous sampled gray value per entry so calcMotions can subtract frames.
     */
    static int[] mIntBuffer;
    static int[] mTempIntBuffer;
    /**
     * Boxes found by analyzeTraces in the current difference image; the list is replaced by a new
     * one on every pass.
     */
    static List<Box> mBoxenListe = new ArrayList<Box>();

    /**
     * Downsampling step: analysis uses every second column and, through mAnalHorzQuali, every
     * second row, so a 640x480 preview becomes a 320x240 grid.
     */
    static int mGlobalAnaQuali = 2;
    static int mAnalQuali = mGlobalAnaQuali;
    static int mAnalHorzQuali = mGlobalAnaQuali;

    /**
     * Written only by doPainting here; volatile so a flag raised on one thread is seen on another.
     */
    static volatile boolean mIsReadyToPaint = false;

    public static boolean mShowMotionTraces = false;

    // for Options:
    static int mSchwelle = 30;
    /**
     * Threshold compared with the red channel of a difference pixel; the Min and Max fields beside
     * it bound it to 5 through 100, and 30 applies when no preference is stored.
     */
    static int mSchwelleMin = 5;
    static int mSchwelleMax = 100;
    /**
     * Copied into mPingPongThreadWaitTime on every circle hit and after each measurement; its
     * bounds are 100 to 10000.
     */
    static int mPingPongDelay = 2000; // in millisecounds
    static int mPingPongDelayMin = 100;
    static int mPingPongDelayMax = 10000;
    /**
     * Circle radius as a percentage of the analysis height: 10 on a 240-row grid gives 10 * 240 /
     * 100 = 24 pixels in initProg.
     */
    static int mCircleSize = 10;
    static int mCircleSizeMin = 2;
    static int mCircleSizeMax = 20;
    public static boolean mAcquireScreenWakeLock = true;
    /**
     * Only a speed inside this closed range, in the current output unit, makes calcSpeed call
     * takeSnapshot.
     */
    public static float mMinSpeedForPhoto = 10.0f;
    public static float mMaxSpeedForPhoto = 420.0f;
    /**
     * Unit codes: output 0 is m/s, 1 is km/h, 2 is mph; input 1 is feet and any other value meter.
     * initUnits derives the label strings from these codes.
     */
    public static int mOutputUnits = 1;
    public static int mInputUnits = 0;
    public static String mOutputUnitsString = "km/h";
    public static String mInputUnitsString = "meter";
    public static boolean mTakePictureSound = true;
    public static boolean mBeepSound = true;
    public static boolean mVoiceSound = true;
    /**
     * Alpha used for the border, circles and trace line in paintOverlay; 220 of 255 lets the
     * preview show faintly beneath.
     */
    public static int mOverlayOpacity = 220;

    // for PingPong Timer
    static SRCPingPongTimerThread mPingPongTimerThread;
    /**
     * Refreshed to mPingPongDelay on each circle hit and each measurement; volatile so another
     * thread sees the refresh.
     */
    public static volatile long mPingPongThreadWaitTime;
    /**
     * Measurement state: 0 both circles armed, 1 start circle hit last, 2 finish circle hit last,
     * -1 a speed was just computed. analyzeCircles tests only the circle opposite the last hit,
     * and -1 matches none of its branches, so neither circle is tested while it holds.
     */
    static int mCirclePingPong;

    // speed outputs
    static String mVelocityString;

    // Voice
    private static TextToSpeech mTts;
    /**
     * Set by onInit once the speech engine reports back; calcSpeed speaks only after that, and
     * initProg clears it whenever it creates a new engine.
     */
    private static boolean mTtsInitialized;

    // sounds
    static MediaPlayer mMpBeepA;
    static MediaPlayer mMpBeepB;
    static MediaPlayer mMpBeepClick;

    // Overlay Threads:
    static SRCAnalyzeOverlayThread mAnalThread;
    static SRCOverlayThread mOverThread;

    /**
     * Created in onCreate on the UI thread and static, so static code can post message ids here
     * and have views updated on that thread.
     */
    public static Handler mHandler;

    /**
     * Shortest accepted gap between the two timestamps; calcSpeed ignores anything under 40 ms,
     * which also keeps it from dividing by zero.
     */
    static long mMinDiffMillis = 40;

    static boolean mOptionsIsOpen = false;
    static boolean mHelpIsOpen = false;

    static public int mBorderColor;
    /**
     * Volatile dirty flag: drags, circle hits and measurements set it, and doOverlay clears it
     * after rebuilding the overlay bitmap.
     */
    static volatile boolean mOverlayHasChanged = true;

    /**
     * Index into the camera's supported preview sizes, persisted in preferences; 640x480 is only
     * the value held until initCam reads the real size.
     */
    static int mPreviewsSupportedChoosenIndex = 0;
    static int mPreviewSizeChoosenWidth = 640;
    static int mPreviewSizeChoosenHeight = 480;

    // dragging the dots:
    static int mActiveDragDrop = -1;

    // gallery
    static MediaScannerConnection mConn;

    // mediascan flag
    static boolean mGalleryIsOpening = false;

    // google ads
    AdView mAdView;
    /**
     * Ad layout inflated in onCreate and added over the main layout; doLoadBannerAd looks up the
     * banner inside it, so onCreate must have run first.
     */
    View mAdViewLayout;

    // interstitial
    private static InterstitialAd interstitial;
    /**
     * Interstitial counters are static, so they survive activity restarts until onDestroy resets
     * them. interstitialsessioncounter counts requests and timeouts; interstitiallasttimedisplayed
     * is the wall-clock time of the last show.
     */
    private static int interstitialsessioncounter = 0;
    private static long interstitiallasttimedisplayed = 0;
    /**
     * Tells onStart to show the loading screen again after a stop; cleared wherever the loading
     * screen is dismissed for good.
     */
    private static boolean mSetShowLoadingScreenDialog= false;
    private static Dialog mLoadingScreenDialog;
    /**
     * Starts true so the first onStart runs showCookiesDialog; accepting clears it and later
     * starts go straight to doLoadAds.
     */
    private static boolean mSetShowCookiesDialog = true;
    AlertDialog mCookiesAlertDialog;
    private static final int interstitialtimeout = 30; // in seconds
    /**
     * Which action resumes after an interstitial: 0 only dismisses the loading screen, 1 opens the
     * options.
     */
    private static int interstitialstartpoint = 0;

    // toasts
    Toast mToastBoard;

    
    /**
     * Dismisses only a showing dialog; an IllegalArgumentException from a window that is already
     * detached is swallowed, so onStop can call this without checks.
     */
    private void dismissCookiesDialog() {
    	if (mCookiesAlertDialog != null && mCookiesAlertDialog.isShowing()) {
    	    try {
    	        mCookiesAlertDialog.dismiss();
    	    }
    	    catch (final IllegalArgumentException e) {
    	    }
    	}    	
    }
    
    /**
     * Gates all ad loading on a stored consent flag. Without consent it shows the loading screen
     * as a backdrop plus a two-button dialog: Exit or cancelling with back closes the activity,
     * and Accept stores the flag and continues with doLoadAds. With consent already stored it
     * loads ads at once.
     */
    private void showCookiesDialog() {

    	// Determine whether the cookies preference is set to whether show the ads
    	final SharedPreferences settings = getSharedPreferences("localPreferences", 0);	
    	// This consent flag lives in its own preference file, separate from PREFS_NAME, and
    	// defaults to not accepted.
    	final boolean isCookieAccepted = settings.getBoolean("areCookiesAccepted", false);
    	    	
    	if (!isCookieAccepted) {
    	    mSetShowLoadingScreenDialog = true;
    	    showLoadingScreen();
    		   		
    	    // define button listeners which close the dialog
    	    DialogInterface.OnClickListener tExitClick = new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int which)
    	        {
    	            mSetShowLoadingScreenDialog= false;
    	            dismissLoadingScreen();
    	            
    	            finish();
    	        }
    	    };
    	    DialogInterface.OnClickListener tAcceptClick = new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int which)
    	        {
    	            // set preference for cookies
    	            settings.edit().putBoolean("areCookiesAccepted", true).commit();
    	            // Cleared so the next onStart skips the dialog and goes straight to doLoadAds.
    	            mSetShowCookiesDialog = false;
    	        	
    	        	// continue loading ads
    	        	doLoadAds();
    	        }
    	    };
    	    DialogInterface.OnCancelListener tOnCancel = new DialogInterface.OnCancelListener() {
    	        @Override
    	        public void onCancel(DialogInterface dialog)
    	        {
    	            mSetShowLoadingScreenDialog= false;
    	            dismissLoadingScreen();
    	            
    	            finish();
    	        }
    	    };
   
    	    // construct dialog
            mCookiesAlertDialog = new AlertDialog.Builder(this).create();
            mCookiesAlertDialog.setTitle("Cookies and Device IDs");
            mCookiesAlertDialog.setMessage(Html.fromHtml("This app is using Google Admob as part of the Google Play Services for serving ads. Google Admob may use device IDs and cookies to personalize ads and content and to offer a better user experience. <a href=\"http://www.google.com/policies/privacy/partners/\">Show Details</a>"));
            mCookiesAlertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Exit", tExitClick);
            mCookiesAlertDialog.setButton(Dialog.BUTTON_POSITIVE, "Accept", tAcceptClick);    	
            mCookiesAlertDialog.setOnCancelListener(tOnCancel);
			// Set again whenever the dialog is built, so onStart after a stop keeps showing it
			// until the user accepts.
			mSetShowCookiesDialog = true;        	
            mCookiesAlertDialog.show();
            //Make the link clickable. Needs to be called AFTER show()
            ((TextView)mCookiesAlertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    	}
    	else {
    		// just continue loading ads
    		doLoadAds();
    	}   	
    }
    
    /**
     * Loads the banner on every call but starts the interstitial chain only when no request has
     * been counted yet, so repeated onStart calls do not restart it.
     */
    private void doLoadAds() {
    	// then load banner ad
    	doLoadBannerAd();
    	
    	// then load interstitial
    	if (interstitialsessioncounter == 0) {
    		interstitialstartpoint = 0;
    		loadInterstitial();
    	}
    }

    /**
     * Shows the ad only when one is loaded, fewer than five requests are counted and more than 30
     * s have passed since the last show; otherwise it continues at once with
     * resumeOperationAfterInterstitial. Example: after a show at t = 0, tapping Options at 20 s
     * opens the options directly, while at 31 s the ad shows and the options open from onAdClosed.
     */
    private void displayInterstitial(int aStartingPoint) {
    	interstitialstartpoint = aStartingPoint;
        if (interstitial != null && interstitialsessioncounter < 5 && //only maximum 5 Interstitial Spawns 
        	interstitial.isLoaded() && 
        	System.currentTimeMillis() > (interstitiallasttimedisplayed + interstitialtimeout*1000)) {
        	interstitial.show();
        	interstitiallasttimedisplayed = System.currentTimeMillis();
        }
        else {
        	// resume normal function (e.g. open options dialog)
        	resumeOperationAfterInterstitial();
        }
    }
    
    /**
     * Counts the request first, then loads only while the count is at most 4, so a session issues
     * at most four loads. The listener chains the steps: a closed ad resumes the pending action
     * and requests the next one, the first load displays itself, and a failed first load removes
     * the loading screen.
     */
    private void requestNewInterstitial() {
    	interstitialsessioncounter++;
    	
    	if (interstitialsessioncounter <= 4 && interstitial != null) {
        	AdRequest adRequest = new AdRequest.Builder().build();
        	interstitial.setAdListener(new AdListener() {
        		@Override
        		public void onAdClosed() {
        			// resume normal function (e.g. open options dialog)
        			resumeOperationAfterInterstitial();
        			
        			// fetch next iunterstitial
        			if (interstitialsessioncounter < 5) {
        				requestNewInterstitial();
        			}
        		}
        	    @Override
                public void onAdLoaded() {
        	    	// after first load, display it happily
        	    	if (interstitialsessioncounter == 1) {
        	    		displayInterstitial(0);
        	    	}
        	    }
        	    @Override
        	    public void onAdFailedToLoad(int errorCode) {
        	    	// if error happened, close loading screen if displayed on first spawns of interstitials
        	    	if (interstitialsessioncounter == 1) {
    	    			mSetShowLoadingScreenDialog= false;
        	    		dismissLoadingScreen();    	            
        	    	}
        	    }
        	});
        	
           	// Only the first request covers the screen, with a 10 s timeout in case the ad never
           	// loads.
           	if (interstitialsessioncounter == 1) {
        		mSetShowLoadingScreenDialog = true;
        		showLoadingScreen();
        		startLoadingScreenTimeOut();
        	}
        	
        	// begin loading
        	interstitial.loadAd(adRequest);
    	}
    }

    /**
     * Leaves the dialog alone when none is showing, but requests landscape orientation on every
     * call.
     */
    private void dismissLoadingScreen() {    	
    	if (mLoadingScreenDialog != null && mLoadingScreenDialog.isShowing()) {
    	    try {
    	    	mLoadingScreenDialog.dismiss();
    	    }
    	    catch (final IllegalArgumentException e) {
    	    }
    	}
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
    /**
     * Builds a fresh full-screen dialog holding the loading image only when none is showing, so
     * repeated calls do not stack dialogs. Backing out of it closes the activity.
     */
    private void showLoadingScreen() {
    	if (mLoadingScreenDialog == null || !mLoadingScreenDialog.isShowing()) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	
	        mLoadingScreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	             
	        // Only a image
	        ImageView loadingimage = new ImageView(this);
	        loadingimage.setImageResource(R.drawable.loadingscreen);
	             
	        // Only a layout to center the image
	        RelativeLayout ls = new RelativeLayout(this);
	        ls.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	        ls.addView(loadingimage);
	             
	        // Show on the screen
	        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
	        		ViewGroup.LayoutParams.MATCH_PARENT, 
	        		ViewGroup.LayoutParams.MATCH_PARENT);
	        mLoadingScreenDialog.setContentView(ls, params);

	        DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog)
	            {
	                mSetShowLoadingScreenDialog= false;
	                dismissLoadingScreen();
	                
	                finish();
	            }
	        };
	        mLoadingScreenDialog.setOnCancelListener(oclistener);
			mLoadingScreenDialog.show();
    	}
    }

    /**
     * One-shot timer of 10000 ms. If the loading screen is still up then, the counter is bumped
     * past 1, so a late onAdLoaded no longer matches its first-load check and does not show the
     * ad; the screen is then dismissed.
     */
    private void startLoadingScreenTimeOut() {
        final Timer timeouttimer = new Timer();
        final TimerTask timeoutask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task lets the timer's thread end after this single run.
                timeouttimer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	if (mLoadingScreenDialog != null && mLoadingScreenDialog.isShowing()) {
                    		interstitialsessioncounter++;
            	            mSetShowLoadingScreenDialog= false;
                    		dismissLoadingScreen();
                    	}
                    }
                });
            }
        };
        // This fires on a Timer thread, which then ends; the check and dismiss are handed to the
        // UI thread, where the ad callbacks run too.
        timeouttimer.schedule(timeoutask, 10000);    	
    }

    /**
     * The loading screen is restored first so it lies under the consent dialog, and ads load only
     * along the consent path.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (mSetShowLoadingScreenDialog) {
        	showLoadingScreen();
        }
        if (mSetShowCookiesDialog) {
        	showCookiesDialog();
        }
        else {
        	doLoadAds();
        }
    }

    /**
     * Dialogs are dismissed so no window outlives the visible activity; the static flags stay set
     * so onStart can show them again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        dismissCookiesDialog();
        dismissLoadingScreen();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Resetting the static counters lets the next activity instance start a new interstitial
     * session with no wait.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	interstitialsessioncounter = 0;
    	interstitiallasttimedisplayed = 0;
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Runs after an interstitial closes or is skipped. For start point 1 the banner is made
     * visible before the options open, and closeOptions hides it again.
     */
    private void resumeOperationAfterInterstitial()
    {
    	if (interstitialstartpoint == 0) {
	    	mSetShowLoadingScreenDialog= false;
	    	dismissLoadingScreen();
    	}
    	else if (interstitialstartpoint == 1) {
        	mAdView.setVisibility(View.VISIBLE);
        	SRCOptions options = new SRCOptions(this);
    		options.Open();
    	}
    }
    
    /**
     * Needs mAdViewLayout from onCreate. The banner starts hidden and is shown only while the
     * options are open.
     */
    private void doLoadBannerAd()
    {
        // Look up the AdView as a resource and load a request.
        mAdView = (AdView) mAdViewLayout.findViewById(R.id.ad);
        mAdView.setVisibility(View.GONE); // set invisible
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Creates a new interstitial object on each call and immediately requests its first ad through
     * requestNewInterstitial.
     */
    private void loadInterstitial()
    {
    	interstitial = new InterstitialAd(this);

    	interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    	
    	// begin loading interstitial
    	requestNewInterstitial();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the view tree, the message handler, the surfaces and the sound players, then
        // restores the options; the camera starts later, when surface 01 is created and calls
        // surfaceCreated.
        super.onCreate(savedInstanceState);

        // Theme and the no-title window feature are applied before setContentView, which the
        // platform requires for window features.
        setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);

        // open preferences
        mConfig = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Create an ad.
        mAdViewLayout = ((LayoutInflater)getSystemService(
      		Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adview, null);

        // Hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Dispatches the three message ids posted from static code; an unknown id returns false so
        // the message counts as not handled.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg)
            {
                boolean retBool = true;
                switch (msg.what)
                {
                    case R.integer.UpdateOverlayImage:
                        UpdateOverlayImage();
                        break;

                    case R.integer.UpdateVelocityText:
                        UpdateVelocityText();
                        break;

                    case R.integer.ResetGalleryButton:
                        ResetGalleryButton();
                        break;

                    default:
                        retBool = false;
                }
                return retBool;
            }
        });

        // The overlay image sits above surface 01 inside mRela, and FIT_XY stretches the small
        // analysis-size overlay bitmap over the whole preview so circles line up with the picture.
        mImageOverlay01 = new ImageView(this);

        mRelaMain = (RelativeLayout) this.findViewById(R.id.relativeLayoutMain);
        mRelaMain.addView(mAdViewLayout, params);

        mLayout01 = (LinearLayout) this.findViewById(R.id.linearLayout1);
        mLayout02 = (LinearLayout) this.findViewById(R.id.linearLayout2);
        mLayout03 = (LinearLayout) this.findViewById(R.id.linearLayout3);

        mLayoutButton2 = (LinearLayout) this.findViewById(R.id.linearLayoutButton2);
        mLayoutButton3 = (LinearLayout) this.findViewById(R.id.linearLayoutButton3);
  
        mDistanceEditText = (EditText) this.findViewById(R.id.editText1);
        mVelocityTextView = (TextView) this.findViewById(R.id.textView2);
        mTextView5 = (TextView) this.findViewById(R.id.textView5);
        mTextView3 = (TextView) this.findViewById(R.id.textView3);
        
        mButton1 = (Button) this.findViewById(R.id.button1);
        mButton1.setOnClickListener(this);
        mButton2 = (Button) this.findViewById(R.id.button2);
        mButton2.setOnClickListener(this);
        mButton3 = (Button) this.findViewById(R.id.button3);
        mButton3.setOnClickListener(this);
        mButton4 = (Button) this.findViewById(R.id.button4);
        mButton4.setOnClickListener(this);

        // Layout stuff:

        mSurface01 = new SurfaceView(this);
        mSurface02 = new SurfaceView(this);
        mRela = new RelativeLayout(this);

        mImageOverlay01.setScaleType(ImageView.ScaleType.FIT_XY);

        mRela.addView(mSurface01, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mRela.addView(mImageOverlay01, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mLayout03.addView(mRela);
        mLayout02.addView(mSurface02);

        // Only surface 01 registers this activity as callback, so its creation and destruction
        // start and stop the camera; PUSH_BUFFERS is the surface type older platforms need for
        // camera preview.
        mSurface01Holder = mSurface01.getHolder();
        mSurface01Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurface01Holder.addCallback(this);

        // Surface 02 registers no callback and is drawn only by updateSurfaceView02.
        mSurface02Holder = mSurface02.getHolder();
        mSurface02Holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        
        mBrush01 = new Paint();
        mBrush02 = new Paint();
        mSurfaceView02DestRect = new Rect();

        // Each player is created once here and restarted with start() on every hit or snapshot.
        mMpBeepA = MediaPlayer.create(this, R.raw.beep_a);
        mMpBeepA.setVolume(1.0f, 1.0f);

        mMpBeepB = MediaPlayer.create(this, R.raw.beep_b);
        mMpBeepB.setVolume(1.0f, 1.0f);

        mMpBeepClick = MediaPlayer.create(this, R.raw.click);
        mMpBeepClick.setVolume(1.0f, 1.0f);

        // Runs after all views exist and after mConfig was opened above.
        readConfig();
        
        // Measurement stays off until button1 is pressed.
        mRunning = false;
    }

    /**
     * Each key falls back to the field's current value, so a fresh install keeps the defaults
     * declared above. Keys match the field names and must stay in step with saveConfig.
     */
    private void readConfig()
    {
        // Restore preferences
        mSchwelle = mConfig.getInt("mSchwelle", mSchwelle);
        mPingPongDelay = mConfig.getInt("mPingPongDelay", mPingPongDelay);
        mCircleSize = mConfig.getInt("mCircleSize", mCircleSize);
        mMinSpeedForPhoto = mConfig.getFloat("mMinSpeedForPhoto", mMinSpeedForPhoto);
        mMaxSpeedForPhoto = mConfig.getFloat("mMaxSpeedForPhoto", mMaxSpeedForPhoto);
        mBeepSound = mConfig.getBoolean("mBeepSound", mBeepSound);
        mTakePictureSound = mConfig.getBoolean("mTakePictureSound", mTakePictureSound);
        mVoiceSound = mConfig.getBoolean("mVoiceSound", mVoiceSound);
        mOutputUnits = mConfig.getInt("mOutputUnits", mOutputUnits);
        mInputUnits = mConfig.getInt("mInputUnits", mInputUnits);
        mAcquireScreenWakeLock = mConfig.getBoolean("mAcquireScreenWakeLock", mAcquireScreenWakeLock);
        mPreviewsSupportedChoosenIndex = mConfig.getInt("mPreviewsSupportedChoosenIndex", mPreviewsSupportedChoosenIndex);
    }

    /**
     * Writes the same keys that readConfig reads; called when the options close, and commit stores
     * them synchronously.
     */
    private void saveConfig()
    {
        // Save config
        SharedPreferences.Editor configEditor = mConfig.edit();
        configEditor.putInt("mSchwelle", mSchwelle);
        configEditor.putInt("mPingPongDelay", mPingPongDelay);
        configEditor.putInt("mCircleSize", mCircleSize);
        configEditor.putFloat("mMinSpeedForPhoto", mMinSpeedForPhoto);
        configEditor.putFloat("mMaxSpeedForPhoto", mMaxSpeedForPhoto);
        configEditor.putBoolean("mBeepSound", mBeepSound);
        configEditor.putBoolean("mTakePictureSound", mTakePictureSound);
        configEditor.putBoolean("mVoiceSound", mVoiceSound);
        configEditor.putInt("mOutputUnits", mOutputUnits);
        configEditor.putInt("mInputUnits", mInputUnits);
        configEditor.putBoolean("mAcquireScreenWakeLock", mAcquireScreenWakeLock);
        configEditor.putInt("mPreviewsSupportedChoosenIndex", mPreviewsSupportedChoosenIndex);

        configEditor.commit();
    }

    /**
     * Opens the default camera, applies the stored preview size when more than one size is
     * supported, and starts the preview into surface 01 with previewgetter as frame callback. A
     * RuntimeException from the camera shows the error dialog; if mCamera then stays null, reading
     * its size throws NullPointerException and 320x240 is assumed. It then sizes
     * mPreviewByteBuffer and hands on to initProg.
     */
    private void initCam()
    {
        SRCPreviewGetter previewgetter = new SRCPreviewGetter();
        try {
                
            mCamera = Camera.open();

            // preview stuff
            Camera.Parameters cpar = null;
            try
            {
                cpar = mCamera.getParameters();
                mPreviewsSupported = cpar.getSupportedPreviewSizes();
            }
            catch (final NullPointerException e)
            {
                e.printStackTrace();
            }
            if (mPreviewsSupported != null)
                {
                    if (mPreviewsSupported.size() > 1)
                        {
                            if (cpar != null)
                                {
                                    // choose preview size if it is supported!
                                    mPreviewSizeChoosenWidth = mPreviewsSupported.get(
                                        mPreviewsSupportedChoosenIndex).width;
                                    mPreviewSizeChoosenHeight = mPreviewsSupported.get(
                                        mPreviewsSupportedChoosenIndex).height;
                                    cpar.setPreviewSize(mPreviewSizeChoosenWidth,
                                                        mPreviewSizeChoosenHeight);
                                    mCamera.setParameters(cpar);
                                }
                        }
                }

            mCamera.setPreviewDisplay(mSurface01Holder);
            mCamera.setPreviewCallback(previewgetter);
            mCamera.startPreview();
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final RuntimeException e) {
            e.printStackTrace();
            showErrorDialogCamera();
        }

        // The size is read back from the camera instead of taken from the choice, so it reflects
        // what was actually applied.
        try
        {
            mWidth = mCamera.getParameters().getPreviewSize().width;
            mHeight = mCamera.getParameters().getPreviewSize().height;
        }
        catch (final NullPointerException e)
        {
            e.printStackTrace();
            //catch only and set preview size if not set in parameters:
            mWidth = 320;
            mHeight = 240;
        }
        mPreviewSizeWidth = mWidth;
        mPreviewSizeHeight = mHeight;
        mPreviewSize = mWidth * mHeight;

        // set preview size if one was temporarily set at another place
        mPreviewSizeChoosenWidth = mPreviewSizeWidth;
        mPreviewSizeChoosenHeight = mPreviewSizeHeight;

        // One byte per preview pixel: a 640x480 preview gives 307200 bytes.
        mPreviewByteBuffer = new byte[mPreviewSize];

        initProg();
    }

    /**
     * Divides the preview size by the sampling factors; initCam resets mWidth and mHeight from the
     * camera first, so the division happens once per surface creation. With 320x240 after division
     * and mCircleSize 10: radius 24, start centre (48,120), finish centre (320 - 48 = 272, 120),
     * mAbstand 48. It then starts the three threads, speech, the screen-on flag and the unit
     * labels.
     */
    private void initProg()
    {
        mWidth = mWidth / mAnalQuali;
        mHeight = mHeight / mAnalHorzQuali;
        mBitsize = mWidth * mHeight;
        mIntBuffer = new int[mBitsize];
        mTempIntBuffer = new int[mBitsize];
        mAbstand = mHeight / 5;

        mTestCircler = mCircleSize * mHeight / 100;
        mFinishCircler = mCircleSize * mHeight / 100;
        mTestCirclex = mTestCircler * 2;
        mTestCircley = mHeight / 2;
        mFinishCirclex = mWidth - mFinishCircler * 2;
        mFinishCircley = mHeight / 2;

        // Start Overlay ThreadStuff
        mAnalThread = new SRCAnalyzeOverlayThread();
        mAnalThread.start();

        // Start Overlay ThreadStuff
        mOverThread = new SRCOverlayThread();
        mOverThread.start();

        // Start UI PingPongThread
        mPingPongTimerThread = new SRCPingPongTimerThread();
        mPingPongTimerThread.start();
        
        // stopCam shuts the speech engine down and nulls it, so each initProg after a stop creates
        // a fresh one.
        if (mTts == null)
        {
            mTtsInitialized = false;
            mTts = new TextToSpeech(this, this);
        }

        if (mAcquireScreenWakeLock)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        initUnits();
    }
    
    /**
     * Static so it can be called again when units change; it writes to the two unit labels, which
     * onCreate must already have assigned.
     */
    public static void initUnits()
    {
        // input units: 1 = feet, otherwise meter
        if (mInputUnits == 1)
        	mInputUnitsString = "feet";
        else
        	mInputUnitsString = "meter";
        	
        // output units: 0 = m/s, 2 = mph, otherwise km/h
        if (mOutputUnits == 0)
        	mOutputUnitsString = "m/s";
        else if (mOutputUnits == 2)
        	mOutputUnitsString = "mph";
        else
        	mOutputUnitsString = "km/h";
        
        mTextView5.setText(mInputUnitsString);   
        mTextView3.setText(mOutputUnitsString);    
    }

    /**
     * Asks the three threads to quit first, then clears the preview callback before releasing the
     * camera, and finally shuts speech down. Every step is null-checked and nulls its field, so a
     * second call finds nothing left and does nothing.
     */
    private void stopCam()
    {
        
        if (mPingPongTimerThread != null)
        {
            // stop PingPongThread
            mPingPongTimerThread.requestStopAndQuit();
            mPingPongTimerThread = null;
        }

        if (mAnalThread != null)
        {
            // stop Analyze
            mAnalThread.requestStopAndQuit();
            mAnalThread = null;
        }

        if (mOverThread != null)
        {
            // stop Overlay
            mOverThread.requestStopAndQuit();
            mOverThread = null;
        }

        if (mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);

            mCamera.release();
            mCamera = null;
        }
        
        if (mTts != null)
        {
            // Don't forget to shutdown!
            mTts.shutdown();
            mTts = null;
        }
    }

    /**
     * Size changes are ignored; the preview and analysis sizes are fixed in initCam and initProg.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        initCam();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        stopCam();
    }

    /**
     * Groups bright difference pixels into boxes. Index i is row-major on the analysis grid, so x
     * = i % mWidth and y = i / mWidth. The pixel joins the first box whose bottom and sides lie
     * within mAbstand, stretching it; otherwise a new 1x1 box starts at i. Example with mWidth
     * 320, mAbstand 48: a box at origin 3210 (x 10, y 10, height 1) and a pixel at (30,40) joins;
     * height becomes 30 and right width 20.
     */
    static void analyzePixel(int i)
    {
        // extend a nearby box or start a new one for a bright pixel
        int pixelbright = Color.red(mIntBuffer[i]);
        if (pixelbright > mSchwelle)
            {
                int x = i % mWidth;
                int y = (i - x) / mWidth;
                int n;
                for (n = 0; n < mBoxenListe.size(); n++)
                    {
                        int xo = mBoxenListe.get(n).ORIGINI % mWidth;
                        int yobot = (mBoxenListe.get(n).ORIGINI - xo) / mWidth +
                                    mBoxenListe.get(n).HEIGHT;
                        int xoleft = xo - mBoxenListe.get(n).WIDTHL;
                        int xoright = xo + mBoxenListe.get(n).WIDTHR;
                        // No test above the box is needed: pixels are visited in increasing i, so
                        // every box origin lies on a row at or above the current pixel.
                        if ((y - yobot <= mAbstand) && ((x - xoright) <= mAbstand) &&
                            (xoleft - x <= mAbstand))
                            {
                                if ((y - yobot) > 0)
                                    {
                                        mBoxenListe.get(n).HEIGHT = mBoxenListe.get(n).HEIGHT +
                                                                  (y - yobot);
                                    }
                                if (x - xoright > 0)
                                    {
                                        mBoxenListe.get(n).WIDTHR = mBoxenListe.get(n).WIDTHR + (x -
                                                                        xoright);
                                    }
                                if (xoleft - x > 0)
                                    {
                                        mBoxenListe.get(n).WIDTHL = mBoxenListe.get(n).WIDTHL + (
                                                                            xoleft - x);
                                    }
                                return;
                            }
                    }
                Box erkannt = new Box();
                erkannt.ORIGINI = i;
                erkannt.WIDTHL = 0;
                erkannt.WIDTHR = 1;
                erkannt.HEIGHT = 1;
                mBoxenListe.add(erkannt);
            }
    }

    /**
     * Example: 20 m between the circles and 1000 ms between hits give 1000 / 1000 * 20 = 20 m/s,
     * shown as 72.0 km/h or 44.8 mph; 100 feet are first turned into 100 / 3.28 = 30.49 m.
     */
    static void calcSpeed()
    {
        long deltat = Math.abs(mTimeMark1 - mTimeMark2);
        // A gap under mMinDiffMillis is dropped without changing any state.
        if (deltat >= mMinDiffMillis)
        {
            // reset pingpong thread
            mCirclePingPong = -1;
            mPingPongThreadWaitTime = mPingPongDelay;
            // Blue border marks a finished measurement, distinct from the red border set on a
            // circle hit.
            mBorderColor = Color.argb(mOverlayOpacity, 0, 0, 255);
            mOverlayHasChanged = true;

            float dist = 0.0f;          
            // An empty or non-numeric distance leaves dist at 0, which gives a speed of 0.
            try { 
                dist = Float.parseFloat(mDistanceEditText.getText()
                      .toString()); 
            } 
            catch (Exception e) { } 
            
            // feet to meter
            if (mInputUnits == 1)
            	dist = dist / 3.28f;
            
            float velo = (1000f / deltat) * dist; // velocity in m/s
            float speed = velo;
            if (mOutputUnits == 1) 
            	speed = velo * 3.6f; // km/h
            else if (mOutputUnits == 2) 
            	speed = velo * 2.24f; // mph
            else 
            	speed = velo; // this is MPS
            // Rounds to two decimals: 72.456 becomes 7245.6, rounds to 7246, then 72.46.
            float textformatted = Math.round(speed * 100) / 100f;          
            mVelocityString = String.valueOf(textformatted);
            // The text view is updated through mHandler so the view is touched only on the UI
            // thread.
            mHandler.sendEmptyMessage(R.integer.UpdateVelocityText);

            // Take Photo
            if (speed >= mMinSpeedForPhoto && speed <= mMaxSpeedForPhoto)
            {
                takeSnapshot();
            }
            
            // Speech gets the whole number only, so 72.46 is spoken as 72; QUEUE_FLUSH drops any
            // announcement still queued.
            int speakvelo = (int) textformatted;
            if (mTts != null && mTtsInitialized && mVoiceSound) {       
                mTts.speak(String.valueOf(speakvelo), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * Saves the full-resolution preview as a gray JPEG, with a shaded bar at top and bottom
     * carrying the date and time and the last speed string. The first width times height bytes of
     * the preview buffer are read as one gray level per pixel.
     */
    static void takeSnapshot()
    {
        // Lock Preview Thread
        mPreviewBufferLock = true;

        // sound
        if (mTakePictureSound)
            mMpBeepClick.start();

        // date
        Time time = new Time();
        time.setToNow();
        String recordFileNamePath = SRC_DIRECTORY;
        // Name is SRC_DIRECTORY plus year, month, day, hour, minute and second, so name order
        // follows time order.
        recordFileNamePath = recordFileNamePath + time.format("%Y%m%d_%H%M%S");
        recordFileNamePath = recordFileNamePath + ".jpg";

        File standardDirectory = new File(SRC_DIRECTORY);
        // The folder is created on first use; if that fails, opening the file raises
        // FileNotFoundException, which is caught below.
        if (!standardDirectory.isDirectory())
        {
            standardDirectory.mkdir();
        }
        File outFile = new File(recordFileNamePath);

        // try-with-resources closes the stream both on success and when one of the caught
        // exceptions is thrown.
        try (FileOutputStream outfilestream = new FileOutputStream(outFile))
        {
            int[] tpic = new int[mPreviewSize];

            for (int i = 0; i < tpic.length; i++)
            {
                int col = (mPreviewByteBuffer[i] & 0xFF);
                tpic[i] = Color.argb(255, col, col, col);
            }

            Bitmap tbitmap = Bitmap.createBitmap(tpic, mPreviewSizeWidth, mPreviewSizeHeight,
                                                 Bitmap.Config.ARGB_8888);
            // A bitmap built from an int array is immutable, so drawing with a Canvas needs a
            // mutable copy.
            Bitmap tmutbitmap = tbitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(tmutbitmap);

            // draw shaded bar
            mBrush02.setAntiAlias(false);
            mBrush02.setStyle(Paint.Style.FILL);
            mBrush02.setColor(Color.argb(128, 0, 0, 0));
            // Bars are 10 pixels high; the top text baseline at 9 keeps the 12-pixel text inside
            // the top bar, and the bottom text sits on the last row.
            float barheight = 10;
            c.drawRect(0, 0, c.getWidth(), barheight, mBrush02);
            c.drawRect(0, c.getHeight() - (barheight + 1), c.getWidth(), c.getHeight(), mBrush02);

            // draw date(time) and velocity text
            mBrush02.setStyle(Paint.Style.FILL);
            mBrush02.setColor(Color.argb(255, 255, 255, 255));
            mBrush02.setTextSize(12);

            String text1 = time.format("%Y-%m-%d %H:%M:%S");
            String text2 = "vel: " + mVelocityString + " " + mOutputUnitsString;

            c.drawText(text1, 1, barheight - 1, mBrush02);
            c.drawText(text2, 1, c.getHeight() - 1, mBrush02);

            mBrush02.setStyle(Paint.Style.STROKE);

            // Quality 100 is the highest JPEG setting; the stamped copy, not the plain gray
            // bitmap, is written.
            tmutbitmap.compress(Bitmap.CompressFormat.JPEG, 100, outfilestream);

        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        catch (final NullPointerException e)
        {
            e.printStackTrace();
        }

        // Lowered after the catch blocks, so it also drops when writing fails with one of the
        // caught exceptions.
        mPreviewBufferLock = false;
    }

    // preview callback
    static boolean mPreviewBufferLock;

    static void takePhoto()
    {
        Camera.PictureCallback tPictureCallback = new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] imageData, Camera c)
            {
            }
        };
        mCamera.takePicture(null, tPictureCallback, null, null);
    }

    /**
     * Runs through mHandler with the string last formatted by calcSpeed.
     */
    static void UpdateVelocityText()
    {
        mVelocityTextView.setText(String.valueOf(mVelocityString));
    }

    /**
     * Scans the 2r by 2r square around the centre in the difference image and reports whether any
     * red value exceeds mSchwelle. The top-left index is (y - r) * mWidth + (x - r); for centre
     * (48,120) and r 24 that is 96 * 320 + 24 = 30744. The drag code accepts only centres more
     * than r from each edge.
     */
    static boolean collisionDetect(int xin, int yin, int radiusin)
    {
        boolean collision = false;

        for (int yo = 0; yo < (radiusin * 2); yo++)
        {
            for (int xo = 0; xo < (radiusin * 2); xo++)
            {
                int i = ((yin - radiusin) * mWidth) + (xin - radiusin) + (yo * mWidth) + xo;

                int pixelbright = Color.red(mIntBuffer[i]);
                if (pixelbright > mSchwelle)
                {
                    collision = true;
                    break;
                }
            }
        }

        return collision;
    }

    /**
     * Same test as collisionDetect, done by walking the buffer linearly from the square's top-left
     * index, checking only columns within r of the centre and stopping at the first row below the
     * square; its bounds include x + r and y + r.
     */
    static boolean collisionDetectSlowImp(int xin, int yin, int radiusin)
    {

        boolean collision = false;

        int starti = xin - radiusin + (yin - radiusin) * mWidth;

        for (int i = starti; i < mIntBuffer.length; i++)
        {

            int x = i % mWidth;
            int y = (i - x) / mWidth;

            // box collision thest on boundary
            if ((x >= (xin - radiusin)) && (x <= (xin + radiusin)))
            {
                if (y > (yin + radiusin))
                    break;

                int pixelbright = Color.red(mIntBuffer[i]);
                if (pixelbright > mSchwelle)
                {
                    collision = true;
                    break;
                }
            }
        }

        return collision;
    }

    /**
     * On a hit it records the time, marks the start circle as hit last, turns the border red and
     * beeps, and computes a speed only when the finish circle was hit before it, that is for
     * travel from finish to start.
     */
    static void analyzeCircle1()
    {
        if (collisionDetect(mTestCirclex, mTestCircley, mTestCircler))
        {
            // set timemark1 in ms:
            mTimeMark1 = System.currentTimeMillis();

            // set ping pong state for ping pong thread
            int toldCirclePingPong = mCirclePingPong;
            mCirclePingPong = 1;
            mPingPongThreadWaitTime = mPingPongDelay;
            mBorderColor = Color.argb(mOverlayOpacity, 255, 0, 0);
            mOverlayHasChanged = true;

            if (mBeepSound)
                mMpBeepA.start();

            // second 
            if (toldCirclePingPong == 2)
            {
                calcSpeed();
            }
        }
    }

    /**
     * Mirror of analyzeCircle1 for the finish circle; a speed is computed when the start circle
     * was hit before it.
     */
    static void analyzeCircle2()
    {
        if (collisionDetect(mFinishCirclex, mFinishCircley, mFinishCircler))
        {
            // set timemark2 in ms
            mTimeMark2 = System.currentTimeMillis();

            // set ping pong state for ping pong thread
            int toldCirclePingPong = mCirclePingPong;
            mCirclePingPong = 2;
            mPingPongThreadWaitTime = mPingPongDelay;
            mBorderColor = Color.argb(mOverlayOpacity, 255, 0, 0);
            mOverlayHasChanged = true;

            if (mBeepSound)
                mMpBeepB.start();

            // first
            if (toldCirclePingPong == 1)
            {
                calcSpeed();
            }
        }

    }

    /**
     * From state 0 both circles are checked, start first; in states 1 and 2 only the opposite
     * circle can fire, so an object resting in one circle cannot start measurements over and over.
     */
    static void analyzeCircles()
    {
        if (mCirclePingPong == 0)
        {
            analyzeCircle1();
            analyzeCircle2();
        }
        else if (mCirclePingPong == 1)
        {
            analyzeCircle2();
        }
        else if (mCirclePingPong == 2)
        {
            analyzeCircle1();
        }
    }

    /**
     * Rebuilds the box list by passing each difference pixel, in row-major order, to analyzePixel;
     * a new list is assigned instead of clearing, so code still holding the old list keeps its
     * contents.
     */
    static void analyzeTraces()
    {
        int i;

        mBoxenListe = new ArrayList<Box>();

        for (i = 0; i < mIntBuffer.length; i++)
        {
            analyzePixel(i);
        }
    }

    /**
     * Draws in analysis coordinates: the state border while running, optional red motion boxes,
     * the yellow start and magenta finish circles (filled when hit last or just after a
     * measurement), and a blue line joining them. Paint style carries over between steps, so each
     * shape takes whatever style was last set.
     */
    static Canvas paintOverlay(Canvas c)
    {
        // Border Draw
        mBrush02.setStyle(Paint.Style.STROKE);
        if (mRunning)
        {
            mBrush02.setColor(mBorderColor);
            c.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, mBrush02);
        }

        // Box Draw
        if (mShowMotionTraces)
        {
            mBrush02.setColor(Color.argb(255, 255, 0, 0));

            // Each box is drawn from its origin: left is x minus WIDTHL, right is x plus WIDTHR,
            // top is the origin row and bottom is top plus HEIGHT.
            for (int n = 0; n < mBoxenListe.size(); n++)
            {
                // coordinates
                int left = mBoxenListe.get(n).ORIGINI % mWidth - mBoxenListe.get(
                                   n).WIDTHL;
                int top = (mBoxenListe.get(n).ORIGINI - mBoxenListe.get(n).ORIGINI % mWidth) /
                          mWidth;
                int right = mBoxenListe.get(n).ORIGINI % mWidth + mBoxenListe.get(
                                    n).WIDTHR;
                int bottom = top + mBoxenListe.get(n).HEIGHT;

                // draw one for each box
                c.drawRect(left, top, right, bottom, mBrush02);
            }
        }

        // Test Circle
        mBrush02.setColor(Color.argb(mOverlayOpacity, 255, 255, 0));
        // Otherwise the style stays STROKE from the border step, so the start circle is drawn as
        // an outline.
        if (mCirclePingPong == 1 || mCirclePingPong == -1)
        {
            mBrush02.setStyle(Paint.Style.FILL);
        }
        c.drawCircle(mTestCirclex, mTestCircley, mTestCircler, mBrush02);
        c.drawPoint(mTestCirclex, mTestCircley, mBrush02);

        // Finish Circle
        mBrush02.setColor(Color.argb(mOverlayOpacity, 255, 0, 255));
        if (mCirclePingPong == 2 || mCirclePingPong == -1)
        {
            mBrush02.setStyle(Paint.Style.FILL);
        }
        else
        {
            mBrush02.setStyle(Paint.Style.STROKE);
        }
        c.drawCircle(mFinishCirclex, mFinishCircley, mFinishCircler, mBrush02);
        c.drawPoint(mFinishCirclex, mFinishCircley, mBrush02);

        // Trace Line
        mBrush02.setColor(Color.argb(mOverlayOpacity, 0, 0, 255));
        c.drawLine(mTestCirclex, mTestCircley, mFinishCirclex, mFinishCircley, mBrush02);

        return c;
    }

    static void doPainting()
    {
        mIsReadyToPaint = true;
    }

    /**
     * Wraps the current difference image in a bitmap of the analysis size and draws it stretched
     * onto surface 02.
     */
    public static void doMotionTraces() {
        mBufferBitmap = Bitmap.createBitmap(mIntBuffer, mWidth, mHeight, Bitmap.Config.ARGB_8888);
        if (mBufferBitmap != null) {
            updateSurfaceView02();
        }
    }

    /**
     * A new bitmap is allocated on every rebuild instead of being redrawn, so the ImageView keeps
     * its previous bitmap until the UI thread swaps in the new one.
     */
    public static void doOverlay()
    {
        // repaint the overlay bitmap only if something has changed
        if (mOverlayHasChanged)
        {
            mOverlayBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mOverlayCanvas = new Canvas(mOverlayBitmap);

            paintOverlay(mOverlayCanvas);

            // do in main GUI thread!
            mHandler.sendEmptyMessage(R.integer.UpdateOverlayImage);

            mOverlayHasChanged = false;
        }
    }

    /**
     * Runs on the UI thread through mHandler and shows the bitmap last built by doOverlay.
     */
    public static void UpdateOverlayImage()
    {
            mImageOverlay01.setImageBitmap(mOverlayBitmap);   
    }

    static Canvas mOverlayCanvas;

    /**
     * lockCanvas gives null while the surface is not ready; then nothing is drawn or unlocked.
     */
    public static void updateSurfaceView02() {
        Canvas c = null;
        try {
            c = mSurface02Holder.lockCanvas();
            if (c != null) {
                mSurfaceView02DestRect.set(0, 0, c.getWidth(), c.getHeight());

                c.drawBitmap(mBufferBitmap, null, mSurfaceView02DestRect, mBrush01);
            }
        } finally {
            // Only a canvas that was actually locked is unlocked, and the finally block does this
            // even if drawing throws.
            if (c != null) {
                try {
                    mSurface02Holder.unlockCanvasAndPost(c);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Touches left of mLayout01's right edge return false and pass on. Others are mapped to
     * analysis coordinates by removing the panel width and scaling by analysis size over
     * mLayout03's size; with a 140 px panel, a 960x720 preview and a 320x240 grid, touch (620,300)
     * maps to (320 * 480 / 960, 240 * 300 / 720) = (160,100). Down picks a circle by a square hit
     * test, move drags it, up releases.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getX() > mLayout01.getWidth())
        {
            // Relative coordinates of cirle1
            int tTestCirclex = (int)((mWidth * (event.getX() - mLayout01.getWidth())) /
                                     mLayout03.getWidth());
            int tTestCircley = (int)((mHeight * event.getY()) / mLayout03.getHeight());
            int tFinishCirclex = (int)((mWidth * (event.getX() - mLayout01.getWidth())) /
                                       mLayout03.getWidth());
            int tFinishCircley = (int)((mHeight * event.getY()) / mLayout03.getHeight());

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // first circle
                if ((tTestCirclex > mTestCirclex - mTestCircler) &&
                    (tTestCirclex < mTestCirclex + mTestCircler) &&
                    (tTestCircley > mTestCircley - mTestCircler) &&
                    (tTestCircley < mTestCircley + mTestCircler))
                    {
                        mActiveDragDrop = 1;
                    }
                // second circle
                else if ((tFinishCirclex > mFinishCirclex - mFinishCircler) &&
                         (tFinishCirclex < mFinishCirclex + mFinishCircler) &&
                         (tFinishCircley > mFinishCircley - mFinishCircler) &&
                         (tFinishCircley < mFinishCircley + mFinishCircler))
                    {
                        mActiveDragDrop = 2;
                    }
                else
                {
                    mActiveDragDrop = -1;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (mActiveDragDrop >= 0)
                {
                    mActiveDragDrop = -1;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (mActiveDragDrop == 1)
                {
                    // Each axis moves on its own and only while the centre stays more than one
                    // radius from that edge, which keeps collisionDetect's square inside the
                    // buffer.
                    if (tTestCirclex > mTestCircler && tTestCirclex < mWidth - mTestCircler)
                        {
                            mTestCirclex = tTestCirclex;
                            mOverlayHasChanged = true;
                        }
                    if (tTestCircley > mTestCircler && tTestCircley < mHeight - mTestCircler)
                        {
                            mTestCircley = tTestCircley;
                            mOverlayHasChanged = true;
                        }
                }
                else if (mActiveDragDrop == 2)
                {
                    if (tFinishCirclex > mFinishCircler && tFinishCirclex < mWidth - mFinishCircler)
                        {
                            mFinishCirclex = tFinishCirclex;
                            mOverlayHasChanged = true;
                        }
                    if (tFinishCircley > mFinishCircler && tFinishCircley < mHeight - mFinishCircler)
                        {
                            mFinishCircley = tFinishCircley;
                            mOverlayHasChanged = true;
                        }
                }
            }
            return (true);
        }
        else
        {
            return (false);
        }
    }

    /**
     * The flag is set whatever status the engine reports.
     */
    @Override
    public void onInit(int status)
    {
        mTtsInitialized = true;
    }

    @Override
    public void onClick(final View v)
    {
        // Buttons dispatch by id: 1 toggles mRunning and its label, 2 opens the gallery, 3 toggles
        // the options, 4 shows help.
        if (v.getId() == R.id.button1)
        {
            if (mRunning)
            {
                mButton1.setText("Start");
                mRunning = false;
            }
            else
            {
                mButton1.setText("Stop");
                mRunning = true;
            }
        }
        else if (v.getId() == R.id.button2)
        {
            openGallery();
        }
        else if (v.getId() == R.id.button3)
        {
            if (mOptionsIsOpen)
            {
                closeOptions();
            }
            else
            {
                openOptions();
            }
        }
        else if (v.getId() == R.id.button4)
        {
        	openHelp();
        }

    }

    /**
     * Options open through the interstitial gate with start point 1, so they appear either at once
     * or when the ad closes.
     */
    private void openOptions()
    {
    	displayInterstitial(1);
    }

    /**
     * Puts the camera view back into mLayout03, clears the button highlight, stores the options
     * and hides the banner shown while they were open.
     */
    private void closeOptions()
    {
        mLayout03.removeAllViews();
        mLayout03.addView(mRela);
        mOptionsIsOpen = false;
        mLayoutButton3.setBackgroundResource(0);

        // save config
        saveConfig();

        mAdView.setVisibility(View.GONE); // set invisible
    }

    private void openHelp()
    {
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };

        DialogInterface.OnClickListener buyButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Intent i = new Intent(Intent.ACTION_VIEW, 
            		  Uri.parse("market://search?q=pname:landavik.com.android.SpeedRadarCamPro"));
              startActivity(i);
            }
        };

        // Round-tripping the styled resource through HTML keeps its formatting as spans in the
        // dialog message.
        CharSequence resultsText = Html.toHtml((Spanned)getResources().getText(R.string.help));
        CharSequence styledResults = Html.fromHtml((String) resultsText);

        AlertDialog infoDialog = new AlertDialog.Builder(this).create();

        infoDialog.setTitle("Help");
        infoDialog.setMessage(styledResults); // set message
        infoDialog.setButton(Dialog.BUTTON_NEUTRAL, "Buy Pro", buyButtonListener);
        infoDialog.setButton(Dialog.BUTTON_POSITIVE, "Close", okButtonListener);
        infoDialog.show();
    }
    
    /**
     * Starts an asynchronous chain: the button is disabled and animated, a media rescan is
     * requested and a new scanner connection opened; onMediaScannerConnected then scans the
     * snapshots, and onScanCompleted opens the viewer and resets the button.
     */
    private void openGallery()
    {
        // mark that the next scan result should open the gallery
        mGalleryIsOpening = true;

        mLayoutButton2.setBackgroundResource(R.drawable.butan);
        AnimationDrawable ad = (AnimationDrawable) mLayoutButton2.getBackground();
        // Stopping before starting restarts the animation from its first frame.
        ad.stop();
        ad.start();
        
        mButton2.setText("Scanning");
        mButton2.setClickable(false);

        // ask the system to rescan the external storage
        try
        {
            // Any exception from this broadcast is caught and ignored; the scanner connection
            // below does the per-file work.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.parse("file://" + Environment.getExternalStorageDirectory().toString())));
        } catch (Exception e) { }

        // An earlier connection is closed before a new one replaces it.
        if (mConn != null)
            mConn.disconnect();

        mConn = new MediaScannerConnection(this, this);
        mConn.connect();
    }

    /**
     * Names are timestamps, so walking the listed array from its end reaches later names first
     * when the listing is sorted; File.list itself promises no order. With no files, or when list
     * returns null, the button is reset at once.
     */
    @Override
    public void onMediaScannerConnected()
    {
        File folder = new File(SRC_DIRECTORY);
        String[] allFiles = folder.list();

        if (allFiles != null && allFiles.length > 0)
        {
            // scan all pictures, last file first
            for (int i = (allFiles.length - 1); i >= 0; i--)
                {
                    mConn.scanFile(SRC_DIRECTORY + allFiles[i], "image/jpeg");
                }
        }
        else
        {
            mHandler.sendEmptyMessage(R.integer.ResetGalleryButton);
        }
    }

    /**
     * Undoes openGallery's button state and runs through mHandler; a missing background makes ad
     * null, and the resulting NullPointerException is caught.
     */
    public void ResetGalleryButton()
    {
        // re-enable button:
        mButton2.setText("Gallery");
        mButton2.setClickable(true);
        
        // stop Animation
        AnimationDrawable ad = (AnimationDrawable) mLayoutButton2.getBackground();
        try {
        	ad.stop();
        }
        catch (NullPointerException ne) {
        	ne.printStackTrace();
        }
        mLayoutButton2.setBackgroundResource(0);
    }

    /**
     * Called once per scanned file and possibly off the UI thread, so the button reset goes
     * through mHandler. The first completion while the flag is set opens the viewer, then the
     * connection is dropped and the flag cleared, so later completions do nothing.
     */
    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        // only open the gallery when the scan was started by the gallery button,
        // not after every picture taken
        if (mGalleryIsOpening)
        {

            // photo gallery
            if (uri != null)
            {
                try
                {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "image/jpeg");
                    startActivity(intent);
                } catch (final ActivityNotFoundException e)
                {
                    // With no app to view the photo, the connection is still closed and the
                    // button reset below.
                    e.printStackTrace();
                }
            }

            mConn.disconnect();
            mConn = null;

            mHandler.sendEmptyMessage(R.integer.ResetGalleryButton);
            mGalleryIsOpening = false;
        }
    }

    /**
     * Builds the difference image: for each analysis cell it reads the sampled preview byte,
     * stores the absolute change from the previous frame and remembers the new value. With factor
     * 2 and a 320-wide grid, cell (10,5) reads byte 20 + 320 * 10 * 2 = 6420, column 20 of row 10
     * in the 640-wide frame. On the first frame the stored values are 0, so the difference equals
     * the brightness.
     */
    public static void calcMotions()
    {
        // row by row for array access performance
        for (int y = 0; y < mHeight; y++)
        {
            for (int x = 0; x < mWidth; x++)
            {
                int xorg = x * mAnalQuali;
                int yorg = y * mAnalHorzQuali;
                int n = xorg + mWidth * yorg * mAnalQuali;
                int i = x + mWidth * y;
                
                // difference to the previous frame
                int col = (mPreviewByteBuffer[n] & 0xFF);
                col = Math.abs(col - mTempIntBuffer[i]);
                // reset
                mTempIntBuffer[i] = (mPreviewByteBuffer[n] & 0xFF);
                col = (col >= 0 ? col : 0);
                col = (col > 255 ? 255 : col);
                
                // The gray level goes into all three colour channels with full alpha, so Color.red
                // reads the difference back in analyzePixel and collisionDetect, and the array can
                // be shown directly as a bitmap.
                mIntBuffer[i] = (0xff000000 | (col << 16) | (col << 8) | col);
            }
        }
    }

    /**
     * Back never leaves directly: it closes the options when open and otherwise asks for
     * confirmation; other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Ask to close
            if (mOptionsIsOpen)
            {
                closeOptions();
            }
            else
            {
                reallyQuit();
            }
        }
        
        else
        {
            return super.onKeyDown(keyCode, event);
        }
        return ret;

    }

    /**
     * Cancel does nothing and Quit finishes; dismissing the dialog with back goes to the cancel
     * listener, which also finishes the activity.
     */
    private void reallyQuit()
    {
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // choice ok
                finish();
            }
        };

        

        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Mache nix!
            }
        };
        
        DialogInterface.OnClickListener buyButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Intent i = new Intent(Intent.ACTION_VIEW, 
            		  Uri.parse("market://search?q=pname:landavik.com.android.SpeedRadarCamPro"));
              startActivity(i);
            }
        };

        AlertDialog infoDialog = new AlertDialog.Builder(this).create();
        
        infoDialog.setTitle("Quit?");
        infoDialog.setMessage("Do you really want to exit ?"); // set message
        infoDialog.setButton(Dialog.BUTTON_NEUTRAL, "Buy Pro", buyButtonListener);
        infoDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", cancelButtonListener);
        infoDialog.setButton(Dialog.BUTTON_POSITIVE, "Quit", okButtonListener);
        infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
        infoDialog.show();
    }
    
    
    /**
     * Informational only: OK just dismisses the dialog and the activity stays open.
     */
    private void showErrorDialogCamera()
    {
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };

        AlertDialog infoDialog = new AlertDialog.Builder(this).create();
        
        infoDialog.setTitle("Error");
        infoDialog.setMessage("Camera device failed.\nPerhaps your device does not support it, is crashed or another app is using it already.\nPlease exit and try again."); // set message
        infoDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", okButtonListener);
        infoDialog.show();
    }
}
