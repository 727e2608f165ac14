/*
 * Hosts a single-page web app in a full-screen WebView, answering the entry page and its script,
 * stylesheet and icon from packaged assets at a fixed local origin while other requests to that
 * origin go to the network. The WebViewClient decides each request: local entry paths get assets
 * with no-store headers, other local main-frame loads get an empty 404, and outside links open in
 * an external browser only when the user tapped them. Views stacked in frame (video layer,
 * browser, progress bar, offline screen, splash, full-screen video) are shown and hidden by load,
 * showError, hideLaunch and leaveVideo. Back first closes video, then asks page script to close an
 * overlay, then walks history or finishes. Lifecycle callbacks forward pause, resume and destroy
 * to the browser and its NativeVideo and Updates helpers.
 */
package tv.belrenix.mobile.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends Activity {
	/**
	 * local() compares the host exactly against this value, so only this literal host counts as
	 * the app's origin.
	 */
	private static final String HOST="203.0.113.21";
	private static final String HOME="http://"+HOST+'/';
	/**
	 * Tries each selector in order and clicks the last visible match (one with client rects),
	 * returning true; the order sets priority, so ad and sheet closers win over the back button,
	 * and switching to an unselected discover tab is the last resort before returning false.
	 */
	private static final String BACK_JS="(function(){var s=['.popup-ad-close','.splash-ad-skip','.comment-close','.sheet .close-btn','.sheet-mask','.back-btn','.group-bar .icon-btn','.tabs [data-tab=discover][aria-selected=false]'];for(var i=0;i<s.length;i++){var a=document.querySelectorAll(s[i]);for(var j=a.length-1;j>=0;j--){if(a[j].getClientRects().length){a[j].click();return true;}}}return false;})()";
	/**
	 * Shared by frame, splash and offline screen so every layer shows the same dark background.
	 */
	private static final int DARK=0xff0c0a0b;
	private FrameLayout frame;
	private WebView browser;
	private ProgressBar progress;
	private View offline,launch,video;
	private WebChromeClient.CustomViewCallback closeVideo;
	/**
	 * waiting blocks a second back script while one is pending; immersiveMode is kept so
	 * onWindowFocusChanged can hide the bars again.
	 */
	private boolean waiting,immersiveMode;
	NativeVideo media;
	Updates updates;

@Override protected void onCreate(Bundle state){
	super.onCreate(state);
	frame=new FrameLayout(this);
	frame.setBackgroundColor(DARK);
	setContentView(frame);
	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)fitSystemUI();

	// Add order sets z-order: video layer at the bottom, then browser, progress bar and offline
	// screen; splash() adds the launch view on top, and full-screen video views are added above
	// everything later.
	FrameLayout videoLayer=new FrameLayout(this);
	videoLayer.setBackgroundColor(Color.BLACK);
	frame.addView(videoLayer,full());
	browser=new WebView(this);
	media=new NativeVideo(this,videoLayer,browser);
	updates=new Updates(this);
	frame.addView(browser,full());
	// Transparent so the video layer underneath shows through the page.
	browser.setBackgroundColor(Color.TRANSPARENT);
	browser.setOverScrollMode(View.OVER_SCROLL_NEVER);
	WebSettings settings=browser.getSettings();
	settings.setJavaScriptEnabled(true);
	settings.setDomStorageEnabled(true);
	settings.setMediaPlaybackRequiresUserGesture(false);
	settings.setAllowFileAccess(false);
	settings.setAllowContentAccess(false);
	settings.setJavaScriptCanOpenWindowsAutomatically(false);
	settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	CookieManager.getInstance().setAcceptThirdPartyCookies(browser,false);

	progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
	progress.setMax(100);
	// A full-width, 3 dp bar pinned to the top edge.
	frame.addView(progress,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dp(3),Gravity.TOP));
	offline=offlineScreen();
	frame.addView(offline,full());

	browser.setWebViewClient(new WebViewClient(){
		// Media is disconnected on every navigation but reconnected in onPageFinished only for the
		// local entry page of a live activity.
		@Override public void onPageStarted(WebView view,String url,Bitmap icon){media.disconnect();}
		@Override public void onPageCommitVisible(WebView view,String url){hideLaunch();}
		@Override public void onPageFinished(WebView view,String url){
			Uri uri=Uri.parse(url);
			if(MainActivity.local(uri)&&MainActivity.isEntry(uri.getEncodedPath())&&!isDestroyed()){media.connect();hideLaunch();}
		}
		// Worked cases: "/" or "/index.html" get the HTML asset; "/assets/hg-app-2.js" gets the
		// script; "/assets/other.js" gets a 404; "/api/list" returns null and is fetched from the
		// network.
		@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
			Uri uri=request.getUrl();
			// Non-local main-frame documents are blocked with a 404, while non-local subresources
			// fall through to normal loading.
			if(!MainActivity.local(uri))return request.isForMainFrame() ? missing() : null;
			String path=uri.getEncodedPath();
			if(path==null)return missing();
			String asset,mime;
			if(MainActivity.isEntry(path)){
				asset="web/index.html";
				mime="text/html";
			}else if(request.isForMainFrame()){
				return missing();
			}else if("/assets/hg-app-2.js".equals(path)){
				asset="web/assets/hg-app-2.js";
				mime="application/javascript";
			}else if("/assets/hg-app-2.css".equals(path)){
				asset="web/assets/hg-app-2.css";
				mime="text/css";
			}else if("/favicon.svg".equals(path)){
				asset="web/favicon.svg";
				mime="image/svg+xml";
			}else return path.startsWith("/assets/")?missing():null;
			try{
				Map<String,String>headers=new HashMap<String,String>();
				headers.put("Cache-Control","no-store");
				headers.put("X-Content-Type-Options","nosniff");
				// The policy goes only on the HTML, limiting scripts to the local origin and
				// workers to it or blob URLs, and forbidding plugins, base and frames.
				if(MainActivity.isEntry(path))headers.put("Content-Security-Policy","script-src 'self'; worker-src 'self' blob:; object-src 'none'; base-uri 'none'; frame-src 'none'");
				// An asset that fails to open throws IOException and becomes a 404.
				return new WebResourceResponse(mime,"UTF-8",200,"OK",headers,getAssets().open(asset));
			}catch(IOException error){
				return missing();
			}
		}
		private WebResourceResponse missing(){
			return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(new byte[0]));
		}
		// Only local entry loads stay in the WebView; everything else is cancelled by returning
		// true, and just tapped http or https main-frame links are passed to an external browser,
		// so script redirects are dropped silently.
		@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
			Uri uri=request.getUrl();
			if(MainActivity.local(uri)&&MainActivity.isEntry(uri.getEncodedPath()))return false;
			if(request.isForMainFrame()&&request.hasGesture()&&("https".equals(uri.getScheme())||"http".equals(uri.getScheme()))){
				try{
					startActivity(new Intent(Intent.ACTION_VIEW,uri).addCategory(Intent.CATEGORY_BROWSABLE));
				}catch(ActivityNotFoundException missingBrowser){
					Toast.makeText(MainActivity.this,"找不到可用浏览器",Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		// Subresource failures are ignored; only a failed main-frame load switches to the offline
		// screen.
		@Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){
			if(request.isForMainFrame())showError();
		}
		@Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){
			if(request.isForMainFrame()&&response.getStatusCode()>=400)showError();
		}
	});
	browser.setWebChromeClient(new WebChromeClient(){
		@Override public void onProgressChanged(WebView view,int value){
			progress.setProgress(value);
			// Hidden at 100 and while the offline screen is up, so a late progress event can't
			// draw over the error.
			progress.setVisibility(value<100&&offline.getVisibility()!=View.VISIBLE?View.VISIBLE:View.GONE);
		}
		@Override public void onShowCustomView(View view,CustomViewCallback callback){
			// One full-screen view at a time; a second request is dismissed at once through its
			// own callback.
			if(video!=null){callback.onCustomViewHidden();return;}
			video=view;
			closeVideo=callback;
			frame.addView(view,full());
		}
		@Override public void onHideCustomView(){leaveVideo();}
	});
	// API 33 and up receive back through the dispatcher; older versions reach back() through
	// onBackPressed.
	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)registerBack();
	splash();
	load();
}

/**
 * Same page-wide media pause that onPause runs.
 */
void browserPause(){browser.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(v){v.pause()})",null);}

private void splash(){
	LinearLayout box=new LinearLayout(this);
	box.setGravity(Gravity.CENTER);
	box.setOrientation(LinearLayout.VERTICAL);
	box.setBackgroundColor(DARK);
	ImageView icon=new ImageView(this);
	icon.setImageResource(R.drawable.mark);
	box.addView(icon,new LinearLayout.LayoutParams(dp(116),dp(116)));
	TextView title=new TextView(this);
	SpannableString name=new SpannableString("黄果TV");
	// Colors characters 2 to 4, the "TV", red.
	name.setSpan(new ForegroundColorSpan(0xffef434b),2,4,0);
	title.setText(name);
	title.setTextSize(25);
	title.setTypeface(Typeface.DEFAULT_BOLD);
	title.setTextColor(Color.WHITE);
	box.addView(title);
	launch=box;
	frame.addView(box,full());
	// The splash goes after 3.5 s at the latest, or sooner when the page commits or fails.
	frame.postDelayed(this::hideLaunch,3500);
}

private void hideLaunch(){
	// launch is cleared before the 180 ms fade so repeat calls return here; the view is removed
	// only when the fade ends.
	if(launch==null)return;
	View hidden=launch;
	launch=null;
	hidden.animate().alpha(0).setDuration(180).withEndAction(()->frame.removeView(hidden)).start();
}

void immersive(boolean fullscreen){
	immersiveMode=fullscreen;
	// On API 30 and up bars hide through the insets controller and reappear transiently on swipe;
	// requesting insets again lets fitSystemUI recompute the frame padding.
	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
		WindowInsetsController c=getWindow().getInsetsController();
		if(c!=null){
			if(fullscreen){
				c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				c.hide(WindowInsets.Type.systemBars());
			}else c.show(WindowInsets.Type.systemBars());
		}
		frame.requestApplyInsets();
		return;
	}
	// Below API 30 the legacy flags are used, and 0 restores the bars.
	getWindow().getDecorView().setSystemUiVisibility(fullscreen?View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN:0);
}
@Override public void onWindowFocusChanged(boolean focused){
	super.onWindowFocusChanged(focused);
	// Hidden bars are reapplied whenever the window regains focus in immersive mode.
	if(focused&&immersiveMode)immersive(true);
}

/**
 * Draws edge to edge and pads frame by the union of bars, cutout and keyboard, consuming the
 * insets so children don't pad again.
 */
private void fitSystemUI(){
	getWindow().setDecorFitsSystemWindows(false);
	frame.setOnApplyWindowInsetsListener((view,inset)->{
		Insets bars=inset.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
		view.setPadding(bars.left,bars.top,bars.right,bars.bottom);
		return WindowInsets.CONSUMED;
	});
	frame.requestApplyInsets();
}

private void registerBack(){
	getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::back);
}

private void leaveVideo(){
	// Fields are cleared before the callback runs, so a re-entrant call from it finds video null
	// and returns.
	if(video==null)return;
	frame.removeView(video);
	video=null;
	WebChromeClient.CustomViewCallback callback=closeVideo;
	closeVideo=null;
	if(callback!=null)callback.onCustomViewHidden();
}

private View offlineScreen(){
	LinearLayout box=new LinearLayout(this);
	box.setOrientation(LinearLayout.VERTICAL);
	box.setGravity(Gravity.CENTER);
	box.setBackgroundColor(DARK);
	TextView title=new TextView(this);
	title.setText("暂时无法连接黄果TV");
	title.setTextSize(21);
	title.setTextColor(Color.WHITE);
	box.addView(title);
	TextView hint=new TextView(this);
	hint.setText("请检查网络连接，然后重试");
	hint.setTextColor(0xffc6bec0);
	hint.setPadding(0,dp(12),0,dp(26));
	box.addView(hint);
	Button retry=new Button(this);
	retry.setText("重新加载");
	retry.setTextColor(Color.WHITE);
	GradientDrawable background=new GradientDrawable();
	background.setColor(0xffc32538);
	background.setCornerRadius(dp(24));
	retry.setBackground(background);
	// Retry reruns load(), which hides this screen before reloading.
	retry.setOnClickListener(view->load());
	box.addView(retry,new LinearLayout.LayoutParams(dp(146),dp(48)));
	return box;
}

private void showError(){
	hideLaunch();
	offline.setVisibility(View.VISIBLE);
	progress.setVisibility(View.GONE);
}

private void load(){
	offline.setVisibility(View.GONE);
	progress.setVisibility(View.VISIBLE);
	browser.loadUrl(HOME);
}

/**
 * Priority: close full-screen video, leave from the offline screen, let page script close an
 * overlay, then history back or finish.
 */
private void back(){
	if(video!=null){
		leaveVideo();
		return;
	}
	if(offline.getVisibility()==View.VISIBLE){
		finish();
		return;
	}
	if(waiting)return;
	waiting=true;
	browser.evaluateJavascript(BACK_JS,result->{
		waiting=false;
		// The script answers asynchronously, so the activity may already be closing.
		if(isFinishing()||isDestroyed())return;
		// evaluateJavascript returns JSON, so a clicked element arrives as the string "true".
		if(!"true".equals(result)){
			if(browser.canGoBack())browser.goBack();
			else finish();
		}
	});
}

@Override public void onBackPressed(){back();}
@Override protected void onPause(){
	// Page media is paused by script before the helpers and the WebView itself are paused.
	browser.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(v){v.pause()})",null);
	updates.pause();
	media.pause();
	browser.onPause();
	super.onPause();
}
@Override protected void onResume(){
	super.onResume();
	browser.onResume();
	media.resume();
	updates.resume();
}
@Override protected void onDestroy(){
	// Video is left and helpers destroyed before the browser is detached from the hierarchy and
	// destroyed.
	leaveVideo();
	updates.destroy();
	media.destroy();
	frame.removeView(browser);
	browser.destroy();
	super.onDestroy();
}

private FrameLayout.LayoutParams full(){return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);}
/**
 * With density 2.75, dp(3) is round(8.25) = 8 px and dp(116) is 319 px.
 */
private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
private static boolean local(Uri uri){
	return "http".equalsIgnoreCase(uri.getScheme())&&HOST.equals(uri.getHost())&&(uri.getPort()==-1||uri.getPort()==80)&&uri.getUserInfo()==null;
}
/**
 * A null path compares false, so it is never an entry.
 */
private static boolean isEntry(String path){return "/".equals(path)||"/index.html".equals(path);}
}
