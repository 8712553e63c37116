/*
 * Drives MainActivity from outside as the system and a user would: launching it, calling its web
 * client and chrome client by hand, calling the page's Android interface, tapping dialog buttons,
 * pressing back and returning activity results. RecordingWebView keeps every injected script, so
 * tests can check both what is injected and in what order. The tests cover the start page, token
 * injection, links opened outside, the notification permission flow across two launches, back
 * handling, push taps and file picking. Each test starts from a fresh process state, because
 * AppTest clears the Firebase apps and the MyPref singleton after every test.
 */
package kr.co.dravivan;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {
	/**
	 * The page every launch opens first, and the page a back press returns to in the history
	 * tests.
	 */
	private static final String LOGIN = "https://www.service.example/main/login_m.html";

	@Test
	public void startsOnLoginPage() throws Exception {
		MainActivity activity = launch(null).get();
		WebView web = web(activity);
		System.out.println("MainActivity started, showing " + web.getUrl());
		assertEquals(LOGIN, web.getUrl());
		assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe)).isEnabled());
		assertEquals(100, web.getSettings().getTextZoom());
		assertTrue(shadowWeb(activity).getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
	}

	@Test
	public void firstStartAsksFirebaseForTokenAndStoresNothingWhenItFails() throws Exception {
		File files = launch(null).get().getFilesDir();
		// Firebase keeps an installation id for each token request.
		for (int i = 0; i < 1000 && files.list().length == 0; i++) Thread.sleep(10);
		assertTrue(files.list().length > 0);
		Task<String> token = FirebaseMessaging.getInstance().getToken();
		while (!token.isComplete()) Thread.sleep(10);
		// Task listeners run on the main looper, so it must be idled before the activity's failure
		// handling has run and the preference can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(token.isSuccessful());
		assertNull(MyPref.getInstance(app).getString(MyPref.DEVICE_ID, null));
	}

	@Test
	public void pageStartGivesTokenAndReportsHistoryChanges() throws Exception {
		// The token is stored before launch, so the page start has one to hand over.
		MyPref.getInstance(app).putString(MyPref.DEVICE_ID, "token-1");
		MainActivity activity = launch(null).get();
		shadowWeb(activity).getWebViewClient().onPageStarted(web(activity), LOGIN, null);
		List<String> scripts = shadowWeb(activity).scripts;
		// Exactly two scripts, in this order: the token function first, then the history hook that
		// reports pushState changes to the Android interface.
		assertEquals(2, scripts.size());
		assertTrue(scripts.get(0).contains("function setDeviceId() {return 'token-1'}"));
		assertTrue(scripts.get(1).contains("history.pushState = function()"));
		assertTrue(scripts.get(1).contains("Android.onUrlChanged(window.location.href)"));
	}

	@Test
	public void pageStartWithoutTokenInjectsNothing() throws Exception {
		MainActivity activity = launch(null).get();
		shadowWeb(activity).getWebViewClient().onPageStarted(web(activity), LOGIN, null);
		// With no stored token, neither script is injected, not even the history hook.
		assertTrue(shadowWeb(activity).scripts.isEmpty());
	}

	@Test
	public void filteringAddPageAsksForImagePermission() throws Exception {
		MainActivity activity = launch(null).get();
		MainActivity.WebAppInterface android = (MainActivity.WebAppInterface) shadowWeb(activity).getJavascriptInterface("Android");
		// A query string keeps the URL from matching, so no dialog appears; only the bare path
		// triggers it.
		android.onUrlChanged("https://app.service.example/filtering/add?x=1");
		assertNull(latestDialog());
		android.onUrlChanged("https://app.service.example/filtering/add");
		tap(BUTTON_POSITIVE);
		assertOpensAppDetails(activity);
	}

	@Test
	public void channelLinksOpenOutside() throws Exception {
		// Granting the permission up front keeps the launch from prompting, so the only started
		// activity is the one the link opens.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		MainActivity activity = launch(null).get();
		WebView web = web(activity);
		String channel = "https://pf.kakao.com/_channelX/chat";
		assertTrue(shadowWeb(activity).getWebViewClient().shouldOverrideUrlLoading(web, channel));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(channel, view.getDataString());
		// Other paths on the same host stay in the WebView and start nothing.
		assertFalse(shadowWeb(activity).getWebViewClient().shouldOverrideUrlLoading(web, "https://pf.kakao.com/other"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void firstStartRequestsNotificationPermissionOnceThenPointsToSettings() throws Exception {
		MainActivity first = launch(null).get();
		assertRequested(first);
		assertNull(latestDialog());
		// The first launch asks the system directly, with no dialog, and records in app_prefs that
		// it has asked; the second launch reads that flag and shows the settings dialog instead of
		// asking again.
		assertTrue(app.getSharedPreferences("app_prefs", 0).getBoolean("requested_permission", false));

		MainActivity later = launch(null).get();
		assertNull(shadowOf(later).getLastRequestedPermission());
		tap(BUTTON_POSITIVE);
		assertOpensAppDetails(later);
	}

	@Test
	public void notificationRationaleDialogRequestsPermission() throws Exception {
		// When the system says a rationale is due, the dialog comes first and the request waits
		// for the positive button.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
		MainActivity activity = launch(null).get();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		tap(BUTTON_POSITIVE);
		assertRequested(activity);
	}

	@Test
	public void grantedNotificationPermissionShowsNothing() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		MainActivity activity = launch(null).get();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(latestDialog());
	}

	@Test
	public void backOnMainPageAsksToLeave() throws Exception {
		MainActivity activity = launch(null).get();
		web(activity).loadUrl("https://www.service.example/main/");
		pressBack(activity);
		tap(BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		pressBack(activity);
		// The second dialog is checked by its positive label, which must be the finish text.
		assertEquals(activity.getString(R.string.app_finish), latestDialog().getButton(BUTTON_POSITIVE).getText());
		tap(BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backElsewhereGoesBackThenAsksToLeave() throws Exception {
		MainActivity activity = launch(null).get();
		// Clearing the shadow's URL makes the WebView report no page, so with an empty history the
		// first back press asks to leave.
		ReflectionHelpers.setField(shadowWeb(activity), "originalUrl", null); // no page committed yet
		pressBack(activity);
		tap(BUTTON_NEGATIVE);
		shadowWeb(activity).pushEntryToHistory(LOGIN);
		shadowWeb(activity).pushEntryToHistory("https://www.service.example/board/list");
		pressBack(activity);
		assertEquals(LOGIN, web(activity).getUrl());
		// This is still the dialog dismissed earlier; it not showing proves that this back press
		// navigated and raised no new dialog.
		assertFalse(latestDialog().isShowing());
		pressBack(activity);
		tap(BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushTapAsksThenOpensAlerts() throws Exception {
		// A data message without a link is used, so its tap intent carries only the push action.
		Intent tap = shadowOf(receive(new RemoteMessage.Builder("to").addData("title", "t").addData("body", "b").build())
				.get(0).contentIntent).getSavedIntent();
		ActivityController<? extends MainActivity> controller = launch(tap);
		tap(BUTTON_NEGATIVE);
		assertEquals(LOGIN, web(controller.get()).getUrl());
		// A second tap on a running activity arrives through onNewIntent and asks again; only the
		// positive answer opens the alerts page.
		controller.newIntent(tap);
		tap(BUTTON_POSITIVE);
		assertEquals("https://app.service.example/alert", web(controller.get()).getUrl());
	}

	@Test
	public void webViewGetsPauseResumeAndPickedFiles() throws Exception {
		ActivityController<? extends MainActivity> controller = launch(null);
		// setup already ran resume, so pausing proves both lifecycle calls reached the WebView.
		MainActivity activity = controller.pause().get();
		assertTrue(shadowWeb(activity).wasOnPauseCalled());
		assertTrue(shadowWeb(activity).wasOnResumeCalled());

		List<Uri[]> results = new ArrayList<>();
		Uri photo = Uri.parse("content://media/photo/1");
		// The picker result reaches the page's callback only through the activity's
		// onActivityResult; OK with data gives a one-element array.
		shadowWeb(activity).getWebChromeClient().onShowFileChooser(web(activity), results::add, null);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
		shadowWeb(activity).getWebChromeClient().onShowFileChooser(web(activity), results::add, null);
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled pick gives the page null rather than an empty array, which frees the
		// callback for the next pick.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(photo), Arrays.asList(results.get(0)));
		assertNull(results.get(1));
	}

	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling runs whatever the key press posted, such as a dialog or a history step, before
		// the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRequested(Activity activity) {
		assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	private static void assertOpensAppDetails(Activity activity) {
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen must be opened for this app's own package.
		assertEquals("package:kr.co.dravivan", settings.getDataString());
	}
}
