/*
 * Feeds messages and tokens to the messaging service that the manifest names and checks what
 * reaches the notification manager and the next activity start. Notification and data messages
 * both end as one posted notification whose tap intent points at MainActivity, and a token handed
 * to onNewToken is what a later page start sees.
 */
package kr.co.dravivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;

public class FCMServiceTest extends AppTest {
	@Test
	public void notificationMessageOpensMainActivityWithLink() throws Exception {
		Bundle message = new Bundle();
		message.putString("gcm.n.e", "1");
		message.putString("gcm.n.title", "Title");
		message.putString("gcm.n.body", "Body");
		message.putString("link", "https://app.service.example/board/7");
		// The bundle carries Firebase's own notification keys plus a plain link entry, so the link
		// is data that should travel into the tap intent.
		List<Notification> posted = receive(new RemoteMessage(message));

		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals(app.getString(R.string.app_name), notification.getChannelId());
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		// The shadow returns the intent wrapped by the notification's PendingIntent, which is what
		// a tap would start.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("PUSH_CLICK", tap.getStringExtra("action"));
		assertEquals("https://app.service.example/board/7", tap.getStringExtra("link"));
	}

	@Test
	public void dataMessageNeedsTitleAndBody() throws Exception {
		// A title alone posts nothing; because receive returns every posted notification, a size
		// of one after the second call also proves the first posted none.
		assertTrue(receive(new RemoteMessage.Builder("to").addData("title", "Title").build()).isEmpty());
		List<Notification> posted = receive(new RemoteMessage.Builder("to").addData("title", "Title").addData("body", "Body").build());
		assertEquals(1, posted.size());
		assertEquals("Body", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void refreshedTokenIsUsedByNextStart() throws Exception {
		messagingService().onNewToken("token-2");
		// Without a Firebase app, asking Firebase for a token would throw.
		FirebaseApp.clearInstancesForTest();
		MainActivity activity = launch(null).get();
		// Calling the client by hand stands in for a real page load; the first script injected is
		// the token function.
		shadowWeb(activity).getWebViewClient().onPageStarted(web(activity), "https://www.service.example/", null);
		assertTrue(shadowWeb(activity).scripts.get(0).contains("return 'token-2'"));
	}
}
