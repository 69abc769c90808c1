/*
 * Shows a two-button prompt screen that can only be left through its buttons, because
 * onBackPressed does nothing. Either button stores a flag set to true in the shared "voice"
 * preferences and then closes the screen. The second button also opens this package's market
 * details page first.
 */
package jp.gartenia.android.voicerecorderpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.gc.materialdesign.views.LayoutRipple;

public class Review extends FragmentActivity {

	SharedPreferences.Editor editor;
	LinearLayout firstLayout = null;
	LinearLayout secondLayout = null;
	LayoutRipple firstButton = null;
	LayoutRipple secondButton = null;

	private SharedPreferences prefs = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.review);

			prefs = getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

			firstButton = (LayoutRipple) findViewById(R.id.button1);
			secondButton = (LayoutRipple) findViewById(R.id.button2);
			firstLayout = (LinearLayout) findViewById(R.id.layout1);
			secondLayout = (LinearLayout) findViewById(R.id.layout2);

			firstButton.setRippleSpeed(120);
			secondButton.setRippleSpeed(120);

			firstButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both buttons write the same flag; only the second one also opens the store
					// page.
					editor = prefs.edit();
					editor.putBoolean("reviewzumi", true);
					editor.apply();
					finish();
				}
			});
			secondButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editor = prefs.edit();
					editor.putBoolean("reviewzumi", true);
					editor.apply();
					try {
						// A market: URI opens the details page in a store app. If no app can
						// handle it, startActivity throws, and the catch keeps the flag set and
						// lets the screen close anyway.
						Uri uri = Uri
								.parse("market://details?id=jp.gartenia.android.voicerecorderpro");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						e.getStackTrace();
					}

					finish();
				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Left empty so that the back key cannot close the screen before one of the buttons has
	 * written the flag.
	 */
	@Override
	public void onBackPressed() {
	}

}
