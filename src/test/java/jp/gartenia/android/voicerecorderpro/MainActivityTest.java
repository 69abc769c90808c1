package jp.gartenia.android.voicerecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openSeedsDefaultsAndShowsThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = activity.getSharedPreferences("voice", Context.MODE_PRIVATE);
        assertEquals(3, prefs.getInt("sample_rate", -1));
        assertTrue(new File(prefs.getString("save_dir", "")).isDirectory());

        LinearLayout content = activity.findViewById(R.id.content_main2);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) content.getChildAt(0);
        LinearLayout tabsContainer = (LinearLayout) tabs.getChildAt(0);
        assertEquals(3, tabsContainer.getChildCount());
        assertTrue(tabsContainer.getChildAt(0).isSelected());
        ViewPager pager = (ViewPager) content.getChildAt(2);
        assertEquals(3, pager.getAdapter().getCount());
    }
}
