package com.fenvavia.yarc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;

import stub.RateServer;

/**
 * Runs the app as a phone would, against the rate stand-in in stubs/ serving stubs/rates.properties.
 * Syncs run their background part on the calling thread; idle() delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DATA_FILE = "stubs/rates.properties";

    Context mContext;
    SharedPreferences mPrefs;
    private RateServer mServer;

    @Before
    public void startApp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mServer = RateServer.start(Paths.get(DATA_FILE));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        setNetwork(true, true);
        for (String iso : "EUR,USD,JPY".split(",")) {
            Currency.isoCodeToCurrency(iso).setValue("0");
        }
        mPrefs.edit().putString(mContext.getString(R.string.pref_favorite_currencies), "EUR,USD,JPY").commit();
    }

    @After
    public void stopStub() {
        mServer.stop();
    }

    /** Puts the phone on Wi-Fi, on mobile data, or on neither. */
    void setNetwork(boolean connected, boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(1),
                network(ConnectivityManager.TYPE_WIFI, "WIFI", connected && wifi));
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(2),
                network(ConnectivityManager.TYPE_MOBILE, "MOBILE", connected && !wifi));
    }

    private static NetworkInfo network(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /** Starts the manifest's launcher activity, as a home screen would. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(context, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().visible().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
