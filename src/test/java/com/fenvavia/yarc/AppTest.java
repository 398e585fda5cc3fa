/*
 * Serves as the base for the app's Robolectric tests. Before each test it starts RateServer from
 * the data file and makes AsyncTask run inline, so a sync's fetch runs on the calling thread and
 * its onPostExecute waits on the main looper until idle() runs. Currency instances are static and
 * outlive a single test, so setup clears the value and rate of the three favourites and stores
 * EUR,USD,JPY as the favourites. The static helpers drive the UI as a user would: launching,
 * tapping menu items, keys and settings entries, and reading rows back as text.
 */
package com.fenvavia.yarc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stub.RateServer;

/**
 * Runs the app as a phone would, against the rate stand-in in stubs/ serving stubs/rates.properties.
 * Syncs run their background part on the calling thread; idle() delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Resolved against the working directory of the test run.
     */
    static final String DATA_FILE = "stubs/rates.properties";

    Context mContext;
    SharedPreferences mPrefs;
    private RateServer mServer;

    @Before
    public void startApp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Started before any activity launches, because launching can start a sync right away.
        mServer = RateServer.start(Paths.get(DATA_FILE));
        // Runnable::run makes AsyncTask run each task on the thread that calls execute, which lets
        // tests avoid waiting on a worker.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        setNetwork(true, true);
        // Only these three are reset. Any other currency keeps the rate or value left by an
        // earlier test in the same process.
        for (String iso : "EUR,USD,JPY".split(",")) {
            Currency.isoCodeToCurrency(iso).setValue("0");
            Currency.isoCodeToCurrency(iso).setRate(null);
        }
        // commit rather than apply, so the write is finished before launch reads it.
        mPrefs.edit().putString(mContext.getString(R.string.pref_favorite_currencies), "EUR,USD,JPY").commit();
    }

    @After
    public void stopStub() {
        mServer.stop();
    }

    /** Puts the phone on Wi-Fi, on mobile data, or on neither. */
    void setNetwork(boolean connected, boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared first so that repeated calls replace the networks instead of adding to them.
        shadowOf(manager).clearAllNetworks();
        // At most one of the two networks is connected. For example, setNetwork(true, false) gives
        // Wi-Fi disconnected and mobile connected, and setNetwork(false, false) leaves both
        // disconnected.
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(1),
                network(ConnectivityManager.TYPE_WIFI, "WIFI", connected && wifi));
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(2),
                network(ConnectivityManager.TYPE_MOBILE, "MOBILE", connected && !wifi));
    }

    private static NetworkInfo network(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance takes no type name, so it is written into the field directly for code that
        // reads getTypeName().
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /** Starts the manifest's launcher activity, as a home screen would. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Finds the activity the manifest marks as the launcher, so tests do not name the main
        // activity's class.
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(context, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().visible().get();
        // Delivers anything posted during startup, such as a sync's result and its toast.
        idle();
        return activity;
    }

    /** A stored string preference, or null. */
    String pref(int key) {
        return mPrefs.getString(mContext.getString(key), null);
    }

    /** Taps the menu item and starts the activity that it asks for. */
    static <T extends Activity> T startFromMenu(Activity from, int item, Class<T> type) {
        // The menu handler is expected to start an activity; the intent it started is then built
        // as a real activity of the given type.
        shadowOf(from).clickMenuItem(item);
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** Opens settings from the main screen's menu. */
    static SettingsActivity openSettings() throws Exception {
        return startFromMenu(launch(), R.id.action_settings, SettingsActivity.class);
    }

    /** Taps the settings entry with this title and returns the screen that it opens. */
    static PreferenceFragmentCompat open(SettingsActivity settings, int title) {
        PreferenceScreen header = fragment(settings).getPreferenceScreen();
        for (int i = 0; i < header.getPreferenceCount(); i++) {
            // Titles are compared with the localized string, so this follows the active locale.
            // With no match, nothing is clicked.
            if (header.getPreference(i).getTitle().toString().equals(settings.getString(title))) {
                header.getPreference(i).performClick();
                idle();
            }
        }
        // Looked up again after the click, so the result is whichever fragment now fills
        // R.id.settings: the opened sub-screen, or the header if no title matched.
        return fragment(settings);
    }

    static PreferenceFragmentCompat fragment(AppCompatActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads, then draws a frame. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of 10 ms, about two seconds, without failing; the caller's
        // next assertion reports the miss.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Advancing the clock lets delayed posts, such as the next layout pass, run before the
        // caller reads views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Taps the keypad key that shows this text. */
    static void press(Activity activity, String key) {
        // The keypad is taken to be two levels above the AC key: a container of key rows.
        ViewGroup keypad = (ViewGroup) activity.findViewById(R.id.buttonAC).getParent().getParent();
        ArrayList<View> keys = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any key whose text contains the string, ignoring case, so
        // the exact comparison below picks the right one.
        keypad.findViewsWithText(keys, key, View.FIND_VIEWS_WITH_TEXT);
        for (View view : keys) {
            if (((TextView) view).getText().toString().equals(key)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no key " + key);
    }

    /** The main screen's rows as "ISO=value ISO=value". */
    static String rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.mainRecyclerView);
        StringBuilder rows = new StringBuilder();
        // Only rows that have been laid out are children, so rows off screen are left out; screen
        // size comes from each test's qualifiers.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(i == 0 ? "" : " ").append(((TextView) row.findViewById(R.id.currency22)).getText())
                    .append("=").append(((TextView) row.findViewById(R.id.value)).getText());
        }
        return rows.toString();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
