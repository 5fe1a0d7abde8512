/*
 * Exercises the options menu actions of MainActivity (language, help manual, version info, HTTP
 * call log) and the app's crash reporting. Each test starts a fresh activity through start. The
 * StubRule server records what the app sends: the last language it heard, order updates and posted
 * crash reports. Tests read these records to check the outgoing side. The TemporaryFolder rule
 * gives the crash handler a directory that exists only for the test.
 */
package com.quabero.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quabero.vector.fragments.OrderListFragment;
import com.quabero.vector.fragments.OrderSearchFragment;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.SharedPref;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    @Rule
    public StubRule stub = new StubRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainActivity activity;

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.navigation_container) != null);
        return activity;
    }

    @Test
    public void languageRestartsInTheChosenLocaleAndTheServerHearsIt() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_language);
        // On a first run no language is stored, so position 0, the device language, is checked.
        AlertDialog dialog = Ui.dialog();
        // the device's language is preselected
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Item 1 is German, as the stored code and the restarted resources below show.
        shadowOf(dialog).clickOnItem(1);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("de", new SharedPref(activity).getLanguage());
        // Choosing a language starts MainActivity again; building an activity from that intent
        // stands for the restart.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        stub.storeUser("anna", "anna-secret");
        // The restarted activity loads German resources, and its automatic login reports the
        // language to the server as an upper-case code.
        MainActivity german = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Anmelden", german.getString(R.string.login));
        Ui.waitFor(() -> german.getFragmentManager().findFragmentById(R.id.navigation_container) instanceof OrderSearchFragment);
        assertEquals("DE", stub.server.lastLanguage);

        // the dialog now preselects the stored language
        shadowOf(german).clickMenuItem(R.id.action_language);
        // Position 1 is now checked, so the dialog follows the stored language rather than the
        // device's.
        assertEquals(1, Ui.dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void helpCopiesTheManualAndOpensItOrNamesItWithoutAViewer() throws Exception {
        start();
        // Help copies the bundled manual to a file and starts an ACTION_VIEW intent for it with
        // the PDF type; the German manual is chosen and its content begins with the PDF signature.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File manual = new File(view.getData().getPath());
        assertEquals("HelpDe.pdf", manual.getName());
        assertTrue(new String(Files.readAllBytes(manual.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // checkActivities(true) makes Robolectric resolve started intents against installed
        // activities; none handles PDF here, so the start fails and the app names the file in a
        // toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(activity.getString(R.string.err_view_app, "HelpDe.pdf"), Ui.toast());
    }

    @Test
    public void infoShowsTheVersion() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_info);
        // The info dialog's message is the version line.
        assertEquals("Version: 1.3.0", shadowOf(Ui.dialog()).getMessage().toString());
    }

    @Test
    public void theHttpLogListsTheCallsUntilAnOrderUpdateTakesThem() throws Exception {
        stub.storeUser("anna", "anna-secret");
        start();
        Ui.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.navigation_container) instanceof OrderSearchFragment);
        // the menu item appears from interface 1.3
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_log).isVisible());
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("nobody");
        // A search with no result still adds an orderSearch call to the log after the login call.
        activity.findViewById(R.id.buttonSearch).performClick();
        Ui.waitFor(() -> activity.findViewById(R.id.textViewError).getVisibility() == View.VISIBLE);

        shadowOf(activity).clickMenuItem(R.id.action_log);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HttpLogActivity log = Robolectric.buildActivity(HttpLogActivity.class, intent).setup().get();
        ListView list = log.findViewById(R.id.listView);
        // the log lasts from earlier sessions too; the last two calls are this session's
        int count = list.getAdapter().getCount();
        assertTrue(count >= 2);
        assertEquals("login", ((TextView) list.getAdapter().getView(count - 2, null, list)
                .findViewById(R.id.textView1)).getText().toString());
        View row = list.getAdapter().getView(count - 1, null, list);
        assertEquals("orderSearch", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        // Each row shows the response size in bytes and a progress bar with a positive maximum.
        assertTrue(((TextView) row.findViewById(R.id.textView4)).getText().toString().matches("\\d+ bytes"));
        assertTrue(((ProgressBar) row.findViewById(R.id.progressBar)).getMax() > 0);

        // the next order update carries them, and then they are sent
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("huber");
        activity.findViewById(R.id.buttonSearch).performClick();
        Ui.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.navigation_container) instanceof OrderListFragment);
        ((OrderListFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_container))
                .getListView().performItemClick(null, 0, 0);
        // Seven tabs mean the order detail and all its downloads have loaded.
        Ui.waitFor(() -> activity.getActionBar().getTabCount() == 7);
        ((EditText) activity.findViewById(R.id.editTextMileage)).setText("47000");
        // A changed mileage marks the order as changed, which reveals the send button.
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        Ui.waitFor(() -> activity.findViewById(R.id.buttonSend).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.buttonSend).performClick();
        Ui.waitFor(() -> activity.getString(R.string.toast_order_send_success).equals(String.valueOf(shadowOf(Ui.dialog()).getTitle())));
        // The first update carries the whole log as transferProtocol: the earlier count rows plus
        // this order's search, its details and two further calls, count + 4 entries, with login
        // still at count - 2 and orderDetails at count + 1.
        JSONArray protocol = stub.server.updates.get(0).getJSONArray("transferProtocol");
        assertEquals(count + 4, protocol.length());
        assertEquals("login", protocol.getJSONObject(count - 2).getString("operation"));
        assertEquals("orderDetails", protocol.getJSONObject(count + 1).getString("operation"));

        // A new log screen shows the sent entries gone, leaving only the orderUpdate call, which
        // came after the protocol was built.
        HttpLogActivity after = Robolectric.buildActivity(HttpLogActivity.class, intent).setup().get();
        ListView listAfter = after.findViewById(R.id.listView);
        // only the update's own call is left
        assertEquals(1, listAfter.getAdapter().getCount());
        assertEquals("orderUpdate", ((TextView) listAfter.getAdapter().getView(0, null, listAfter)
                .findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void theAppsCrashHandlerPostsToTheSetAddressAndAHandlerWithAFolderWritesThere() throws Exception {
        // The JVM-wide default handler is replaced by a recorder and restored in finally, together
        // with clearing the report URL property, so later tests see neither.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        ArrayList<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // The system property points the app's crash handler at the stub server's reports path.
        System.setProperty("com.quabero.vector.reportUrl", "http://127.0.0.1:" + stub.server.getPort() + "/reports");
        try {
            // logged in, so the app's version is known
            stub.storeUser("anna", "anna-secret");
            start();
            Ui.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.navigation_container) instanceof OrderSearchFragment);
            IllegalStateException boom = new IllegalStateException("boom");
            // After start the default handler is the app's own, which posts one report and then
            // passes the exception on to the recorder set above.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(1, stub.server.reports.size());
            assertEquals(boom, passedOn.get(0));
            // a report that cannot be posted still hands the crash on
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            // The space in the URL makes the post fail with IllegalArgumentException, which
            // escapes only after the crash has been passed on.
            assertThrows(IllegalArgumentException.class, () -> new CustomExceptionHandler(null, "http://127.0.0.1/crash reports")
                    .uncaughtException(Thread.currentThread(), boom));
            assertEquals(2, passedOn.size());
        } finally {
            System.clearProperty("com.quabero.vector.reportUrl");
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        // The report name ends with the app version and a stacktrace suffix; the body begins with
        // the login information, including the network address, followed by the stack trace.
        String name = stub.server.reports.keySet().iterator().next();
        assertTrue(name, name.endsWith("_1.3.0.stacktrace"));
        String report = stub.server.reports.get(name);
        assertTrue(report, report.startsWith("Login Information: [version=1.3.0"));
        assertTrue(report.contains("ipAddress=127.0.0.1"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));

        // a handler with a folder and no address writes the report there and posts nothing
        new CustomExceptionHandler(folder.getRoot().getPath(), null).uploadException("while testing", new IllegalStateException("bang"));
        assertEquals(1, stub.server.reports.size());
        File[] written = folder.getRoot().listFiles();
        assertEquals(1, written.length);
        String saved = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("java.lang.IllegalStateException: bang"));
        assertTrue(saved.endsWith("while testing"));
    }
}
