/*
 * Runs the OnRamp activity under Robolectric against a local HTTP server that is started once for
 * the whole class. The JVM's http.proxyHost and http.proxyPort properties send every plain-http
 * request to that server, whatever host the app names. Each test builds the activity with
 * create(), types or pre-writes credentials, then polls with await() until the reply has been
 * handled on the main looper. Because the server and these properties are static, a test that
 * changes them must restore them for the tests that follow.
 */
package com.garlelor.OnRamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import routes.OnRampServer;

@RunWith(RobolectricTestRunner.class)
public class OnRampTest {
	static OnRampServer server;

	@BeforeClass
	public static void startBackEnd() throws Exception {
		server = new OnRampServer(Paths.get("stubs/users.txt"));
		// Java's HTTP stack routes only http URLs through this proxy, which is why create()
		// switches the activity's scheme to "http:".
		System.setProperty("http.proxyHost", "127.0.0.1");
		// start() binds to port 0, so the system picks a free port, and start() returns the port
		// actually bound.
		System.setProperty("http.proxyPort", "" + server.start());
	}

	@AfterClass
	public static void stopBackEnd() {
		server.stop();
	}

	private OnRamp create() {
		ActivityController<OnRamp> controller = Robolectric.buildActivity(OnRamp.class);
		// The scheme is set on the bare instance before setup() runs onCreate, because
		// launchesFrom shows that creation alone can already send a request.
		controller.get().scheme = "http:";
		return controller.setup().get();
	}

	private void save(OnRamp activity, String userId, String password) {
		((EditText) activity.findViewById(R.id.edtPhone)).setText(userId);
		((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
		activity.findViewById(R.id.btnSave).performClick();
	}

	// the back end is asked off the UI thread: wait until its reply is handled back on it
	private static void await(BooleanSupplier handled) throws InterruptedException {
		// A single try sleeps 25 ms and then runs the main looper's queued tasks, where the reply
		// handling lands. After 400 tries, about 10 s, it gives up silently and leaves the
		// caller's asserts to fail.
		for (int n = 0; n < 400 && !handled.getAsBoolean(); n++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private AlertDialog alert(String title) throws InterruptedException {
		// Matching on the title tells successive dialogs apart, since an earlier alert stays the
		// latest one until a new dialog replaces it.
		await(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(title, shadowOf(alert).getTitle().toString());
		return alert;
	}

	@Test
	public void firstStartAsksForCredentials() throws Exception {
		OnRamp activity = create();
		AlertDialog alert = alert("Credentials");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edtPhone).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btnLaunch).getVisibility());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissing the dialog only takes effect once the looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
	}

	@Test
	public void cancelGoesHome() {
		OnRamp activity = create();
		activity.findViewById(R.id.btnCancel).performClick();
		assertTrue(activity.isFinishing());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void saveOpensLocationPage() throws Exception {
		OnRamp activity = create();
		save(activity, "alice", "s3cret pw");
		// Nothing has started right after the click, which shows that the request runs
		// asynchronously.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The server's reply "1042|77" becomes the query r=1042&r2=77, and the password is stored
		// as typed, space included.
		assertEquals("alice|s3cret pw", activity.readFile("CredentialsDB"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://r.routes.example/html/location.html?r=1042&r2=77", view.getDataString());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void saveChecks() throws Exception {
		OnRamp activity = create();
		save(activity, "", "hunter2");
		alert("User ID");
		save(activity, "bob", "");
		alert("Password");
		save(activity, "bob", "wrong");
		assertEquals("User ID or password not recognised.", shadowOf(alert("Credentials Not Found")).getMessage().toString());
		// Rejected credentials must never reach the file.
		assertFalse(activity.getFileStreamPath("CredentialsDB").exists());
		// With activity checking on, startActivity fails when no activity matches the VIEW intent,
		// which brings up the "Browser not found" alert.
		shadowOf(activity.getApplication()).checkActivities(true);
		save(activity, "bob", "hunter2");
		alert("Browser not found");

		String port = System.getProperty("http.proxyPort");
		// A second server is started and stopped at once, which leaves a port with nothing
		// listening. The request then fails, and the failure shows as an "Error: " toast.
		OnRampServer down = new OnRampServer(Paths.get("stubs/users.txt"));
		System.setProperty("http.proxyPort", "" + down.start());
		down.stop();
		try {
			save(activity, "bob", "hunter2");
			await(() -> ShadowToast.shownToastCount() > 0);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void savedCredentialsLaunchAtStart() throws Exception {
		// Credentials written before create() are found at start, so the page opens without the
		// form. "carol|pa|ss" must split at the first '|' only, which keeps "pa|ss" as the
		// password.
		launchesFrom("bob|hunter2", "r=2001&r2=5");
		// the password holds the separator
		launchesFrom("carol|pa|ss", "r=3003&r2=9");
	}

	private void launchesFrom(String saved, String location) throws Exception {
		try (FileOutputStream fos = RuntimeEnvironment.getApplication().openFileOutput("CredentialsDB", Context.MODE_PRIVATE)) {
			// The trailing newline must not end up in the user ID or password that is sent.
			fos.write((saved + "\n").getBytes());
		}
		OnRamp activity = create();
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://r.routes.example/html/location.html?" + location, view.getDataString());
	}
}
