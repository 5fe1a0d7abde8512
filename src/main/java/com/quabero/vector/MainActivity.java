package com.quabero.vector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quabero.vector.dialog.ExitDialog;
import com.quabero.vector.dialog.LanguageDialog;
import com.quabero.vector.dialog.LogoutDialog;
import com.quabero.vector.dialog.NetworkDialog;
import com.quabero.vector.dialog.ServiceDateDialog;
import com.quabero.vector.fragments.CheckListItemFragment;
import com.quabero.vector.fragments.LoginFragment;
import com.quabero.vector.fragments.OrderCusVehDataFragment;
import com.quabero.vector.fragments.OrderDetailFragment;
import com.quabero.vector.fragments.OrderIntervFragment;
import com.quabero.vector.object.Intervention;
import com.quabero.vector.object.ServiceAdvisor;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.FileHelper;
import com.quabero.vector.util.HeaderHelper;
import com.quabero.vector.util.SQLiteHelper;
import com.quabero.vector.util.SharedPref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

/**
 * Main activity
 */
public class MainActivity extends Activity implements LanguageDialog.sendData,
        ServiceDateDialog.sendData, OrderCusVehDataFragment.OnHeadlineSelectedListener,
        OrderIntervFragment.OnInterventionUpdateListener, LogoutDialog.OnLogoutDialogClick,
        ExitDialog.OnExitDialogClick {

    /**
     * Compared with the interface version stored in SharedPref, e.g. to enable the HTTP log menu
     * item.
     */
    public static final double VERSION_1_0 = 1.0;
    public static final double VERSION_1_2 = 1.2;
    public static final double VERSION_1_3 = 1.3;

    private SharedPref sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set up exception handler and activate it
        CustomExceptionHandler.setActivity(MainActivity.this);
        // Activated before the rest of onCreate, so everything below runs with the handler in
        // place.
        CustomExceptionHandler.activate();

        sp = new SharedPref(this);

        // if language preferences exist load the right language
        languageSetUp();

        this.setProgressBarIndeterminateVisibility(false);
        // requestWindowFeature must come before setContentView. The spinner is hidden around it so
        // it starts invisible.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setProgressBarIndeterminateVisibility(false);

        // allow main thread to load network files directly
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // clear all data from the database
        SQLiteHelper sql = SQLiteHelper.getInstance(MainActivity.this);
        // This also happens on every restart through logout or a language change, since both start
        // a new MainActivity.
        sql.removeAll();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_twopane);

        // set icon for the left in actionbar
        getActionBar().setLogo(getResources().getDrawable(R.drawable.logo));

        // add login fragment
        Fragment loginFragment = new LoginFragment();
        // replace keeps a single fragment in navigation_container.
        getFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, loginFragment).commit();

        // if it does not exists open dialog for network settings
        if (!networkSettingsExists()) {
            NetworkDialog ndialog = new NetworkDialog();
            ndialog.show(getFragmentManager(), "networkDialog");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // if the Interface version is bigger or equals then THIS application show "HTTP Calls" option in the Menu
        double itfVer = new SharedPref(this).getInterfaceVersion();
        // The item is only ever made visible here. Below version 1.3 it keeps the visibility from
        // R.menu.main.
        if (itfVer >= VERSION_1_3) {
            MenuItem menuItemLog = menu.findItem(R.id.action_log);
            if (menuItemLog != null && !menuItemLog.isVisible()) {
                menuItemLog.setVisible(true);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * If the Order Detail fragment is shown, asks before leaving unsaved changes
     * or lets the fragment handle the back action. Otherwise it just calls the super method
     */
    @Override
    public void onBackPressed() {
        OrderDetailFragment f = (OrderDetailFragment) getFragmentManager()
                .findFragmentByTag("OrderDetailFragment");
        if (f != null) {
            // When the user answers yes in ExitDialog, onExitDialogClick calls
            // backButtonWasPressed.
            if (!f.checkUpdateCanceled()) {
                ExitDialog exitDialog = new ExitDialog();
                exitDialog.show(getFragmentManager(), "exitDialog");
            }
            else {
                f.backButtonWasPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;

        switch(item.getItemId()) {
            case R.id.action_network:
                NetworkDialog ndialog = new NetworkDialog();
                ndialog.show(getFragmentManager(), "networkDialog");
                flag = true;
                break;
            case R.id.action_language:
                LanguageDialog ldialog = new LanguageDialog();
                ldialog.show(getFragmentManager(), "languageDialog");
                flag = true;
                break;
            case R.id.action_help:
                actionOpenPDF();
                flag = true;
                break;
            case R.id.action_info:
                // Does nothing; the positive button only dismisses the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                new AlertDialog.Builder(this)
                        .setTitle(R.string.action_info)
                        .setMessage(getString(R.string.version_code) + ": " + HeaderHelper.getAppVersion(MainActivity.this))
                        .setPositiveButton(R.string.ok, dialogClickListener)
                        .show();
                flag = true;
                break;
            case R.id.action_log:
                Intent intent = new Intent(MainActivity.this, HttpLogActivity.class);
                startActivity(intent);
                flag = true;
                break;
            case R.id.action_logout:
                Fragment detFragment = getFragmentManager().findFragmentByTag("OrderDetailFragment");
                // With no order detail open there is nothing to lose, so logout runs without
                // confirmation.
                if (detFragment == null) {
                    logout();
                }
                else {
                    LogoutDialog lodialog = new LogoutDialog();
                    lodialog.show(getFragmentManager(), "logoutDialog");
                }
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    /**
     * Execute log out action
     */
    private void logout() {
        // Clears the stored credentials and the fragments' static state before the new
        // MainActivity starts. That activity's onCreate also empties the database.
        sp.setUser("");
        sp.setPassword("");
        finish();
        Intent refresh = new Intent(MainActivity.this, MainActivity.class);
        refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        CheckListItemFragment.reset();
        OrderCusVehDataFragment.reset();
        OrderIntervFragment.reset();
        startActivity(refresh);
    }

    /**
     * If the language preferences exists set up the right language
     */
    private void languageSetUp() {
        String defLanguage = Locale.getDefault().getLanguage();
        String language = sp.getLanguage();
        // Runs only if a language is stored and the current default does not contain it. Setting
        // the default locale makes later launches skip this block until the stored language
        // changes.
        if (language.length() > 0 && !language.contains(defLanguage)) {
            Locale locale = new Locale(language);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            Locale.setDefault(locale);
            res.updateConfiguration(conf, dm);
            getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Open new Main activity with the right language on result from language Dialog
     * @param language
     */
    @Override
    public void languageDialogResult(String language) {
        // The default locale is not changed here. The new activity's languageSetUp sees the
        // difference and applies the locale fully.
        sp.setLanguage(language);
        Locale locale = new Locale(language);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(MainActivity.this, MainActivity.class);
        refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(refresh);
        finish();
    }

    /**
     * Create PDF within a root folder of app and open it using external PDF apps
     */
    void actionOpenPDF() {
        File filePdf = FileHelper.create(MainActivity.this, "HelpDe", ".pdf");
        // If the file does not exists, copy it from asset folder
        if (!filePdf.exists()) {
            AssetManager assetManager = getAssets();
            // get all files from the asset folder
            String[] files = null;
            try {
                files = assetManager.list("");
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // check which file will be copied
            for (String fStr : files) {
                // The asset name is matched against the target file's name ignoring case, and the
                // first successful copy ends the loop.
                if (fStr.equalsIgnoreCase(filePdf.getName())) {
                    InputStream in;
                    OutputStream out;
                    try {
                        in = assetManager.open(fStr);
                        out = new FileOutputStream(filePdf.getAbsolutePath());
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        // If this asset cannot be opened or the target cannot be created, the loop
                        // moves on to the remaining asset names.
                        continue;
                    }
                    try {
                        // Transfer bytes from file to destination
                        byte[] buffer = new byte[1024];
                        int read;
                        try {
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // a partial copy is not kept, so the next call copies again
                            filePdf.delete();
                        }
                        in.close();
                        out.flush();
                        out.close();
                        break;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // open file
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(filePdf), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Fails when no installed app handles application/pdf; the user then gets a toast naming
        // the file.
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, getString(R.string.err_view_app, filePdf.getName()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check if DMS or IP is saved in the Shared Preferences
     */
    private boolean networkSettingsExists() {
        String valueDms = sp.getDMS();
        String valueIp = sp.getIP();

        boolean exists = false;
        // Either a DMS or an IP is enough to skip the network dialog.
        if (valueDms.length() > 0 || valueIp.length() > 0) {
            exists = true;
        }
        return exists;
    }

    /**
     * Update Customer in the Order Detail fragment
     * @param customerData
     */
    @Override
    public void onUpdateCustomer(Map<String, String> customerData) {
        OrderDetailFragment f = (OrderDetailFragment) getFragmentManager()
                .findFragmentByTag("OrderDetailFragment");
        if (f != null) {
            f.onUpdateCustomer(customerData);
        }
    }

    /**
     * Update Vehicle in the Order Detail fragment
     * @param vehicleData
     */
    @Override
    public void onUpdateVehicle(Map<String, String> vehicleData) {
        OrderDetailFragment f = (OrderDetailFragment) getFragmentManager()
                .findFragmentByTag("OrderDetailFragment");
        if (f != null) {
            f.onUpdateVehicle(vehicleData);
        }
    }

    /**
     * Update Service Advisor in the Order Detail fragment
     * @param object
     */
    @Override
    public void onUpdateServiceAdvisor(ServiceAdvisor object) {
        OrderDetailFragment f = (OrderDetailFragment) getFragmentManager()
                .findFragmentByTag("OrderDetailFragment");
        if (f != null) {
            f.onUpdateServiceAdvisor(object);
        }
    }

    /**
     * Update Intervention in the Order Detail fragment
     * @param intervention
     * @param indexOfEditedIntervention
     */
    @Override
    public void onInterventionUpdate(Intervention intervention, Integer indexOfEditedIntervention) {
        OrderDetailFragment f = (OrderDetailFragment) getFragmentManager()
                .findFragmentByTag("OrderDetailFragment");
        if (f != null) {
            f.onInterventionUpdate(intervention, indexOfEditedIntervention);

            // Each intervention change also refreshes the service lead in the same fragment.
            f.onServiceLeadUpdate();
        }
    }

    /**
     * After a date was selected from the Date picker set up the selected date month and year
     * in the edit text fields
     * @param year
     * @param month
     * @param day
     */
    @Override
    public void datePickerDialogResult(int year, int month, int day) {
        OrderCusVehDataFragment f = (OrderCusVehDataFragment) getFragmentManager()
                .findFragmentByTag("OrderCusVehDataFragment");
        if (f != null) {
            f.setEditTextDateFields(year, month, day);
        }
    }

    /**
     * Log out if user answered with YES, go back to Login fragment
     * @param which
     */
    @Override
    public void onLogoutDialogClick(int which) {
        // Only the positive button logs out; any other answer keeps the current session.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            logout();
        }
    }

    @Override
    public void onExitDialogClick(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            OrderDetailFragment f = (OrderDetailFragment) getFragmentManager()
                    .findFragmentByTag("OrderDetailFragment");
            if (f != null) {
                f.backButtonWasPressed();
            }
        }
    }

    /**
     * Close Keyboard
     *
     * @param context
     */
    public static void hideKeyboard(Activity context) {
        // All exceptions are caught, so hiding the keyboard never breaks the caller.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // With no focused view there is no window token to pass, so nothing is hidden.
                if (context != null && context.getCurrentFocus() != null) {
                    // hide only if a view has the focus
                    imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
