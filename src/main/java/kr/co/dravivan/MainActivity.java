/*
 * Hosts the web service in an AdvancedWebView and connects it to the FCM token, notification
 * permission prompts and notification taps. onCreate reads the stored token (fetching and saving
 * one if absent), sets up the WebView with a JavaScript bridge named "Android" and a client that
 * sends one kakao URL prefix to an external app, handles any push intent, then loads the login
 * page if nothing is loaded. On each page start the token is exposed to the page as a JavaScript
 * function and history calls are hooked to report URL changes through WebAppInterface. Back
 * presses on listed top-level URLs ask to exit rather than navigate back.
 */
package kr.co.dravivan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import im.delight.android.webview.AdvancedWebView;

public class MainActivity extends AppCompatActivity implements AdvancedWebView.Listener {
	/**
	 * Stays null until read from MyPref or set by the token task; onPageStarted skips all
	 * injection while it is null, so pages started before the token arrives never get setDeviceId.
	 */
	private String mDeviceId = null;
	private AdvancedWebView mWebView = null;
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	private static final String BASE_URL = "https://www.service.example"; // 기본 URL
	private static final String DELTAAPP_URL = "https://app.service.example"; // 기본 URL

	// 알림 권한 요청 - 요청 런처 등록
	private final ActivityResultLauncher<String> requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
				// 권한 요청 결과는 별도로 처리하지 않음
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		String link = getIntent().getStringExtra("link");
		Log.d("MainActivity", "푸시 인텐트: " + link);

		// 알림 권한 요청
		askNotificationPermission();

		// The default passed is the field itself, still null here, so a missing key yields null.
		mDeviceId = MyPref.getInstance(this).getString(MyPref.DEVICE_ID, mDeviceId);
		if(TextUtils.isEmpty(mDeviceId)) {
			// Asynchronous: the result is stored later, so the first page may start before
			// mDeviceId is set.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					// 새로운 토큰 가져오기 > mDeviceId에 저장
					mDeviceId = task.getResult();
					MyPref.getInstance(MainActivity.this).putString(MyPref.DEVICE_ID, mDeviceId); // 새로운 토큰 저장
				}
			});
		}

		mSwipeRefreshLayout = findViewById(R.id.swipe);
		mSwipeRefreshLayout.setOnRefreshListener(() -> {
			if(mWebView != null) {
				mWebView.reload();
			}
		});
		// The refresh listener stays registered but cannot fire while the layout is disabled.
		mSwipeRefreshLayout.setEnabled(false);

		mWebView = findViewById(R.id.web);
		WebSettings ws = mWebView.getSettings();
		ws.getUserAgentString();

		// Fixes text scaling at 100% so the system font size setting does not resize page text.
		ws.setTextZoom(100);

		// The name "Android" must match the object the script in onPageStarted calls.
		mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
		mWebView.setListener(this, this);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 카카오톡 관련 URL 처리
				if (url.startsWith("https://pf.kakao.com/_channel")) {
					// 카카오톡 앱으로 이동
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Only URLs with this prefix leave the WebView, opened through ACTION_VIEW;
					// returning true stops the WebView from loading them itself.
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				}
				// 기본 처리
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// Only shows a dialog; nothing is loaded until the user confirms, so the login page below
		// still loads first and "확인" later replaces it.
		handlePushClick(getIntent());

		if(mWebView.getUrl() == null) {
			mWebView.loadUrl("https://www.service.example/main/login_m.html");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return the notification intent rather than the one that
		// first started the activity.
		setIntent(intent); // 새 Intent를 현재 Activity의 Intent로 설정
		handlePushClick(intent); // 알림 처리 로직
	}

	/**
	 * Acts only on Android 13 and later when permission is missing. Example: first launch shows
	 * the system prompt and records it; after a denial the rationale dialog appears; once the
	 * rationale flag is false again and the record exists, the settings dialog is shown instead.
	 */
	private void askNotificationPermission() {
		// 알림 권한 요청
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
					PackageManager.PERMISSION_GRANTED) {
				// 권한 요청 필요, 사용자 설명을 통해 요청
				if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
					showPermissionDialog();
				} else if (!hasRequestedBefore()) { // 처음 요청인 경우
					requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
					setRequestedBefore(); // 요청 기록 저장
				} else {
					// 설정으로 이동
					showSettingsDialog();
				}
			}
		}
	}

	/**
	 * Offers only the app settings screen; no runtime permission is requested here.
	 */
	private void showPermissionImageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("영상 및 이미지 권한 요청")
				.setMessage("앱에서 이미지 업로드를 사용할려면 이미지 및 영상 권한이 필요합니다.")
				.setPositiveButton("설정으로 이동", (dialog, which) -> {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				})
				.setNegativeButton("취소", (dialog, which) -> dialog.dismiss())
				.show();
	}

	private void showPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("알림 권한 요청")
				.setMessage("앱에서 중요한 알림을 받기 위해 알림 권한이 필요합니다.")
				.setPositiveButton("허용", (dialog, which) -> {
					// The result goes to requestPermissionLauncher, whose callback ignores it.
					requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
				})
				.setNegativeButton("취소", (dialog, which) -> dialog.dismiss())
				.show();
	}

	private void showSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("알림 권한 필요")
				.setMessage("앱에서 알림을 받으려면 설정에서 알림 권한을 허용해야 합니다.")
				.setPositiveButton("설정으로 이동", (dialog, which) -> {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				})
				.setNegativeButton("취소", (dialog, which) -> dialog.dismiss())
				.show();
	}

	/**
	 * Uses the "app_prefs" file, separate from MyPref's "dravivan" file.
	 */
	private boolean hasRequestedBefore() {
		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		return prefs.getBoolean("requested_permission", false);
	}

	private void setRequestedBefore() {
		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		// apply writes asynchronously, which is enough because only the next launch reads this
		// flag.
		prefs.edit().putBoolean("requested_permission", true).apply();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the WebView receives results of activities it started.
		mWebView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		String url = mWebView.getUrl();
		// 허용된 URL에서는 상관 없이 실행
		if (url != null && (url.equalsIgnoreCase("https://www.service.example")
				|| url.equalsIgnoreCase("https://www.service.example/main/adm_main.html")
				|| url.equalsIgnoreCase("https://www.service.example/main/")
				|| url.equalsIgnoreCase("https://www.service.example/main")
				|| url.equalsIgnoreCase("https://www.service.example/main/index")
				|| url.equalsIgnoreCase("https://www.service.example/intro/"))) {
			showFinishAlert();
		} else {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				showFinishAlert();
			}
		}
	}

	private void showFinishAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.alert))
				.setMessage(getString(R.string.app_finish_alert))
				.setPositiveButton(getString(R.string.app_finish), (dialog, which) -> {
					dialog.dismiss();
					finish(); // 앱 종료
				})
				.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
				.show();
	}

	@Override
	public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
	}

	@Override
	public void onExternalPageRequest(String url) {

	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
	}

	/**
	 * Runs for each page start because each new document lacks both the setDeviceId function and
	 * the history hooks. With a token "abc" the page gets a function returning 'abc'.
	 */
	@Override public void onPageStarted(String url, Bitmap favicon) {
		// WebView에 URL 변경 감지를 위한 JavaScript 인터페이스 추가
		Log.d("DeviceId", String.valueOf(mDeviceId));
		if (mDeviceId == null) {
			Log.e("DeviceId", "mDeviceId is null!");
			return; // mDeviceId가 null일 경우 중단
		}
		if (mWebView == null) {
			Log.e("WebView", "mWebView is null!");
			return; // mWebView가 null일 경우 중단
		}
		// 기기 아이디를 반환하는 JavaScript 함수 정의
		String javascript = "javascript:function setDeviceId() {" +
				"return '" + mDeviceId + "'" +
				"};";
		mWebView.evaluateJavascript(javascript, null);

		// JavaScript 코드 삽입
		String jsCode =
				"(() => { " +
						"    let pushState = history.pushState; " +
						"    let replaceState = history.replaceState; " +
						"    function notifyChange() { " +
						"        Android.onUrlChanged(window.location.href); " +
						"    } " +
						"    history.pushState = function() { pushState.apply(history, arguments); notifyChange(); }; " +
						"    history.replaceState = function() { replaceState.apply(history, arguments); notifyChange(); }; " +
						"    window.addEventListener('popstate', notifyChange); " +
						"})();";

		// Wrapping pushState and replaceState and listening for popstate reports in-page
		// navigations that never start a new page load.
		mWebView.evaluateJavascript(jsCode, null);
	}

	@Override
	public void onPageFinished(String url) {
		// Only pages under BASE_URL + "/auth" are logged; nothing else is done on finish.
		if(url.startsWith(BASE_URL + "/auth")) {
			Log.d("MyApp", "디버그 메시지 출력: " + mDeviceId + "//" + url);
		}
	}

	/**
	 * 웹 페이지에서 호출하는 JavaScript 인터페이스
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context. */
		WebAppInterface(Context c) {
			// The context is kept but not used by onUrlChanged, which calls the outer activity
			// directly.
			mContext = c;
		}

		/** 웹 페이지의 URL 변경 알림 */
		@JavascriptInterface                                  // must be added for API 17 or higher
		public void onUrlChanged(String url) {

			// Runs on a thread other than the UI thread, hence runOnUiThread below. The match is
			// on the full href, so a trailing slash or query string shows no dialog.
			Log.d("WebView", "Hash changed: " + url);
			// URL이 특정 값일 때 이미지/영상 권한 다이얼로그 표시
			if ("https://app.service.example/filtering/add".equals(url)) {
				runOnUiThread(() -> showPermissionImageDialog()); // Main Thread에서 메서드 호출
			}
		}
	}

	/**
	 * 알림 클릭 처리
	 * @param intent 인텐트
	 */
	private void handlePushClick(Intent intent) {
		// Acts only on intents whose "action" extra is "PUSH_CLICK", as set by FCMService; the
		// "link" extra is not used here.
		Log.d("FCMService", "알림발송");
		// 인텐트에서 알림 데이터 확인
		if (intent != null && intent.hasExtra("action")) {
			String action = intent.getStringExtra("action");
			if ("PUSH_CLICK".equals(action)) {
				// mWebView is set in onCreate before its call here, so this is null only if the
				// method runs earlier.
				if (mWebView != null) {
					// AlertDialog 생성
					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
					builder.setTitle("새로운 알림");
					builder.setMessage("확인하시겠습니까?");

					builder.setPositiveButton("확인", (dialog, which) -> {
						// 알림 페이지로 이동
						mWebView.loadUrl(DELTAAPP_URL + "/alert");
						Log.d("MainActivity", "이동: " + DELTAAPP_URL + "/alert");
					});

					builder.setNegativeButton("취소", (dialog, which) -> {
						dialog.dismiss();
						Log.d("MainActivity", "취소");
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					Log.e("MainActivity", "Link or WebView is null");
				}
			}
		}
	}

}
