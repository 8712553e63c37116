/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification that reopens
 * MainActivity, and saves refreshed registration tokens through MyPref under DEVICE_ID.
 * onMessageReceived takes the title and body from the notification part when there is one,
 * otherwise from the "title" and "body" data keys, and reads an optional "link" data key in both
 * cases. sendNotification makes sure the channel exists, tags the launch intent with action
 * "PUSH_CLICK" for MainActivity.handlePushClick, and posts the notification.
 */
package kr.co.dravivan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService
{
    private static final String TAG = "FCMService";

    /**
     * Called when message is received.
     *
     * @param message Remote message that has been received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message with a notification part takes this branch even if its data map also has title
        // and body; only "link" comes from the data map here.
        if (message.getNotification() != null) {
            // `notification` 메시지가 있을 경우 처리
            String title = message.getNotification().getTitle();
            String body = message.getNotification().getBody();
            String link = message.getData().get("link");

            Log.d(TAG, "Notification 수신 - Title: " + title + ", Body: " + body + ", Link: " + link);
            sendNotification(title, body, link);
        } else {
            // `data` 메시지가 있을 경우 처리
            Map<String, String> data = message.getData();
            String title = data.get("title");
            String body = data.get("body");
            String link = data.get("link");

            // `title`과 `body`가 있으면 처리
            if (title != null && body != null) {
                Log.d(TAG, "Data 수신 - Title: " + title + ", Body: " + body + ", Link: " + link);
                sendNotification(title, body, link);
            } else {
                // Reached when a data-only message lacks title or body, for example a "title" key
                // with no "body" key: the message is only logged and nothing is shown.
                Log.w(TAG, "유효한 Data 페이로드가 없습니다.");
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // MainActivity reads this same key at startup, so a refreshed token replaces the stored
        // one; putString drops a null value.
        MyPref.getInstance(this).putString(MyPref.DEVICE_ID, token); // 새로운 토큰 저장
    }

    private void sendNotification(String title, String body, String link) {
        // Runs before every post because on Android 8.0 and later the builder below must name a
        // channel that exists.
        createNotificationChannel();

        // Intent 설정
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", "PUSH_CLICK"); // 알림 데이터 추가

        // link가 null이 아닌 경우에만 추가
        if (link != null && !link.isEmpty()) {
            intent.putExtra("link", link);
        }

        // PendingIntent 생성
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // 알림음 설정
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The PendingIntent above uses request code 0 with FLAG_UPDATE_CURRENT, so all
        // notifications share one PendingIntent whose extras are overwritten by the latest call.
        // The channel id is the app_name string, the same id createNotificationChannel registers.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.app_name))
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // 알림 표시
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is reused, so a new message replaces the notification already shown instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void createNotificationChannel() {
        // OREO 이상에서 notification channel 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                    "앱 알림 채널", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
