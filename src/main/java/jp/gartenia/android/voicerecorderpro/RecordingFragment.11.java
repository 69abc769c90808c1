package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.o;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.d_2;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The static fields below carry the selected recording into PlaybackDialog. They must be set
 * before that dialog is created, because it reads them only once, while building.
 */
public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener {
    static boolean isInLayout;
    static String selectedGroup;
    static String filePath;
    static String date;
    static String durationText;
    static String fileInfo;
    static String fileKey;
    static String bitrate;
    static String extensionText;
    static String directoryPath;
    static String lengthText;
    static String pathText;
    static String basePath;
    static int favoriteFlag;
    static boolean hasMemo;
    static Dialog progressDialog;
    static Timer elapsedTimer;
    static String channelText;
    private static RecordingAdapter recordingAdapter;
    static LinearLayout emptyView;
    static FloatingActionButton fabMain;
    static boolean buttonsEnabled = true;
    static ArrayList<String> fileNames;
    static long lastTick;
    static SQLiteDatabase database;
    static TextView titleText;
    static TextView channelSummary;
    static TextView statusText;
    static String startPath;
    static FloatingActionButton recordFab;
    static BigDecimal sizeDecimal;
    static boolean isNewList;
    static double freeSpaceValue;
    static TextView recordSourceText;
    static LinearLayout bgRow1;
    static LinearLayout bgRow2;
    static LinearLayout bgRow3;
    static LinearLayout bgRow4;
    static TextView rateLabel;
    static TextView channelLabel;
    static TextView hintText;
    static boolean hasStorage;
    static double bitrateFactor;
    static double channelFactor;
    static double bytesPerMinute;
    static FloatingActionButton stopFab;
    static FloatingActionButton pauseFab;
    private FloatButtonService floatService;
    private FloatButtonService floatCounterService;
    MaterialRippleLayout rippleRename;
    MaterialRippleLayout rippleOpen;
    MaterialRippleLayout rippleLayout;
    private boolean floatBound = false;
    private boolean counterBound = false;
    private SharedPreferences prefs = null;
    boolean hasChanges = false;

    @SuppressLint("ValidFragment")
    public static class PlaybackDialog extends d_2 {
        private SharedPreferences prefs;
        private MediaPlayer mediaPlayer;
        int playbackPosition;
        AudioManager audioManager;
        SeekBar seekBar;
        SeekBar seekBar2;
        Handler handler;
        ImageView pause, reverse, next, hogo_img, memo_img, img1;
        int currentProgress;
        RelativeLayout jyoubu_player;
        LinearLayout jyoubu_profile, dialog_zentai;
        boolean isLooping;
        boolean isPlaying2 = false;
        boolean isPlaying;
        TextView text1, text100, text200, text300, text9, text10, text11, text13, text14, text15, header_textview, saisei_position_text, saisei_position_text0;
        int currentIndex;
        int hours;
        int minutes;
        int seconds;
        String currentPath;
        MaterialRippleLayout ripple1;
        MaterialRippleLayout ripple2;
        MaterialRippleLayout ripple3;
        MaterialRippleLayout ripple5;
        MaterialRippleLayout ripple6;
        int gettis;
        boolean isEnabled = true;

        @Override
        public Dialog E(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            // Kept in the outer class's static field so the click handlers can cancel it. Each new
            // dialog replaces the previous reference.
            progressDialog = new Dialog(getActivity());
            progressDialog.getWindow().requestFeature(1);
            progressDialog.getWindow().setFlags(1024, 256);
            progressDialog.setContentView(R.layout.dialog_bottom);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            dialog_zentai = progressDialog.findViewById(R.id.dialog_zentai);
            jyoubu_player = progressDialog.findViewById(R.id.jyoubu_player);
            jyoubu_profile = progressDialog.findViewById(R.id.jyoubu_profile);
            header_textview = progressDialog.findViewById(R.id.header_textview);
            text100 = progressDialog.findViewById(R.id.text100);
            text200 = progressDialog.findViewById(R.id.text200);
            text300 = progressDialog.findViewById(R.id.text300);
            text9 = progressDialog.findViewById(R.id.text9);
            text10 = progressDialog.findViewById(R.id.text10);
            text11 = progressDialog.findViewById(R.id.text11);
            text13 = progressDialog.findViewById(R.id.text13);
            text14 = progressDialog.findViewById(R.id.text14);
            text15 = progressDialog.findViewById(R.id.text15);
            pause = progressDialog.findViewById(R.id.pause);
            reverse = progressDialog.findViewById(R.id.reverse);
            next = progressDialog.findViewById(R.id.next);
            hogo_img = progressDialog.findViewById(R.id.hogo_img);
            memo_img = progressDialog.findViewById(R.id.memo_img);
            seekBar = progressDialog.findViewById(R.id.seekbar);
            seekBar2 = progressDialog.findViewById(R.id.seekbar2);
            ripple1 = progressDialog.findViewById(R.id.ripple1);
            ripple2 = progressDialog.findViewById(R.id.ripple2);
            ripple3 = progressDialog.findViewById(R.id.ripple3);
            ripple5 = progressDialog.findViewById(R.id.ripple5);
            ripple6 = progressDialog.findViewById(R.id.ripple6);
            text1 = progressDialog.findViewById(R.id.text1);
            img1 = progressDialog.findViewById(R.id.img1);
            saisei_position_text0 = progressDialog.findViewById(R.id.saisei_position_text0);
            saisei_position_text = progressDialog.findViewById(R.id.saisei_position_text);
            header_textview.setText(selectedGroup);
            text100.setText(filePath);
            text200.setText(date);
            text300.setText(durationText);
            text9.setText(fileInfo);
            text10.setText(bitrate);
            text11.setText(extensionText);
            text13.setText(directoryPath);
            text14.setText(lengthText);
            text15.setText(pathText);
            if (!hasMemo) {
                memo_img.setVisibility(View.INVISIBLE);
            }
            if (hasMemo) {
                memo_img.setVisibility(View.VISIBLE);
            }
            // Only 0 and 1 change the icon. Any other value leaves the layout's default
            // visibility.
            if (favoriteFlag == 0) {
                hogo_img.setVisibility(View.INVISIBLE);
            }
            if (favoriteFlag == 1) {
                hogo_img.setVisibility(View.VISIBLE);
            }
            // isLooping is true while the user has paused playback. reverse and the seek bar
            // resume playback only when it is false.
            isLooping = false;
            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!isLooping) {
                            isLooping = true;
                            mediaPlayer.pause();
                            pause.setImageResource(R.mipmap.pause2);
                        } else {
                            isLooping = false;
                            mediaPlayer.start();
                            pause.setImageResource(R.mipmap.pause);
                        }
                        YoYo.with(Techniques.Pulse).duration(200).playOn(pause);
                    } catch (Exception ignored) {
                        ignored.getStackTrace();
                    }
                }
            });
            reverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mediaPlayer.seekTo(0);
                        if (!isLooping) {
                            mediaPlayer.start();
                        }
                        YoYo.with(Techniques.Pulse).duration(200).playOn(reverse);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        YoYo.with(Techniques.Pulse).duration(200).playOn(next);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        // Jumps to the end of the track: playbackPosition holds the length in 50
                        // ms steps. For example, 1800 × 50 = 90,000 ms for a 90 s file, rounded
                        // down to a whole step.
                        mediaPlayer.seekTo(playbackPosition * 50);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // While the user drags, the timer tick returns early, so it does not pull the
                    // thumb back to the player's position.
                    isPlaying = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // Progress is in 50 ms steps. For example, progress 240 seeks to 12,000
                        // ms.
                        mediaPlayer.seekTo(seekBar.getProgress() * 50);
                        if (!isLooping) {
                            mediaPlayer.start();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // isPlaying is cleared only 100 ms after release, which gives seekTo time to
                    // take effect before the timer reads the position again.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isPlaying = false;
                        }
                    }, 100);
                }
            });
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // gettis follows the last volume set through the slider, starting from the current
            // stream volume.
            gettis = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            seekBar2.setMax(maxValue);
            seekBar2.setProgress(gettis);
            seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Flag 0 changes the volume without showing the system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    gettis = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ripple1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.getBoolean("gaibu_player", false)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri data;
                            if (Build.VERSION.SDK_INT < 24) {
                                data = Uri.fromFile(new File(basePath));
                            } else {
                                data = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                                        getActivity().getPackageName() + ".provider", new File(basePath));
                            }
                            String extension = MimeTypeMap.getFileExtensionFromUrl(basePath);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            // Without a MIME type for the extension, no activity is started and
                            // nothing visible happens.
                            if (mimeType != null) {
                                intent.setDataAndType(data, mimeType);
                                // The read grant lets the receiving app open the content URI.
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        // isPlaying2 switches the same button between starting in-place playback
                        // and stopping it.
                        if (!isPlaying2) {
                            isPlaying2 = true;
                            pause.setImageResource(R.mipmap.pause);
                            try {
                                File file = new File(basePath);
                                // seek bar positions are counted in 50 ms steps
                                playbackPosition = RecordingService2.getDuration(file);
                                // If measuring the duration fails, playbackPosition keeps its
                                // previous value (0 on first use), and the seek bar max follows
                                // it.
                                playbackPosition = playbackPosition / 50;
                            } catch (Exception ignored) {
                                ignored.getStackTrace();
                            }
                            // The total shown is the stored lengthText, not the duration just
                            // measured.
                            saisei_position_text.setText(" / " + lengthText);
                            seekBar.setMax(playbackPosition);
                            jyoubu_player.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.SlideInRight).duration(300).playOn(jyoubu_player);
                            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(jyoubu_profile);
                            text1.setText(getString(R.string.te8));
                            img1.setImageResource(R.mipmap.stop);
                            // The player is created 400 ms after the click, but the timer below
                            // starts ticking at once. Until then mediaPlayer is null or the
                            // previous instance, so getCurrentPosition throws and the tick is
                            // swallowed by its catch.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (prefs.getBoolean("volume_auto_change", false)) {
                                        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                                        int StreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // Saves the volume from before playback so the stop branch
                                        // can put it back. isEnabled == false marks that a restore
                                        // is still owed.
                                        SharedPreferences.Editor voiceedit = prefs.edit();
                                        voiceedit.putInt("volume_changemae_int", StreamVolume);
                                        voiceedit.apply();
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt(
                                                "volume_auto_change_int", 10), 0);
                                        isEnabled = false;
                                    }
                                    try {
                                        mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setDataSource(basePath);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    try {
                                        // Keeps the screen on only while the player exists; the
                                        // stop branch clears the flag.
                                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            }, 400);
                            try {
                                currentProgress = 0;
                                // The no-arg Handler binds to the looper of the click thread.
                                // Timer ticks run on a background thread and post here so views
                                // and the player are touched on the main thread.
                                handler = new Handler();
                                elapsedTimer = new Timer();
                                elapsedTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Takes effect only when another component sets this
                                                    // flag. Setting the slider fires its
                                                    // onProgressChanged, which applies the volume and
                                                    // updates gettis. The flag is cleared 100 ms later,
                                                    // so one change is read at most a few ticks.
                                                    if (prefs.getBoolean("volume_change_recieve_tyuu", false)) {
                                                        int StreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                        if (gettis != StreamVolume) {
                                                            seekBar2.setProgress(StreamVolume);
                                                        }
                                                        final Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            public void run() {
                                                                SharedPreferences.Editor voiceedit = prefs.edit();
                                                                voiceedit.putBoolean("volume_change_recieve_tyuu", false);
                                                                voiceedit.apply();
                                                            }
                                                        }, 100);
                                                    }
                                                    if (isPlaying) {
                                                        return;
                                                    }
                                                    // Converts milliseconds to seek bar steps. For
                                                    // example, 12,345 ms / 50 = 246, and integer
                                                    // division drops the remainder.
                                                    currentProgress = mediaPlayer.getCurrentPosition();
                                                    currentProgress = currentProgress / 50;
                                                    seekBar.setProgress(currentProgress);
                                                    try {
                                                        // Builds zero-padded HH:MM:SS from whole seconds.
                                                        // For example, 7 s gives "00:00:07" and 3725 s gives
                                                        // "01:02:05". From 100 hours on, the hour field
                                                        // simply grows to three digits.
                                                        currentIndex = mediaPlayer.getCurrentPosition() / 1000;
                                                        if (currentIndex < 60) {
                                                            if (currentIndex < 10) {
                                                                currentPath = "00:00:0" + currentIndex;
                                                            }
                                                            if (currentIndex >= 10) {
                                                                currentPath = "00:00:" + currentIndex;
                                                            }
                                                        }
                                                        if (currentIndex >= 60 && currentIndex < 3600) {
                                                            minutes = currentIndex / 60;
                                                            seconds = currentIndex % 60;
                                                            if (minutes < 10 && seconds < 10) {
                                                                currentPath = "00:0" + minutes + ":0" + seconds;
                                                            }
                                                            if (minutes < 10 && seconds >= 10) {
                                                                currentPath = "00:0" + minutes + ":" + seconds;
                                                            }
                                                            if (minutes >= 10 && seconds < 10) {
                                                                currentPath = "00:" + minutes + ":0" + seconds;
                                                            }
                                                            if (minutes >= 10 && seconds >= 10) {
                                                                currentPath = "00:" + minutes + ":" + seconds;
                                                            }
                                                        }
                                                        if (currentIndex >= 3600) {
                                                            hours = currentIndex / 3600;
                                                            minutes = (currentIndex % 3600) / 60;
                                                            seconds = (currentIndex % 3600) % 60;
                                                            if (hours < 10) {
                                                                if (minutes < 10 && seconds < 10) {
                                                                    currentPath = "0" + hours + ":0" + minutes + ":0" + seconds;
                                                                }
                                                                if (minutes < 10 && seconds >= 10) {
                                                                    currentPath = "0" + hours + ":0" + minutes + ":" + seconds;
                                                                }
                                                                if (minutes >= 10 && seconds < 10) {
                                                                    currentPath = "0" + hours + ":" + minutes + ":0" + seconds;
                                                                }
                                                                if (minutes >= 10 && seconds >= 10) {
                                                                    currentPath = "0" + hours + ":" + minutes + ":" + seconds;
                                                                }
                                                            }
                                                            if (hours >= 10) {
                                                                if (minutes < 10 && seconds < 10) {
                                                                    currentPath = hours + ":0" + minutes + ":0" + seconds;
                                                                }
                                                                if (minutes < 10 && seconds >= 10) {
                                                                    currentPath = hours + ":0" + minutes + ":" + seconds;
                                                                }
                                                                if (minutes >= 10 && seconds < 10) {
                                                                    currentPath = hours + ":" + minutes + ":0" + seconds;
                                                                }
                                                                if (minutes >= 10 && seconds >= 10) {
                                                                    currentPath = hours + ":" + minutes + ":" + seconds;
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ignore2) {
                                                        currentPath = "00:00:00";
                                                        ignore2.getStackTrace();
                                                    }
                                                    saisei_position_text0.setText(currentPath);
                                                } catch (Exception ignore) {
                                                    ignore.getStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }, 0, 50);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        } else {
                            isPlaying2 = false;
                            seekBar.setProgress(0);
                            try {
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            text1.setText(getString(R.string.te3));
                            img1.setImageResource(R.mipmap.play);
                            try {
                                // The timer is cancelled before the player is released. A tick
                                // already posted to the handler then finds a null player and ends
                                // in its catch.
                                if (elapsedTimer != null) {
                                    elapsedTimer.cancel();
                                    elapsedTimer = null;
                                }
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.reset();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            // restore the volume saved before playback started
                            if (!isEnabled) {
                                // Restores only if auto-change is still enabled. If it was
                                // switched off mid-playback, the changed volume stays and
                                // isEnabled stays false.
                                if (prefs.getBoolean("volume_auto_change", false)) {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt("volume_changemae_int", 10), 0);
                                    seekBar2.setProgress(prefs.getInt("volume_changemae_int", 10));
                                    isEnabled = true;
                                }
                            }
                            YoYo.with(Techniques.SlideInLeft).duration(300).playOn(jyoubu_profile);
                            YoYo.with(Techniques.SlideOutRight).duration(300).playOn(jyoubu_player);
                        }
                    }
                }
            });
            ripple2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT < 24) {
                        try {
                            File file1 = new File(basePath);
                            o builder =
                                    o.d(getActivity());
                            builder.f(getResources().getText(R.string.te4));
                            builder.h(selectedGroup + " " + directoryPath + "\n" + bitrate + "\n" + extensionText);
                            builder.i("audio/*");
                            builder.g(Uri.fromFile(file1));
                            builder.j();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        try {
                            File targetFile = new File(basePath);
                            Intent builder = new Intent();
                            builder.setAction(Intent.ACTION_SEND);
                            builder.setType("audio/*");
                            // The authority here is written out, while ripple1 builds it from the
                            // package name. Both must name the same provider entry for the two
                            // paths to work.
                            builder.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(getActivity(),
                                            "jp.gartenia.android.voicerecorderpro.provider", targetFile));
                            startActivity(Intent.createChooser(builder, getResources().getText(R.string.te4)));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    // The dialog is cancelled whether or not sharing started.
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            ripple5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        DeleteDialog alertDialogFragment = new DeleteDialog();
                        alertDialogFragment.K(getActivity().r(),
                                "dialog");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // The delete dialog is shown first, then this dialog is closed.
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            ripple6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Handler handler = new Handler();
                    // The update runs 200 ms after the tap.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                database = new DatabaseHelper(getActivity().getApplicationContext()).getWritableDatabase();
                                String database_key = fileKey;
                                // Flips the favorite column for the row whose data3 equals
                                // fileKey. favoriteFlag 0 writes '1', and any other value writes
                                // '0'. The key is bound as a parameter, not concatenated into the
                                // SQL.
                                if (favoriteFlag == 0) {
                                    String sqls = "update mytable set data12='1' where(data3=?);";
                                    database.execSQL(sqls, new Object[]{database_key});
                                    database.close();
                                } else {
                                    String sqls = "update mytable set data12='0' where(data3=?);";
                                    database.execSQL(sqls, new Object[]{database_key});
                                    database.close();
                                }
                                // Reached only when the update succeeded.
                                RecordingFragment.toggleItemType();
                            } catch (Exception ignore) {
                                ignore.getStackTrace();
                            }
                            // Outside the try, so the dialog closes even when the update fails.
                            progressDialog.cancel();
                        }
                    }, 200);
                }
            });
            ripple3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RenameDialog alertDialogFragment = new RenameDialog();
                        // The rename dialog is shown before this dialog is cancelled.
                        alertDialogFragment.K(getActivity().r(),
                                "dialog");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            return progressDialog;
        }
    }
}
