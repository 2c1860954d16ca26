/*
 * Shows banner ads using two web views inside an inner container: one shows the current ad while
 * the other loads the next one, hidden. On first attach, initialize builds the container and the
 * two-slot array, and, when both network permissions are held, a refresher whose onAdReceived
 * hands content to showHtmlAd. The loaded view's ready callback calls showAd, which either swaps
 * views at once through switchWebView or starts a hide animation whose end performs the swap.
 * viewState moves from REFRESH (ad arriving) to DEFAULT (ad shown) to OPENED (clicked), and only
 * DEFAULT lets a tap open the ad.
 */
package com.kakao.adfit.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kakao.adfit.common.network.UrlRequest;
import com.kakao.adfit.common.report.AdFitReporter;
import com.kakao.adfit.common.util.DisplayUtils;
import com.kakao.adfit.common.util.PermissionUtils;
import com.kakao.adfit.view.core.AdContent;
import com.kakao.adfit.view.core.AdErrorType;
import com.kakao.adfit.view.core.AdException;
import com.kakao.adfit.view.core.AdLog;
import com.kakao.adfit.view.core.AdRefresher;
import com.kakao.adfit.view.core.AdWebView;
import com.kakao.adfit.view.core.RefreshInterval;
import com.kakao.adfit.view.core.animation.AdAnimationController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 배너 광고 View 를 담당하고, 광고 WebView 를 초기화하며, 배너 광고를 화면에 보여주는
 * 클래스이다.
 */
public class AdView2 extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {
	private static final String tag = AdView2.class.getSimpleName();

	/**
	 * 광고 요청이 실패했을 때 호출된다.
	 * 
	 */
	public interface OnAdFailedListener {
		/**
		 * Called from notifyAdFailed, which replaces a null type or message before calling, so
		 * both arguments are non-null here.
		 */
		public void onAdFailed(AdErrorType errorCode, String ErrorMessage);
	}

	/**
	 * 광고 View 가 준비되었을 때 호출된다.
	 * 
	 */
	public interface OnAdLoadedListener {
		public void onAdLoaded();
	}

	/**
	 * NONE, and also the first ad whatever the type, makes showAd swap web views directly; any
	 * other value is passed to animator.start and takes the hide-then-show animation path.
	 */
	public static enum AnimationType {
		NONE, FLIP_HORIZONTAL, FLIP_VERTICAL, SLIDE, FADE
	};

	/**
	 * WebView 배열로, 1개의 WebView 에 광고 내용이 표시되는 동안 다른
	 * WebView 는 다음에 보여줄 광고를 화면 밖에서 로드한다.
	 * 
	 */
	protected AdWebView[] webViews;

	/**
	 * Stays true until the first switchWebView call that gets through its try block; while true,
	 * showAd skips every animation and swaps directly.
	 */
	private final AtomicBoolean firstAd = new AtomicBoolean(true);

	/**
	 * The two indices always differ by one modulo 2; the next ad loads into previousIndex and
	 * switchWebView flips both, so the first ad loads into slot 0 and slot 0 becomes active.
	 */
	protected int activeIndex = 1;
	protected int previousIndex = 0;

	private AdRefresher adRefresher;
	private OnAdWillLoadListener onAdWillLoadListener;
	private OnAdClickedListener onAdClickedListener;
	private OnAdClosedListener onAdClosedListener;
	private OnAdLoadedListener onAdLoadedListener;
	private OnAdFailedListener onAdFailedListener;
	private AnimationType animationType = AnimationType.NONE;

	/** Sets AdView State ** */
	public enum AdViewState {
		REFRESH, DEFAULT, OPENED;

		public boolean isOpened() {
			return this.equals(OPENED);
		}
	}

	private RelativeLayout adContainer = null;
	/**
	 * Sizes in dp; onGlobalLayout converts them to pixels as the minimum allowed size, and
	 * adHeight also sets the container height.
	 */
	private int adWidth = 320, adHeight = 50;
	/**
	 * Mirrors whether this view's own visibility is VISIBLE; it gates refresh and decides whether
	 * showAd may start the hide animation.
	 */
	private boolean shown;

	private AdViewState viewState = AdViewState.REFRESH;

	/**
	 * Clamped to 10..120 by setRequestInterval unless AdLog.isDebug() is true; the default is 60.
	 */
	private int requestInterval = 60;
	private String clientId = null;

	private AdAnimationController animator = null;

	private Animation animationHide = null, animationShow = null;
	private WebSettings.RenderPriority webViewRenderPriority = null;

	public AdView2(Context context) {
		this(context, null, 0);
	}

	public AdView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * In layout-editor mode nothing is set up here, and onAttachedToWindow draws a placeholder
	 * instead; web views and the refresher are only created later, on attach.
	 */
	public AdView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			// 리포터 초기화
			AdFitReporter.getInstance().init(context.getApplicationContext(), "YOUR_REPORTER_KEY");
			AdFitReporter.getInstance().start();

			if (attrs != null) {
				readAttributes(context, attrs);
			}

			// Sets default Renderring priority.
			webViewRenderPriority = WebSettings.RenderPriority.NORMAL;
			// Read directly because the setVisibility override may never run for the initial
			// visibility.
			shown = getVisibility() == View.VISIBLE;
		}
	}

	/**
	 * Reuses the slot's view or creates it, resets it, rewires its listeners and sets it GONE so
	 * it loads off screen; returns null when there is no container or when any step throws, and
	 * the throw is reported as an SDK exception.
	 */
	private AdWebView prepareWebView(int i) {
		AdWebView wv = null;
		try {
			if (adContainer != null) {
				if (webViews[i] == null) {
					AdLog.d(tag, "WEBVIEW #" + i + " 생성!!");
					webViews[i] = new AdWebView(this.getContext());
				}
				webViews[i].reset(); // 재활용하기 위해 초기화 함.

				// 이벤트 리스너 설정
				setupWebViewListeners(webViews[i]);

				webViews[i].setVisibility(View.GONE);
				wv = webViews[i];
			}
		} catch (Exception e) {
			AdFitReporter.getInstance().reportException(e);
			notifyAdFailed(AdErrorType.AD_DOWNLOAD_ERROR_SDKEXCEPTION, e.toString());
		}
		return wv;
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (context == null || attrs == null)
			return;

		// Attributes are read with a null namespace, so plain attribute names match;
		// refreshInterval goes through the same clamping as setRequestInterval.
		setRequestInterval(attrs.getAttributeIntValue(null, "refreshInterval", 60));

		String clientId = attrs.getAttributeValue(null, "clientId");
		adWidth = attrs.getAttributeIntValue(null, "adWidth", 320);
		adHeight = attrs.getAttributeIntValue(null, "adHeight", 50);

		// A blank or whitespace-only clientId is ignored, leaving the field unchanged.
		if (clientId != null && !clientId.trim().equals("")) {
			setClientId(clientId);
		}
	}

	/**
	 * Setting OPENED makes openAd and the touch filter treat the ad as already clicked until
	 * setStateDefault or a new ad resets the state.
	 */
	private void handleAdClick(AdContent adContent) {
		viewState = AdViewState.OPENED;
		AdLog.d(tag, "adClicked");

		AdLog.d(tag, "adClicked - turl : " + adContent.getUrl());
		if (adContent != null && adContent.getUrl() != null) {
			sendClickTrace(adContent.getUrl());
		}
		if (onAdClickedListener != null) {
			onAdClickedListener.onAdClicked();
		}
	}

	private void setupWebViewListeners(final AdWebView webView) {
		if (webView != null) {
			// onReady
			webView.setOnReadyListener(new AdWebView.OnReadyListener() {
				@Override
				public void onReady() {
					AdLog.d(tag, "!!!! onShowAdScreen !!!!");

					// showAd returns false, after reporting its own failure, when the state is not
					// REFRESH; only a true result marks the ad loaded, which sets DEFAULT.
					boolean complete = showAd();

					if (complete) {
						notifyAdLoaded();
					}

				}
			});

			// Error receiver
			webView.setOnErrorListener(new AdWebView.OnErrorListener() {
				public void onError(String description, String failUrl) {
					// Load errors are reported as a draw failure with the description and failing
					// URL appended to the type name.
					notifyAdFailed(AdErrorType.AD_DOWNLOAD_ERROR_FAILTODRAW, AdErrorType.AD_DOWNLOAD_ERROR_FAILTODRAW
							.toString()
							+ " : " + description + " on " + failUrl);
				}
			});

			// Close
			webView.setOnCloseListener(new AdWebView.OnCloseListener() {
			});

		}
	}

	private void sendClickTrace(String url) {
		if (url != null && url.length() > 0) {
			AdLog.d(tag, "Ad Click Trace Request URL : " + url);
			// The trace request's result is not used here.
			new UrlRequest(getContext()).setUrl(url).send();
		}
	}

	/**
	 * Removes the view from the container, destroys it and clears the slot; any exception is
	 * caught and ignored, so terminate goes on to the other slot.
	 */
	private void destroyWebView(int i) {
		try {
			if (webViews[i] != null) {
				AdLog.d(tag, "WEBVIEW #" + i + " 제거!!");
				adContainer.removeView(webViews[i]);
				webViews[i].destroy();
				webViews[i] = null;
			}
		} catch (Exception e) {
		}
	}

	/** Ad View Functions **/
	private void showHtmlAd(final AdContent content) {
		AdLog.d(tag, "광고 View 영역 갱신 (타입 : HTML)");

		// Loads into the hidden previousIndex slot so the active slot keeps showing the current ad
		// until the swap.
		AdWebView wv = prepareWebView(previousIndex);

		if (wv != null) {

			// Clears the tap listener left over from the view's previous use before new listeners
			// are attached.
			wv.setOnGestureSingleTapUpListener(null);
			

			wv.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Returning true consumes the touch, so while a new ad is arriving (REFRESH)
					// touches never reach the page; in DEFAULT and OPENED they pass through.
					if ( !viewState.equals(AdViewState.DEFAULT) && !viewState.equals(AdViewState.OPENED))
						return true;
					else
						return false;
				}
			});

			// Click listener
			wv.setOnOpenListener(new AdWebView.OnOpenListener() {
				@Override
				public void onOpen() {
					// openAd acts only in DEFAULT, so opening happens at most once per ad.
					openAd(content);
				}
			});

			wv.setOnGestureSingleTapUpListener(new AdWebView.OnGestureSingleTapUpListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent motionEvent) {
					// A tap counts only when the view is clickable and both coordinates are
					// non-negative.
					boolean openAd = wv instanceof AdWebView
							&& wv.isClickable() && motionEvent.getX() >= 0
							&& motionEvent.getY() >= 0;
					if (content != null && openAd) {

						// 터치 좌표를 oxy 파라미터로 붙인다.
						String oxy = "&oxy="
								+ DisplayUtils.pxToDp(motionEvent.getX(),
										getContext()) + "x"
								+ DisplayUtils.pxToDp(motionEvent.getY(),
										getContext());

						// The oxy parameter is added only to URLs that already have a query
						// string; any earlier "&oxy" suffix is cut off first, so "?a=1&oxy=5x5"
						// becomes "?a=1" and then gets the new tap position, keeping one oxy per
						// URL.
						if (content.getUrl() != null
								&& content.getUrl().indexOf("?") > -1) {
							String url = content.getUrl();
							if (content.getUrl().indexOf("oxy") > -1) {
								url = url.split("&oxy")[0];
							}
							content.setUrl(url + oxy);
						}

						// Opening goes through the open listener set above, which calls openAd, so
						// one path handles both taps and page-initiated opens.
						if (wv.getOnOpenListener() != null) {
							wv.getOnOpenListener().onOpen();
						}
					}
					// Every tap is consumed, whether or not it opened the ad.
					return true;
				}
			});
			// The page's ready callback, wired in setupWebViewListeners, later calls showAd.
			wv.loadHtml(content.getHtml());
		}

	}

	/** Functions about Ad Containing **/
	private int dpToPx(int dp) {
		// The result is truncated toward zero: at density 1.5, 50 dp gives 75 px, and 33 dp gives
		// 49 px instead of 49.5.
		return (int) (dp * getContext().getResources().getDisplayMetrics().density);
	}

	private void openAd(AdContent adContent) {
		// REFRESH means the ad is still being swapped and OPENED means it was already clicked, so
		// both are ignored.
		if (viewState.equals(AdViewState.DEFAULT)) { // Only case : DEFAULT

			if (adRefresher != null) {
				// Refresh is turned off so the opened ad is not replaced; only setVisibility,
				// onWindowVisibilityChanged or resumeRefresh turn it back on.
				adRefresher.setRefreshEnabled(false);
			}

			handleAdClick(adContent);
		}
	}

	/** Initialization functions **/

	private void initialize() {

		// Runs from onAttachedToWindow whenever webViews is null, which means on first attach and
		// again after terminate.
		AdLog.d(tag, "initialize");

		setFocusable(true);
		setFocusableInTouchMode(true);

		// Registers onGlobalLayout, which stops ad requests if the view is laid out smaller than
		// the ad size.
		getViewTreeObserver().addOnGlobalLayoutListener(this); // Screen size
																// check

		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setBackgroundDrawable(null);

		adContainer = new RelativeLayout(getContext());
		// The container stays GONE until showAd first makes it visible.
		adContainer.setVisibility(View.GONE);
		adContainer.setGravity(Gravity.CENTER);
		adContainer.setBackgroundDrawable(null);

		LayoutParams adContainerParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, dpToPx(adHeight));
		adContainerParams.addRule(RelativeLayout.BELOW);
		addView(adContainer, adContainerParams);

		webViews = new AdWebView[2];

		// Without both permissions no refresher or animator exists, so no ad ever arrives; the
		// failure is reported and a non-cancelable alert is shown. With them, the refresher is
		// created disabled and later enabled by visibility changes or resumeRefresh.
		if (hasInternetPermission()) {
			adRefresher = new AdRefresher(this) {
				@Override
				public void onAdReceived(AdContent adContent) {

					try {
						if (adContent != null) {
							// REFRESH marks a swap in progress, which showAd requires and the
							// touch filter uses to block touches.
							viewState = AdViewState.REFRESH;
							showHtmlAd(adContent);
						} else {
							// A null content is treated as "no ad" rather than as an error.
							notifyAdFailed(AdErrorType.AD_DOWNLOAD_ERROR_NOAD,
									AdErrorType.AD_DOWNLOAD_ERROR_NOAD
											.toString());
						}
					} catch (Exception e) {
						// 광고 HTML 과 함께 예외를 보고한다.
						if (adContent != null) {
							// On an exception, the ad HTML is sent with the exception report to
							// give it context.
							Map<String, String> extraData = new HashMap<String, String>();
							extraData.put("adfit_ad_html",
									adContent.getHtml());
							AdFitReporter.getInstance().reportData(extraData);
						}

						AdFitReporter.getInstance().reportException(e);
					}
				}
			};
			// 초기에는 광고 갱신을 멈춰 둔다.
			adRefresher.setRefreshEnabled(false);
			AdLog.i("Activated AdFit Ad");

			animator = new AdAnimationController(this, new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Posting defers the swap until the animation callback has returned.
					new Handler().post(new Runnable() {
						public void run() {
							// Only the end of the hide animation triggers the swap, followed by
							// the show animation; the end of the show animation does nothing.
							if (animation.equals(getAnimationHide())) {
								if (switchWebView()) {
									startAnimation(getAnimationShow());
								}
							}
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					// While the outgoing ad hides, its taps are removed and a client that returns
					// true blocks every URL navigation, so clicks during the change go nowhere.
					if (animation.equals(getAnimationHide())) {
						try {
							// Ad has been changing. click just ignored
							if (getActiveView() != null) {
								getActiveView().setOnGestureSingleTapUpListener(null);
								getActiveView().setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView wv, String url) {
										AdLog.d(tag, "!!! Ad has been changing. Not allowed url moving !!!");
										return true;
									}
								});
							}
						} catch (Exception e) {
							AdFitReporter.getInstance().reportException(e);
						}
					}
				}
			});
		} else {
			AdLog.w("Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml");
			String errorMessage = "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml";
			notifyAdFailed(AdErrorType.AD_DOWNLOAD_ERROR_PERMISSION_DENIED,
					errorMessage);

			// With no animator, the animation type is forced to NONE.
			setAnimationType(AnimationType.NONE);

			new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("AdFit Android SDK").setMessage(errorMessage)
					.setCancelable(false).show();
		}
	}

	/** Permission management functions **/

	private boolean hasInternetPermission() {
		// Both permissions are checked and each missing one is logged separately; the result is
		// true only when both are held.
		boolean has = true;

		if (!PermissionUtils.hasPermission(getContext(),
				"android.permission.INTERNET")) {
			has = false;
			AdLog.w("android.permission.INTERNET permission must be added in AndroidManifest.xml!");
		}
		if (!PermissionUtils.hasPermission(getContext(),
				"android.permission.ACCESS_NETWORK_STATE")) {
			has = false;
			AdLog.w("android.permission.ACCESS_NETWORK_STATE permission must be added in AndroidManifest.xml!");
		}
		return has;
	}

	/** View showing controlling functions **/

	private boolean showAd() {

		// Proceeds only in REFRESH with a container and a web view array; any other case is
		// reported as a draw failure and returns false.
		boolean succeeded = false;

		if (adContainer != null && webViews != null
				&& viewState == AdViewState.REFRESH) {
			if (adContainer != null
					&& adContainer.getVisibility() != View.VISIBLE) {
				adContainer.setVisibility(View.VISIBLE);
			}

			if (!firstAd.get() && animator != null) {
				animator.start(animationType);
			}

			// First ad or NONE: the swap is posted directly. Otherwise the hide animation starts
			// only while shown; when hidden, neither swap nor animation starts here, yet succeeded
			// is still true.
			if (firstAd.get() || animationType == AnimationType.NONE) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						switchWebView();
					}
				});
			} else {
				if (shown) {
					startAnimation(animationHide);
				}
			}
			succeeded = true;
		} else {
			String errorMessage = AdErrorType.AD_DOWNLOAD_ERROR_FAILTODRAW
					.toString();
			notifyAdFailed(AdErrorType.AD_DOWNLOAD_ERROR_FAILTODRAW,
					errorMessage);
		}
		return succeeded;
	}

	/**
	 * Discards the active view, flips both indices and shows the view that was just loaded; for
	 * example, with active=1 and previous=0, the empty slot 1 is skipped, then previous becomes 1
	 * and active 0, and slot 0 is added.
	 */
	private boolean switchWebView() {
		boolean changed = false;

		if (webViews != null) {
			try {
				// 이전 값을 reset, 숨기고 destroy 시킨다. 처음엔 실행 안됨.
				if (getActiveView() != null) {
					// The outgoing view is reset and hidden before being destroyed.
					webViews[activeIndex].reset();
					webViews[activeIndex].setVisibility(View.INVISIBLE);
					destroyWebView(activeIndex);
				}

				previousIndex = (previousIndex + 1) % 2;
				activeIndex = (activeIndex + 1) % 2;

				// Add the webView on upside anyway.
				if (webViews[activeIndex] != null) {
					webViews[activeIndex].setVisibility(View.VISIBLE);
					adContainer.addView(webViews[activeIndex],
							new LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));
				}
				if (firstAd.get()) {
					firstAd.set(false);
				}
				changed = true;
			} catch (Exception e) {
				AdFitReporter.getInstance().reportException(e);
				notifyAdFailed(AdErrorType.AD_DOWNLOAD_ERROR_SDKEXCEPTION,
						e.toString());
			}
		}
		return changed;
	}

	/**
	 * Public so callers can return an OPENED ad to DEFAULT, which lets a tap open it again.
	 */
	public void setStateDefault() {
		viewState = AdViewState.DEFAULT;
	}

	public void notifyAdFailed(AdErrorType errorType, String errorMessage) {
		if (errorType == null) {
			errorType = AdErrorType.AD_DOWNLOAD_ERROR_SDKEXCEPTION;
		}
		if (errorMessage == null) {
			errorMessage = errorType.toString();
		}
		if (onAdFailedListener != null) {
			onAdFailedListener.onAdFailed(errorType, errorMessage);
		} else {
			AdLog.d("Ad downloading has been failed : " + errorMessage);
		}
	}

	/**
	 * Setting DEFAULT first is what makes the new ad clickable through openAd.
	 */
	protected void notifyAdLoaded() {
		setStateDefault();
		if (onAdLoadedListener != null) {
			onAdLoadedListener.onAdLoaded();
		} else {
			AdLog.i("Ad has been downloaded");
		}
	}

	public boolean isKnownRequestInterval() {
		return RefreshInterval.find(getRequestInterval()) != null;
	}

	public interface OnAdClosedListener {

	}

	/**
	 * 광고 영역을 클릭했을 때 호출된다.
	 * 
	 */
	public interface OnAdClickedListener {

		public void onAdClicked();
	}

	public interface OnAdWillLoadListener {

	}

	/** Functions about Lifecycle of Ad View **/
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!isInEditMode()) {

			// Runs on the first attach, and again after terminate has cleared the web views.
			if (webViews == null) {
				initialize();
			}

		} else {
			// Editor preview only: a colored block labelled with text sized at half adHeight (25
			// for the default 50) stands in for the ad.
			adContainer = new RelativeLayout(getContext());
			adContainer.setVisibility(View.VISIBLE);
			adContainer.setGravity(Gravity.CENTER);
			adContainer.setBackgroundColor(Color.argb(255, 0, 153, 204));

			TextView tv = new TextView(getContext());
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(adHeight / 2);
			tv.setText("AdFit Ad Area");
			tv.setGravity(Gravity.CENTER);

			LayoutParams tvParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adContainer.addView(tv, tvParams);

			LayoutParams adContainerParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, dpToPx(adHeight));
			adContainerParams.addRule(RelativeLayout.BELOW);
			addView(adContainer, adContainerParams);

			setVisibility(View.VISIBLE);
		}
		AdLog.d(tag, "onAttachedToWindow()");
	}

	@Override
	protected void onDetachedFromWindow() {
		AdLog.d(tag, "onDetachedFromWindow()");
		// Detaching only pauses refresh; the web views and refresher survive until terminate.
		if (adRefresher != null) {
			AdLog.d("Ad has been detached from window. Stop ad refresh.");
			adRefresher.setRefreshEnabled(false);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * 광고 영역이 최소 크기보다 작게 배치되면 광고 요청을 중단한다.
	 * 
	 */
	@Override
	public void onGlobalLayout() {
		// A measured size of zero (not laid out yet) is skipped. At density 2.0 the default 320x50
		// dp needs 640x100 px, so a width of 600 px stops and drops the refresher, removes this
		// listener and reports a draw failure.
		int minimumWidth = dpToPx(adWidth);
		int minimumHeight = dpToPx(adHeight);
		int availableWidth = this.getMeasuredWidth();
		int availableHeight = this.getMeasuredHeight();

		if (availableWidth > 0 && availableHeight > 0) {
			if (availableWidth < minimumWidth
					|| availableHeight < minimumHeight) {
				if (adRefresher != null) {
					adRefresher.stop();
					adRefresher = null;
				}
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				String errorMessage = "AdFit view should be displayed at least "
						+ adWidth + " DIP x " + adHeight
						+ "DIP resolution. Stop Ad Request.";
				notifyAdFailed(AdErrorType.AD_DOWNLOAD_ERROR_FAILTODRAW,
						errorMessage);
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Keeps shown in step with visibility and turns refresh on or off to match, when a
		// refresher exists.
		super.setVisibility(visibility);
		shown = visibility == View.VISIBLE;
		if (adRefresher != null) {
			adRefresher.setRefreshEnabled(shown);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// With a non-empty client id and a refresher, refresh runs only while the window and this
		// view are both shown.
		if (getClientId() != null && getClientId().length() > 0
				&& adRefresher != null) {
			adRefresher.setRefreshEnabled(visibility == View.VISIBLE && shown);
		}
	}

	/**
	 * Stops and drops the refresher, destroys both slots, empties the container and removes the
	 * layout listener.
	 */
	public void terminate() {
		if (adRefresher != null || webViews != null) {
			try {
				if (adRefresher != null) {
					adRefresher.stop();
					adRefresher = null;
				}

				destroyWebView(previousIndex);
				destroyWebView(activeIndex);

				if (adContainer != null) {

					adContainer.setVisibility(View.GONE);
					adContainer.removeAllViews();
					adContainer = null;
				}

				getViewTreeObserver().removeGlobalOnLayoutListener(this);

			} catch (Exception e) {
			}

			// Cleared outside the try, so even after an exception the next attach runs initialize
			// again.
			webViews = null;

			AdLog.i("Terminated AdFit Ad");
		}
	}

	public boolean isAdVisible() {
		return shown;
	}

	public void pauseRefresh() {
		if (adRefresher != null) {
			AdLog.i("Pause ad refresh");
			adRefresher.setRefreshEnabled(false);
		}
	}

	public void resumeRefresh() {
		if (adRefresher != null) {
			AdLog.i("Resume ad refresh");
			adRefresher.setRefreshEnabled(true);
		}
	}

	/**
	 * Null before the first swap, after terminate, or when the active slot was never filled.
	 */
	protected AdWebView getActiveView() {
		return webViews != null ? webViews[activeIndex] : null;
	}

	public AdViewState getAdViewState() {
		return viewState;
	}

	public void setAnimationType(AnimationType animationType) {
		this.animationType = animationType;
	}

	public Animation getAnimationHide() {
		return this.animationHide;
	}

	public Animation getAnimationShow() {
		return this.animationShow;
	}

	public AnimationType getAnimationType() {
		return this.animationType;
	}

	public String getClientId() {
		return clientId;
	}

	public int getRequestInterval() {
		return requestInterval;
	}

	/**
	 * Returns 0 when no refresher exists.
	 */
	public int getThreadPriority() {
		int priority = 0;
		if (adRefresher != null) {
			priority = adRefresher.getPriority();
		}
		return priority;
	}

	/**
	 * 광고 갱신 스레드의 우선순위를 설정한다. 인자값으로
	 * Thread.MIN_PRIORITY ~ Thread.MAX_PRIORITY를 설정한다.
	 * 
	 */
	public void setThreadPriority(int priority) {
		// The value must lie within the Thread priority range; out-of-range values are only
		// logged, and with no refresher a valid value is dropped.
		if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
			if (adRefresher != null) {
				adRefresher.setPriority(priority);
			}
		} else {
			AdLog.d("Thread Priority is out of range : between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY");
		}
	}

	public void setAnimationHide(Animation animationHide) {
		this.animationHide = animationHide;
	}

	public void setAnimationShow(Animation animationShow) {
		this.animationShow = animationShow;
	}

	public WebSettings.RenderPriority getWebViewRenderPriority() {
		return webViewRenderPriority;
	}

	public void setOnAdWillLoadListener(OnAdWillLoadListener adWillLoadListener) {
		this.onAdWillLoadListener = adWillLoadListener;
	}

	public void setOnAdClosedListener(OnAdClosedListener adClosedListener) {
		this.onAdClosedListener = adClosedListener;
	}

	public void setOnAdClickedListener(OnAdClickedListener adClickedListener) {
		this.onAdClickedListener = adClickedListener;
	}

	public void setOnAdFailedListener(OnAdFailedListener adFailedListener) {
		this.onAdFailedListener = adFailedListener;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener adLoadedListener) {
		this.onAdLoadedListener = adLoadedListener;
	}

	public void setAdCache(boolean adCacheEnabled) {
		AdLog.setCacheEnabled(adCacheEnabled);
	}

	/**
	 * "가로x세로" 형식(dp)의 문자열로 광고 크기를 설정한다. 320x50 보다 작거나
	 * 형식이 잘못되면 320x50 으로 되돌린다.
	 * 
	 */
	public void setAdUnitSize(String adsize) {
		// "468x60" (or "468X60", after lowercasing) sets 468 and 60 and resizes the container.
		// "300x250" throws because 300 is under 320, and "12xab" fails to parse; both reset to
		// 320x50 without touching the container. "abc" splits into one part and changes nothing.
		if (adsize != null) {
			try {
				String[] tempInformation = adsize.toLowerCase().split("x");
				if (tempInformation.length == 2) {
					adWidth = Integer.parseInt(tempInformation[0]);
					adHeight = Integer.parseInt(tempInformation[1]);
					if (adWidth < 320 || adHeight < 50) {
						throw new AdException(
								AdErrorType.AD_DOWNLOAD_ERROR_FAILTODRAW);
					}
					if (adContainer != null) {
						RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(adHeight));
						adContainer.setLayoutParams(layout);
					}
				}
			} catch (Exception e) {
				adWidth = 320;
				adHeight = 50;
			}
		}
	}

	public void setClientId(String clientId) {
		AdLog.d(tag, "setClientId : " + clientId);
		this.clientId = clientId;
	}

	/**
	 * WebView 의 렌더링 시 우선순위를 설정한다.
	 * 
	 */
	public void setWebViewRenderPriority(WebSettings.RenderPriority priority) {
		// null 처리 후 안전한 default 값으로 설정
		webViewRenderPriority = WebSettings.RenderPriority.NORMAL;

		// A null priority leaves NORMAL in place.
		if (priority != null) {
			webViewRenderPriority = priority;
		}

		// Only the views that exist now are updated; views created later are not set here.
		if (webViews != null) {
			// previous 값이 null 일 수 있음.
			if (webViews[previousIndex] != null) {
				webViews[previousIndex].getSettings().setRenderPriority(
						webViewRenderPriority);
			}

			// active view 는 null 일 수 있음
			if (webViews[activeIndex] != null) {
				webViews[activeIndex].getSettings().setRenderPriority(
						webViewRenderPriority);
			}
		}
	}

	public void setRequestInterval(int requestInterval) {
		// When AdLog.isDebug() is true, any value is accepted unchanged; otherwise 5 becomes 10,
		// 300 becomes 120, and 60 stays 60.
		if (AdLog.isDebug()) {
			this.requestInterval = requestInterval;
		} else {
			if (requestInterval < 10) {
				this.requestInterval = 10;
			} else if (requestInterval > 120) {
				this.requestInterval = 120;
			} else {
				this.requestInterval = requestInterval;
			}
		}
	}

}
