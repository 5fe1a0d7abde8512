/*
 * Checks what MainActivity shows on a fresh start: without stored DMS and IP it shows the login
 * fragment and the network settings dialog fragment tagged networkDialog, and with both stored it
 * shows only the login.
 */
package com.quabero.vector;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;

import com.quabero.vector.fragments.LoginFragment;
import com.quabero.vector.util.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLoginAndAsksForNetworkSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fragment transactions and dialog display are posted to the main looper, so it is idled
        // before the lookups.
        ShadowLooper.idleMainLooper();
        Fragment login = activity.getFragmentManager().findFragmentById(R.id.navigation_container);
        assertTrue(login instanceof LoginFragment);
        assertNotNull(activity.findViewById(R.id.buttonLogin));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("networkDialog");
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void startWithStoredSettingsOpensNoNetworkDialog() {
        SharedPref sp = new SharedPref(RuntimeEnvironment.getApplication());
        // Stored DMS and IP are what keep the network dialog from opening.
        sp.setDMS("DMS1");
        sp.setIP("127.0.0.1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.navigation_container) instanceof LoginFragment);
        assertNull(activity.getFragmentManager().findFragmentByTag("networkDialog"));
    }
}
