/*
 * Runs one audio recording session as a service that is both started and bound. Each start command
 * reads its pause and resume extras, creates the save directory if it is missing, and runs
 * StartCheckTask. For a fresh start, that task probes the microphone and then calls either
 * conflictStop or startRecording. startRecording builds a WAV recorder from createRecordConfig and
 * saveFile and starts a half-second timer that publishes the elapsed time. Static timing fields
 * carry the start and pause times from one command to the next. onDestroy formats the file's
 * duration and size, inserts a row into "mytable", and may start an upload.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioSource;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartenia.android.voicerecorderpro.dropbox.DropboxClientFactory;

/**
 * Records audio through the recorder from package omrecorder and keeps several shared preferences
 * in step with its state. Each start command is either a fresh recording, a pause or a resume,
 * chosen by the "pause" and "resume" extras. Destroying the service finishes the recording and stores it in
 * the database.
 */
public class RecordingService2 extends Service {

	/**
	 * Set by a bound client through setCallback. Every use checks it for null, so events are
	 * dropped while no client has set it.
	 */
	private Callback callback;

	/**
	 * Last elapsed time formatted as HH:MM:SS. Each timer tick rewrites it and copies it to the
	 * "recording_count" preference.
	 */
	static String recordingTimeText;
	/**
	 * Created in startTimer on the thread that calls it. That is the main thread when called from
	 * onPostExecute, so the ticks' work runs there rather than on the Timer thread.
	 */
	Handler handler;
	/**
	 * Null whenever no tick schedule is running. Pausing and onDestroy cancel it and clear it.
	 */
	Timer timer;
	/**
	 * Decided anew in onDestroy each time a stored access token exists.
	 */
	boolean uploadAllowed=false;

	private String accessToken;

	/**
	 * Holds the floating button service only for the moment between connecting and unbinding.
	 */
	private FloatButtonService floatService;
	/**
	 * Lets bindFloat and unbindFloat pair up, so unbindService runs only after a bind.
	 */
	private boolean floatServiceBound = false;

	/**
	 * Binds only to switch the floating button to its stopped icon, then unbinds at once. The
	 * connection never stays open. It binds through the application context, so the connection
	 * still arrives after conflictStop has stopped this service.
	 */
	private ServiceConnection floatConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
			try {
				
				floatService = ((FloatButtonService.LocalBinder) service).getService();


				floatService.showStoppedIcon();

				unbindFloat();
				
				
			} catch (Exception e) {e.getStackTrace();}	
		}        

		@Override
		public void onServiceDisconnected(android.content.ComponentName name) {
			floatService = null;
		}
	};



	/**
	 * Filled by startRecording from the "sample_rate" preference before createRecordConfig reads
	 * it. Any preference value outside 1..5 leaves it at its earlier value, which is 0 on a new
	 * instance.
	 */
	int sampleRate=0;
	boolean recordingStarted=false;

	/**
	 * Opened for each save in onDestroy and closed right after the insert.
	 */
	static SQLiteDatabase database;
	DatabaseHelper dbHelper;

	/**
	 * Peak amplitude of the last audio chunk. It is updated even while paused or in the
	 * background, unlike the level callback.
	 */
	int currentLevel = 0;

	private SharedPreferences prefs = null;

	/**
	 * Static, so pause and resume commands act on the recorder created by the last fresh start.
	 */
	static omrecorder.Recorder recorder;
	SimpleDateFormat dateFormat;
	SimpleDateFormat monthDayFormat;
	SimpleDateFormat timestampFormat;
	SimpleDateFormat timeFormat;
	SimpleDateFormat dateCompactFormat;
	SimpleDateFormat baseNameFormat;
	SimpleDateFormat fileNameFormat;
	/**
	 * During the probe this points at SourceCheck.3gp in the save directory. startRecording then
	 * replaces it with the WAV path that onDestroy measures and stores.
	 */
	String filePath=null;

	/**
	 * These texts are filled once per fresh start in startRecording and written by onDestroy into
	 * the data1..data16 columns.
	 */
	String dateText=null;
	String monthDayText=null;
	String timestampText=null;
	String timeText=null;
	String dateCompactText=null;
	String baseName=null;
	String fileName=null;
	String format=null;
	String sampleRateText=null;
	/**
	 * Holds milliseconds from getDuration until it is divided by 1000. The integer division
	 * truncates, so 125,900 ms becomes 125 s.
	 */
	int durationSeconds=0;

	File outputFile;
	/**
	 * Size values derived in onDestroy. For example, 3,407,872 bytes is 3.25 MB, which rounds half
	 * up to 3.3.
	 */
	long fileSizeBytes=0;
	double sizeMb=0;
	BigDecimal sizeDecimal;
	double sizeMbRounded=0;
	String durationText=null;

	int hours=0;
	int minutes=0;
	int seconds=0;

	/**
	 * Epoch millis of the moment recording started. Elapsed time is (now - startTime -
	 * totalPausedMillis) / 1000.
	 */
	static long startTime;
	long startTimestamp =0;
	static long totalElapsedSeconds;
	static int elapsedSeconds;
	static int timerHours;
	static int timerMinutes;
	static int timerSeconds;
	/**
	 * Epoch millis of the last pause. The next resume adds now minus this value to
	 * totalPausedMillis.
	 */
	static	long pauseStart;
	static long totalPausedMillis;

	/**
	 * Both flags come from the current command's extras, and both false means a fresh recording.
	 * If both are true, startRecording runs the pause steps and then the resume steps.
	 */
	boolean pauseRequested=false;
	boolean resumeRequested=false;

	/**
	 * onLevelChanged comes from the recorder's chunk listener and onTimeChanged from the timer
	 * ticks. onRecordingSaved fires at the end of onDestroy's save, and onRecordingConflict fires
	 * in conflictStop.
	 */
	public interface Callback {
		public void onLevelChanged(int level);
		public void onTimeChanged(String time);
		public void onRecordingSaved();
		public void onRecordingConflict();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Set when the microphone probe fails or the recorder cannot start (conflictStop). While it is
	 * true, onDestroy saves nothing.
	 */
	boolean conflicted=false;
	/**
	 * Short-lived MediaRecorder used only to test whether the microphone can be opened.
	 */
	MediaRecorder testRecorder = null;

	private final IBinder binder = new ServiceBinder();
	/**
	 * Gives a bound client this service instance directly, so it can call setCallback.
	 */
	public class ServiceBinder extends Binder {
		RecordingService2 getService() {
			return RecordingService2.this;
		}
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returning true makes the system call onRebind, which does nothing here, when a client binds
	 * again after every client has unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * WidgetService is started here and again at the end of onDestroy, so it runs at both ends of
	 * the service's life.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {startService(new Intent(getApplicationContext(), WidgetService.class));} catch (Exception e) {e.getStackTrace();
		}
	}

	/**
	 * Uses the "save_dir" preference, with "test" as the default, plus fileName. It is called only
	 * through startRecorder, after startRecording has set fileName.
	 */
	private File saveFile() {
		return new File(prefs.getString("save_dir", "test"), fileName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// prefs is otherwise set only in onStartCommand. Reading it here keeps it non-null when
		// the service was only bound and never started.
		prefs = getSharedPreferences("voice", MODE_MULTI_PROCESS);
		// Stops the probe recorder if it still holds the microphone. When it was never created or
		// is already released, the exception is swallowed.
		try{
			testRecorder.stop();
			testRecorder.reset();
		} catch (Exception e) {e.getStackTrace();}
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("recording_pause_tyuu",false);
			editor.apply();
		} catch (Exception e) {e.getStackTrace();}			
		
		
		// The timer is cancelled before the recorder stops, so no tick posts a new time after
		// recording ends.
		try{		
			if (timer != null) {
				timer.cancel();
				timer = null;
			}		
		}catch (Exception e) {e.getStackTrace();}

		try{
			if(recordingStarted){	
				recordingStarted=false;
				recorder.stopRecording();
			}
		}catch (Exception e) {e.getStackTrace();}	


		// With "statusbar_control" off, NotifiService is stopped if it is running. With it on,
		// NotifiService is started again without the "recording" extra that startRecording passes.
		try{	

			if(prefs.getBoolean("statusbar_control", false)==false){
				if(isNotifiServiceRunning()){
					try {stopService(new Intent(getApplicationContext(), NotifiService.class));} catch (Exception e) {e.getStackTrace();
					}			
				}					
			}

			if(prefs.getBoolean("statusbar_control", false)==true){
				try {

					Intent NotifiIntent = new Intent(getApplicationContext(), NotifiService.class);

					NotifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startService(NotifiIntent);

				} catch (Exception e) {
					e.getStackTrace();
				}							
			}
		}catch (Exception e) {e.getStackTrace();}	

		// Saving is skipped after conflictStop, so a failed probe or recorder start leaves no
		// database row and no upload.
		if(conflicted==false){
			try {				
				outputFile = new File(filePath);
				// getDuration returns 0 when the file cannot be read, and that gives the text
				// "00:00:00" below.
				durationSeconds = getDuration(outputFile);
				durationSeconds=durationSeconds/1000;	
			}catch (Exception e) {e.getStackTrace();}	

			try {	
				// Zero-pads minutes and seconds, and hours below 10. For example, 125 s gives
				// "00:02:05", 3725 s gives "01:02:05" and 36000 s gives "10:00:00".
				int tt = durationSeconds;
				if(tt<60){								
					if(tt<10){
						durationText = "00:00:0"+durationSeconds;	
					}		

					if(durationSeconds>=10){
						durationText = "00:00:"+durationSeconds;
					}
				}
				else if(tt>=60&&tt<3600){
					minutes=tt/60;
					seconds=tt%60;
					if(minutes<10&&seconds<10){
						durationText = "00:0"+minutes+":0"+seconds;
					}			
					if(minutes<10&&seconds>=10){
						durationText = "00:0"+minutes+":"+seconds;
					}			
					if(minutes>=10&&seconds<10){
						durationText = "00:"+minutes+":0"+seconds;
					}			
					if(minutes>=10&&seconds>=10){
						durationText = "00:"+minutes+":"+seconds;
					}			

				}
				else if(tt>=3600){
					hours=tt/3600;
					minutes=tt%3600/60;
					seconds = tt%3600%60;
					if(hours<10){
						if(minutes<10&&seconds<10){
							durationText = "0"+hours+":0"+minutes+":0"+seconds;
						}			
						if(minutes<10&&seconds>=10){
							durationText = "0"+hours+":0"+minutes+":"+seconds;
						}			
						if(minutes>=10&&seconds<10){
							durationText = "0"+hours+":"+minutes+":0"+seconds;
						}			
						if(minutes>=10&&seconds>=10){
							durationText = "0"+hours+":"+minutes+":"+seconds;
						}
					}

					else if(hours>=10){
						if(minutes<10&&seconds<10){
							durationText = hours+":0"+minutes+":0"+seconds;
						}			
						if(minutes<10&&seconds>=10){
							durationText = hours+":0"+minutes+":"+seconds;
						}			
						if(minutes>=10&&seconds<10){
							durationText = hours+":"+minutes+":0"+seconds;
						}			
						if(minutes>=10&&seconds>=10){
							durationText = hours+":"+minutes+":"+seconds;	
						}						
					}
				}		

			}catch (Exception e) {durationText = "00:00:00";e.getStackTrace();}

			try {
				fileSizeBytes = outputFile.length();
				sizeMb = fileSizeBytes / 1024.0 / 1024;
				// Building the BigDecimal from the double's string form rounds the printed decimal
				// value rather than its binary expansion.
				sizeDecimal = new BigDecimal(String.valueOf(sizeMb));
				sizeMbRounded = sizeDecimal.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
				// Anything under 0.05 MB rounds to 0.0, so the stored size is never shown as zero.
				if(sizeMbRounded==0){
					sizeMbRounded = 0.1;
				}
			}catch (Exception e) {e.getStackTrace();	}		

			try{
				dbHelper = new DatabaseHelper( getApplicationContext() );
				database = dbHelper.getWritableDatabase();	
				String savedir=(prefs.getString("save_dir","test"));

				// Strips the external storage path from the save directory and prefixes ".". For
				// example, "<storage>/Voice" becomes "./Voice".
				String save="."+savedir.replaceAll(Environment.getExternalStorageDirectory().toString(), "");

				ContentValues values = new ContentValues();
				values.put("data1", dateText);
				values.put("data2", monthDayText);
				values.put("data3", timestampText);
				values.put("data4", timeText);			
				values.put("data5", baseName);
				values.put("data6", format);
				values.put("data7", filePath);
				values.put("data8",dateCompactText);
				values.put("data9", durationText);
				values.put("data10", sizeMbRounded+ " MB");
				values.put("data11", startTimestamp);
				values.put("data12", 0);
				values.put("data13", sampleRateText);	
				values.put("data14", "??????????");
				values.put("data15", save);
				// data16 stores 0 for stereo and 1 for mono.
				if(prefs.getBoolean("record_stereo", false)==true){
					values.put("data16", 0);
				}
				if(prefs.getBoolean("record_stereo", false)==false){
					values.put("data16", 1);
				}
				database.insert("mytable", null, values);
				database.close();
			}catch (Exception e) {e.getStackTrace();}

			// Called after the insert attempt, whether or not the insert succeeded.
			if(callback != null) callback.onRecordingSaved();

			// An upload needs a stored "access-token". When "wifi_tyuu_nomi_upload" is set, the
			// Wi-Fi state must also be ENABLED or ENABLING; without that setting the upload always
			// proceeds.
			try{	
				if(prefs.contains("access-token")){					

					if(prefs.getBoolean("wifi_tyuu_nomi_upload", false)==true){

						int checkwifi = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getWifiState();

						switch(checkwifi){
						case WifiManager.WIFI_STATE_DISABLING:
							uploadAllowed=false;
							break;
						case WifiManager.WIFI_STATE_ENABLED:
							uploadAllowed=true;
							break;
						case WifiManager.WIFI_STATE_DISABLED:
							uploadAllowed=false;
							break;
						case WifiManager.WIFI_STATE_ENABLING:
							uploadAllowed=true;
							break;
						case WifiManager.WIFI_STATE_UNKNOWN:
							uploadAllowed=false;
							break;
						}
					}
					else{
						uploadAllowed=true;
					}

					if(uploadAllowed){
						accessToken = prefs.getString("access-token", null);
						// The task runs asynchronously, so onDestroy returns before the upload
						// finishes.
						new jp.gartenia.android.voicerecorderpro.dropbox.UploadTask(DropboxClientFactory.createClient(accessToken),outputFile,getApplicationContext()).execute();	
					}
				}

			}catch (Exception e) {e.getStackTrace();}
		}

		// Runs on every path, including after a conflict.
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("recording_tyuu",false);
			editor.apply();
		} catch (Exception e) {e.getStackTrace();}	

		try {startService(new Intent(getApplicationContext(), WidgetService.class));} catch (Exception e) {e.getStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// MODE_MULTI_PROCESS is used throughout to reach the "voice" preferences.
		prefs = getSharedPreferences("voice", MODE_MULTI_PROCESS);

		try {
			// If the intent is null, this throws and the exception is swallowed, so the flag keeps
			// its value from the previous command.
			pauseRequested = intent.getBooleanExtra("pause",false);
		}catch(Exception e){e.getStackTrace();}
		
		try {
			resumeRequested = intent.getBooleanExtra("resume",false);
		}catch(Exception e){e.getStackTrace();}

		try{
			// mkdirs runs only when the directory is missing, so "Success" is printed only the
			// first time the directory is created.
			File dir = new File(prefs.getString("save_dir", "test"));
			boolean success = false;
			if (!dir.exists()) {
				success = dir.mkdirs();
			}
			if (success) {
				System.out.println("Success");
			}
		}catch(Exception e){e.getStackTrace();}

		// "recording_pause_tyuu" is true only for a pause command. A resume or a fresh start sets
		// it false.
		if(pauseRequested){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("recording_pause_tyuu",true);
			editor.apply();

		}

		if(!pauseRequested){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("recording_pause_tyuu",false);
			editor.apply();

		}

		// Check that the microphone is free before recording
		new StartCheckTask(this).execute("Test");
		// START_NOT_STICKY stops the system from recreating the service after it is killed.
		return START_NOT_STICKY;
	}

	// Probes the microphone with a short test recording to detect another app using it
	public class StartCheckTask extends AsyncTask<String, Integer, String> {


		private RecordingService2 owner;		

		public StartCheckTask(RecordingService2 owner) {
			this.owner = owner;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Only a fresh start probes the microphone. Pause and resume clear the conflict state
			// and go straight to startRecording.
			if(pauseRequested==false&&resumeRequested==false){
			conflicted = false;
			SharedPreferences.Editor editor9 = prefs.edit();
			editor9.putBoolean("tyouhuku", false);
			editor9.apply();
			try {
				filePath = prefs.getString("save_dir", "test")+"/SourceCheck.3gp";
			}catch(Exception e){e.getStackTrace();}
			try {				
				// Any failure while configuring, preparing or starting the probe counts as a
				// conflict and sets "tyouhuku" to true.
				testRecorder = new MediaRecorder();
				testRecorder.setOutputFile(filePath);
				testRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				testRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				testRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				testRecorder.prepare();
				testRecorder.start();					
			} catch (Exception e) {
				conflicted =true;
				try {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("tyouhuku", true);
					editor.apply();
				} catch (Exception ee) {ee.getStackTrace();}					
				e.getStackTrace();
			}		

			// The probe is released before the real recorder starts. If start failed, stop throws
			// and is ignored, and the release below still runs.
			try{
				testRecorder.stop();
				testRecorder.reset();
			} catch (Exception e) {e.getStackTrace();}						
			try{ testRecorder.release(); } catch (Exception e) {e.getStackTrace();}

			}else{
				conflicted = false;
				SharedPreferences.Editor editor9 = prefs.edit();
				editor9.putBoolean("tyouhuku", false);
				editor9.apply();				
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if(conflicted) {
				conflictStop();
			}
			if (!conflicted)
			{startRecording();
			}			
		}
	}



	/**
	 * Marks the conflict, shows KyougouDialogActivity, and notifies the client. If the floating
	 * button service is running, it also switches that button to its stopped icon. stopSelf then
	 * leads to onDestroy, which skips saving because conflicted is true.
	 */
	public void conflictStop() {
		conflicted = true;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tyouhuku", true);
		editor.apply();


		Intent intent = new Intent(getApplicationContext(), KyougouDialogActivity.class);

		// FLAG_ACTIVITY_NEW_TASK is required when a service, not an activity, starts an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);	
		if(callback != null) callback.onRecordingConflict();

		if(isFloatButtonServiceRunning()){
			try {	
				if(!floatServiceBound){	
					bindFloat();
				}
			}catch (Exception e) {e.getStackTrace();	}	
		}		

		stopSelf();
	}

	/**
	 * Matches running services by fully qualified class name. Any exception counts as not running.
	 */
	private boolean isNotifiServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.voicerecorderpro.NotifiService".equals(service.service.getClassName())) {
					return true;
				}
			}
		}catch(Exception e){e.getStackTrace();}

		return false;
	}


	private boolean isFloatButtonServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.voicerecorderpro.FloatButtonService".equals(service.service.getClassName())) {
					return true;
				}
			}
		}catch(Exception e){e.getStackTrace();}

		return false;
	}


	/**
	 * "record_stereo" chooses the mono or stereo channel mask. "record_source" values 1 to 6 map
	 * to MIC, VOICE_CALL, VOICE_DOWNLINK, VOICE_UPLINK, VOICE_COMMUNICATION and VOICE_RECOGNITION.
	 * Any other value falls back to MIC, and the default 1 is MIC. Every branch uses 16-bit PCM at
	 * sampleRate.
	 */
	private omrecorder.AudioSource createRecordConfig(){
		if(!prefs.getBoolean("record_stereo", false)){
			if(prefs.getInt("record_source",1)==1){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.MIC,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_MONO,
						sampleRate
						);}

			if(prefs.getInt("record_source",1)==2){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_CALL,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_MONO,
						sampleRate
						);}	

			if(prefs.getInt("record_source",1)==3){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_DOWNLINK,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_MONO,
						sampleRate
						);}	

			if(prefs.getInt("record_source",1)==4){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_UPLINK,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_MONO,
						sampleRate
						);}	

			if(prefs.getInt("record_source",1)==5){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_COMMUNICATION,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_MONO,
						sampleRate
						);}												

			if(prefs.getInt("record_source",1)==6){										
				return  new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_RECOGNITION,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_MONO,
						sampleRate
						);}
			else {
				return  new omrecorder.AudioSource.Smart(
						AudioSource.MIC,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_MONO,
						sampleRate
						);}			
		}else{
			if(prefs.getInt("record_source",1)==1){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.MIC,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_STEREO,
						sampleRate
						);}
			if(prefs.getInt("record_source",1)==2){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_CALL,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_STEREO,
						sampleRate
						);}
			if(prefs.getInt("record_source",1)==3){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_DOWNLINK,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_STEREO,
						sampleRate
						);}
			if(prefs.getInt("record_source",1)==4){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_UPLINK,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_STEREO,
						sampleRate
						);}			  

			if(prefs.getInt("record_source",1)==5){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_COMMUNICATION,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_STEREO,
						sampleRate
						);}

			if(prefs.getInt("record_source",1)==6){										
				return new omrecorder.AudioSource.Smart(
						AudioSource.VOICE_RECOGNITION,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_STEREO,
						sampleRate
						);}
			else{
				return new omrecorder.AudioSource.Smart(
						AudioSource.MIC,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioFormat.CHANNEL_IN_STEREO,
						sampleRate
						);}
		}
	}

	/**
	 * Builds the WAV recorder that writes to saveFile(), with a listener that receives each pulled
	 * chunk. Recording begins only when startRecording calls recorder.startRecording().
	 */
	private void startRecorder() {

		recorder=omrecorder.OmRecorder.wav(
				new omrecorder.PullTransport.Default(
						createRecordConfig(),
						new omrecorder.PullTransport.OnAudioChunkPulledListener() {
							@Override
							public void onAudioChunkPulled(omrecorder.AudioChunk frame) {
								currentLevel = (int) frame.maxAmplitude();
								try {                            
									if(!conflicted) {
										// Levels reach the client only without a conflict, while
										// "app_foreground" is true (its default), and while not
										// paused.
										if(prefs.getBoolean("app_foreground", true)) {
											if(callback != null)
												if(pauseRequested==false){
													callback.onLevelChanged((int) frame.maxAmplitude());
												}
										}
									}
								} catch (Exception e) {
									e.getStackTrace();
								}
							}                
						}), saveFile());
	}

	/**
	 * Opens the file through a MediaPlayer to read its length in milliseconds. Any failure returns
	 * 0.
	 */
	public static int getDuration(File file)     
	{
		int durationMillis=0;
		try{
			MediaPlayer mp = new MediaPlayer();
			FileInputStream fis = new FileInputStream(file);
			mp.setDataSource(fis.getFD());
			mp.prepare();
			durationMillis=mp.getDuration();
			mp.release();
			fis.close();
		}
		catch (Exception e) {e.getStackTrace();}
		return durationMillis;       
	}   

	/**
	 * Ticks start at once and repeat every 500 ms, each posting its work to handler. Paused time
	 * is left out of the count. For example, 69,500 ms after start with 4,000 ms paused gives 65
	 * s, shown as "00:01:05".
	 */
	public void startTimer() {
		try {
			handler = new Handler();
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					handler.post(new Runnable() {
						@Override
						public void run() {
							try {

								totalElapsedSeconds = ((System.currentTimeMillis() - startTime)-totalPausedMillis) / 1000;
								elapsedSeconds = (int) totalElapsedSeconds;


								if(elapsedSeconds<60){
									if(elapsedSeconds<10){
										recordingTimeText = "00:00:0"+elapsedSeconds;
									}		

									if(elapsedSeconds>=10){
										recordingTimeText = "00:00:"+elapsedSeconds;
									}
								}
								else if(elapsedSeconds>=60&&elapsedSeconds<3600){
									timerMinutes=elapsedSeconds/60;
									timerSeconds=elapsedSeconds%60;
									if(timerMinutes<10&&timerSeconds<10){
										recordingTimeText = "00:0"+timerMinutes+":0"+timerSeconds;
									}			
									if(timerMinutes<10&&timerSeconds>=10){
										recordingTimeText = "00:0"+timerMinutes+":"+timerSeconds;
									}			
									if(timerMinutes>=10&&timerSeconds<10){
										recordingTimeText = "00:"+timerMinutes+":0"+timerSeconds;
									}			
									if(timerMinutes>=10&&timerSeconds>=10){
										recordingTimeText = "00:"+timerMinutes+":"+timerSeconds;
									}			

								}
								else if(elapsedSeconds>=3600){
									timerHours=elapsedSeconds/3600;
									timerMinutes=elapsedSeconds%3600/60;
									timerSeconds = elapsedSeconds%3600%60;
									if(timerHours<10){
										if(timerMinutes<10&&timerSeconds<10){
											recordingTimeText = "0"+timerHours+":0"+timerMinutes+":0"+timerSeconds;
										}			
										if(timerMinutes<10&&timerSeconds>=10){
											recordingTimeText = "0"+timerHours+":0"+timerMinutes+":"+timerSeconds;
										}			
										if(timerMinutes>=10&&timerSeconds<10){
											recordingTimeText = "0"+timerHours+":"+timerMinutes+":0"+timerSeconds;
										}			
										if(timerMinutes>=10&&timerSeconds>=10){
											recordingTimeText = "0"+timerHours+":"+timerMinutes+":"+timerSeconds;
										}
									}

									else if(timerHours>=10){
										if(timerMinutes<10&&timerSeconds<10){
											recordingTimeText = timerHours+":0"+timerMinutes+":0"+timerSeconds;
										}			
										if(timerMinutes<10&&timerSeconds>=10){
											recordingTimeText = timerHours+":0"+timerMinutes+":"+timerSeconds;
										}			
										if(timerMinutes>=10&&timerSeconds<10){
											recordingTimeText = timerHours+":"+timerMinutes+":0"+timerSeconds;
										}			
										if(timerMinutes>=10&&timerSeconds>=10){
											recordingTimeText = timerHours+":"+timerMinutes+":"+timerSeconds;	
										}						
									}
								}		

							}catch (Exception ex) {recordingTimeText = "00:00:00";ex.getStackTrace();}

							// Stored in the shared preferences so other components reading "voice"
							// see the running time.
							try{
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("recording_count", recordingTimeText);
								editor.apply();
							} catch (Exception ex) {ex.getStackTrace();}	

							// The time reaches the client only while "app_foreground" is true.
							if (prefs.getBoolean("app_foreground", true))
								if (callback != null) callback.onTimeChanged(recordingTimeText);

						}
					});
				}
			}, 0, 500);
		} catch (Exception e) { e.getStackTrace(); }
	}

	/**
	 * Binding through the application context matches the unbind in unbindFloat.
	 */
	void bindFloat() {
		getApplicationContext().bindService(new Intent(this, FloatButtonService.class), floatConnection, Context.BIND_AUTO_CREATE);
		floatServiceBound = true;
	}

	void unbindFloat() {
		if (floatServiceBound) {
			getApplicationContext().unbindService(floatConnection);
			floatServiceBound = false;
		}
	}

	/**
	 * One of three paths runs, chosen by the flags: pause, resume, or a fresh start. Pause and
	 * resume rely on the static recorder and timing fields left by an earlier fresh start.
	 */
	public void startRecording(){		
		if(pauseRequested){

			// Example: a pause at 10,000 ms and a resume at 13,500 ms add 3,500 to
			// totalPausedMillis.
			pauseStart=System.currentTimeMillis();

			try {recorder.pauseRecording();}catch(Exception e){e.getStackTrace();}
			
			try{
				if (timer != null) {
					timer.cancel();
					timer = null;
				}		
			}catch (Exception e) {e.getStackTrace();}						
		}

		if(resumeRequested){

			totalPausedMillis=(System.currentTimeMillis()-pauseStart)+totalPausedMillis;

			try {recorder.resumeRecording();}catch(Exception e){e.getStackTrace();}

			startTimer();
		}

		// A fresh start clears the static timing left by any earlier session.
		if(pauseRequested==false&&resumeRequested==false){
			startTime = 0;
			totalElapsedSeconds = 0;			
			pauseStart=0;
			totalPausedMillis=0;

			// Maps values 1 to 5 to 44100, 32000, 22050, 16000 and 11025 Hz. The default 3 gives
			// 22050 Hz with the label "22 kHz".
			if(prefs.getInt("sample_rate", 3)==1){
				sampleRate = 44100;
				sampleRateText = "44 kHz";
			}


			if(prefs.getInt("sample_rate", 3)==2){
				sampleRate = 32000;
				sampleRateText = "32 kHz";
			}

			if(prefs.getInt("sample_rate", 3)==3){
				sampleRate = 22050;
				sampleRateText = "22 kHz";
			}

			if(prefs.getInt("sample_rate", 3)==4){
				sampleRate = 16000;
				sampleRateText = "16 kHz";
			}

			if(prefs.getInt("sample_rate", 3)==5){
				sampleRate = 11025;
				sampleRateText = "11 kHz";
			}

			startTimestamp = System.currentTimeMillis();		
			dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd");
			dateText = dateFormat.format(new Date(System.currentTimeMillis()));
			monthDayFormat = new SimpleDateFormat("MMM dd , yyy");
			monthDayText = monthDayFormat.format(new Date(System.currentTimeMillis()));
			timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			timestampText = timestampFormat.format(new Date(System.currentTimeMillis()));
			timeFormat = new SimpleDateFormat("HH':'mm");
			timeText = timeFormat.format(new Date(System.currentTimeMillis()));
			dateCompactFormat = new SimpleDateFormat("yyyyMMdd");
			dateCompactText = dateCompactFormat.format(new Date(System.currentTimeMillis()));
			// baseName and fileName share the pattern Rec_yyyyMMdd_HHmmss, and fileName adds
			// ".wav".
			baseNameFormat = new SimpleDateFormat("'Rec'_yyyyMMdd_HHmmss");
			baseName = baseNameFormat.format(new Date(System.currentTimeMillis()));
			fileNameFormat = new SimpleDateFormat("'Rec'_yyyyMMdd_HHmmss'.wav'");
			fileName = fileNameFormat.format(new Date(System.currentTimeMillis()));

			format ="wav";

			try {
				// Matches the File built by saveFile, so onDestroy measures the same file the
				// recorder writes.
				filePath = prefs.getString("save_dir", "test")+"/"+fileName;
			}catch(Exception e){e.getStackTrace();}

			// A recorder that cannot be made or started ends the command as a microphone conflict
			// does: nothing is saved, and neither the timer nor the notification starts.
			try {
				startRecorder();
			}catch(Exception e){e.getStackTrace(); conflictStop(); return;}

			// recordingStarted is set only if start succeeds, so onDestroy calls
			// recorder.stopRecording() only for a recorder that started.
			try {recorder.startRecording();	
			recordingStarted=true;
			}catch(Exception e){e.getStackTrace(); conflictStop(); return;}


			elapsedSeconds = 1;
			timerSeconds = 0;
			timerMinutes = 0;
			timerHours = 0;

			// Set after the recorder has started, so time spent preparing is not counted. The
			// first tick, with no delay, replaces elapsedSeconds right away.
			startTime = System.currentTimeMillis();
			totalElapsedSeconds=0;

			startTimer();


			// With "statusbar_control" off, NotifiService is started only if it is not already
			// running. With it on, NotifiService is started on every fresh start with "recording"
			// set to true.
			if(prefs.getBoolean("statusbar_control", false)==false){
				if(!isNotifiServiceRunning()){

					try {startService(new Intent(getApplicationContext(), NotifiService.class));} catch (Exception e) {e.getStackTrace();
					}					
				}
			}
			if(prefs.getBoolean("statusbar_control", false)==true){
				try {

					Intent NotifiIntent = new Intent(getApplicationContext(), NotifiService.class);

					NotifiIntent.putExtra("recording",true);

					NotifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startService(NotifiIntent);

				} catch (Exception e) {
					e.getStackTrace();
				}				
			}
		}
	}
}
