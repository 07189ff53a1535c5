/*
 * Collects a user ID and password, keeps them in a private file, and checks them against a back
 * end before opening a browser on a link built from the reply. onCreate loads any saved
 * credentials from CredentialsDB and, if found, runs the launch path through onClick; otherwise it
 * prompts for input. onClick builds requestUrl from userId and password and calls
 * fetchInBackground, which runs fetchAndLaunch on a worker thread. fetchAndLaunch reads the whole
 * reply, then posts it to the UI thread, where a reply containing "|" saves the credentials and
 * opens a view intent. requestUrl, userId and password are shared instance fields written on the
 * UI thread and read by the worker.
 */
package com.garlelor.OnRamp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.routing.net.RequestException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class OnRamp extends Activity implements View.OnClickListener {

	/**
	 * userId and password start empty and are filled either from the saved file in onCreate or
	 * from the input fields in onClick; saveCredentials later writes them out.
	 */
	public String scheme = "https:", requestUrl = null, userId = "", password = "";
	/**
	 * Set only in onCreate, when the saved record is longer than three characters; it decides
	 * whether onCreate launches at once or prompts.
	 */
	public boolean hasSavedCredentials = false;
	private EditText phoneInput = null, passwordInput = null;
	private Button saveButton = null, cancelButton = null, launchButton = null;

	/**
	 * Replaces CredentialsDB with one line "id|password", e.g. "555|pw" followed by a line
	 * separator; returns true only if the write completed, otherwise shows a toast and returns
	 * false.
	 */
	private boolean saveCredentials(String inputPhoneNo, String password) {
		boolean success = false;
		FileOutputStream fos = null;

		String sValue = inputPhoneNo + "|" + password;
		deleteFile("CredentialsDB");
		try {
			fos = openFileOutput("CredentialsDB", Context.MODE_PRIVATE);
			// readFile drops line ends, so the trailing separator never reaches the parsed
			// password.
			fos.write((sValue + System.getProperty("line.separator")).getBytes());
			success = true;
		} catch (FileNotFoundException e) {
			Toast.makeText(OnRamp.this, "ERROR: " + e.getMessage().toString(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(OnRamp.this, "ERROR: " + e.getMessage().toString(), Toast.LENGTH_LONG).show();
		} finally {
			// Close failures are ignored because success was already decided by the write.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}
		return success;
	}

	/**
	 * Runs on the worker thread. A failure while opening the stream propagates to
	 * fetchInBackground; a failure while reading lines sets the reply to null, which leads to the
	 * generic error alert.
	 */
	public void fetchAndLaunch(String sURL) throws IOException {

		// get the user's Routing Project details
		String NL = System.getProperty("line.separator"), detailsCSV = null;
		StringBuilder sb = new StringBuilder();
		URL url = new URL(sURL);
		// The connection opens outside the try, so connection errors reach the caller's toast
		// rather than the alert.
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

		try {
			while ((detailsCSV = reader.readLine()) != null) {
				sb.append(detailsCSV + NL);
			}
			reader.close();
			detailsCSV = sb.toString();

		} catch (MalformedURLException e) {
		} catch (IOException e) {
			detailsCSV = null;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}

		// handle the reply back on the UI thread
		final String reply = detailsCSV;
		// Dialogs, focus changes and activity starts must happen on the main thread, so handling
		// of the result is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				String detailsCSV = reply, sURL;
				// if a reply was read
				Intent i;
				Uri uLink;
				if ((detailsCSV != null)) {
					// Separators are removed, so a reply of "A|B" plus a newline becomes "A|B".
					detailsCSV = detailsCSV.replace(NL, "");
					// fail if this isn't in the correct format
					if (detailsCSV.indexOf("|") == -1) {
						showAlert("Credentials Not Found", detailsCSV);
					} else {
						// write user's credentials to file
						if (saveCredentials(userId, password) == false) {
							showAlert("Credentials", "There was an error while saving your credentials. Please try again.");
							phoneInput.requestFocus();
						} else {
							// A reply of "12|34" gives da[0]="12" and da[1]="34", producing
							// r=12&r2=34.
							String[] da = detailsCSV.split("\\|");
							sURL = "http://r.routes.example/html/location.html?r=" + da[0] + "&r2=" + da[1];
							i = new Intent(Intent.ACTION_VIEW);
							uLink = Uri.parse(sURL);
							i.setData(uLink);
							try {
								startActivity(i);
								// onDestroy ends the process once the browser intent has been
								// handed off.
								OnRamp.this.onDestroy();
							} catch (ActivityNotFoundException e) {
								showAlert("Browser not found", "A browser was not found on your device with which to launch The Routing Project.");
							}
						}
					}
				} else {
					showAlert("Error", "There was a problem.  Please try again.");
				}
			}
		});
	}

	/**
	 * The dialog is not cancelable, so Back does not close it; only OK, through
	 * DialogCancelListener, dismisses it.
	 */
	public void showAlert(String sTitle, String sMsg) {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sMsg).setCancelable(false).setTitle(sTitle).setPositiveButton("OK", new DialogCancelListener(OnRamp.this));
		AlertDialog dlgAlert = builder.create();
		dlgAlert.show();
	}

	/**
	 * Concatenates all lines with their breaks removed, so "id|pw" plus a newline yields "id|pw".
	 * Any exception while opening or reading returns whatever was read so far, possibly empty,
	 * instead of throwing; only close can throw.
	 */
	public String readFile (String sFileName) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		String s;

		try{
			reader = new BufferedReader(new InputStreamReader(openFileInput(sFileName)));
			while ((s = reader.readLine()) != null)
				sb.append(s);
			reader.close();	
		} catch (Exception e) {
			if (reader != null) {
				reader.close();
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return sb.toString();
	}

	// encode a value for use as a query parameter
	private static String encodeParam(String value) {
		try {
			// Encodes reserved characters, e.g. "&" as %26 and space as "+", so a password
			// containing "&" cannot split the query.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this branch is not expected
			// to run.
			return value;
		}
	}

	// show a request's error back on the UI thread
	private void showError(final IOException e) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Called from the worker thread, so the toast is posted to the UI thread.
				Toast.makeText(getBaseContext(), "Error: " + e.toString(), Toast.LENGTH_LONG).show();
			}
		});
	}

	// ask the back end for requestUrl off the UI thread
	private void fetchInBackground() {
		// requestUrl is read when the thread runs, not when it is created, and each click starts a
		// new thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					fetchAndLaunch(requestUrl);
				} catch (RequestException e) {
					showError(e);
				} catch (IOException e) {
					showError(e);
				}
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnSave:
			// capture the user's Routing Project details
			userId = phoneInput.getText().toString();
			password = passwordInput.getText().toString();

			// check that we have a User ID
			if ((userId.equalsIgnoreCase("")) || (userId == null)) {
				showAlert("User ID", "Please enter your User ID registered with The Routing Project.");
				phoneInput.requestFocus();
			} else if ((password.equalsIgnoreCase("")) || (password == null)) {
				showAlert("Password", "Please enter your password registered with The Routing Project.");
				passwordInput.requestFocus();
			} else {
				// get our back-end to validate the user's details, off the UI thread
				requestUrl = scheme + "//routes.example/routing/php/OnRamp.php?p5sfre343=" + encodeParam(userId) + "&pw3214Wdewr=" + encodeParam(password) + "&t=" + (new Date()).getTime();
				fetchInBackground();
			}
			break;
		// The launch button is hidden, so this branch is reached only from onCreate's direct call
		// when saved credentials exist.
		case R.id.btnLaunch:
			// check that we have credentials
			if ((userId.equalsIgnoreCase("")) || (userId == null)) {
				showAlert("User ID", "Please re-enter your User ID and password registered with The Routing Project.");
			} else if ((password.equalsIgnoreCase("")) || (password == null)) {
				showAlert("Password", "Please re-enter your User ID and password registered with The Routing Project.");
			} else {
				// get our back-end to validate the user's details, off the UI thread
				requestUrl = scheme + "//routes.example/routing/php/OnRamp.php?p5sfre343=" + encodeParam(userId) + "&pw3214Wdewr=" + encodeParam(password) + "&t=" + (new Date()).getTime();
				fetchInBackground();
			}
			break;
		case R.id.btnCancel:
			// exit app
			this.finish();
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			this.onDestroy();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FileInputStream fis = null;
		boolean isConfigured = false;
		String[] fileNames = fileList();
		ActionBar actionBar = null;

		
		// enable network access on main thread
	    try {
	        // Looks up StrictMode by name and applies its LAX thread policy; if any lookup fails,
	        // the exception is ignored and the default policy stays.
	        Class<?> strictModeClass=Class.forName("android.os.StrictMode");
	        Class<?> threadPolicyClass=Class.forName("android.os.StrictMode$ThreadPolicy");
	        Object laxPolicy = threadPolicyClass.getField("LAX").get(null);
	        Method method_setThreadPolicy = strictModeClass.getMethod(   "setThreadPolicy", threadPolicyClass);
	        method_setThreadPolicy.invoke(null, laxPolicy);
	    } catch (Exception ignored) {}	
		
		// test if the CredentialsDB file already exists
		for (String str : fileNames) {
			// Case-insensitive match against the names of the app's private files.
			if (str.equalsIgnoreCase("CredentialsDB")) {
				isConfigured = true;
			}
		}

		if (isConfigured) {
			try {
				fis = openFileInput("CredentialsDB");

				// Reads one byte only to test that the file is not empty; readFile opens its own
				// stream, so nothing is lost.
				if (fis.read() > -1) {
					// read the credentials from the text file
					String sCredentials = readFile("CredentialsDB");

					// A record must exceed three characters: "a|b" is skipped, "ab|c" is kept. The
					// limit of 2 keeps any further "|" in the password, so "id|p|w" gives "id" and
					// "p|w".
					if (sCredentials.length() > 3) {
						String[] da = sCredentials.split("\\|", 2);
						userId = da[0];
						password = da[1];
						hasSavedCredentials = true;
					}
				}
			} catch (FileNotFoundException e) {
				Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_LONG).show();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {}
				}
			}
		}

		// getActionBar returns null when the theme has no action bar.
		actionBar = getActionBar();
		if (actionBar != null) {
			// custom APP icon
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_launcher);
			// action bar background
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B367E5")));
		}

		// The layout must be set before findViewById can find the views.
		setContentView(R.layout.main);

		phoneInput = findViewById(R.id.edtPhone);
		passwordInput = findViewById(R.id.edtPassword);
		saveButton = findViewById(R.id.btnSave);
		cancelButton = findViewById(R.id.btnCancel);
		launchButton = findViewById(R.id.btnLaunch);

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		launchButton.setOnClickListener(this);
		launchButton.setVisibility(View.GONE);

		// The direct onClick call goes through the same validation and background fetch as a press
		// on the launch button.
		if (hasSavedCredentials) {
			// launch with the saved credentials
			onClick(launchButton);
		} else {
			// ask for the credentials
			showAlert("Credentials", "Please enter your User ID and password registered with The Routing Project. This app encrypts what you enter to securely transmit your data.");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Kills the whole process after the normal teardown; fetchAndLaunch and the cancel branch
		// also call this directly.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
