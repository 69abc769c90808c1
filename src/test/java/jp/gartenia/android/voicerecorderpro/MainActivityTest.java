/*
 * Robolectric tests for MainActivity's start-up. On a normal launch it seeds the "voice"
 * preferences and builds a three-tab pager. When the launch intent carries a "click_action" extra,
 * it opens that app's store page and finishes.
 */
package jp.gartenia.android.voicerecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openSeedsDefaultsAndShowsThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during start-up before checking its results.
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = activity.getSharedPreferences("voice", Context.MODE_PRIVATE);
        // The seeded sample_rate setting is 3, and save_dir must name a folder that exists.
        assertEquals(3, prefs.getInt("sample_rate", -1));
        assertTrue(new File(prefs.getString("save_dir", "")).isDirectory());

        LinearLayout content = activity.findViewById(R.id.content_main2);
        // The content layout holds the tab strip as its first child and the pager as its third;
        // the strip's first child holds one view per tab.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) content.getChildAt(0);
        LinearLayout tabsContainer = (LinearLayout) tabs.getChildAt(0);
        assertEquals(3, tabsContainer.getChildCount());
        assertTrue(tabsContainer.getChildAt(0).isSelected());
        ViewPager pager = (ViewPager) content.getChildAt(2);
        assertEquals(3, pager.getAdapter().getCount());
    }

    /**
     * A tapped push message names an app: its store page opens and this screen finishes in
     * onCreate, so the system goes straight on to onDestroy (Robolectric's setup() would resume it).
     */
    @Test
    public void clickActionOpensTheStorePageAndFinishes() {
        Intent tap = new Intent(TestSupport.app(), MainActivity.class).putExtra("click_action", "com.example.app");
        // Only create() is called, because the activity finishes inside onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).create();

        assertTrue(controller.get().isFinishing());
        // The store URI is built from the click_action value.
        assertEquals(Uri.parse("market://details?id=com.example.app"),
                shadowOf(controller.get()).getNextStartedActivity().getData());
        // destroy() completes the lifecycle that the finishing activity would go through.
        controller.destroy();
    }
}
