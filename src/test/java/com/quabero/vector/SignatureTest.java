/*
 * Tests the signature tab, which is the last action bar tab of an opened order. It checks the
 * terms text, link and document viewer, the checks made before a signature saves, and sending by
 * email. The email send uploads the signature and reports the signed state in the update headers.
 * sign() draws one stroke by laying the pad out at 400×200 and dispatching down, move and up
 * events, so a test can later clear the stroke and draw it again. Every save goes through the same
 * save button, and each result is read from the latest toast.
 */
package com.quabero.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabero.vector.fragments.SignatureFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest extends OrderTestBase {

    void openSignature() {
        // The last tab is taken whatever the tab count, which open expects to differ between
        // users.
        showTab(activity.getActionBar().getTabCount() - 1);
        Ui.waitFor(() -> detail() instanceof SignatureFragment && activity.findViewById(R.id.checkBoxAgree) != null);
    }

    View pad() {
        return ((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildAt(0);
    }

    void sign() {
        View pad = pad();
        // Without a layout the pad has no size; 400×200 puts every touch point below inside it.
        pad.layout(0, 0, 400, 200);
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one down time and are 10 ms apart, so the pad reads them as a
        // single stroke.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 60, 0));
    }

    void save() {
        activity.findViewById(R.id.buttonSave).performClick();
    }

    @Test
    public void theTabShowsTheTermsAndTheirDocument() throws Exception {
        open("anna", "W-12345A");
        openSignature();
        assertEquals("The general terms and conditions of the workshop apply to this order.",
                ((TextView) activity.findViewById(R.id.textViewText)).getText().toString());
        assertEquals("http://127.0.0.1/gtc", ((TextView) activity.findViewById(R.id.textViewLink)).getText().toString());
        View pdf = activity.findViewById(R.id.buttonPdf);
        assertEquals(View.VISIBLE, pdf.getVisibility());

        pdf.performClick();
        // The document is opened after a delay, so the test waits until the application has
        // started an activity.
        Ui.waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The VIEW intent names a file on the device, gtc.txt, whose text begins with the terms
        // heading.
        File document = new File(view.getData().getPath());
        assertEquals("gtc.txt", document.getName());
        assertTrue(new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8)
                .startsWith("General terms and conditions"));

        // with no viewer, a toast names the file
        shadowOf(activity.getApplication()).checkActivities(true);
        pdf.performClick();
        Ui.waitFor(() -> activity.getString(R.string.err_view_app, "gtc.txt").equals(Ui.toast()));
    }

    @Test
    public void savingNeedsAgreementAndASignature() {
        open("anna", "W-12345A");
        openSignature();
        // Agreement is checked before the signature: the first toast asks to agree, the second to
        // sign.
        save();
        assertEquals(activity.getString(R.string.msg_agree_term), Ui.toast());
        ((CheckBox) activity.findViewById(R.id.checkBoxAgree)).setChecked(true);
        save();
        assertEquals(activity.getString(R.string.msg_sign), Ui.toast());
        sign();
        // Clear wipes the stroke, so the next save asks for a signature again.
        activity.findViewById(R.id.buttonClear).performClick();
        save();
        assertEquals(activity.getString(R.string.msg_sign), Ui.toast());
        sign();
        save();
        assertEquals(activity.getString(R.string.msg_saved), Ui.toast());
        // A successful save leaves the signature as a file on the order.
        assertTrue(((com.quabero.vector.fragments.OrderDetailFragment) shown()).getOrder().getSignature().getFile().exists());
    }

    @Test
    public void sendByEmailNeedsAnAddressAndASignature() throws Exception {
        // This plate belongs to a customer with no email address on record.
        open("anna", "G-555D");
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        // an update sets the send buttons; this customer has no email address
        edit(R.id.editTextMileage).setText("68000");
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        View email = activity.findViewById(R.id.buttonSendEmail);
        // The email button appears only after the vehicle update, so the test waits for it.
        Ui.waitFor(() -> email.getVisibility() == View.VISIBLE);
        email.performClick();
        // The signature is checked before the address, so the address toast only comes after a
        // signature is saved.
        assertEquals("Signature is required", Ui.toast());
        openSignature();
        ((CheckBox) activity.findViewById(R.id.checkBoxAgree)).setChecked(true);
        sign();
        save();
        email.performClick();
        assertEquals("Email address is required", Ui.toast());
    }

    @Test
    public void sendByEmailUploadsTheSignatureAndSendsTheEmailHeaders() throws Exception {
        open("anna", "W-12345A");
        openSignature();
        ((CheckBox) activity.findViewById(R.id.checkBoxAgree)).setChecked(true);
        sign();
        save();
        // The signature file's name is the key under which the stub server stores its upload.
        String fileName = ((com.quabero.vector.fragments.OrderDetailFragment) shown()).getOrder().getSignature().getFile().getName();
        // the saved signature alone offers sending
        View email = activity.findViewById(R.id.buttonSendEmail);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSend).getVisibility());
        assertEquals(View.VISIBLE, email.getVisibility());
        email.performClick();
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        assertTrue(stub.server.uploads.get(fileName).length > 0);
        // signature=1 marks this upload as the signature, where the photo uploads carry 0.
        assertEquals("description=;damageClass=;signature=1", stub.server.uploadInfo.get(fileName));
        JSONObject headers = stub.server.updates.get(0).getJSONObject("headers");
        assertEquals("2", headers.getString("email"));
        assertEquals("franz.huber@example.com", headers.getString("emailSend"));
        // orderSigned and gtcRead follow from the saved signature and the ticked agreement box.
        assertEquals("true", headers.getString("orderSigned"));
        assertEquals("true", headers.getString("gtcRead"));
        assertEquals(fileName, headers.getString("orderSignatureFileName"));
    }
}
