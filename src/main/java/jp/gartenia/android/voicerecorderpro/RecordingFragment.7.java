package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.dropbox.core.android.Auth;
import com.gc.materialdesign.views.LayoutRipple;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

// Recording screen fragment; its nested dialog fragments build their views and
// handle the settings switches.
public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener {

	static double bytesPerMinute = 0;
	static double bitrateFactor = 0;
	static double channelFactor = 0;
	String currentFileName = null;
	static boolean recordingActive;
	ImageView recordIcon;
	MaterialRippleLayout feedbackRipple;
	static boolean animating;
	static String channelText;
	private int pagePosition;
	View rootView;
	static LinearLayout bgRow1;
	static TextView titleText;
	static String basePath;

	/**
	 * Shows a fixed notice layout whose only button calls A(). The next two dialogs follow the
	 * same pattern and differ only in the layout they inflate.
	 */
	@SuppressLint("ValidFragment")
	 public static class RecordingHelpDialog extends DialogFragment{

        private SharedPreferences prefs;
        TextView button2;

        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // All dialogs read and write the same "voice" preferences file, so a key changed in
            // one dialog is seen by the others.
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            // requestFeature must run before setContentView, or the framework throws when the
            // content view already exists.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_recording_tyuu_tyuui22);
            // Fully transparent ARGB color, so only what the layout draws itself is visible around
            // the dialog.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

            button2 = (TextView) dialog.findViewById(R.id.dialog_button2);
            
            
     	   button2.setOnClickListener(
     			    new View.OnClickListener() {
     			      @Override
     			      public void onClick(View view) {	
     				    	A();
     			      }
     			    });

            return dialog;

        }

     }
	
	@SuppressLint("ValidFragment")
	 public static class ConfirmDialogFragment extends DialogFragment{

        private SharedPreferences prefs;
        TextView button2;

        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_recording_tyuu_tyuui21);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

            button2 = (TextView) dialog.findViewById(R.id.dialog_button2);
            
            
     	   button2.setOnClickListener(
     			    new View.OnClickListener() {
     			      @Override
     			      public void onClick(View view) {	
     				    	A();
     			      }
     			    });

            return dialog;

        }

     }
	
	@SuppressLint("ValidFragment")
	 public static class RecordingDialogFragment extends DialogFragment{

        private SharedPreferences prefs;
        TextView button2;

        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_recording_tyuu_tyuui);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

            button2 = (TextView) dialog.findViewById(R.id.dialog_button2);
            
            
     	   button2.setOnClickListener(
     			    new View.OnClickListener() {
     			      @Override
     			      public void onClick(View view) {	
     				    	A();
     			      }
     			    });

            return dialog;

        }

     }
	
	/**
	 * Lock settings: two switches backed by preferences and a row that opens LockSettingActivity.
	 */
	@SuppressLint("ValidFragment")
	 public static class AppLockDialog extends DialogFragment{

        private SharedPreferences prefs;
        LayoutRipple button1;
        MaterialRippleLayout ripple2, ripple3, ripple1;
        ImageView dousa_onoff2, dousa_onoff3;
        
        
        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_lock);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

         	 button1 = (LayoutRipple)dialog.findViewById(R.id.button1);
        	 button1.setRippleSpeed(120);
             ripple1 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple1);
             ripple2 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple2);
             ripple3 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple3);
        	 dousa_onoff2 = (ImageView)dialog.findViewById(R.id.dousa_onoff2);
        	 dousa_onoff3 = (ImageView)dialog.findViewById(R.id.dousa_onoff3);
        	 	
        	 	// Display and toggle must use the same defaults: false for lock_feedback and true
        	 	// for lock_show_pattern. Otherwise the switch and the stored value disagree before
        	 	// the first tap.
        	 	if(prefs.getBoolean("lock_feedback", false)){
        	 		dousa_onoff2.setImageResource(R.mipmap.onswitch);
        	 	}
        	 	if(!prefs.getBoolean("lock_feedback", false)){
        	 		dousa_onoff2.setImageResource(R.mipmap.offswitch);
        	 	}
        	 	if(prefs.getBoolean("lock_show_pattern", true)){
        	 		dousa_onoff3.setImageResource(R.mipmap.onswitch);
        	 	}
        	 	if(!prefs.getBoolean("lock_show_pattern", true)){
        	 		dousa_onoff3.setImageResource(R.mipmap.offswitch);
        	 	}
        	 
        	 	
        	 	ripple1.setOnClickListener(
        			new View.OnClickListener() {
        				@Override
        				public void onClick(View view) {
                            // The Handler is created on the UI thread inside the click callback,
                            // so the delayed runnable also runs there, 200 ms after the tap.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
        		
                               @Override
                               public void run() {
                            	   Intent appinfoIntent = new Intent(getContext().getApplicationContext(), LockSettingActivity.class);
                           		appinfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           		appinfoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                           		startActivity(appinfoIntent);
                                   }
                               }, 200);
        				      }
        				    });
        	 	
        	 	ripple2.setOnClickListener(
        			new View.OnClickListener() {
        				@Override
        				public void onClick(View view) {
        										
        					// Each tap reads the current value, writes its inverse and flips the
        					// icon. apply() updates memory at once and writes to disk in the
        					// background.
        					if(prefs.getBoolean("lock_feedback", false)){
        					  	    	  SharedPreferences.Editor editor1 = prefs.edit();
        					  	    	  editor1.putBoolean("lock_feedback", false);                      
        					  	                        editor1.apply(); editor1 = null;
        					  	    	  
        					  	    	dousa_onoff2.setImageResource(R.mipmap.offswitch);
        					} else {
        					  	    	  SharedPreferences.Editor editor1 = prefs.edit();
        					  	    	  editor1.putBoolean("lock_feedback", true);                      
        					  	                        editor1.apply(); editor1 = null;
        					  	    	  
        					  	    	dousa_onoff2.setImageResource(R.mipmap.onswitch);
        					  	     }
        				}
        				    });
        	 	
        	 	ripple3.setOnClickListener(
        			new View.OnClickListener() {
        				@Override
        				public void onClick(View view) {
        										
        					if(prefs.getBoolean("lock_show_pattern", true)){
        					  	    	  SharedPreferences.Editor editor1 = prefs.edit();
        					  	    	  editor1.putBoolean("lock_show_pattern", false);                      
        					  	                        editor1.apply(); editor1 = null;
        					  	    	  
        					  	    	dousa_onoff3.setImageResource(R.mipmap.offswitch);
        					} else {
        					  	    	  SharedPreferences.Editor editor1 = prefs.edit();
        					  	    	  editor1.putBoolean("lock_show_pattern", true);                      
        					  	                        editor1.apply(); editor1 = null;
        					  	    	  
        					  	    	dousa_onoff3.setImageResource(R.mipmap.onswitch);
        					  	     }
        				}
        				    });
        	 	
     			    button1.setOnClickListener(
     			    new View.OnClickListener() {
     			      @Override
     			      public void onClick(View view) {	
     				    	A();
     			      }
     			    });

            return dialog;

        }

     }
	
	/**
	 * Lets the user pick a volume level, stored as volume_auto_change_int, within the range of the
	 * device's music stream.
	 */
	@SuppressLint("ValidFragment")
	 public static class VolumeAutoDialog extends DialogFragment{

        private SharedPreferences prefs;
        LayoutRipple button1;
        SeekBar spv;
        TextView vol;
        AudioManager audioManager;
        
        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_saisei_volume);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

  	        button1 = (LayoutRipple)dialog.findViewById(R.id.button1);
       	 	button1.setRippleSpeed(120);
       	 	
       	 	spv = (SeekBar)dialog.findViewById(R.id.seekbar);
       	    vol = (TextView)dialog.findViewById(R.id.volume_text);
       	    // The label and the SeekBar both fall back to 10 when nothing is stored yet.
       	    vol.setText(String.valueOf(prefs.getInt("volume_auto_change_int", 10)));

            audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        	// The max is set before the progress, so the stored value is clamped against the
        	// device's music-stream maximum rather than the SeekBar's default of 100.
        	spv.setMax(maxVolume);
       	 	spv.setProgress(prefs.getInt("volume_auto_change_int", 10));


       	    // The listener is attached after the initial setProgress, so opening the dialog does
       	    // not write the preference back.
       	    spv.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
       	      @Override
       	      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
       	 	        // fromUser is not checked, so any progress change, including one made in code,
       	 	        // is saved.
       	 	        vol.setText(String.valueOf(progress));
       	 	       	    	  SharedPreferences.Editor editor1 = prefs.edit();
						    	  editor1.putInt("volume_auto_change_int", progress);                      
						                        editor1.apply(); editor1 = null;
       	      }
       	      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
       	      @Override public void onStopTrackingTouch(SeekBar seekBar) {}
       	    });
       	 	
     			    button1.setOnClickListener(
     			    new View.OnClickListener() {
     			      @Override
     			      public void onClick(View view) {	
     				    	A();
     			      }
     			    });

            return dialog;

        }

     }
	
	/**
	 * Cloud settings: the Dropbox link switch and the switch stored under wifi_tyuu_nomi_upload.
	 */
	@SuppressLint("ValidFragment")
	 public static class AboutDialog extends DialogFragment{

        private SharedPreferences prefs;
        MaterialRippleLayout ripple10, ripple1;
        ImageView dousa_onoff10, dousa_onoff1;

        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_cloud);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            
        	 ripple10 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple10);
             ripple1 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple1);
        	 dousa_onoff10 = (ImageView)dialog.findViewById(R.id.dousa_onoff10);
        	 dousa_onoff1 = (ImageView)dialog.findViewById(R.id.dousa_onoff1);
        	 
             // Starts cleared, so resuming this dialog reads the OAuth token only after the link
             // row has been tapped.
             authPending = 0;
             
        	 // The link switch reflects only whether an "access-token" key exists. The stored
        	 // value itself is not checked here.
        	 if(!prefs.contains("access-token")){
        		 dousa_onoff1.setImageResource(R.mipmap.offswitch);
        	 }
        	 if(prefs.contains("access-token")){
        		 dousa_onoff1.setImageResource(R.mipmap.onswitch);
        	 }
        	 
         	 if(prefs.getBoolean("wifi_tyuu_nomi_upload", false)){
        		 dousa_onoff10.setImageResource(R.mipmap.onswitch);
         	 }
         	 if(!prefs.getBoolean("wifi_tyuu_nomi_upload", false)){
         		 dousa_onoff10.setImageResource(R.mipmap.offswitch);
         	 }
        	 
      	    ripple10.setOnClickListener(
      				new View.OnClickListener() {
      					@Override
      					public void onClick(View view) {
      						  // Tapping this switch clears the pending flag, so later resumes stop
      						  // re-reading the OAuth token.
      						  authPending = 0;

        	     if(prefs.getBoolean("wifi_tyuu_nomi_upload", false)){
        		 dousa_onoff10.setImageResource(R.mipmap.offswitch);
            	    	  SharedPreferences.Editor editor1 = prefs.edit();
            	    	  editor1.putBoolean("wifi_tyuu_nomi_upload", false);                      
            	                        editor1.apply(); editor1 = null;        	    	  
         	     } else { 
        		 dousa_onoff10.setImageResource(R.mipmap.onswitch);   	     
         	    	  SharedPreferences.Editor editor1 = prefs.edit();
         	    	  editor1.putBoolean("wifi_tyuu_nomi_upload", true);                      
         	                        editor1.apply(); editor1 = null;         	    	  
         	     }
      				    }
      				});
      	  	
      	    ripple1.setOnClickListener(
      				new View.OnClickListener() {
      					@Override
      					public void onClick(View view) {
      						  // Marks that the OAuth flow may have been launched. onResume uses
      						  // this flag to pick up the result when the user returns from the
      						  // Dropbox sign-in.
      						  authPending = 1;

                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
        		
                               @Override
                               public void run() {
                		
                		// No token stored: the switch is shown as on right away and authentication
                		// starts. The actual state is settled by refreshAccessToken when the
                		// dialog resumes.
                		if(!prefs.contains("access-token")){
                			dousa_onoff1.setImageResource(R.mipmap.onswitch);
      					    Auth.startOAuth2Authentication(getContext(), getString(jp.gartenia.android.voicerecorderpro.R.string.APP_KEY));
                		} else {
               			    dousa_onoff1.setImageResource(R.mipmap.offswitch);
        	    	  
        					SharedPreferences.Editor edit = prefs.edit();
        					edit.remove("access-token").apply();        	    	    				    
                		}
                       }
                   }, 200);
      				    }
      				});
       	    
            return dialog;
     }
     
     /**
      * Auth.getOAuth2Token returns null when no sign-in has completed. The switch then shows off
      * and nothing is stored. A non-null token is saved under the key the dialog checks with
      * contains().
      */
     public void refreshAccessToken() {
    	 
    	 final String accessToken = Auth.getOAuth2Token();
    	 if(accessToken != null){
    			prefs.edit().putString("access-token", accessToken).apply();
			     dousa_onoff1.setImageResource(R.mipmap.onswitch);
       	  
			
    	 } else {
		     dousa_onoff1.setImageResource(R.mipmap.offswitch);      	  
    	 }
     }

     /**
      * 0 means no pending sign-in and 1 means one was started from ripple1. Only those two values
      * are used.
      */
     int authPending = 0;
     
 	@Override
 	public void onResume() {
 	    super.onResume();
 	  // The flag is not cleared after a refresh, so every later resume reads the token again. This
 	  // continues until the switch stored under wifi_tyuu_nomi_upload is tapped or the dialog is
 	  // created anew.
 	  if(authPending == 1) {
 		  refreshAccessToken();
 	  }
 	}


     }

	
	/**
	 * Holds a MediaRecorder and the playback and share controls for a check recording. Every state
	 * flag starts as true.
	 */
	@SuppressLint("ValidFragment")
	public static class MicCheckFragment extends DialogFragment {
		
	    private SharedPreferences prefs;
	    
	    MediaRecorder recorder;
	    MaterialRippleLayout pauseRipple, playRipple, shareRipple, deleteRipple, infoRipple, favoriteRipple;
	    String outputPath = null;
	    boolean isPaused = true, isStopped = true, isPlaying = true, camcorderAvailable = true, isShared = true, isSaved = true;
	    ImageView sourceIcon3, saveIcon, pauseIcon, playIcon, deleteIcon, shareIcon;
	    LayoutRipple closeRipple;
	    TextView checkLabel;
	    ProgressBarCircularIndeterminate loadingSpinner;
	}
	
}
