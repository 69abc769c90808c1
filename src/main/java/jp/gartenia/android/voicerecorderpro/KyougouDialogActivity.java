/*
 * Hosts a full-screen, transparent-background dialog on a title-less activity and finishes the
 * activity when the dialog closes. The activity stores itself in a static field so that the
 * fragment's close button and cancel handler can call finish on it.
 */
package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class KyougouDialogActivity extends FragmentActivity {
    /**
     * Holds the most recently created instance. The fragment finishes whichever activity this
     * points to.
     */
    static Activity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        instance = this;
        // The fragment finishes the host activity itself when it is closed or cancelled.
        KyougouDialogFragment fragment = new KyougouDialogFragment();
        // After a recreation (rotation) the restored dialog is already shown again.
        if (savedInstanceState == null) fragment.show(getSupportFragmentManager(), "dialog");

    }

    @SuppressLint("ValidFragment")
    public static class KyougouDialogFragment extends DialogFragment {


        TextView closeButton;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity());

            // Window features must be requested before setContentView, which is why these calls
            // come first.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


            dialog.setContentView(R.layout.dialog_kyougou);


            // With a transparent window background, only the layout's own drawing is visible
            // around the content.
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            closeButton = dialog.findViewById(R.id.dialog_button2);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Dismisses the dialog and finishes the host, so closing does not leave an
                    // empty activity on screen.
                    KyougouDialogFragment.this.dismiss();
                    KyougouDialogActivity.instance.finish();

                }
            });


            return dialog;
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            // Cancelling, for example with Back, finishes the host the same way the close button
            // does.
            KyougouDialogActivity.instance.finish();
        }
    }
}
