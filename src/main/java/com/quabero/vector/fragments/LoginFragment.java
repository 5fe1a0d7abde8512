/*
 * Shows a login form, checks that user name and password are filled in, runs the server login on a
 * background task, and on success replaces the navigation container with a search screen or an
 * existing order-detail fragment. When both credentials are already stored, onCreateView hides the
 * form and starts a login at once, and a failure shows the form again with the error text.
 * mAuthTask is the shared guard for this flow. It is set while a login runs, cleared in
 * onPostExecute, makes a second attempt return early, and tells the options menu whether to hide
 * the progress spinner.
 */
package com.quabero.vector.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.DetectConnection;
import com.quabero.vector.util.SharedPref;
import com.quabero.vector.util.VectorServerConnection;

public class LoginFragment extends Fragment implements View.OnClickListener,
		TextView.OnEditorActionListener {
	public static String TAG = "login";

	private SharedPref sp;
	/**
	 * Non-null exactly from task creation in atemptLogin until onPostExecute starts.
	 */
	private LoginAuthTask mAuthTask = null;

	// UI references.
	private EditText mUsernameView;
	private EditText mPasswordView;
	private TextView mErrorView;
	private Button mLoginButton;
	private String mUsername, mPassword;
	private View layout;
	/**
	 * Set only by the stored-credentials path, so loginFailed knows the form was hidden and must
	 * be shown.
	 */
	private boolean autoLogin = false;

	public LoginFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CustomExceptionHandler.activate();
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container,
				false);

		// Set up the login form.
		this.mErrorView = (TextView) rootView.findViewById(R.id.textViewError);
		this.mUsernameView = (EditText) rootView
				.findViewById(R.id.editTextUsername);
		this.mPasswordView = (EditText) rootView
				.findViewById(R.id.editTextPassword);

		this.mLoginButton = (Button) rootView.findViewById(R.id.buttonLogin);
		this.mLoginButton.setOnClickListener(this);
		this.mPasswordView.setOnEditorActionListener(this);

		this.sp = new SharedPref(getActivity());

		mUsername = sp.getUser();
		mPassword = sp.getPassword();

		// Stored credentials trigger an automatic login. It needs both a user name and a password.
		if (!mUsername.isEmpty() && !mPassword.isEmpty()) {
			autoLogin = true;

        	this.layout = rootView.findViewById(R.id.loginLayout);
        	layout.setVisibility(View.INVISIBLE);
			//Hide login form first, on error show login form again

        	mUsernameView.setText(sp.getUser());
        	mPasswordView.setText(sp.getPassword());
			
			// atemptLogin reads the credentials back from the edit fields, which is why they are
			// filled first; offline it fails at once and restores the form.
			atemptLogin();
		}

		return rootView;
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItemNet = menu.findItem(R.id.action_network);
        // The null checks let this run with menus that lack one of these items.
        if (menuItemNet!=null && !menuItemNet.isVisible()) menuItemNet.setVisible(true);

        MenuItem menuItemLO = menu.findItem(R.id.action_logout);
        if (menuItemLO!=null && menuItemLO.isVisible()) menuItemLO.setVisible(false);

        MenuItem langMI = menu.findItem(R.id.action_language);
        if (langMI!=null && !langMI.isVisible()) langMI.setVisible(true);

        super.onPrepareOptionsMenu(menu);

        // onPreExecute switched the spinner on, so it is turned off here only when no login is in
        // flight.
        if (mAuthTask==null) getActivity().setProgressBarIndeterminateVisibility(false);
    }
	

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the send action from the password field logs in; returning false leaves the event
		// unconsumed.
		if (actionId == EditorInfo.IME_ACTION_SEND
				&& v.getId() == this.mPasswordView.getId()) {
			atemptLogin();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == this.mLoginButton.getId()) {
			atemptLogin();
		}
	}

	/**
	 * The connectivity check runs before the in-flight guard, so an offline tap shows the error
	 * even while a task is running.
	 */
	private void atemptLogin() {
		mErrorView.setVisibility(View.INVISIBLE);

		Boolean conn = DetectConnection.checkInternetConnection(getActivity());

		if(conn == false) {
			loginFailed(getString(R.string.error_no_internet));
		}else{
			if (mAuthTask != null) {
				return;
			}
			
			// Reset errors.
			mUsernameView.setError(null);
			mPasswordView.setError(null);

			// Store values at the time of the login attempt.
			mUsername = mUsernameView.getText().toString();
			mPassword = mPasswordView.getText().toString();

			boolean cancel = false;
			View focusView = null;

			// Check for a valid password.
			if (TextUtils.isEmpty(mPassword)) {
				mPasswordView.setError(getString(R.string.error_field_required));
				focusView = mPasswordView;
				cancel = true;
			}

			// Check for a valid username.
			if (TextUtils.isEmpty(mUsername)) {
				mUsernameView.setError(getString(R.string.error_field_required));
				focusView = mUsernameView;
				cancel = true;
			}

			if (cancel) {
				// There was an error; don't attempt login and focus the first
				// form field with an error.
				focusView.requestFocus();
			} else {
				mAuthTask = new LoginAuthTask(getActivity());
				// User name then password, matching the indices doInBackground reads.
				mAuthTask.execute(mUsername, mPassword);
			}
		}
	}
	
	/**
	 * Runs the login off the UI thread and reports the result back on it; error holds the
	 * connection's message for onPostExecute.
	 */
	public class LoginAuthTask extends AsyncTask<String, Void, Boolean> {
    	private String error = null;
    	private Activity activity;
    	
    	
    	public LoginAuthTask(Activity activity) {
    		this.activity = activity;
		}
    	
    	
    	@Override
    	protected void onPreExecute() {
    		if(activity!=null) {
    			activity.setProgressBarIndeterminateVisibility(true);
    		}
    		super.onPreExecute();
    	}
    	
		@Override
		protected Boolean doInBackground(String... credentials) {
			VectorServerConnection conn = new VectorServerConnection(activity);
			String username = credentials[0];
			String password = credentials[1];
			
			boolean success = conn.login(username, password);
			if (success) {
				return true;
			} else {
				// Captured here because the connection object is local to this background call.
				error = conn.getError();
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared before the activity check so a later attempt is allowed even when no
			// activity is attached.
			mAuthTask = null;
			if(activity!=null) {
				activity.setProgressBarIndeterminateVisibility(false);
				
				if (result) {
					loginSuccess (activity, result);
				} else {
					loginFailed(this.error);
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Falls back from this fragment's manager to the host activity's and then the task's activity,
	 * reuses a fragment tagged OrderDetailFragment if one exists, and otherwise shows a new
	 * OrderSearchFragment.
	 */
	private void loginSuccess(Activity activity, Boolean result) {
		Fragment searchFragment = new OrderSearchFragment();
    	Fragment orderDetail = null;
    	FragmentManager fm = getFragmentManager();
    	
    	if(fm==null && getActivity()!=null) fm = getActivity().getFragmentManager();
    	if(fm==null) fm = activity.getFragmentManager();

		if(fm!=null) orderDetail = fm.findFragmentByTag("OrderDetailFragment");

    	if (orderDetail == null) {
    		fm.beginTransaction().replace(R.id.navigation_container,
    				searchFragment, OrderSearchFragment.TAG).commit();
    	} else {
    		fm.beginTransaction().replace(R.id.navigation_container,
    				orderDetail, "OrderDetailFragment").commit();
    	}
    	
    	MainActivity.hideKeyboard(getActivity());

		//Save credentials
		sp.setUser(mUsername);
		sp.setPassword(mPassword);
	}
	
	private void loginFailed(String error) {
		if(autoLogin){
			// Reset so the hidden form is restored once; later failures only update the error
			// text.
			autoLogin = false;
			layout.setVisibility(View.VISIBLE);
		}
		mErrorView.setText(error);
		mErrorView.setVisibility(View.VISIBLE);
	}
}
