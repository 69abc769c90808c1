/*
 * Acts as the app's entry screen. When launched with a "click_action" extra it only opens a store
 * page and finishes. Otherwise onCreate seeds default values into the "voice" preferences, may
 * start NotifiService, records whether a fingerprint is available, may start LockActivity, makes
 * sure the save folder exists, and builds a three-tab pager of RecordingFragment pages with an
 * icon tab strip. onResume and onPause keep "app_foreground" up to date, and onResume also decides
 * whether to show a rating dialog or, failing that, an apps dialog, based on counters and
 * timestamps in the same preferences. A static adapter lets refreshPages rebuild every page from
 * other classes.
 */
package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import app.rate.RateHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Inflated from separate2 and added to content_main2 between the tab strip and the pager.
     */
    ImageView shadowView;
    /**
     * Created and registered in onCreate on the normal path, then unregistered and set back to
     * null in onDestroy.
     */
    FinishReceiver finishReceiver = null;
    private SharedPreferences prefs = null;
    /**
     * Static so that refreshPages can reach it without an instance; it holds the adapter of the
     * most recent onCreate and stays null until one has run.
     */
    @SuppressLint("StaticFieldLeak")
    private static MainActivity.TabPagerAdapter adapter;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip tabs;

    /**
     * Carried across recreation through onSaveInstanceState and onRestoreInstanceState under the
     * key currentColor.
     */
    private int currentColor = 0xFF666666;
    String clickAction = null;
    /**
     * Passed to the rating dialog as its pref_name argument.
     */
    String prefName = "voice";


    /**
     * Checks the running services for NotifiService by its full class name; returns false when it
     * isn't listed or when the lookup throws.
     */
    private boolean isNotifServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if ("jp.gartenia.android.voicerecorderpro.NotifiService".equals(service.service
                        .getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
            return false;
    }

    /**
     * If the adapter doesn't exist yet, the resulting exception is caught, so the call then has no
     * effect.
     */
    public static void refreshPages() {
        try {
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Null when the extra is absent, which leads to the normal setup below.
            clickAction = getIntent().getStringExtra("click_action");
        } catch (Exception e) {
            e.getStackTrace();
        }
        // When started with a "click_action" extra, the value is used as a package id and the
        // store page for it is opened; none of the setup below runs and this screen finishes.
        if (clickAction != null) {
                try {
                    Uri uri = Uri.parse("market://details?id=" + clickAction);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // If no app can handle the store URI, the exception is caught and the screen
                    // still finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                finish();
        } else {

        // A default is added only for a key that is missing, so values already stored are never
        // overwritten; all of them go into one editor that is applied below.
        prefs = this.getSharedPreferences("voice",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("rate_start_flag_count")) {
            editor.putInt("rate_start_flag_count", 0);
        }
        if (!prefs.contains("rate_request_count")) {
            editor.putInt("rate_request_count", 0);
        }
        if (!prefs.contains("rate_zumi")) {
            editor.putBoolean("rate_zumi", false);
        }
        if (!prefs.contains("rate_time")) {
            // rate_time starts at first launch, so the first rating prompt in onResume waits at
            // least six hours from then.
            editor.putLong("rate_time", System.currentTimeMillis());
        }
        if (!prefs.contains("hdm_apps_zumi")) {
            editor.putBoolean("hdm_apps_zumi", false);
        }
        if (!prefs.contains("hdm_apps_time")) {
            // hdm_apps_time is only ever written here, so the ten-minute wait for the apps dialog
            // counts from first launch.
            editor.putLong("hdm_apps_time", System.currentTimeMillis());
        }
        if (!prefs.contains("recording_tyuu")) {
            editor.putBoolean("recording_tyuu", false);
        }
        if (!prefs.contains("volume_change_recieve_tyuu")) {
            editor.putBoolean("volume_change_recieve_tyuu", false);
        }


        if (!prefs.contains("volume_auto_change")) {
            editor.putBoolean("volume_auto_change", false);
        }
        if (!prefs.contains("volume_auto_change_int")) {
            editor.putInt("volume_auto_change_int", 10);
        }

        if (!prefs.contains("volume_changemae_int")) {
            editor.putInt("volume_changemae_int", 10);
        }

            if (!prefs.contains("save_dir")) {
                // The default save folder is VoiceRecorder/ under external storage; it is created
                // now if it doesn't exist, and a false return from mkdirs only skips the log line.
                File YourFolder = new File(Environment
                        .getExternalStorageDirectory()
                        + File.separator + "VoiceRecorder/");
                editor.putString("save_dir", YourFolder.toString());

                try {
                    if (YourFolder.exists()) {

                    } else {
                        boolean mkdir = YourFolder.mkdirs();
                        if (mkdir) {
                            System.out.println("Success");
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        if (!prefs.contains("sample_rate")) {
            editor.putInt("sample_rate", 3);
        }
            if (!prefs.contains("app_lock")) {
                editor.putBoolean("app_lock", false);
            }
            if (!prefs.contains("pattern_set_ok")) {
                editor.putBoolean("pattern_set_ok", false);
            }
        if (!prefs.contains("lock_back_press")) {
            editor.putBoolean("lock_back_press", false);
        }
            if (!prefs.contains("reviewzumi")) {
                editor.putBoolean("reviewzumi", false);
            }
            if (!prefs.contains("reviewtime")) {
                editor.putLong("reviewtime", System.currentTimeMillis());
            }
            if (!prefs.contains("lock_feedback")) {
                editor.putBoolean("lock_feedback", false);
            }
            if (!prefs.contains("lock_show_pattern")) {
                editor.putBoolean("lock_show_pattern", true);
            }
        if (!prefs.contains("app_foreground")) {
            editor.putBoolean("app_foreground", true);
        }
        if (!prefs.contains("record_stereo")) {
            editor.putBoolean("record_stereo", false);
        }

            if (!prefs.contains("gaibu_player")) {
                editor.putBoolean("gaibu_player", false);
            }
        if (!prefs.contains("wifi_tyuu_nomi_upload")) {
            editor.putBoolean("wifi_tyuu_nomi_upload", false);
        }
        if (!prefs.contains("syokai_permission_zumi")) {
            editor.putBoolean("syokai_permission_zumi", false);
        }
        if (!prefs.contains("floating_button")) {
        editor.putBoolean("floating_button", false);
        }
            if (!prefs.contains("record_source")) {
                // The recording source defaults to the device microphone.
                editor.putInt("record_source", MediaRecorder.AudioSource.MIC);
            }
            if (!prefs.contains("tyouhuku")) {
                editor.putBoolean("tyouhuku", false);
            }
            if (!prefs.contains("statusbar_control")) {
                editor.putBoolean("statusbar_control", false);
            }

            if (!prefs.contains("record_click_syorityuu")) {
                editor.putBoolean("record_click_syorityuu", false);
            }
            if (!prefs.contains("recording_pause_tyuu")) {
                editor.putBoolean("recording_pause_tyuu", false);
            }
        if (!prefs.contains("recording_count")) {
            // The elapsed-time text starts at zero in hh:mm:ss form.
            editor.putString("recording_count", "00:00:00");
        }

            // apply updates the in-memory values at once, so the reads below already see these
            // defaults even before the disk write finishes.
            editor.apply();
            // The service is started only when statusbar_control is on and NotifiService is not
            // already running; the flag is also passed as an extra.
            if (prefs.getBoolean("statusbar_control", false)) {
                if (!isNotifServiceRunning()) {
                    Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                    intent.putExtra("statusbar_control", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                }
            }
        // finger_print is set true only on API 23 or later with the permission granted, hardware
        // present and at least one fingerprint enrolled. It is set false when hardware or
        // enrollment is missing or the class can't be loaded. Without the permission, or on any
        // other exception, it is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                if (androidx.core.content.ContextCompat.checkSelfPermission(this,android.Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (!fingerprintManager.isHardwareDetected()) {
                        SharedPreferences.Editor editor2 = prefs.edit();
                        editor2.putBoolean("finger_print", false);
                        editor2.apply();
                    } else {
                        if (!fingerprintManager.hasEnrolledFingerprints()) {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putBoolean("finger_print", false);
                            editor2.apply();
                        } else {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putBoolean("finger_print", true);
                            editor2.apply();
                        }
                    }
                }

            } catch (java.lang.NoClassDefFoundError e) {
                e.getStackTrace();
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.putBoolean("finger_print", false);
                editor2.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // The receiver finishes this activity when ACTION_CLOSE_SYSTEM_DIALOGS arrives, which the
        // system sends when, for example, Home is pressed.
        if (finishReceiver == null) {
            //ブロードキャストレシーバの登録
            finishReceiver = new FinishReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(finishReceiver, filter);
        }

            // LockActivity starts only when app_lock is on and a pattern has been confirmed in
            // LockSettingActivity; this activity goes on building its own screen.
            if (prefs.getBoolean("app_lock", false)) {
                if (prefs.getBoolean("pattern_set_ok", false)) {

                    Intent intent = new Intent(getApplicationContext(),
                            LockActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }


            try {
                // Checked again on every create so that a removed folder is recreated; the
                // "VoiceRecorder" fallback applies only when save_dir is missing, and the defaults
                // above always write it.
                File YourFolder = new File(prefs.getString("save_dir", "VoiceRecorder"));
                if (YourFolder.exists()) {

                } else {
                    boolean mkdir = YourFolder.mkdirs();
                    if (mkdir) {
                        System.out.println("Success");
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }




            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // Clearing translucent status and enabling system bar backgrounds is needed for
                // setStatusBarColor to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#ba1b12"));
            }
        setContentView(R.layout.empty);

        // The screen is built in code: the tab strip, the shadow image and the pager are added to
        // content_main2 in that order, and the pager and shadow are inflated without a parent so
        // they can be added there.
        LinearLayout contentMain = (LinearLayout) findViewById(R.id.content_main2);
            mViewPager = (ViewPager) getLayoutInflater().inflate(R.layout.separate,null).findViewById(R.id.pager);
            shadowView = (ImageView) getLayoutInflater().inflate(R.layout.separate2,null).findViewById(R.id.kage);
        tabs = new PagerSlidingTabStrip(this);
        float density = getResources().getDisplayMetrics().density;
        // The height is 50 dp converted to pixels; at density 2.0 that is 100 px.
        tabs.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (50 * density)));
        tabs.setShouldExpand(true);
        tabs.setIndicatorColor(Color.WHITE);
        tabs.setBackgroundColor(Color.parseColor("#e62117"));
        tabs.setDividerColor(Color.parseColor("#e62117"));
        tabs.setIndicatorHeight(8);
        tabs.setUnderlineColor(Color.parseColor("#e62117"));
        tabs.setUnderlineHeight(0);

        contentMain.addView(tabs);
        contentMain.addView(shadowView);
        contentMain.addView(mViewPager);

        adapter = new MainActivity.TabPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        // A 3 dp gap between pages; at density 3.0 this gives 9 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, getResources().getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);
        // A limit of four on each side is more than three pages need, so swiping never destroys
        // any of them.
        mViewPager.setOffscreenPageLimit(4);
        tabs.setViewPager(mViewPager);

        // タブのコンテナをリフレクションで取得し、最初のタブを選択状態にする
        try {
            // Looks up the library's private field by name; if it isn't found,
            // NoSuchFieldException is caught and no tab is marked selected.
            Field field = PagerSlidingTabStrip.class
                    .getDeclaredField("tabsContainer");
            field.setAccessible(true);
            LinearLayout mTabsContainer = (LinearLayout) field.get(tabs);
            View myTabView = mTabsContainer.getChildAt(0);
            myTabView.setSelected(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The index of the tab last marked selected, so only that tab is cleared on the next
            // change; it starts at 0 to match the tab selected in onCreate.
            private int lastPosition = 0;
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(final int state) {}
            @Override
            public void onPageSelected(int position) {
                try {
                    Field field = PagerSlidingTabStrip.class
                            .getDeclaredField("tabsContainer");
                    field.setAccessible(true);
                    LinearLayout mTabsContainer = (LinearLayout) field.get(tabs);
                    View oldTabView = mTabsContainer.getChildAt(lastPosition);
                    oldTabView.setSelected(false);
                    lastPosition = position;
                    View newTabView = mTabsContainer.getChildAt(lastPosition);
                    newTabView.setSelected(true);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // Pages 0 and 2 shrink the list page's main button; page 1 grows it back.
                if (position == 0 || position == 2) {
                    RecordingFragment.shrinkFab();
                }
                if (position == 1) {
                    RecordingFragment.growFab();
                }
            }
        });
        }

    }


    public class TabPagerAdapter extends FragmentPagerAdapter implements
            PagerSlidingTabStrip.IconTabProvider {
        /**
         * Positions index this array directly, so it needs at least getCount() entries.
         */
        private int[] pageIcons = { R.drawable.tab1_img, R.drawable.tab2_img,
                R.drawable.tab3_img };

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getPageIconResId(int position) {
            return pageIcons[position];
        }

        /**
         * Each page is a RecordingFragment created with its position as the argument.
         */
        @Override
        public Fragment getItem(int position) {
            // ここで、表示するFragmentを返す
                    return RecordingFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // 表示するFragmentの数
            return 3;
        }

        @Override
        public int getItemPosition(final Object item) {
            // POSITION_NONE marks every item as changed, so refreshing the adapter rebuilds all pages
            // instead of reusing the existing fragments.
            return POSITION_NONE;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // On the click_action path no receiver was registered, and the exception from
            // unregistering is caught.
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume sets app_foreground back to true.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app_foreground", false);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each attached fragment gets the same request code and arguments, so a fragment has to
        // ignore codes it did not issue.
        try {
            //FragmentManagerの取得
            FragmentManager fragmentManager = getSupportFragmentManager();

            //アクティビティに追加されているすべてのFragmentを取得
            List<Fragment> fragmentList = fragmentManager.getFragments();
            if (fragmentList != null) {
                for (Fragment fragment : fragmentList) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }


    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // getInt returns 0 when the key is absent.
            currentColor = savedInstanceState.getInt("currentColor");
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean rate_zumi = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app_foreground", true);
        editor.apply();

        // lock_back_press is used once: it is cleared and then this activity finishes.
        if (prefs.getBoolean("lock_back_press",false)) {
            SharedPreferences.Editor editor0 = prefs.edit();
            editor0.putBoolean("lock_back_press", false);
            editor0.apply();
            finish();
        }



        //レビュー表示
        if (prefs.getInt("rate_request_count", 0) < 2) {
            //回数が2未満の時
            //レビュー済みフラグがtrueでない時
            //6時間以上経過時
                if (!prefs.getBoolean("rate_zumi", false)) {
                    // The 6-hour window is 21,600,000 ms. Example: with rate_time at noon, the
                    // check first passes after 18:00; the count goes from 0 to 1 and rate_time is
                    // reset, so the second prompt needs another six hours, and after two prompts
                    // the outer check stops further ones.
                    if (prefs.getLong("rate_time", 0) < System.currentTimeMillis() - (1000 * 60 * 60 * 6)) {
                        SharedPreferences.Editor editor5 = prefs.edit();
                        // The count and time are saved before the dialog is shown, so an attempt
                        // that throws still counts.
                        editor5.putInt("rate_request_count", prefs.getInt("rate_request_count", 0) + 1);
                        editor5.putLong("rate_time", System.currentTimeMillis());
                        editor5.apply();
                        try {
                            RateHelper.RateDialogFragment df = new RateHelper.RateDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("app_name", getString(R.string.app_name));
                            args.putString("pref_name", prefName);
                            df.setArguments(args);
                            df.show(getSupportFragmentManager(),
                                    "dialog");
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        // Set even if showing the dialog threw; it only keeps the apps dialog
                        // below from showing on the same resume.
                        rate_zumi = true;
                    }
                }

        }

        //他アプリ表示
        //レビュー表示をしなかった時
        try {
            // Considered only on API 24 or later, and only when none of the three app checks finds
            // an installed app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PackageManager packageManager = this.getPackageManager();
                boolean app_check = false;
                if (RateHelper.isMainAppInstalled(packageManager)
                        || RateHelper.isOtherStoreInstalled(packageManager)
                        || RateHelper.isTrialAppInstalled(packageManager) ) {
                    //どれかが入っている時
                    app_check = true;
                }
                if (!app_check) {
                    //入っていない時
                    if (!rate_zumi) {
                        if (!prefs.getBoolean("hdm_apps_zumi2", false)) {
                            //フラグがtrueでない時
                            if (prefs.getLong("hdm_apps_time", 0) < System.currentTimeMillis() - (1000 * 60 * 10)) {
                                //10分以上経過時
                                SharedPreferences.Editor editor1 = prefs.edit();
                                // Written true before the dialog is shown, so the apps dialog
                                // appears at most once.
                                editor1.putBoolean("hdm_apps_zumi2", true);
                                editor1.apply();

                                    try {
                                        RateHelper.AppsDialogFragment df = new RateHelper.AppsDialogFragment();
                                        df.show(getSupportFragmentManager(),
                                                "dialog");
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
        } catch (Exception e) {
            e.getStackTrace();
        }

        }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Read back in onRestoreInstanceState.
            outState.putInt("currentColor", currentColor);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * An inner class so that it can finish the enclosing activity; it ignores the contents of the
     * intent.
     */
    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            MainActivity.this.finish();
        }

    }

}
