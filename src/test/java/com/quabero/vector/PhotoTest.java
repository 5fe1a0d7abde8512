/*
 * Drives the order screen's photo features under Robolectric and checks them in the grid, in the
 * gallery activity and in what the stub server receives. Photos come from the menu or from an
 * intervention's button. Each camera request is answered by writing a small JPEG to the path the
 * intent names and returning RESULT_OK. A content provider registered before every test under the
 * media store authority answers call() with a file URI for the path it is given. The shared helper
 * twoPhotosFromTheMenu sets up the delete and gallery tests; the first test builds its own photos.
 */
package com.quabero.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.quabero.vector.fragments.OrderListFragment;
import com.quabero.vector.fragments.OrderPhotoListFragment;
import com.quabero.vector.object.Photo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends OrderTestBase {

    /**
     * The device's media scanner, which Android asks about the file a camera intent names: it
     * answers with the same file.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Ignores the method name and extras and wraps arg, taken as a file path, in a file URI
         * under EXTRA_STREAM; a null arg makes new File throw a NullPointerException.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true reports the provider as loaded, so Robolectric can register it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The other content operations answer null or zero rows, so any query, insert, delete or
         * update through this authority finds nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void mediaScanner() {
        // Registers the provider before each test, so requests to the media store authority reach
        // MediaScanner instead of an empty provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** Answers the camera intent the app started with a picture written at the URI it asked for. */
    void takePicture() throws Exception {
        // The app must already have started an activity for result; if it has not, request is null
        // and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The app chooses where the picture goes, and the test writes to that same path so the app
        // finds a file there.
        Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
            // A 64×48 bitmap compressed to JPEG at quality 90 gives a small file; only its being
            // non-empty is checked later, by upload length.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with an empty intent is what a camera returns after writing to EXTRA_OUTPUT,
        // so the app has to use the URI it passed.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        // After the result the detail container holds the photo list, which every later grid()
        // lookup needs.
        Ui.waitFor(() -> detail() instanceof OrderPhotoListFragment);
    }

    /**
     * Shared setup for the delete and gallery tests: opens the order, takes two menu photos and
     * waits until the grid adapter holds both.
     */
    void twoPhotosFromTheMenu() throws Exception {
        open("anna", "W-12345A");
        shadowOf(activity).clickMenuItem(R.id.action_take_photo);
        takePicture();
        shadowOf(activity).clickMenuItem(R.id.action_take_photo);
        takePicture();
        Ui.waitFor(() -> grid().getAdapter().getCount() == 2);
    }

    /**
     * Looked up by id on each call, so it returns the grid of whatever photo list is shown at that
     * moment.
     */
    GridView grid() {
        return activity.findViewById(R.id.gridView);
    }

    @Test
    public void photosFromTheMenuAndAnInterventionReachTheGridAndTheServer() throws Exception {
        open("anna", "W-12345A");
        shadowOf(activity).clickMenuItem(R.id.action_take_photo);
        takePicture();
        Ui.waitFor(() -> grid().getAdapter().getCount() == 1);
        // One photo is enough to make the send button visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSend).getVisibility());

        // Tab 0 holds the interventions; the image button of the first one starts the same camera
        // intent, and its photo takes that intervention's text and number.
        showTab(0);
        LinearLayout interventions = activity.findViewById(R.id.layoutInterventions);
        interventions.getChildAt(0).findViewById(R.id.imageButton).performClick();
        takePicture();
        Ui.waitFor(() -> grid().getAdapter().getCount() == 2);
        // The intervention photo is appended after the menu photo, so it sits at index 1.
        Photo fromIntervention = (Photo) grid().getAdapter().getItem(1);
        assertEquals("Oil change", fromIntervention.getText());
        assertEquals("1", fromIntervention.getNumber());

        // a damage class for the first photo (interface 1.3, two classes)
        View cell = grid().getAdapter().getView(0, null, grid());
        // getView with a null convertView builds a fresh cell bound to photo 0, and selecting
        // spinner position 2 is expected to give that photo damage id 2, which the wait below
        // confirms.
        Spinner damage = cell.findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, damage.getVisibility());
        damage.setSelection(2);
        Ui.waitFor(() -> ((Photo) grid().getAdapter().getItem(0)).getDamageId() == 2);

        activity.findViewById(R.id.buttonSend).performClick();
        // Waits for the single order update; by then both pictures must have been uploaded, as the
        // next line checks.
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        assertEquals(2, stub.server.uploads.size());
        ArrayList<String> names = new ArrayList<>(stub.server.uploads.keySet());
        // The first key is expected to be the damage photo, named with D2 from its class, and the
        // second the intervention photo with its number 1; both end in a date and a six-digit
        // time.
        assertTrue(names.get(0), names.get(0).matches("1001_damage_D2_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.jpg"));
        assertTrue(names.get(1), names.get(1).matches("1001_intervention_1_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.jpg"));
        // The intervention upload carries its text as description, an empty damage class and
        // signature=0.
        assertEquals("description=Oil change;damageClass=;signature=0", stub.server.uploadInfo.get(names.get(1)));
        assertTrue(stub.server.uploads.get(names.get(0)).length > 0);
        // the HTTP log goes with the order, not with the pictures sent before it
        JSONArray protocol = stub.server.updates.get(0).getJSONArray("transferProtocol");
        // Joins the operation names with spaces so one regex can check the order, for example
        // "login orderSearch orderDetails imageUpload imageUpload " matches, with \S* allowing
        // suffixes and the two uploads required to be the last entries.
        String operations = "";
        for (int i = 0; i < protocol.length(); i++) {
            operations += protocol.getJSONObject(i).getString("operation") + " ";
        }
        assertTrue(operations, operations.matches(".*login orderSearch orderDetails .*imageUpload\\S* imageUpload\\S* "));
    }

    @Test
    public void checkedPhotosAreDeletedAfterAConfirm() throws Exception {
        // After checking the second photo's box and confirming the removal, the grid drops to one
        // photo.
        twoPhotosFromTheMenu();
        View cell = grid().getAdapter().getView(1, null, grid());
        ((CheckBox) cell.findViewById(R.id.checkBox)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_photo_remove);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> grid().getAdapter().getCount() == 1);
    }

    @Test
    public void theGalleryEditsAndDeletesAndReturnsTheList() throws Exception {
        twoPhotosFromTheMenu();
        ((Spinner) grid().getAdapter().getView(1, null, grid()).findViewById(R.id.spinner)).setSelection(2);
        // The second photo gets damage class 2 before the gallery opens, so the check after the
        // delete shows that the surviving photo kept its own class.
        Ui.waitFor(() -> ((Photo) grid().getAdapter().getItem(1)).getDamageId() == 2);
        // Clicking position 1 starts GalleryActivity for result; Robolectric does not launch it,
        // so the test builds it from the captured intent.
        grid().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), request.intent.getComponent().getClassName());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, request.intent).setup().get();
        shadowOf(gallery).clickMenuItem(R.id.action_description);
        ((android.widget.EditText) ((android.view.ViewGroup) Ui.dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("Scratch on door");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // the first photo is deleted there
        ((ViewPager) gallery.findViewById(R.id.viewPager)).setCurrentItem(0);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // Close finishes the gallery with RESULT_OK and the remaining photos as a serializable
        // list under "passed_data".
        shadowOf(gallery).clickMenuItem(R.id.action_close);
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList<Photo> list = (ArrayList<Photo>) result.getSerializableExtra("passed_data");
        assertEquals(1, list.size());
        assertEquals("Scratch on door", list.get(0).getText());
        // the photo left keeps its own damage class
        assertEquals(2, list.get(0).getDamageId());

        // Passing the gallery's result back to the main activity replaces the grid's content with
        // the one remaining photo and its new text.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Ui.waitFor(() -> grid().getAdapter().getCount() == 1
                && "Scratch on door".equals(((Photo) grid().getAdapter().getItem(0)).getText()));
    }
}
