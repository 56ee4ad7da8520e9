/*
 * Hosts a web page inside a fragment and bridges it to native code: the page loads in an
 * UploadableWebView, and links in the app's custom scheme are parsed here and turned into
 * WebActionListener calls, a dial screen or messages. Pages loaded through loadPage get a from=app
 * query parameter appended. When autoLogin is set and a finished page shares scheme, host and port
 * with startUrl, the login token from LoginSession is passed to the page's setUserLoginToken
 * JavaScript function. Popup windows the page opens become child WebViews whose links open in an
 * external app.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.View.UploadableWebView.UploadableWebView;

import java.net.URLDecoder;
import java.util.TimerTask;

public class WebViewFragment extends BaseBleFragment implements UploadableWebView.Listener {

    /**
     * Implemented by the host to act on scheme commands: openWebPage and openAppPage for
     * requestPage, openSession for session, and showMessage for commands with missing or unknown
     * parts.
     */
    public interface WebActionListener{
        void openWebPage(String url);
        void openAppPage(String appPage);
        void showMessage(String msg);
        void openSession(String account);
    }

    /**
     * Prefix marking a link as a command for the app rather than a page to load; handleSchemeUrl
     * acts only on URLs that start with it.
     */
    private final String urlScheme = "ucheck://";

    private WebActionListener listener;
    private UploadableWebView webView;
    private RelativeLayout loadingLayout;

    /**
     * Set to true by injectLoginToken before its script runs; nothing in this class sets it back
     * to false.
     */
    public boolean loginInjected;
    private String startUrl;
    private boolean autoLogin;

    /**
     * Leaves startUrl null and autoLogin false, so initWebView loads nothing and no token is
     * injected until loadPage is called.
     */
    public WebViewFragment(){

    }

    public WebViewFragment(String startUrl, boolean autoLogin){
        this.startUrl = startUrl;
        this.autoLogin = autoLogin;
    }

    /**
     * With no listener set, handleSchemeUrl returns false for every URL, so scheme links reach the
     * WebView unhandled.
     */
    public void setListener(WebActionListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initWebView has to run here because the lifecycle methods below call webView without a
        // null check.
        View v = inflater.inflate(R.layout.webview_fragment, null);
        initWebView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    private void initWebView(View v){

        webView = (UploadableWebView)v.findViewById(R.id.fragment_webview);
        loadingLayout = (RelativeLayout)v.findViewById(R.id.loadingScreenRL);

        // Registers this fragment for the WebView's title, icon, download and upload callbacks,
        // all implemented as empty methods at the end of this class.
        webView.setListener(getActivity(), this);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        // Must stay enabled for the setUserLoginToken and setHistoryBack calls made later.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(false);
        // With multiple windows enabled, window.open and target=_blank reach onCreateWindow below
        // instead of loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebViewClient(new UcheckWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Each popup gets a new WebView added as a child of the requesting view; setting
                // it on the transport and sending resultMsg completes the window creation for the
                // page.
                WebView newWebView = new WebView(getContext());
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                // links from popup windows are handed to an external viewer
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppLog.error("팝업 URL을 열 앱이 없습니다 : " + url);
                        }
                        // Returning true stops the popup from loading the URL itself, even when no
                        // app could open it.
                        return true;
                    }
                });

                return true;
            }
        });

        // A page is loaded at creation only when startUrl is non-empty.
        if(!TextUtils.isEmpty(startUrl)) loadPage(startUrl);
    }

    /**
     * Clears the cache, then loads url with from=app added: a URL already holding ? gets
     * &from=app, any other gets ?from=app. For example, page.do?id=3 becomes
     * page.do?id=3&from=app. An empty url only clears the cache.
     */
    public void loadPage(String url){
        AppLog.debug(""+url);

        webView.clearCache(true);
        if(!TextUtils.isEmpty(url))
            if(url.contains("?"))
                webView.loadUrl(url+"&from="+"app");
            else webView.loadUrl(url+"?from="+"app");
    }

    /**
     * Returns true when the URL is a scheme command consumed here, and false so the WebView loads
     * it normally. The text after the scheme is split at the first ? into a command and its query;
     * for example, requestPage?pageType=web&nextPage=x gives command requestPage and param
     * pageType=web&nextPage=x. Individual values are then read from the full URL with
     * Uri.getQueryParameter.
     */
    private boolean handleSchemeUrl(String url){
        AppLog.debug("스킴 URL 파싱 개시");
        if(listener != null){
            if(!TextUtils.isEmpty(url) && url.startsWith(urlScheme)){

                AppLog.debug(""+url);

                String instruction = url.substring(urlScheme.length(), url.length());
                String param = null;
                if(instruction.contains("?")){
                    // The limit of 2 keeps any later ? inside the query intact in param.
                    String command = instruction.split("\\?", 2)[0];
                    param = instruction.split("\\?", 2)[1];
                    instruction = command;
                }

                if(!TextUtils.isEmpty(instruction)){
                    if(instruction.equalsIgnoreCase("requestPage")){
                        if(!TextUtils.isEmpty(param)){

                            String nextPageType = Uri.parse(url).getQueryParameter("pageType");
                            String targetUrl = Uri.parse(url).getQueryParameter("nextPage");

                            if(!TextUtils.isEmpty(nextPageType) && !TextUtils.isEmpty(targetUrl)){

                                // A web target is loaded into this view with loadPage, and the
                                // decoded URL also goes to openWebPage; if decoding throws,
                                // loadPage is skipped and openWebPage receives null.
                                if(nextPageType.equalsIgnoreCase("web")) {

                                    String targetUrlDecoded = null;
                                    try{
                                        targetUrlDecoded = URLDecoder.decode(targetUrl, "utf-8");
                                        loadPage(targetUrl);
                                    }catch(Exception e){
                                        AppLog.error("수신 URL 디코딩 실패 : " + targetUrlDecoded);
                                    }

                                    listener.openWebPage(targetUrlDecoded);
                                }else if(nextPageType.equalsIgnoreCase("app")) {
                                    // An app target is handed over as received, without URL
                                    // decoding.
                                    listener.openAppPage(targetUrl);
                                }else{
                                    listener.showMessage("알 수 없는 오픈 타겟 코드 수신 : " + nextPageType);
                                }
                            }else{
                                listener.showMessage("페이지 타겟 타입 또는 파라메터 정보 코드가 없습니다.");
                            }

                        }else{
                            listener.showMessage("페이지 이동 파라메터값이 없습니다.");
                        }
                    }else if(instruction.equalsIgnoreCase("session")){
                        // session has no separate check on param: a missing order value falls
                        // through to the showMessage branch instead.
                        String userOrder = Uri.parse(url).getQueryParameter("order");
                        if(!TextUtils.isEmpty(userOrder)){
                            listener.openSession(userOrder);
                        }else{
                            listener.showMessage("스킴 제어 파라메터가 없습니다.");
                        }
                    }else if(instruction.equalsIgnoreCase("requestAction")){
                        if(!TextUtils.isEmpty(param)){

                            String requestActionType = Uri.parse(url).getQueryParameter("actionType");
                            String actionParam = Uri.parse(url).getQueryParameter("param");

                            if(!TextUtils.isEmpty(requestActionType)){

                                // Only the call action is handled: spaces around the number are
                                // trimmed and dashes removed, so 02-123-4567 becomes 021234567,
                                // and the dial screen opens only when the result is all digits.
                                if(requestActionType.equalsIgnoreCase("call")) {

                                    try{
                                        if(!TextUtils.isEmpty(actionParam)){

                                            String phoneNum = actionParam.trim().replace("-", "");
                                            // A number with other characters, such as a leading +,
                                            // fails this test and is dropped without a message.
                                            if(TextUtils.isDigitsOnly(phoneNum)){
                                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                callIntent.setData(Uri.parse("" + phoneNum));
                                                callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(callIntent);
                                            }
                                        }else{
                                            AppLog.error("전화번호 파라메터가 없습니다.");
                                        }
                                    }catch(Exception e){
                                        AppLog.error("" + actionParam);
                                    }
                                }else{
                                    AppLog.error("알 수 없는 requestAction 발생 : " + requestActionType);
                                }
                            }else{
                                listener.showMessage("액션 타입 정보가 없습니다.");
                            }

                        }else{
                            listener.showMessage("페이지 이동 파라메터값이 없습니다.");
                        }
                    }
                }else {
                    listener.showMessage("스킴 명령 코드가 없습니다.");
                }

                // A URL with the scheme is consumed even when its command is unknown or
                // incomplete, so the WebView does not try to load it as a page.
                return true;
            }else{
                AppLog.debug("");
                return false;
            }
        }else{
            AppLog.debug("리스너가 등록되어있지 않습니다.");
            return false;
        }
    }

    /**
     * Sends each navigation through handleSchemeUrl, logs load errors, and when a page finishes
     * hides the loading screen and may inject the login token.
     */
    class UcheckWebViewClient extends WebViewClient {
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            AppLog.error(""+errorResponse.toString());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleSchemeUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            AppLog.error(""+error.toString());
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            loadingLayout.setVisibility(View.GONE);
            // Injecting only on pages from the start URL's origin keeps the token from reaching
            // pages on other hosts opened by navigation.
            if(autoLogin && isStartOrigin(url)) injectLoginToken();
        }
    }

    private boolean isStartOrigin(String url){
        if(TextUtils.isEmpty(startUrl) || TextUtils.isEmpty(url)) return false;
        Uri start = Uri.parse(startUrl);
        Uri page = Uri.parse(url);
        return start.getScheme() != null && start.getScheme().equalsIgnoreCase(page.getScheme())
                && start.getHost() != null && start.getHost().equalsIgnoreCase(page.getHost())
                && start.getPort() == page.getPort();
    }

    /**
     * Posts the call to the current thread's looper so it runs after the current callback. Below
     * API 19 it runs through loadUrl with a javascript: URL; from 19 on it uses evaluateJavascript
     * and ignores the result. The token is placed between single quotes, so a null token arrives
     * as the text null.
     */
    public void injectLoginToken(){

        loginInjected = true;

        new Handler().post(new TimerTask() {
            @Override
            public void run() {
                AppLog.error("로그인 자바스크립트 호출 : " + "javascript:setUserLoginToken");

                if (Build.VERSION.SDK_INT < 19) webView.loadUrl("javascript:setUserLoginToken('"+ LoginSession.getInstance().getLoginToken()+"')");
                else {
                    webView.evaluateJavascript("javascript:setUserLoginToken('"+ LoginSession.getInstance().getLoginToken()+"')", null);
                }
            }
        });

    }

    /**
     * Asks the page to go back through its setHistoryBack function, using the same API-level split
     * as injectLoginToken; the WebView's own back history is not used.
     */
    public void goBack(){
        new Handler().post(new TimerTask() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT < 19) webView.loadUrl("javascript:setHistoryBack()");
                else {
                    webView.evaluateJavascript("javascript:setHistoryBack()", null);
                }
            }
        });
    }

    /**
     * The UploadableWebView listener callbacks from here to the end are accepted and ignored.
     */
    @Override
    public void onPageTitle(String title) {

    }

    @Override
    public void onPageIconReceived(String url, Bitmap icon) {

    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String referer) {

    }

    @Override
    public void onFileChooser(String requestCode) {
    }

    @Override
    public void onUploadResult(int resultCode, String errMsg, String succeedFileName) {
    }
}
