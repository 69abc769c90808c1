package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.LayoutRipple;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Fragment that receives both RecordingService2 and FloatButtonService recording callbacks. Its
 * state is held in static fields, so every instance shares it and it outlives any single instance
 * while the process lives.
 */
public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener {

    /**
     * recordSourceText is written directly by MicCheckFragment, so it must already be assigned by
     * this fragment before that dialog's buttons are tapped.
     */
    static TextView hintText, recordSourceText, titleText, channelSummary   ;
    static FloatingActionButton pauseFab, stopFab;
    static LinearLayout bgRow1, bgRow2;
    static Dialog progressDialog;
    static boolean recordingActive, hasMemo, animating;
    static int favoriteFlag;
    static double bytesPerMinute, bitrateFactor, channelFactor;

    static String filePath, fileKey, currentPath, displayName;
    static String selectedGroup, date, directoryPath, channelText, durationText, bitrate, extensionText, basePath, createdTime;



    /**
     * The lint check is suppressed for this nested dialog class. It is static, so it holds no
     * implicit reference to the outer fragment.
     */
    @SuppressLint("ValidFragment")
    public static class MicCheckFragment extends DialogFragment {
        ProgressBarCircularIndeterminate loadingSpinner;
        TextView checkLabel;
        ImageView saveIcon,pauseIcon,sourceIcon3,playIcon,deleteIcon,shareIcon;
        MaterialRippleLayout pauseRipple,shareRipple,playRipple,deleteRipple,favoriteRipple, infoRipple;
        LayoutRipple closeRipple;
        private SharedPreferences prefs;

        /**
         * Stays null until the first source test runs. Every test then points it at the same
         * SourceCheck.3gp, so each test overwrites the previous file.
         */
        String checkFilePath= null;
        // Whether each tested audio source could be opened for recording
        boolean micAvailable=true,voiceCallAvailable=true,voiceDownlinkAvailable=true,fourthSourceAvailable=true,fifthSourceAvailable=true,sixthSourceAvailable=true;


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The "voice" preferences hold record_source, a value from 1 to 6 with a default of 1.
            // The open, tap and close paths all read or write that key.
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog d = new Dialog(getActivity());
            // A window feature must be requested before content is set, so this call has to stay
            // ahead of setContentView.
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            d.setContentView(R.layout.dialog_nyuuryoku_source);
            // A transparent window background leaves only the layout's own shapes visible.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeRipple = (LayoutRipple) d.findViewById(R.id.button1);
            closeRipple.setRippleSpeed(120);

            pauseRipple = (MaterialRippleLayout) d.findViewById(R.id.ripple2);
            shareRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple3);
            playRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple4);
            deleteRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple5);
            favoriteRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple6);
            infoRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple7);

            saveIcon = (ImageView)d.findViewById(R.id.radio_img2);
            pauseIcon = (ImageView)d.findViewById(R.id.radio_img3);
            sourceIcon3 = (ImageView)d.findViewById(R.id.radio_img4);
            playIcon = (ImageView)d.findViewById(R.id.radio_img5);
            deleteIcon = (ImageView)d.findViewById(R.id.radio_img6);
            shareIcon = (ImageView)d.findViewById(R.id.radio_img7);

            loadingSpinner = (ProgressBarCircularIndeterminate)d.findViewById(R.id.progressBar1);
            checkLabel = (TextView)d.findViewById(R.id.check);

            // The source tests start before the radio icons are set. The availability flags start
            // true and only the test methods clear them.
            new MicCheckTask(this).execute("Test");

            // Each record_source value turns on exactly one icon. The pairing is 1 saveIcon, 2
            // pauseIcon, 3 sourceIcon3, 4 playIcon, 5 deleteIcon, 6 shareIcon. A stored value
            // outside 1 to 6 leaves every icon as the layout defines it. The click handlers below
            // must keep this same pairing.
            if (prefs.getInt("record_source", 1) == 1) {
                saveIcon.setImageResource(R.mipmap.radio_on);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 2) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_on);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 3) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_on);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 4) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_on);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 5) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_on);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 6) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_on);
            }

            // The ripples are paired with sources by position, not by name. pauseRipple stores 1,
            // shareRipple 2, playRipple 3, deleteRipple 4, favoriteRipple 5 and infoRipple 6. Each
            // handler turns on the icon that line 88 onward maps to its value.
            pauseRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_on);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    // apply() writes to disk asynchronously, but it updates the in-memory
                    // preferences at once. The close handler's getInt therefore sees the new value
                    // immediately.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 1);
                    editor.apply();

                    // Labels per source value are 1 te32, 2 te31, 3 te33, 4 te36, 5 te37, 6 te38.
                    // The close handler repeats this mapping, so the two must change together.
                    recordSourceText.setText(getString(R.string.te32));

                    // The Handler binds to the looper of the clicking thread, so A() runs on that
                    // same thread. A() is deferred by 200 ms after the icon and label updates,
                    // while the close button calls it with no delay.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            A();
                        }
                    }, 200);
                }
            });

            shareRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_on);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 2);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te31));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            A();
                        }
                    }, 200);
                }
            });

            playRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_on);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 3);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te33));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            A();
                        }
                    }, 200);
                }
            });

            deleteRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_on);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 4);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te36));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            A();
                        }
                    }, 200);
                }
            });

            favoriteRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_on);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 5);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te37));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            A();
                        }
                    }, 200);
                }
            });

            infoRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_on);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 6);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te38));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            A();
                        }
                    }, 200);
                }
            });

            // Closing restores the label from the stored value rather than from the icons. This
            // keeps the text consistent with whatever was last saved.
            closeRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (prefs.getInt("record_source", 1) == 1) {
                        recordSourceText.setText(getString(R.string.te32));
                    }
                    if (prefs.getInt("record_source", 1) == 2) {
                        recordSourceText.setText(getString(R.string.te31));
                    }
                    if (prefs.getInt("record_source", 1) == 3) {
                        recordSourceText.setText(getString(R.string.te33));
                    }
                    if (prefs.getInt("record_source", 1) == 4) {
                        recordSourceText.setText(getString(R.string.te36));
                    }
                    if (prefs.getInt("record_source", 1) == 5) {
                        recordSourceText.setText(getString(R.string.te37));
                    }
                    if (prefs.getInt("record_source", 1) == 6) {
                        recordSourceText.setText(getString(R.string.te38));
                    }

                    A();
                }
            });


            return d;
        }


        /**
         * One recorder field is reused by all three tests. Each test replaces it with a new
         * instance before configuring it.
         */
        MediaRecorder recorder;
        // Tries a short recording from the microphone, then checks the next source
        public void testMicSource() {
            try {
                    // If save_dir is missing, the path falls back to "test/SourceCheck.3gp", which
                    // is relative.
                    checkFilePath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
                    recorder = new MediaRecorder();
                    recorder.setOutputFile(checkFilePath);
                    // MediaRecorder requires the audio source before the output format, and the
                    // format before the encoder. Reordering these three calls throws
                    // IllegalStateException, which the catch would record as an unavailable
                    // source.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                // Any exception thrown from construction through start() marks the microphone
                // unavailable. The test then continues with the next source anyway.
                recorder.prepare();
                recorder.start();


            } catch (Exception ex) {
                micAvailable = false;
                ex.getStackTrace();
            }

            // stop() runs even when start() failed. stop() also throws when called right after
            // start() with no audio captured. Both cases are absorbed here, so the failure flag is
            // decided only by the block above.
            try {
            recorder.stop();
            recorder.reset();
            } catch (Exception ex) {
                ex.getStackTrace();
            }

            // The tests run in a fixed chain on the calling thread: microphone, voice call, voice
            // downlink, then checkMicSource(). A failure in one source never stops the chain.
            testVoiceCallSource();
        }

        // Tries a short recording from the voice call source, then checks the next source
        public void testVoiceCallSource() {
            try {
                checkFilePath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(checkFilePath);
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();

            } catch (Exception ex) {
                // Only failures in setup, prepare or start clear this flag. A failure in the stop
                // and reset below leaves it true.
                voiceCallAvailable = false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
                recorder.reset();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
            testVoiceDownlinkSource();
        }

        // Tries a short recording from the voice downlink source, then checks the next source
        public void testVoiceDownlinkSource() {
            try {
                checkFilePath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(checkFilePath);
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();

            } catch (Exception ex) {
                // Only failures in setup, prepare or start clear this flag. A failure in the stop
                // and reset below leaves it true.
                voiceDownlinkAvailable = false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
                recorder.reset();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
            // This is the last test method in this class. Control passes to checkMicSource() once
            // all three availability flags are settled.
            checkMicSource();
        }


    }

    }
