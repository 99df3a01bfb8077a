/*
 * Prepares process-wide services once when the app process starts. It gives non-main processes
 * their own WebView data directory, installs a log tree that keeps warnings and errors, and starts
 * the Facebook and FiveAd SDKs. It fetches the advertising ID into ActionLog on a background
 * thread, routes every ActionLog event through Puree to both Facebook and Firebase outputs, and
 * registers the notification channel. attachBaseContext, which Android calls before onCreate,
 * installs MultiDex first.
 */
package me.vellafen.android;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.cookpad.puree.Puree;
import com.cookpad.puree.PureeConfiguration;
import com.facebook.appevents.AppEventsLogger;
import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.flutter.app.FlutterApplication;

import java.util.EnumSet;

import me.vellafen.logger.ActionLog;
import me.vellafen.logger.FacebookOutput;
import me.vellafen.logger.FirebaseOutput;

import timber.log.Timber;

public class MyApplication extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Android 9 以降はメイン以外のプロセスで WebView のデータディレクトリを分ける
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The main process is named after the package, so only secondary processes get a
                // suffix, taken from their own process name.
                String processName = getProcessName(this);
                if (!getPackageName().equals(processName)) {
                    // WebView accepts the suffix only before it is first used in the process,
                    // which is why this runs at the top of onCreate.
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception e) {
            }
        }

        // This tree is planted in every build type. It logs only WARN and above, with tags
        // prefixed by "vellafen.".
        Timber.plant(new Timber.DebugTree() {
            private final int logLevel = Log.WARN;

            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                // DebugTree derives the tag from the calling class, so a warning from this class
                // appears under "vellafen.MyApplication".
                super.log(priority, "vellafen." + tag, message, t);
            }

            @Override
            protected boolean isLoggable(String tag, int priority) {
                // Android priorities rise with severity: DEBUG (3) gives 5 <= 3, false, so it is
                // dropped; ERROR (6) gives 5 <= 6 and is logged.
                return logLevel <= priority;
            }
        });

        // Facebook の広告分析用のイベント送信初期化
        AppEventsLogger.activateApp(this);

        // FiveAd の初期化
        initializeFiveAd(this);

        // 広告 ID の取得 (ブロックするのでメイン以外のスレッドで)
        new Thread(() -> {
            try {
                // Events logged before this thread completes see the earlier value of googleAdId.
                ActionLog.googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(this).getId();
            } catch (Exception e) {
                Timber.w(e);
            }
        }).start();

        // Initialize Puree
        Puree.initialize(buildPureeConfiguration(this));

        // 通知の表示設定書き込み
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // The channel id comes from a string resource; creating a channel whose id already
                // exists does not add a duplicate, so this runs on every launch.
                NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), "お知らせ", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private static PureeConfiguration buildPureeConfiguration(Context context) {
        // Puree serializes each ActionLog with this Gson and the registered ActionLog.Serializer,
        // and hands every ActionLog to both outputs.
        Gson gson = new GsonBuilder().registerTypeAdapter(ActionLog.class, new ActionLog.Serializer()).create();
        return new PureeConfiguration.Builder(context)
                .gson(gson)
                .register(ActionLog.class, new FacebookOutput(context))
                .register(ActionLog.class, new FirebaseOutput(context))
                .build();
    }

    /**
     * FiveAd の初期化
     */
    private static void initializeFiveAd(Context context) {
        // The guard keeps the SDK from being initialized twice; the config enables only the
        // custom-layout ad format and turns test mode off.
        if (!FiveAd.isInitialized()) {
            FiveAdConfig fiveAdConfig = new FiveAdConfig("YOUR_FIVE_APP_ID");
            fiveAdConfig.formats = EnumSet.of(
                    FiveAdFormat.CUSTOM_LAYOUT);
            fiveAdConfig.isTest = false;
            FiveAd.initialize(context, fiveAdConfig);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here so classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Firebase Analytics のユーザプロパティを設定する
     */
    private void setFirebaseAnalyticsUserProperty(FirebaseAnalytics firebaseAnalytics, String key, String value) {
        // Each guard returns silently, so only a non-null instance with a non-empty key and value
        // reaches setUserProperty; key "plan" with value "" leaves the property unchanged.
        if (firebaseAnalytics == null) {
            return;
        }

        if (TextUtils.isEmpty(key)) {
            return;
        }

        if (TextUtils.isEmpty(value)) {
            return;
        }

        firebaseAnalytics.setUserProperty(key, value);
    }

    private String getProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes for the entry whose pid equals this process's pid; null
        // comes back when the context is null or nothing matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }
}
