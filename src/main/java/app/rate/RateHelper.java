/*
 * Drives an in-app rating flow built from dialog fragments that share the static fields of
 * RateHelper. RateDialogFragment records a whole-star rating: five stars sets the preference flag
 * rate_zumi and opens the app's store page, while any other non-zero rating enables a button that
 * sets the flag and opens FeedbackDialogFragment. FeedbackDialogFragment collects text and, below
 * API level 30, hands it with the output of buildDeviceInfo to MailSenderTask, which mails it over
 * SMTP on a background thread. The other static helpers check whether fixed packages are installed
 * or read a system property, and AppsDialogFragment offers a store link to one of those packages.
 */
package app.rate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jp.gartenia.android.voicerecorderpro.R;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Properties;

public class RateHelper {
    /**
     * Static, like the fields below, so every dialog instance sees the same value and each field
     * keeps its last value until overwritten; set from the app_name argument and used in dialog
     * titles and as the mail subject.
     */
    static String appName = "";
    static String deviceInfo;
    /**
     * Name of the SharedPreferences file that receives the rate_zumi flag, taken from
     * RateDialogFragment's pref_name argument.
     */
    static String prefName = "";
    /**
     * Whole-star rating last reported by RateDialogFragment's listener; onLowRatingClicked reads
     * it to decide whether its button does anything.
     */
    static int rating;
    /**
     * Feedback text length after the latest edit; sendFeedback does nothing while it is 0.
     */
    static int textLength;
    /**
     * Null until a version lookup succeeds, and left unchanged when a lookup throws.
     */
    static String versionName;

    /**
     * Reads this package's versionName through PackageManager and returns the static field, so
     * after a failed lookup the caller gets whatever an earlier call stored, or null.
     */
    private static String loadVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return versionName;
    }

    /**
     * Builds the multi-line device description for the feedback mail: a string resource followed
     * by the model, then API level, app version when known, brand, manufacturer, an extra system
     * property for one brand on API 29, and finally the default locale's language.
     */
    static String buildDeviceInfo(Context context) {
        try {
            versionName = loadVersionName(context);
            // Exactly one of these two branches runs, because they test opposite null states; the
            // second only leaves out the App Version line.
            if (versionName != null) {
                deviceInfo = context.getString(R.string.my_rate_te88) + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT + "\nApp Version: " + versionName
                        + "\nBrand: " + Build.BRAND + "\nManufacturer: " + Build.MANUFACTURER;
            }
            if (versionName == null) {
                deviceInfo = context.getString(R.string.my_rate_te88) + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT + "\nBrand: " + Build.BRAND
                        + "\nManufacturer: " + Build.MANUFACTURER;
            }
            // The reflected property is appended only on API level 29 and only when the brand or
            // the manufacturer contains this string.
            if (Build.BRAND.contains("HUAWEI") || Build.MANUFACTURER.contains("HUAWEI")) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    deviceInfo = deviceInfo + "\nEMUI: " + getEmuiVersion();
                }
            }
            // Appended last, so on success the text always ends with the language line, e.g.
            // Language : en on a device set to English.
            deviceInfo = deviceInfo + "\nLanguage : " + Locale.getDefault().getLanguage();
        } catch (Exception e) {
            // Any exception throws away the partial text, so callers get an empty string rather
            // than a half-built one.
            deviceInfo = "";
            e.getStackTrace();
        }
        return deviceInfo;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false;
     * reaching the final return means it is installed.
     */
    public static boolean isMainAppInstalled(PackageManager packageManager) {
        try {
            packageManager.getPackageInfo("com.example.android.autooptimization", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean isOtherStoreInstalled(PackageManager packageManager) {
        return false;
    }

    /**
     * Same check as isMainAppInstalled, against the trial package whose store page
     * AppsDialogFragment opens.
     */
    public static boolean isTrialAppInstalled(PackageManager packageManager) {
        try {
            packageManager.getPackageInfo("com.example.android.autooptimization.trial", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Calls the static get(String) of the hidden android.os.SystemProperties class by reflection
     * and strips the 10-character prefix tested below when present, so that prefix followed by abc
     * gives abc. Any failure yields an empty string.
     */
    public static String getEmuiVersion() {
        Class<?> c;
        try {
            c = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // With c left null, the getMethod call below throws NullPointerException, which the
            // second catch turns into an empty result.
            c = null;
        }
        try {
            Method get = c.getMethod("get", String.class);
            String emuiversion = get.invoke(c, "ro.build.version.emui").toString();
            return emuiversion.startsWith("EmotionUI_") ? emuiversion.substring(10) : emuiversion;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Star-rating dialog; callers put app_name and pref_name in its arguments before showing it,
     * and onCreateDialog wires the rating bar, the cancel text and the action button.
     */
    @SuppressLint("ValidFragment")
    public static class RateDialogFragment extends DialogFragment {
        TextView cancelText;
        private SharedPreferences prefs;
        RatingBar ratingBar;
        LinearLayout rippleButton;
        TextView subText;
        TextView titleText;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Dialog rate1Dialog = new Dialog(getActivity());
            try {
                // Without arguments getArguments returns null and the exception is caught, so the
                // shared appName and prefName keep whatever an earlier dialog left.
                RateHelper.appName = getArguments().getString("app_name");
                RateHelper.prefName = getArguments().getString("pref_name");
            } catch (Exception e) {
                e.getStackTrace();
            }
            this.prefs = getActivity().getSharedPreferences(RateHelper.prefName, Context.MODE_MULTI_PROCESS);
            // Window features must be requested before setContentView, so this call has to stay
            // ahead of the layout.
            rate1Dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            rate1Dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            rate1Dialog.setContentView(R.layout.rate);
            rate1Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Touching outside does not close the dialog; the cancel text is the on-screen way
            // out.
            rate1Dialog.setCanceledOnTouchOutside(false);
            this.cancelText = (TextView) rate1Dialog.findViewById(R.id.cancel_text);
            this.ratingBar = (RatingBar) rate1Dialog.findViewById(R.id.ratingBar);
            this.rippleButton = (LinearLayout) rate1Dialog.findViewById(R.id.ripple1);
            this.subText = (TextView) rate1Dialog.findViewById(R.id.text_sub);
            this.titleText = (TextView) rate1Dialog.findViewById(R.id.title);
            this.titleText.setText(getString(R.string.review100, RateHelper.appName));
            this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    RateDialogFragment.this.onRatingChanged(ratingBar, rating, fromUser);
                }
            });
            this.cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate1Dialog.dismiss();
                }
            });
            this.rippleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLowRatingClicked(rate1Dialog, v);
                }
            });
            return rate1Dialog;
        }

        /**
         * Stores the truncated rating in RateHelper.rating and restyles the action button: waku2
         * with color36 for zero stars, waku3 with color37 otherwise. Five stars also closes the
         * dialog, saves rate_zumi as true and opens this app's store details page.
         */
        private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // The cast drops the fraction, e.g. 3.5 becomes 3 and 0.5 becomes 0, which puts the
            // button back to its disabled look.
            int nRating = (int) rating;
            RateHelper.rating = nRating;
            if (nRating != 0) {
                this.rippleButton.setBackgroundResource(DrawableIds.my_rate_waku3);
                this.subText.setTextColor(getResources().getColor(R.color.my_rate_color37));
                if (nRating == 5) {
                    dismiss();
                    // The flag is saved before the store page opens, so it is recorded even when
                    // starting that activity fails.
                    SharedPreferences.Editor edit = this.prefs.edit();
                    edit.putBoolean("rate_zumi", true);
                    edit.apply();
                    try {
                        // When no installed app handles the market: URI, startActivity throws and
                        // the exception is swallowed, so nothing opens.
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    } catch (Exception e) {
                        e.getStackTrace();
                        return;
                    }
                }
                return;
            }
            this.rippleButton.setBackgroundResource(DrawableIds.my_rate_waku2);
            this.subText.setTextColor(getResources().getColor(R.color.my_rate_color36));
        }

        /**
         * Acts only when the stored rating is neither 0 nor 5: closes this dialog, saves rate_zumi
         * and shows FeedbackDialogFragment carrying the app name; in every other case the click
         * does nothing.
         */
        private void onLowRatingClicked(final Dialog rateDialog, View view) {
            if (RateHelper.rating != 0 && RateHelper.rating != 5) {
                rateDialog.dismiss();
                SharedPreferences.Editor edit = this.prefs.edit();
                edit.putBoolean("rate_zumi", true);
                edit.apply();
                try {
                    FeedbackDialogFragment df = new FeedbackDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("app_name", RateHelper.appName);
                    df.setArguments(bundle);
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    df.show(manager, "dialog");
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Dialog whose action button closes it and opens the store page of the fixed trial package;
     * the cancel text only closes it.
     */
    @SuppressLint("ValidFragment")
    public static class AppsDialogFragment extends DialogFragment {
        TextView cancelText;
        LinearLayout rippleButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog appsDialog = new Dialog(getActivity());
            appsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            appsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            appsDialog.setContentView(R.layout.hdm_apps);
            appsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            appsDialog.setCanceledOnTouchOutside(false);
            this.cancelText = (TextView) appsDialog.findViewById(R.id.cancel_text);
            this.rippleButton = (LinearLayout) appsDialog.findViewById(R.id.ripple1);
            this.cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appsDialog.dismiss();
                }
            });
            this.rippleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTrialMarket(appsDialog, v);
                }
            });
            return appsDialog;
        }

        private void openTrialMarket(Dialog appsDialog, View view) {
            appsDialog.dismiss();
            try {
                Uri uri = Uri.parse("market://details?id=com.example.android.autooptimization.trial");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Feedback dialog: its text watcher keeps RateHelper.textLength and the button style in step
     * with the field, and its action button passes the text to sendFeedback.
     */
    @SuppressLint("ValidFragment")
    public static class FeedbackDialogFragment extends DialogFragment {
        LinearLayout closeButton;
        EditText editText;
        LinearLayout rippleButton;
        TextView subText;
        TextView titleText;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog rate2Dialog = new Dialog(getActivity());
            try {
                RateHelper.appName = getArguments().getString("app_name");
            } catch (Exception e) {
                e.getStackTrace();
            }
            rate2Dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            rate2Dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            rate2Dialog.setContentView(R.layout.rate_form);
            rate2Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            rate2Dialog.setCanceledOnTouchOutside(false);
            this.closeButton = (LinearLayout) rate2Dialog.findViewById(R.id.close);
            this.rippleButton = (LinearLayout) rate2Dialog.findViewById(R.id.ripple1);
            this.subText = (TextView) rate2Dialog.findViewById(R.id.text_sub);
            this.titleText = (TextView) rate2Dialog.findViewById(R.id.title);
            this.titleText.setText(getString(R.string.review101, RateHelper.appName));
            this.editText = (EditText) rate2Dialog.findViewById(R.id.edit_text);
            this.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    RateHelper.textLength = charSequence.length();
                    // An empty field, e.g. after the last character is deleted, returns the button
                    // to its disabled look.
                    if (RateHelper.textLength == 0) {
                        FeedbackDialogFragment.this.rippleButton.setBackgroundResource(DrawableIds.my_rate_waku2);
                        FeedbackDialogFragment.this.subText.setTextColor(FeedbackDialogFragment.this.getResources().getColor(R.color.my_rate_color36));
                        return;
                    }
                    FeedbackDialogFragment.this.rippleButton.setBackgroundResource(DrawableIds.my_rate_waku3);
                    FeedbackDialogFragment.this.subText.setTextColor(FeedbackDialogFragment.this.getResources().getColor(R.color.my_rate_color37));
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate2Dialog.dismiss();
                }
            });
            this.rippleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFeedback(rate2Dialog, v);
                }
            });
            return rate2Dialog;
        }

        /**
         * Ignores clicks while the text is empty; otherwise closes the dialog, mails the device
         * details and the text on API levels below 30, and shows the review103 toast on every
         * level.
         */
        private void sendFeedback(Dialog rate2Dialog, View view) {
            if (RateHelper.textLength >= 1) {
                rate2Dialog.dismiss();
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        MailSenderTask sender = new MailSenderTask();
                        // Body layout: device details, a blank line, then the typed text.
                        String body = RateHelper.buildDeviceInfo(getActivity().getApplicationContext()) + "\n\n" + this.editText.getText();
                        // The argument order must match the indexes doInBackground reads: account,
                        // password, subject, body; execute runs the send off the main thread.
                        sender.execute("feedbacksender", "APP_PASSWORD_PLACEHOLDER", RateHelper.appName, body);
                    }
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.review103), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Raw AsyncTask that takes four String parameters and sends one plain-text mail; its String
     * result goes nowhere, because onPostExecute does nothing.
     */
    private static class MailSenderTask extends AsyncTask {
        protected String account;
        protected String body;
        protected String password;
        protected String subject;

        @Override
        protected void onPostExecute(Object obj) {
        }

        @Override
        protected Object doInBackground(Object... params) {
            this.account = (String) params[0];
            this.password = (String) params[1];
            this.subject = (String) params[2];
            this.body = (String) params[3];
            // SMTP over SSL on port 465 through the javax.net.ssl socket factory, with
            // authentication required, against the Gmail SMTP host.
            Properties prop = new Properties();
            prop.put("mail.smtp.host", "smtp.gmail.com");
            prop.put("mail.smtp.auth", "true");
            prop.put("mail.smtp.port", "465");
            prop.put("mail.smtp.socketFactory.post", "465");
            prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            Authenticator auth = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(MailSenderTask.this.account, MailSenderTask.this.password);
                }
            };
            Session session = Session.getInstance(prop, auth);
            MimeMessage message = new MimeMessage(session);
            try {
                // Sender and recipient are the same address built from the account name, so the
                // mail goes to that account itself.
                message.setFrom(new InternetAddress(this.account + "@gmail.com"));
                Address[] recipients = InternetAddress.parse(this.account + "@gmail.com");
                message.setRecipients(Message.RecipientType.TO, recipients);
                message.setSubject(this.subject);
                message.setText(this.body);
                // Transport.send connects, sends and closes; any failure comes back as the
                // exception's text instead of being thrown.
                Transport.send(message);
                return "Send successful.";
            } catch (Exception e) {
                return e.toString();
            }
        }
    }
}
