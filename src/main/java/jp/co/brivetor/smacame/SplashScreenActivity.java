/*
 * Shows a splash view with the app version, reads a launch request from a "smacame" custom-URL
 * intent or from intent extras, and passes it on as a Bundle to the next screen. onCreate collects
 * the request into mExtras. It may raise a dialog, either an already-running warning or a
 * notification-permission prompt on API 33 and above, and sets isShowAlert when it does. Only when
 * no dialog was raised does onCreate call gotoMain itself. gotoMain waits on a Handler, then
 * starts the next activity with mExtras and finishes this one. While the permission request is
 * pending, isCallRequestPermissions makes gotoMain return early; onRequestPermissionsResult clears
 * it and calls gotoMain again.
 */
package jp.co.brivetor.smacame;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

public class SplashScreenActivity extends BaseCompatActivity {
	/**
	 * Scheme an ACTION_VIEW intent must carry before its query parameters are read.
	 */
	public final static String SMACAME_SCHEME = "smacame";
	private SharedPreferences preferences;
    /**
     * Every start path in this class launches this class, so the target screen is chosen only
     * here.
     */
    private Class nextActivityClass = LiveViewActivity.class;
    /**
     * Request code that onRequestPermissionsResult matches to resume navigation.
     */
    static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 66;
    CheckBox chk_dont_ask_me_again_password;
    /**
     * Request data handed to the next activity; it stays null when no recognized action arrives,
     * and then the next activity gets no extras.
     */
    private Bundle mExtras;
    /**
     * True while the notification permission request is outstanding; gotoMain does nothing while
     * it is set.
     */
    boolean isCallRequestPermissions = false;
    /**
     * Set whenever a dialog is shown, which stops onCreate from navigating; the dialog's button or
     * the permission result moves on instead.
     */
    boolean isShowAlert = false;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Reset first because the end of onCreate decides on navigation from this instance field.
    	isShowAlert = false;
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        // Stays empty if the package lookup fails, so the splash shows a blank version instead of
        // failing.
        String v_name = "";
        try {
            v_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        final Splash splash = findViewById(R.id.splash);
        if (splash != null) {
        	splash.setVersion(v_name);
        	// isFirstLaunch is static and outlives this activity, so when it is false the splash
        	// view starts hidden.
        	if(!isFirstLaunch){
        		splash.setVisibility(View.INVISIBLE);
        	}
        }
		
        // カスタムURLからの呼び出し処理
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        	String scheme = intent.getScheme();
            if(scheme != null && scheme.equals(SMACAME_SCHEME)){
	    	    final Uri uri = intent.getData();
	            String qAction = uri.getQueryParameter("action");
	            if(qAction!=null){
	            	if(qAction.equals("movie_list")){
	                    // When isFirstLaunch is false, the warning dialog shows instead of storing
	                    // the request.
	                    if(!isFirstLaunch){
	                    	isShowAlert = true;
	                    	splash.setVisibility(View.VISIBLE);
	                    	showAlert(this, getText(R.string.tips_warning), 
	   	                          getText(R.string.tips_already_running), getText(R.string.ok),
	                                  new DialogInterface.OnClickListener() {
	   	                          // クリック時
	   	                          public void onClick(DialogInterface dialog, int id) {
	   	                        	// Starts the next activity without mExtras, so the requested
	   	                        	// list parameters are not passed on.
	   	                        	Intent intent = new Intent(SplashScreenActivity.this, nextActivityClass);
	   	                          	SplashScreenActivity.this.startActivity(intent);
	   	    						SplashScreenActivity.this.finish();
	   	                          }
	   	                      });
	                    }else{
	    	            	String target_dt_s = uri.getQueryParameter("targetTimeS");
	    	            	String target_dt_e = uri.getQueryParameter("targetTimeE");
	    	            	String qDeviceId = uri.getQueryParameter("deviceId");
	    	            	mExtras = new Bundle();
	    	            	mExtras.putString("action", qAction);
	    	            	// The URL's deviceId is stored under dev_uid, the key the next
	    	            	// activity reads, alongside the two time bounds.
	    	            	mExtras.putString("dev_uid", qDeviceId);
	    	            	mExtras.putString("targetTimeS", target_dt_s);
	    	            	mExtras.putString("targetTimeE", target_dt_e);
	    	            }
	                }else if(qAction.equals("ext_code")){
	                	mExtras = new Bundle();
	                	mExtras.putString("action", qAction);
	                }
	            }
            }
        }
        // Extras are read after the URL, so a recognized live_view action here replaces any
        // mExtras built from the URL.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
			String action = extras.getString("action");
			if(action!=null){
				if(action.equals("live_view")) {
                    if(!isFirstLaunch){
                    	isShowAlert = true;
                    	splash.setVisibility(View.VISIBLE);
                    	showAlert(this, getText(R.string.tips_warning), 
   	                          getText(R.string.tips_already_running), getText(R.string.ok),
                                  new DialogInterface.OnClickListener() {
   	                          // クリック時
   	                          public void onClick(DialogInterface dialog, int id) {
   	                        	Intent intent = new Intent(SplashScreenActivity.this, nextActivityClass);
   	                          	SplashScreenActivity.this.startActivity(intent);
   	    						SplashScreenActivity.this.finish();
   	                          }
   	                      });
                    }else{
    	            	// As with the URL path, deviceId is renamed to dev_uid for the next
    	            	// activity.
    	            	String qDeviceId = extras.getString("deviceId");
    	            	mExtras = new Bundle();
    	            	mExtras.putString("action", action);
    	            	mExtras.putString("dev_uid", qDeviceId);
    	            }
                }else if(action.equals("share")){
                	// TODO:共有機能追加時実装
				}
	        }
        }
        
        //ex. android 13 新しい権限
        if (Build.VERSION.SDK_INT >= 33) {
        	if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        		preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // A saved true skips the dialog entirely, and the app proceeds without asking.
                boolean dont_ask_me_again = preferences.getBoolean("dont_ask_me_again_post_notifications", false);
                if (!dont_ask_me_again) {
                	isShowAlert = true;

                	View layout = LayoutInflater.from(this).inflate(R.layout.need_permissions_post_notifications, null);

                	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SplashScreenActivity.this, R.style.HoloAlertDialog));
                	builder.setView(layout);
                	// Not cancelable, so the OK button is the only way on, and it always requests
                	// the permission.
                	builder.setCancelable(false);

                	chk_dont_ask_me_again_password = layout.findViewById(R.id.chk_dont_ask_me_again_password);
                	chk_dont_ask_me_again_password.setChecked(dont_ask_me_again);

                	builder.setPositiveButton(R.string.ok,
                			new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog,
                				int whichButton) {
                			boolean done = chk_dont_ask_me_again_password
                					.isChecked();

                			// Saved before the request, so later launches skip the dialog even if
                			// the user then denies.
                			preferences.edit().putBoolean("dont_ask_me_again_post_notifications", done).apply();
                			ActivityCompat.requestPermissions(
									SplashScreenActivity.this,
                					new String[]{Manifest.permission.POST_NOTIFICATIONS},
                					MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
                			// Marks the request outstanding so gotoMain stays inert until the
                			// result arrives.
                			isCallRequestPermissions = true;
							isShowAlert = true;
                		}
                	});
                	builder.create().show();
				}
        	}
        }
        
        // With a dialog up, navigation waits for that dialog instead.
        if(!isShowAlert) gotoMain();
    }
    
    private void gotoMain() {
		// Guards against starting the next screen while the permission prompt is still open.
		if(isCallRequestPermissions) return;

		// スプラッシュ画面を2秒表示します
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs after 2000 ms when isFirstLaunch is true, or 2000/4 = 500 ms
				// otherwise.
				Intent intent = new Intent(SplashScreenActivity.this, nextActivityClass);
				if(mExtras != null) intent.putExtras(mExtras);
				SplashScreenActivity.this.startActivity(intent);
				SplashScreenActivity.this.finish();
			}
		}, isFirstLaunch ? SPLASH_DISPLAY_TIME : SPLASH_DISPLAY_TIME/4);
    }

    // The splash screen duration time.
    private final static int SPLASH_DISPLAY_TIME = 2000; // msec
    /**
     * Static, so shared by every instance in the process; the code here only reads it.
     */
    private static boolean isFirstLaunch = true; // to finish splash screen unnecessary time.

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS:
				// Cleared first; otherwise the gotoMain call below would return at once.
				isCallRequestPermissions = false;
				// Grant and denial both call gotoMain, so startup continues either way; an empty
				// result array counts as not granted.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					gotoMain();
				} else {
					//NOP
					gotoMain();
				}
				return;
		}
	}

}
