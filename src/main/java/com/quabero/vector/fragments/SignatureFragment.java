/*
 * The view is built from the general-terms values in SharedPref, plus a SignatureView added in
 * code. Save checks the agreement box and that something was drawn. It then writes the drawing to
 * a PNG file and hands it to the OrderDetailFragment found by tag, marking that fragment's data
 * changed. The document button runs DocumentTask, which downloads the document for that fragment's
 * order off the main thread and opens it in a viewer app.
 */
package com.quabero.vector.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabero.vector.R;
import com.quabero.vector.object.Signature;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.FileHelper;
import com.quabero.vector.util.SharedPref;
import com.quabero.vector.util.VectorServerConnection;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Signature tab: shows the general terms stored at login, offers their document, takes the
 * customer's agreement and a signature drawn with a finger, and hands the signature to the order.
 */
public class SignatureFragment extends Fragment implements View.OnClickListener {

	/**
	 * The document code the general terms are downloaded with.
	 */
	public static final String DOCUMENT_CODE_GTC = "GTC";

	/**
	 * One shared instance. reset() drops it, so the next getInstance() builds a fresh fragment.
	 */
	private static volatile SignatureFragment instance = null;

	private CheckBox checkBoxAgree;
	private SignatureView signatureView;

	/**
	 * Builds a fragment on the first call and after reset(); otherwise it returns the one kept in
	 * instance.
	 */
	public static SignatureFragment getInstance() {
		if (instance == null) {
			synchronized (SignatureFragment.class) {
				instance = new SignatureFragment();
			}
		}
		return instance;
	}

	/**
	 * Holders of the old fragment keep it; only later getInstance calls get a new one.
	 */
	public static void reset() {
		instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CustomExceptionHandler.activate();
		View root = inflater.inflate(R.layout.fragment_signature, container, false);
		SharedPref sp = new SharedPref(getActivity());

		((TextView) root.findViewById(R.id.textViewText)).setText(sp.getGtcText());
		((TextView) root.findViewById(R.id.textViewLink)).setText(sp.getGtcLink());
		Button buttonPdf = (Button) root.findViewById(R.id.buttonPdf);
		// The document button appears only when getGtcDocument is true.
		buttonPdf.setVisibility(sp.getGtcDocument() ? View.VISIBLE : View.GONE);
		buttonPdf.setOnClickListener(this);
		checkBoxAgree = (CheckBox) root.findViewById(R.id.checkBoxAgree);
		root.findViewById(R.id.buttonClear).setOnClickListener(this);
		root.findViewById(R.id.buttonSave).setOnClickListener(this);

		// The drawing area sits above the buttons, in the layout's last row
		signatureView = new SignatureView(getActivity());
		LinearLayout layout = (LinearLayout) root.findViewById(R.id.linearLayout);
		// A height of 0 with weight 1 makes the drawing area fill whatever space the other
		// children leave.
		layout.addView(signatureView, 0, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonPdf:
				// Each press starts a new task, because an AsyncTask instance can be executed only
				// once.
				new DocumentTask().execute();
				break;
			case R.id.buttonClear:
				signatureView.clear();
				break;
			case R.id.buttonSave:
				save();
				break;
		}
	}

	private void save() {
		// The agreement is checked before the drawing; either failure shows a toast and writes
		// nothing.
		if (!checkBoxAgree.isChecked()) {
			Toast.makeText(getActivity(), R.string.msg_agree_term, Toast.LENGTH_SHORT).show();
			return;
		}
		if (signatureView.isEmpty()) {
			Toast.makeText(getActivity(), R.string.msg_sign, Toast.LENGTH_SHORT).show();
			return;
		}
		File file = FileHelper.create(getActivity(), FileHelper.EXT_PNG);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 is ignored.
			signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.error_general, Toast.LENGTH_SHORT).show();
			// A write failure returns before the order is touched, so no Signature is made for
			// that file.
			return;
		}
		// When no order detail fragment is found by tag, the PNG is still written, but no order
		// gets it and no toast shows.
		OrderDetailFragment detail = (OrderDetailFragment) getFragmentManager().findFragmentByTag(OrderDetailFragment.TAG);
		if (detail != null) {
			detail.saveSignature(new Signature(file));
			detail.setDataChanged(true);
			Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Downloads the general terms document for the open order and opens it in a viewer.
	 */
	private class DocumentTask extends AsyncTask<Void, Void, File> {

		private String error;
		/**
		 * The context is taken when the task is built, on the main thread, because getActivity
		 * returns null once the fragment is detached.
		 */
		private final Context context = getActivity();

		@Override
		protected File doInBackground(Void... params) {
			OrderDetailFragment detail = (OrderDetailFragment) getFragmentManager().findFragmentByTag(OrderDetailFragment.TAG);
			if (detail == null) {
				// With no order to ask for, error stays null, and onPostExecute shows the general
				// error.
				return null;
			}
			VectorServerConnection conn = new VectorServerConnection(context);
			File file = conn.getFileRequest(detail.getOrder(), DOCUMENT_CODE_GTC);
			// The connection's error is read right after the request; it is shown only when no
			// file came back.
			error = conn.getError();
			return file;
		}

		@Override
		protected void onPostExecute(File file) {
			if (file == null) {
				Toast.makeText(context, error != null ? error : context.getString(R.string.error_general),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The MIME type comes from the file name's extension, for example "application/pdf"
			// for a .pdf; an unknown extension falls back to PDF below.
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(file.getName()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type != null ? type : "application/pdf");
			// NEW_TASK is set because the activity is started from a stored Context, not through
			// the fragment.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, context.getString(R.string.err_view_app, file.getName()), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The area the customer signs in with a finger.
	 */
	public static class SignatureView extends View {

		/**
		 * Holds every stroke since the last clear; onDraw and getBitmap both draw it.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean empty = true;

		public SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A down event starts a new subpath, so separate strokes are not joined.
					path.moveTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					path.lineTo(event.getX(), event.getY());
					// Only move and up events mark the view as signed; a single tap (down, then up
					// at the same point) still counts.
					empty = false;
					break;
				default:
					// Other actions, such as ACTION_CANCEL, are not consumed and leave the path
					// unchanged.
					return false;
			}
			// Schedules onDraw so that the new segment appears.
			invalidate();
			return true;
		}

		public boolean isEmpty() {
			return empty;
		}

		public void clear() {
			path.reset();
			empty = true;
			invalidate();
		}

		public Bitmap getBitmap() {
			// createBitmap throws for a width or height of 0, as it would before layout, so each
			// side is at least 1 pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The view's white background is not part of the path, so it is painted here;
			// otherwise the PNG would be transparent except for the strokes.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}
	}
}
