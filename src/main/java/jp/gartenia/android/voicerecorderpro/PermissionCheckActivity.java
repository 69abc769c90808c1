/*
 * Decides which of the audio recording and external storage permissions still need asking for, and
 * sends the user either to the system permission prompt or to this app's settings page.
 * checkPermissions runs from onCreate and branches on a stored first-run flag. Before the flag is
 * set, every missing permission is requested. After it is set, only those with a rationale to show
 * are requested, and a missing one without a rationale leads to settings instead. The static
 * dialog fragments reach the running screen only through the static activity field and permissions
 * array, which onCreate and showPermissionDialog fill before any dialog appears. When a request
 * result grants both permissions, or a later launch finds both granted, the save directory from
 * the preferences is created.
 */
package jp.gartenia.android.voicerecorderpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

/**
 * Checks the recording and storage permissions once on launch, asks for the missing ones or sends
 * the user to the app settings, and always finishes after the request result arrives, or at once
 * when both are already granted.
 */
public class PermissionCheckActivity extends FragmentActivity {

	/**
	 * The "voice" preferences file that the other components also read; it holds the first-run
	 * flag and the save directory.
	 */
	private SharedPreferences prefs=null;
	/**
	 * Both flags start true. checkPermissions lowers one only when that permission is missing and
	 * will be requested.
	 */
	boolean storageGranted = true;
	boolean audioGranted = true;
	static String[] permissions;
	/**
	 * Number of permissions to request; storageIndex and audioIndex are 1-based slots in that
	 * request, and 0 means not requested. Example: audio granted and storage missing gives
	 * permissionCount 1 and storageIndex 1, so storage lands in array slot 0.
	 */
	int permissionCount=0;
	int storageIndex=0;
	int audioIndex=0;
	/**
	 * Set when a missing permission has no rationale to show, which the code treats as the
	 * don't-ask-again case, so the user is sent to settings.
	 */
	boolean sendToSettings=false;
	/**
	 * Static so the static dialog fragments and openAppSettings can call back into the running
	 * screen; it is set in onCreate before checkPermissions runs.
	 */
	static Activity activity;	
	boolean dirReady = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
		
		activity = PermissionCheckActivity.this;
		
		checkPermissions();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only this screen's request code is handled, but finish below runs for any code. Storing
		// the first-run flag here makes later checks take the rationale branch.
		if(requestCode==PermissionCheckActivity.requestCode){
			
			Editor edit = prefs.edit();
			edit.putBoolean("syokai_permission_zumi", true);
	   		edit.apply();	
			
			// Walks the permissionCount entries built by showPermissionDialog; the permissions
			// parameter shadows the static array here. Each entry is wrapped on its own, so an
			// exception skips only that entry.
			for(int i = 0; i < permissionCount ;i++){
				try{
				if(grantResults[i]==PackageManager.PERMISSION_GRANTED ){
					//許可されたとき     
					if(permissions[i].equals("android.permission.RECORD_AUDIO")){
						audioGranted = true;
					}
					if(permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")){
						storageGranted = true;
					}
				}else{
					//拒否された時の対応
					if(permissions[i].equals("android.permission.RECORD_AUDIO")){
						audioGranted = false;
					}
					if(permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")){
						storageGranted = false;
					}
				}
				}catch (Exception e){e.getStackTrace();}
				
			}
			// A denial only shows a message; the screen still closes below and no directory is
			// made.
			if(!storageGranted || !audioGranted){
				try {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.te203),
							Toast.LENGTH_LONG)
							.show();
				} catch (Exception e) {
					e.getStackTrace();
				}
			}else{
				//保存先ディレクトリ作成
				dirReady = true;
				try {
					// The path comes from preferences and falls back to a relative "test" path.
					// mkdirs also creates missing parent folders, and its failure is ignored.
					File dir = new File(
							prefs.getString("save_dir", "test"));
					if (!dir.exists()) {
						if (dir.mkdirs()) {
							System.out.println("Success");
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}	
			}			
		}	
        finish();
	}
	
	/**
	 * Shared by both request calls and the result check; a result is handled only if it carries
	 * this code.
	 */
	private static int requestCode = 100;
	
	@SuppressLint("ValidFragment")
	public static class PermissionRequestDialogFragment extends DialogFragment {
		  
		TextView dialogButton;
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {    

		    final Dialog dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    dialog.setContentView(R.layout.dialog_permission_check);
		    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    dialogButton =  (TextView)dialog.findViewById(R.id.dialog_button2);		    
		    dialogButton.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// Uses the static activity and array instead of getActivity, so
		        	// showPermissionDialog must have filled them first.
		        	ActivityCompat.requestPermissions(	activity, PermissionCheckActivity.permissions,
		        			requestCode );
		        	dismiss();
					
		        }
		    });		  
		      return dialog;    
	    }
		@Override
		public void onCancel(DialogInterface dialog)  {
			 ActivityCompat.requestPermissions(	activity, PermissionCheckActivity.permissions,
 		 requestCode );

		}
	}
	private void showPermissionDialog() {
		// The array is sized to the count from checkPermissions, and each missing permission goes
		// to its index minus one. With both missing, audio sits at 0 and storage at 1.
		permissions = new String[permissionCount];      
    
    	if(!audioGranted){
    		permissions[audioIndex-1] = Manifest.permission.RECORD_AUDIO;
    	}
    	if(!storageGranted){
    		permissions[storageIndex-1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    	}
    	
    	DialogFragment dialogFragment = new PermissionRequestDialogFragment();
    	dialogFragment.show(getSupportFragmentManager(),"dialog");
	}
	
	@SuppressLint("ValidFragment")
	public static class SettingsDialogFragment extends DialogFragment {
		  
		TextView dialogButton;
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {    

		    final Dialog dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    dialog.setContentView(R.layout.dialog_permission_check2);
			
		    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    
		    dialogButton =  (TextView)dialog.findViewById(R.id.dialog_button2);		    
		    dialogButton.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	openAppSettings();
		   
		        	dismiss();
					
		        }
		    });		  
		      return dialog;    
	    }
		@Override
		public void onCancel(DialogInterface dialog)  {

			openAppSettings();
      
		}
	}
	 /**
	  * アプリ情報画面の呼び出し
	  */
	 private static void openAppSettings() {
		 // Opens the system details page for this package, addressed by a package: URI, then
		 // finishes the static activity so this screen does not stay underneath.
		 Intent intent = new Intent(
				 android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		 Uri uri = Uri.fromParts(
				 "package", activity.getPackageName(), null);
		 intent.setData(uri);
		 activity.startActivity(intent);
		 try{
			 activity.finish();
			}catch (Exception e){e.getStackTrace();}
	 }
	
	private void showSettingsDialog() {
    	new SettingsDialogFragment().show(getSupportFragmentManager(),"dialog");

	}
	
	public void checkPermissions(){
		
		// Resets the request slots so that a repeated call builds a fresh array.
		permissionCount=0;
		storageIndex=0;
		audioIndex=0;
		
		boolean syokai_permission_zumi = prefs.getBoolean(
				"syokai_permission_zumi", false);
		// First run: every missing permission is requested without checking for a rationale, since
		// none has been asked for yet.
		if(!syokai_permission_zumi){

	       	if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
	       		audioGranted = false;
	       		// Audio is counted first, so when both are missing it takes slot 1.
	       		audioIndex = ++permissionCount;

			} else {
	       		audioGranted = true;
			}
	       	
	       	if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	       		storageGranted = false;
	       		storageIndex = ++permissionCount;

			} else {
				storageGranted = true;
			}
	    	
	    	if(storageGranted && audioGranted){
	    		finish();
	    	}else{
	    		//許可されてない場合許可ダイアログ表示
	    		showPermissionDialog();
		
	    	}
	    	// On the first run, the shared code below is skipped, so no directory is made even
	    	// when both permissions are granted; the screen then just closes.
	    	return;
	       	
		}else if(syokai_permission_zumi){
			
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {				
				// After the first run, a missing permission that has a rationale is asked for
				// again; without a rationale it goes down the settings path.
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)){					
					audioGranted = false;
					audioIndex = ++permissionCount;	
					
				}else{
					//もう聞かないの場合もここにくる
					sendToSettings = true;
				}
	       		
			} else {
	       		audioGranted = true;
			}
	       	
	       	if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	       		if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
		       		storageGranted = false;
		       		storageIndex = ++permissionCount;
	       		}else{
	       			//もう聞かないの場合もここにくる
	       			sendToSettings = true;
	       		}

			} else {
				storageGranted = true;
			}

		}
		
		// Settings wins over asking: one permission without a rationale sends the user to
		// settings, even if the other one could still be requested.
		if (syokai_permission_zumi && sendToSettings) {
	    	showSettingsDialog();
	    	return;
	    	}
		
    	// Reached after the first run, either with both permissions granted or with some left to
    	// request.
    	if(storageGranted && audioGranted){
    		//許可された場合
    		//保存先ディレクトリ作成
			dirReady = true;			
			try {
				File dir = new File(
						prefs.getString("save_dir", "test"));
				if (!dir.exists()) {
					if (dir.mkdirs()) {
						System.out.println("Success");
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			finish();
    	}else{
    		//許可されてない場合許可ダイアログ表示
    		showPermissionDialog();
    	}
 	}
	
}
