package kr.co.dravivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import im.delight.android.webview.AdvancedWebView;

/** Starts the app as Android would: the manifest's provider first, then what the launcher names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
	protected Application app;

	/** Keeps every script a page is given, where the default shadow keeps only the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public final List<String> scripts = new ArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
		}
	}

	@Before
	public void startProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ProviderInfo firebase = app.getPackageManager().resolveContentProvider("kr.co.dravivan.firebaseinitprovider", 0);
		Robolectric.setupContentProvider(Class.forName(firebase.name).asSubclass(ContentProvider.class), firebase.authority);
	}

	@After
	public void endProcess() throws Exception {
		FirebaseApp.clearInstancesForTest();
		Field pref = MyPref.class.getDeclaredField("sInstance");
		pref.setAccessible(true);
		pref.set(null, null);
	}

	/** Starts the activity that the launcher intent names, or the given intent's. */
	protected ActivityController<? extends MainActivity> launch(Intent intent) throws Exception {
		if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends MainActivity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	protected static AdvancedWebView web(Activity activity) {
		return activity.findViewById(R.id.web);
	}

	protected static RecordingWebView shadowWeb(Activity activity) {
		return Shadow.extract(web(activity));
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Creates the service that the manifest gives Firebase's messaging events. */
	protected FCMService messagingService() throws Exception {
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
		return Robolectric.setupService(Class.forName(name).asSubclass(FCMService.class));
	}

	/** Hands a message to the app's messaging service, as Firebase does; returns what is posted. */
	protected List<Notification> receive(RemoteMessage message) throws Exception {
		messagingService().onMessageReceived(message);
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** Taps a button of the dialog, as a user would. */
	protected static void tap(int button) {
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
