package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the AdvancedWebView library, which no registry here serves. Written from what
 * MainActivity calls: a WebView that reports page start and finish to a Listener whatever
 * WebViewClient is set, and opens a picker for a page's file input, handing the picked file back
 * to the page through onActivityResult.
 */
public class AdvancedWebView extends WebView {
	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);
		void onPageFinished(String url);
		void onPageError(int errorCode, String description, String failingUrl);
		void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);
		void onExternalPageRequest(String url);
	}

	private static final int REQUEST_CODE_FILE_PICKER = 51426;
	private Activity mActivity;
	private Listener mListener;
	private ValueCallback<Uri[]> mFileCallback;

	public AdvancedWebView(Context context) {
		super(context);
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setListener(Activity activity, Listener listener) {
		mActivity = activity;
		mListener = listener;
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				mFileCallback = callback;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
				mActivity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER);
				return true;
			}
		});
	}

	/** Keeps page events reaching the listener; the given client still decides the rest. */
	@Override
	public void setWebViewClient(final WebViewClient client) {
		super.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mListener != null) mListener.onPageStarted(url, favicon);
				client.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null) mListener.onPageFinished(url);
				client.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return client.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE_FILE_PICKER || mFileCallback == null) {
			return;
		}
		Uri picked = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
		mFileCallback.onReceiveValue(picked == null ? null : new Uri[] { picked });
		mFileCallback = null;
	}
}
