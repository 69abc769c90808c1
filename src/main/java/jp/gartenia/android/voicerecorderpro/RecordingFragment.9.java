package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.d_2;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener {

	/**
	 * These static fields are filled from the tapped row just before the playback dialog is shown.
	 * Being static, they hold the last selection across fragment instances.
	 */
	static String selectedGroup;
	static String filePath;
	static String date;
	static String channelText;
	static String durationText;
	static String fileKey;
	static String bitrate;
	static String extensionText;
	static String directoryPath;
	static String currentPath;
	static String createdTime;
	static String basePath;
	static int favoriteFlag;
	static boolean hasMemo;
	static Dialog progressDialog;
	static Timer recordTimer;
	static String appVersion;

	/**
	 * Static and replaced on every load, so it always refers to the adapter built by the most
	 * recent LoadRecordingsTask.
	 */
	private static RecordingAdapter recordingAdapter;
	//List アイテムを管理する ArrayAdapter

	static LinearLayout emptyView;
	static long lastTick;
	static SQLiteDatabase database;
	private static boolean recordingActive2;
	static String statusMessage;
	static FloatingActionButton recordFab;
	static boolean animating = false;
	static TextView statusText;

	static LinearLayout  bgRow1;
	static LinearLayout  bgRow2;
	static LinearLayout  bgRow3;
	static LinearLayout  bgRow4;
	static LinearLayout  bgRow5;
	static LinearLayout  bgRow6;
	static LinearLayout  bgRow7;
	static LinearLayout  bgRow8;

	static TextView timerText;
	static TextView infoText;
	static boolean paused;
	static double bytesPerMinute;
	static double channelFactor;
	static double bitrateFactor;
	static FloatingActionButton pauseFab;

	ProgressBarCircularIndeterminate loadingSpinner;
	TextView loadingText;
	DatabaseHelper databaseHelper;
	ImageView recordIcon;
	private RecordingService2 recordingService;
	MaterialRippleLayout recordRipple;
	MaterialRippleLayout startRipple;
	private int pagePosition;
	List<RecordingItem> itemList = null;
	// Sticky 形式でアイテムをリスト表示するためのListView
	StickyListHeadersListView listView = null;
	boolean hasChanges = false;
	boolean itemClickBusy = false;

	@SuppressLint("ValidFragment")
	public static class ConfirmDialogFragment extends d_2 {

		private SharedPreferences prefs;
		TextView closeButton;

		@Override
		public Dialog E(Bundle savedInstanceState) {

			// MODE_MULTI_PROCESS makes the preferences reload if another process has written the
			// file since they were last read.
			prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

			Dialog dlg = new Dialog(getActivity());
			// requestFeature must run before setContentView, or the framework throws because
			// content has already been added.
			dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			dlg.setContentView(R.layout.dialog_recording_tyuu_tyuui21);
			dlg.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			closeButton = (TextView) dlg.findViewById(R.id.dialog_button2);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialogFragment.this.A();
				}
			});
			return dlg;
		}
	}

	@SuppressLint("ValidFragment")
	public static class MicCheckFragment extends d_2 {

		MediaRecorder recorder;
		ProgressBarCircularIndeterminate loadingSpinner;
		TextView checkLabel;
		private SharedPreferences prefs;
		MaterialRippleLayout pauseRipple;
		MaterialRippleLayout shareRipple;
		MaterialRippleLayout playRipple;
		MaterialRippleLayout deleteRipple;
		MaterialRippleLayout favoriteRipple;
		MaterialRippleLayout infoRipple;
		String outputPath = null;
		boolean isPaused = true;
		boolean isStopped = true;
		boolean isPlaying = true;
		boolean camcorderAvailable = true;
		boolean isShared = true;
		boolean isSaved = true;

		/**
		 * Runs three probes in a fixed chain: uplink, then voice communication, then voice
		 * recognition. Each probe clears its own flag if the source cannot be prepared and
		 * started. Without a "save_dir" value, the probe file path is relative, starting with
		 * "test".
		 */
		public void checkMicSource() {
			// Probe the uplink source; a failure marks it unavailable
			try {
				outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
				recorder = new MediaRecorder();
				recorder.setOutputFile(outputPath);
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.prepare();
				recorder.start();
			} catch (final Exception ignored) {
				camcorderAvailable = false;
				ignored.getStackTrace();
			}
			// When the probe above failed, stop throws on an unstarted recorder. The exception is
			// swallowed so the chain still reaches the next probe.
			try {
				recorder.stop();
				recorder.reset();
			} catch (Exception e) {
				e.getStackTrace();
			}
			checkVoiceCallSource();
		}

		public void checkVoiceCallSource() {
			// Probe the voice communication source
			try {
				outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
				recorder = new MediaRecorder();
				recorder.setOutputFile(outputPath);
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.prepare();
				recorder.start();
			} catch (final Exception ignored) {
				isShared = false;
				ignored.getStackTrace();
			}
			try {
				recorder.stop();
				recorder.reset();
			} catch (Exception e) {
				e.getStackTrace();
			}
			checkVoiceRecognitionSource();
		}

		public void checkVoiceRecognitionSource() {
			// Probe the voice recognition source
			try {
				outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
				recorder = new MediaRecorder();
				recorder.setOutputFile(outputPath);
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.prepare();
				recorder.start();
			} catch (final Exception ignored) {
				isSaved = false;
				ignored.getStackTrace();
			}
			try {
				recorder.stop();
				recorder.reset();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		public class MicCheckTask extends AsyncTask<String, Integer, String> {

			private MicCheckFragment fragment2;

			public MicCheckTask(MicCheckFragment fragment) {
				fragment2 = fragment;
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... args) {
				MicCheckFragment.this.M();
				return "";
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(String result) {

				// Each row is first hidden when its flag is false and then shown when it is true,
				// so its final visibility depends only on its own flag. All flags start true, and
				// only the three probes above can clear theirs.
				loadingSpinner.setVisibility(View.GONE);
				checkLabel.setVisibility(View.GONE);
				if(!isPaused)pauseRipple.setVisibility(View.GONE);
				if(!isStopped)shareRipple.setVisibility(View.GONE);
				if(!isPlaying)playRipple.setVisibility(View.GONE);
				if(!camcorderAvailable)deleteRipple.setVisibility(View.GONE);
				if(!isShared)favoriteRipple.setVisibility(View.GONE);
				if(!isSaved)infoRipple.setVisibility(View.GONE);
				if(isPaused)pauseRipple.setVisibility(View.VISIBLE);
				if(isStopped)shareRipple.setVisibility(View.VISIBLE);
				if(isPlaying)playRipple.setVisibility(View.VISIBLE);
				if(camcorderAvailable)deleteRipple.setVisibility(View.VISIBLE);
				if(isShared)favoriteRipple.setVisibility(View.VISIBLE);
				if(isSaved)infoRipple.setVisibility(View.VISIBLE);
				try {
					// Removes the shared probe file. If no probe ever set outputPath, new
					// File(null) throws, and the catch absorbs it.
					new File(outputPath).delete();
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
	}

	/**
	 * {@link StickyListHeadersListView} を使うためのAdapter
	 * {@link List} で、{@link RecordingItem} の List を受け取る
	 */
	public class RecordingAdapter extends ArrayAdapter<RecordingItem> implements StickyListHeadersAdapter {

		long lastId = 0L;
		private SharedPreferences prefs = null;
		LayoutInflater inflater = null;
		Context context;

		public RecordingAdapter(Context _context, List<RecordingItem> _recordingList) {
			super(_context, 0, _recordingList);
			context = _context;
			prefs = _context.getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

			try {
				inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		/**
		 * Returns the row's headerId string, which getHeaderId parses as an integer.
		 */
		public String getRecordingId(int position) {
			final RecordingItem item = (RecordingItem) getItem(position);
			return item.headerId;
		}

		public String getHeaderText(int position) {
			final RecordingItem item = (RecordingItem) getItem(position);
			return item.header;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			try {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.sticky_header_row, null);
					holder = new HeaderViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (HeaderViewHolder) convertView.getTag();
				}
				holder.headerText.setText(getHeaderText(position));
			} catch (Exception e) {
				e.getStackTrace();
			}
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Rows with equal parsed ids share one sticky header. A headerId that is not an
			// integer throws NumberFormatException here. lastId keeps the id from the most recent
			// call.
			return lastId = Integer.parseInt(getRecordingId(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			ItemViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_layout2, container, false);
				holder = new ItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			final RecordingItem item = (RecordingItem) getItem(position);

			// Each holder view shows the item field bound here, whatever its field name suggests.
			// For example, dateText shows the bitrate.
			holder.titleText.setText(item.filePath);
			holder.subtitleText.setText(item.date);
			holder.dateText.setText(item.bitrate);
			// Only channelType values 0 and 1 set this text.
			if(item.channelType==0)holder.statusText.setText(getString(R.string.te110));
			if(item.channelType==1)holder.statusText.setText(getString(R.string.te111));
			holder.sizeText.setText(item.extension);
			// A memo equal to this fixed placeholder string counts as no memo: the text is blanked
			// and the icon hidden but still keeps its space.
			if(!item.memo.equals("??????????")){
				holder.memoText.setText(item.memo);
				holder.memoIcon.setVisibility(View.VISIBLE);
			}else {
				holder.memoText.setText("");
				holder.memoIcon.setVisibility(View.INVISIBLE);
			}

			if(item.lockFlag==0) holder.lockIcon.setVisibility(View.INVISIBLE);
			if(item.lockFlag==1) holder.lockIcon.setVisibility(View.VISIBLE);

			holder.formatText.setText(item.directoryPath);
			holder.lengthText.setText(item.currentPath);
			holder.favoriteText.setText(item.createdTime);
			holder.menuRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// While the "recording_tyuu" preference is true, taps open the confirm dialog
					// instead of playback.
					if(!prefs.getBoolean("recording_tyuu", false)){
						// Debounce: further taps are ignored until the flag is cleared 500 ms
						// later. Because the dialog opens at 200 ms, a double tap cannot open it
						// twice.
						if(itemClickBusy){return;}
						else itemClickBusy = true;
						selectedGroup = item.header;
						basePath = item.basePath;
						filePath = item.filePath;
						// channelText starts as the date and is replaced only for channelType 0 or
						// 1. Any other value leaves the date in it.
						channelText = date = item.date;
						if(item.channelType==0)channelText = getString(R.string.te110);
						if(item.channelType==1)channelText = getString(R.string.te111);
						if(!item.memo.equals("??????????")){
							durationText = item.memo;
							hasMemo = true;
						}else {
							durationText = "";
							hasMemo = false;
						}

						fileKey = item.fileKey;
						bitrate = item.bitrate;
						extensionText = item.extension;
						directoryPath = item.directoryPath;
						currentPath = item.currentPath;
						createdTime = item.createdTime;
						favoriteFlag = item.lockFlag;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								new PlaybackDialog().K(getActivity().r(), "dialog");
							}
						}, 200);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								itemClickBusy = false;
							}
						}, 500);
					}else {
						new ConfirmDialogFragment().K(getActivity().r(), "dialog");
					}
				}
			});

			return convertView;
		}

		public class ItemViewHolder {
			TextView titleText;
			TextView subtitleText;
			TextView statusText;
			TextView dateText;
			TextView sizeText;
			TextView formatText;
			TextView memoText;
			TextView lengthText;
			TextView favoriteText;
			ImageView lockIcon;
			ImageView memoIcon;
			MaterialRippleLayout menuRipple;

			public ItemViewHolder(View v) {
				titleText       = (TextView) v.findViewById(R.id.text1);
				subtitleText    = (TextView) v.findViewById(R.id.text2);
				statusText      = (TextView) v.findViewById(R.id.text3);
				lockIcon        = (ImageView) v.findViewById(R.id.hogo_img);
				memoIcon        = (ImageView) v.findViewById(R.id.memo_img);
				dateText        = (TextView) v.findViewById(R.id.text10);
				sizeText        = (TextView) v.findViewById(R.id.text11);
				formatText      = (TextView) v.findViewById(R.id.text13);
				memoText        = (TextView) v.findViewById(R.id.text9);
				lengthText      = (TextView) v.findViewById(R.id.text14);
				favoriteText    = (TextView) v.findViewById(R.id.text15);
				menuRipple      = (MaterialRippleLayout) v.findViewById(R.id.set);
			}
		}

		/**
		 * Header用 ViewHolder
		 */
		public class HeaderViewHolder {
			TextView headerText;

			public HeaderViewHolder(View v) {
				headerText = (TextView) v.findViewById(R.id.header_textview);
			}
		}
	}

	/**
	 * onPreExecute counts rows on the UI thread to decide whether to show the spinner.
	 * doInBackground builds the list and adapter, and onPostExecute attaches the adapter.
	 */
	public class LoadRecordingsTask extends AsyncTask<String, Integer, String> {

		private RecordingFragment fragment1;

		public LoadRecordingsTask(RecordingFragment fragment) {
			fragment1 = fragment;
		}

		@Override
		protected String doInBackground(String... args) {

			try {
				String locale = Locale.getDefault().toString();
				// Both "ja_JP" and "ja" count as Japanese. Other locales, including other ja_
				// variants, take the formatted-date path.
				if(locale.equals("ja_JP") || locale.equals("ja")){
					hasChanges = true;
				}else
					hasChanges = false;

				itemList  = new ArrayList<RecordingItem>();

				databaseHelper = new DatabaseHelper(getActivity().getApplicationContext());
				database = databaseHelper.getReadableDatabase();

				String[] columns = {"_id",
						"data1","data2","data3","data4",
						"data5","data6","data7","data8",
						"data9","data10","data11","data12","data13","data14","data15","data16"};

				// Highest _id first, which is the order the list is shown in.
				Cursor cu = database.query("mytable", columns, null, null, null, null, "_id DESC");

				if (cu.moveToFirst()) {
					String key;
					// The cursor is advanced manually once per row, so the loop must run exactly
					// getCount times.
					for (int i = 0; i < cu.getCount(); i++) {
						// In Japanese the header key is the stored data1 text. Otherwise it is
						// data11 read as epoch milliseconds and formatted with the default locale.
						// The header id itself always comes from the item, not from this key.
						if(hasChanges) key = cu.getString(cu.getColumnIndex("data1"));
						else key = new SimpleDateFormat("MMM dd , yyy").format(new Date(cu.getLong(cu.getColumnIndex("data11"))));
						String value_on03 = cu.getString(cu.getColumnIndex("data3"));
						String value_on04 = cu.getString(cu.getColumnIndex("data4"));
						String value_on05 = cu.getString(cu.getColumnIndex("data5"));
						String value_on06 = cu.getString(cu.getColumnIndex("data5"));
						String value_on07 = cu.getString(cu.getColumnIndex("data6"));
						String value_on08 = cu.getString(cu.getColumnIndex("data7"));
						String value_on09 = cu.getString(cu.getColumnIndex("data8"));
						String value_on10 = cu.getString(cu.getColumnIndex("data9"));
						String value_on11 = cu.getString(cu.getColumnIndex("data10"));
						int value_on12 = cu.getInt(cu.getColumnIndex("data12"));
						String value_on13 = cu.getString(cu.getColumnIndex("data13"));
						String value_on14 = cu.getString(cu.getColumnIndex("data14"));
						String value_on15 = cu.getString(cu.getColumnIndex("data15"));
						int value_on16 = cu.getInt(cu.getColumnIndex("data16"));
						itemList.add(new RecordingItem(key,value_on03,value_on04,value_on05
								,value_on06,value_on07,value_on08
								,value_on09,value_on10,value_on11,value_on12,value_on13,value_on14,value_on15,value_on16));
						cu.moveToNext();
					}
				}
				cu.close();
				database.close();
				// Built on the worker thread but attached only in onPostExecute. If the query
				// throws before this line, the adapter from the previous load stays in place, or
				// null on the first load.
				recordingAdapter = new RecordingAdapter(getActivity().getApplicationContext(), itemList);

			} catch (Exception e) {
				e.getStackTrace();
			}

			return "";
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {

			try {
				// lastTick was set in onPreExecute. The spinner is hidden only when it was shown,
				// that is, when the table had rows.
				if(lastTick!=0){
					loadingSpinner.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

			// Each UI step is caught separately, so a null adapter or view does not stop the steps
			// after it.
			try {
				if (recordingAdapter.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				listView.setAdapter(recordingAdapter);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			database = new DatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();
			// Counts the rows up front so an empty table never shows the loading spinner.
			lastTick = DatabaseUtils.queryNumEntries(database, "mytable");
			if(lastTick!=0){
				loadingSpinner.setVisibility(View.VISIBLE);
				loadingText.setVisibility(View.VISIBLE);
			}
			database.close();
		}
	}
}
