package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;
import java.io.File;
import java.util.ArrayList;

/**
 * Fragment that receives callbacks from the recording and floating-button services. Its static
 * fields carry the selected recording's state to the static nested dialogs below.
 */
public class RecordingFragment
  extends Fragment
  implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener
{
  DatabaseHelper databaseHelper;
  private FloatButtonService floatService;
  ImageView recordIcon;
  MaterialRippleLayout rippleLayout;
  private SharedPreferences prefs = null;
  
  static SQLiteDatabase database;
  static LinearLayout bgRow1;
  
  boolean hasChanges = false;
  
  /**
   * data3 value that identifies the selected recording. The memo and delete dialogs match rows on
   * it, so it must be set before either dialog is shown.
   */
  static String fileKey;
  static String pendingName;
  static String memoText;
  /**
   * File path that DeleteDialog removes from storage. It is kept apart from fileKey, which selects
   * the database row.
   */
  static String basePath;
  static String bitrate;
  
  static boolean recordingActive;
  
  /**
   * Replaced with a new list on each delete-all run. onPostExecute reads it afterwards on the UI
   * thread.
   */
  static ArrayList<String> fileNames;
  
  static double bytesPerMinute;
  
  @SuppressLint({"ValidFragment"})
  public static class PlaybackDialog
    extends DialogFragment
  {
    private SharedPreferences prefs;
    ImageView playButton;
    ImageView pauseButton;
    ImageView loopIcon;
    ImageView favoriteIcon;
    ImageView deleteIcon;
    ImageView memoIcon;
    SeekBar progressBar;
    TextView durationText;
    TextView positionText;
    TextView dateText;
    TextView nameView;
    TextView titleText;
    TextView formatView;
    TextView totalTimeView;
    TextView channelView;
    TextView pathView;
    TextView infoText;
    TextView durationLabel;
    TextView bitrateView;
    TextView nameText;
    LinearLayout bottomLayout;
    LinearLayout controlsLayout;
    RelativeLayout playerLayout;
    MaterialRippleLayout playRipple;
    MaterialRippleLayout pauseRipple;
    MaterialRippleLayout prevRipple;
    MaterialRippleLayout nextRipple;
    MaterialRippleLayout loopRipple;
    Handler handler;
    SeekBar seekBar;
    AudioManager audioManager;
    boolean isPlaying2 = false;
    int playbackPosition = 0;
    int currentProgress = 0;
    boolean isLooping = false;
    boolean isPlaying = false;
    int currentIndex = 0;
    int elapsedHours = 0;
    int elapsedMinutes = 0;
    int elapsedSecondsPart = 0;
    String currentPath = null;
    int errorCode = 0;
    boolean isEnabled = true;
    private MediaPlayer mediaPlayer;
  }
  
  /**
   * Edits the memo (column data14) of the row whose data3 equals fileKey.
   */
  @SuppressLint({"ValidFragment"})
  public static class MemoDialog
    extends DialogFragment
  {
    TextView titleText;
    TextView saveButton;
    TextView cancelButton;
    EditText memoEdit;
    private SharedPreferences prefs;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      // Mode 4 is Context.MODE_MULTI_PROCESS.
      this.prefs = getActivity().getSharedPreferences("voice", 4);
      Dialog dialog = new Dialog(getActivity());
      // requestFeature must come before setContentView, or the window throws.
      dialog.getWindow().requestFeature(1);
      dialog.getWindow().setFlags(1024, 256);
      dialog.setContentView(R.layout.dialog_memo);
      // Transparent window background, so only the layout's own drawing shows.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      
      this.titleText = ((TextView)dialog.findViewById(R.id.text1));
      this.cancelButton = ((TextView)dialog.findViewById(R.id.dialog_button1));
      this.saveButton = ((TextView)dialog.findViewById(R.id.dialog_button2));
      this.memoEdit = ((EditText)dialog.findViewById(R.id.edit_memo));
      
      this.titleText.setText(RecordingFragment.bitrate);
      try
      {
        RecordingFragment.database = new DatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();
        // Columns are read by name through getColumnIndex, so their order here does not matter. A
        // name that is read must still be listed here, or its index is -1.
        Cursor c = RecordingFragment.database.query("mytable", new String[] { "_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15", "data16" }, null, null, null, null, "_id DESC");
        // With _id DESC ordering, the last row has the smallest _id. Stepping back with
        // moveToPrevious walks toward newer rows, so the oldest matching row wins.
        if(c.moveToLast())
        {
          for(int i = 0; i < c.getCount(); i++)
          {
            String fn = c.getString(c.getColumnIndex("data3"));
            if(fn.equals(RecordingFragment.fileKey))
            {
              String mm = c.getString(c.getColumnIndex("data14"));
              // the placeholder value stands for an empty memo
              if(!mm.equals("??????????"))
              {
                this.memoEdit.setText(mm);
                this.memoEdit.setSelection(mm.length());
              }
              // Only the first match is used. If no row matches, the memo field stays blank.
              break;
            }
            c.moveToPrevious();
          }
        }
        c.close();
        RecordingFragment.database.close();
      }
      catch (Exception e)
      {
        e.getStackTrace();
      }
      
      this.cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          RecordingFragment.MemoDialog.this.A();
        }
      });
      this.saveButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          try
          {
            // An empty memo is stored as the same placeholder that the load step skips. Reopening
            // the dialog then shows a blank field, not the placeholder.
            if((RecordingFragment.MemoDialog.this.memoEdit.getText().toString() == null) || (RecordingFragment.MemoDialog.this.memoEdit.getText().toString().equals(""))) {
              RecordingFragment.memoText = "??????????";
            } else {
              RecordingFragment.memoText = RecordingFragment.MemoDialog.this.memoEdit.getText().toString();
            }
            RecordingFragment.database = new DatabaseHelper(RecordingFragment.MemoDialog.this.getActivity().getApplicationContext()).getWritableDatabase();
            String files = RecordingFragment.fileKey;
            // Updates every row sharing this data3 value, not just the one shown.
            String sql = "update mytable set data14=? where(data3=?);";
            RecordingFragment.database.execSQL(sql, new Object[] { RecordingFragment.memoText, files });
            RecordingFragment.database.close();
            // Called only after the update is written and the database closed.
            RecordingFragment.renameItem();
            RecordingFragment.MemoDialog.this.A();
          }
          catch (Exception e)
          {
            e.getStackTrace();
          }
        }
      });
      return dialog;
    }
  }
  
  /**
   * Deletes the row for fileKey and the file at basePath.
   */
  @SuppressLint({"ValidFragment"})
  public static class DeleteDialog
    extends DialogFragment
  {
    TextView confirmButton;
    TextView cancelButton;
    private SharedPreferences prefs;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      this.prefs = getActivity().getSharedPreferences("voice", 4);
      Dialog dialog = new Dialog(getActivity());
      dialog.getWindow().requestFeature(1);
      dialog.getWindow().setFlags(1024, 256);
      dialog.setContentView(R.layout.dialog_delete);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      
      this.confirmButton = ((TextView)dialog.findViewById(R.id.dialog_button1));
      this.cancelButton = ((TextView)dialog.findViewById(R.id.dialog_button2));
      
      // dialog_button1 only calls A(). The delete is wired to dialog_button2 below.
      this.confirmButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          RecordingFragment.DeleteDialog.this.A();
        }
      });
      this.cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          try
          {
            RecordingFragment.database = new DatabaseHelper(RecordingFragment.DeleteDialog.this.getActivity().getApplicationContext()).getWritableDatabase();
            String sql = "delete from mytable where(data3=?);";
            RecordingFragment.database.execSQL(sql, new Object[] { RecordingFragment.fileKey });
            RecordingFragment.database.close();
            RecordingFragment.removeItemByName();
            // The inner try lets a file error still reach A(). By this point the row is already
            // gone.
            try
            {
              new File(RecordingFragment.basePath).delete();
            }
            catch (Exception e)
            {
              e.getStackTrace();
            }
            RecordingFragment.DeleteDialog.this.A();
          }
          catch (Exception e)
          {
            e.getStackTrace();
          }
        }
      });
      return dialog;
    }
  }
  
  /**
   * Removes every row whose data12 is 0, along with its file, in the background.
   */
  @SuppressLint({"ValidFragment"})
  public static class DeleteAllDialog
    extends DialogFragment
  {
    TextView confirmButton;
    TextView cancelButton;
    private SharedPreferences prefs;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      this.prefs = getActivity().getSharedPreferences("voice", 4);
      Dialog dialog = new Dialog(getActivity());
      dialog.getWindow().requestFeature(1);
      dialog.getWindow().setFlags(1024, 256);
      dialog.setContentView(R.layout.dialog_all_delete);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      
      this.confirmButton = ((TextView)dialog.findViewById(R.id.dialog_button1));
      this.cancelButton = ((TextView)dialog.findViewById(R.id.dialog_button2));
      
      this.confirmButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          RecordingFragment.DeleteAllDialog.this.A();
        }
      });
      // As in DeleteDialog, dialog_button2 starts the deletion and dialog_button1 only calls A().
      this.cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The "Test" argument is not read by doInBackground.
          RecordingFragment.DeleteAllDialog.DeleteAllTask ttask = new RecordingFragment.DeleteAllDialog.DeleteAllTask(RecordingFragment.DeleteAllDialog.this);
          ttask.execute(new String[] { "Test" });
          // Runs right after execute, while the task is still working off the UI thread.
          RecordingFragment.DeleteAllDialog.this.A();
        }
      });
      return dialog;
    }
    
    public class DeleteAllTask
      extends AsyncTask<String, Integer, String>
    {
      private RecordingFragment.DeleteAllDialog owner;
      
      public DeleteAllTask(RecordingFragment.DeleteAllDialog paramDeleteAllDialog)
      {
        this.owner = paramDeleteAllDialog;
      }
      
      @Override
      protected void onPreExecute() {}
      
      @Override
      protected String doInBackground(String... agg)
      {
        try
        {
          DatabaseHelper databaseHelper = new DatabaseHelper(RecordingFragment.DeleteAllDialog.this.getActivity().getApplicationContext());
          RecordingFragment.database = databaseHelper.getWritableDatabase();
          RecordingFragment.fileNames = new ArrayList();
          Cursor c = RecordingFragment.database.query("mytable", new String[] { "_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15", "data16" }, null, null, null, null, "_id DESC");
          if (c.moveToFirst())
          {
            int i = 0;
            String files = "";
            String uri = "";
            int n = 0;
            while (i < c.getCount())
            {
              files = c.getString(c.getColumnIndex("data3"));
              n = c.getInt(c.getColumnIndex("data12"));
              uri = c.getString(c.getColumnIndex("data7"));
              // only records whose data12 flag is 0 are removed
              if (n == 0)
              {
                // Names are collected first. The rows are deleted only after the cursor is closed,
                // so the scan never runs over a changing table.
                RecordingFragment.fileNames.add(files);
                try
                {
                  // The file path comes from data7. It is deleted even if the later row delete
                  // fails.
                  File d = new File(uri);
                  d.delete();
                }
                catch (Exception e)
                {
                  e.getStackTrace();
                }
              }
              c.moveToNext();
              i++;
            }
          }
          c.close();
          RecordingFragment.database.close();
          // An empty table or no matching rows leaves the list empty, so nothing is deleted.
          if (RecordingFragment.fileNames.size() > 0) {
            for (int i = 0; i < RecordingFragment.fileNames.size(); i++)
            {
              // Each row delete opens and closes its own database handle.
              RecordingFragment.database = databaseHelper.getWritableDatabase();
              String sql = "delete from mytable where(data3=?);";
              RecordingFragment.database.execSQL(sql, new Object[] { (String)RecordingFragment.fileNames.get(i) });
              RecordingFragment.database.close();
            }
          }
        }
        catch (Exception e)
        {
          e.getStackTrace();
        }
        return "";
      }
      
      @Override
      protected void onPostExecute(String agg)
      {
        try
        {
          // The list is only refreshed when at least one row was removed.
          if (RecordingFragment.fileNames.size() > 0) {
            RecordingFragment.removeSelectedItems();
          }
        }
        catch (Exception e)
        {
          e.getStackTrace();
        }
      }
    }
  }
}
