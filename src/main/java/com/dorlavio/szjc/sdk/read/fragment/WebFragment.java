/*
 * Hosts a pull-to-refresh WebView that shows a textbook web page and takes commands from the
 * page's JavaScript prompt() calls. onCreateView builds the refresh layout, then onActivityCreated
 * reads the arguments, builds the WebView inside that layout and loads the start URL. Page prompts
 * are parsed into Cmd objects and routed by dispatchCmd to book downloads, chapter selection,
 * value pickers and a full-screen web activity. Results go back to the page by loading javascript:
 * URLs. Navigation to the cloud base URL first copies the SDK's login cookies into the WebView
 * cookie store.
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.Cmd;
import com.dorlavio.szjc.sdk.bean.ConstAction;
import com.dorlavio.szjc.sdk.bean.CoreItem;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.DownloadManager;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.task.BookUpdateTask;
import com.dorlavio.szjc.sdk.event.Placeholder;
import com.dorlavio.szjc.sdk.read.activity.WebActivity;
import com.dorlavio.szjc.sdk.read.dia.ChapterSelectDia;
import com.dorlavio.szjc.sdk.read.view.CoreDataPickerTask;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.data.prefs.PlayProgressStore;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.netutil.http.network.NetworkUtils2;
import com.velvalix.frame.utils.device.DeviceUtils;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.utils.log.Logger;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.dorlavio.szjc.sdk.SzjcSdk;

import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class WebFragment extends Fragment implements OnRefreshListener {
    /**
     * Log tag used by the prompt error log and by the URL-loading log.
     */
    private String TAG = "WebFragment";
    /**
     * Created in onCreateView and later given the WebView as its content, so onCreateView must run
     * before initWebView.
     */
    private SmartRefreshLayout refreshLayout;
    /**
     * Last URL seen by navigation or page-finish callbacks; it is the URL whose cookies are synced
     * before loading.
     */
    private String currentUrl;
    /**
     * Target of pull-to-refresh. loadUrl updates it only for URLs under the cloud base URL, so
     * refresh reloads the last such page.
     */
    private String url = "";
    private String param;

    /**
     * Stores both values in the argument bundle so they survive fragment re-creation. The url must
     * not be null, because loadArguments calls isEmpty on it; an empty string selects the
     * book-center endpoint.
     */
    public static WebFragment newInstance(String url, String param) {

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("param", param);
        WebFragment wFragment = new WebFragment();
        wFragment.setArguments(bundle);
        return wFragment;
    }

    @Override
    public void onPause() {
        // The tracing session hooks wrap the lifecycle callbacks, here reporting the pause before
        // the superclass runs.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }


    /**
     * The WebView must be built before loadUrl, since loadUrl calls methods on the webView field
     * directly. savedInstanceState is not read; the URL always comes from the arguments.
     */
    public void loadArguments(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        url = bundle.getString("url");
        param = bundle.getString("param");

        // For example, newInstance("", p) ends up loading the full bookCenter URL built by
        // ApiRequestBuilder.
        if (url.isEmpty()) {
            url = ApiRequestBuilder.getInstance().buildFullUrl(ApiEndpoint.bookCenter);
        }
        initWebView();
        loadUrl(url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so refreshLayout already exists when initWebView attaches the
        // WebView to it.
        loadArguments(savedInstanceState);
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.WebFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.WebFragment");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.WebFragment", container);
        // The refresh layout is the fragment's whole view. The WebView is added to it later in
        // initWebView, not here.
        refreshLayout = new SmartRefreshLayout(getContext());
        //仅仅启用下拉刷新，禁用上拉加载更多
        refreshLayout.setEnableLoadMore(false);
        //下拉刷新监听
        refreshLayout.setOnRefreshListener(this);
        //设置颜色
        refreshLayout.setPrimaryColorsId(android.R.color.white, android.R.color.darker_gray);
        //下拉组建  可以在这里自定义
        ClassicsHeader classicsHeader = new ClassicsHeader(getContext()).setSpinnerStyle(SpinnerStyle.Translate);
        refreshLayout.setRefreshHeader(classicsHeader);
        //上拉组件
        ClassicsFooter classicsFooter = new ClassicsFooter(getContext()).setSpinnerStyle(SpinnerStyle.Translate);
        refreshLayout.setRefreshFooter(classicsFooter);
        // The same layout is returned as the root view, between the tracing begin and end hooks.
        SmartRefreshLayout view = refreshLayout;
        NBSFragmentSession.fragmentOnCreateViewEnd(this.getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.WebFragment");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is destroyed and cleared with the view. When the view is created again,
        // initWebView sees null and builds a fresh WebView for the new layout.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }


    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        loadUrl(url);
        this.refreshLayout.finishRefresh(2000);
    }

    /**
     * The console, title and progress overrides only pass through to the superclass. The prompt
     * override is the bridge the page uses to send commands.
     */
    public class JsChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }


        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

        }


        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            try {
                Cmd cmd = new Cmd(message);
                dispatchCmd(cmd);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
            // Every prompt gets the same fixed JSON reply, whatever command was sent or whether it
            // failed. Returning true stops the WebView from showing its own prompt dialog.
            result.confirm("{\"action\":\"GoNext\",\"content\":{\"page\":\"jc_sy\"}}");
            return true;
        }
    }

    /**
     * Keeps all navigation inside this WebView, syncs login cookies for cloud URLs and cancels
     * loads that hit SSL errors.
     */
    class JsLoadClient extends NBSWebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, url);
            currentUrl = url;
            // Cookies are copied only when the URL starts with the cloud base URL, so other hosts
            // never receive the login cookies.
            if (url.startsWith(SessionManager.getInstance().getCloudBaseUrl())) {
                syncCookies(currentUrl);
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning false for Enter lets the WebView pass the key to the page, for example to
            // submit a form.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            return super.shouldOverrideKeyEvent(view, event);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            currentUrl = request.getUrl().toString();
            if (currentUrl.startsWith(SessionManager.getInstance().getCloudBaseUrl())) {
                syncCookies(currentUrl);
            }
            view.loadUrl(request.getUrl().toString());
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Records the final URL after redirects, so currentUrl follows what is actually
            // displayed.
            currentUrl = url;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops any load that has a certificate error, and no prompt is shown to
            // the user.
            handler.cancel();
        }
    }

    /**
     * Routes on the action string. The DownloadBook choice depends on offline mode: offline mode
     * records the book locally without a server check, while online mode asks the server for
     * permission first.
     */
    private void dispatchCmd(Cmd cmd) {
        try {
            switch (cmd.getAction()) {

                case "Constant": {
                    handleConstant(cmd);
                }
                break;

                case "ToastShow": {
                    handleToastShow(cmd);
                }
                break;

                case "DownloadBook": {

                    // offlineMode is read at dispatch time, so the same command can take either
                    // path depending on the session state at that moment.
                    if (SessionManager.getInstance().offlineMode) {
                        downloadBook(cmd);
                    } else {
                        handleDownloadBook(cmd);
                    }

                }

                break;

                case "DownloadChapter": {
                    handleDownloadChapter(cmd);
                }
                break;
                case "checkUser": {
                    // The "msg" value is only shown as a toast.
                    String bookid = cmd.getJsonObject().getString("msg");
                    Toast.makeText(getActivity(), bookid, Toast.LENGTH_SHORT).show();
                }
                break;
                case "LargeScreen": {
                    openWebActivity(cmd);

                    break;
                }case "selectItemBack":{
                    handleSelectItemBack(cmd);
                    break;
                }
                // These actions, and any unknown action, are accepted and ignored.
                case "TEXTBOOK_ACTIVATE_SUCCESS":
                case "alertAction":
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void handleSelectItemBack(Cmd cmd) {
        cmd.getJsonArray();

    }

    /**
     * Builds an absolute URL and adds the access token only when the URL does not already carry
     * one. With base B and token T: "/p?x=1" becomes B+"/p?x=1&access_token=T", "/p" becomes
     * B+"/p?access_token=T", and "/p?access_token=z" becomes B+"/p?access_token=z".
     */
    public void openWebActivity(Cmd cmd) throws Exception {
        String url = cmd.getJsonObject().getString("url");
        String fullUrl = "";
        if (url.contains("?")) {
            if (!url.contains("access_token")) {
                fullUrl = SessionManager.getInstance().getCloudBaseUrl() + url + "&access_token=" + SessionManager.getInstance().getAccessToken();
            } else {
                fullUrl = SessionManager.getInstance().getCloudBaseUrl() + url;
            }
        } else {
            fullUrl = SessionManager.getInstance().getCloudBaseUrl() + url + "?access_token=" + SessionManager.getInstance().getAccessToken();
        }
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", fullUrl);
        startActivity(intent);
    }

    /**
     * The command's JSON object is serialized back to text and mapped by Gson onto ConstAction,
     * then shown as a picker. Errors are only printed, so no picker appears.
     */
    private void handleConstant(Cmd cmd) {
        try {
            JSONObject jsonObject = cmd.getJsonObject();

            String href = null;
            if (!(jsonObject instanceof JSONObject)) {
                href = jsonObject.toString();
            } else {
                href = NBSJSONObjectInstrumentation.toString((JSONObject) jsonObject);
            }
            Gson g = new Gson();
            ConstAction action = NBSGsonInstrumentation.fromJson(g, href, ConstAction.class);
            showConstDialog(action);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The last chosen index is stored per action id under "const_key_" + id. The default of -1 is
     * passed when nothing has been stored yet.
     */
    public void showConstDialog(final ConstAction action) {
        CoreDataPickerTask task = new CoreDataPickerTask(getActivity(), action, true);
        int selectPostiont = PlayProgressStore.getInt(getActivity(), "const_key_" + action.getId(), -1);
        task.setSelectedIndex(selectPostiont);
        task.setOnSelectListener(new cn.qqtheme.framework.a.a_2.a_3<CoreItem>() {
            @Override
            public void a(int position, CoreItem core) {
                // The chosen position is saved before calling back, so reopening the picker for
                // the same id preselects it.
                PlayProgressStore.putInt(getActivity(), "const_key_" + action.getId(), position);
                // The callback id is cascadeId when it is set; otherwise it is the action id. For
                // example, id "grade" with an empty cascadeId reports "grade".
                callJsBackConstant(EmptyUtil.isEmpty(action.getCascadeId()) ? action.getId() : action.getCascadeId(), core.getKey(), core.getValue());

            }

        });
        task.execute("");
    }


    /**
     * Sends the choice back to the page's backConstant function. With id "g", key "1" and value
     * "One" the loaded URL is javascript:backConstant("{'id': 'g', 'key': '1', 'value': 'One'}").
     * A null id sends nothing.
     */
    protected void callJsBackConstant(final String id, final String key, final String value) {
        try {
            if (id != null) {
                loadUrl("javascript:backConstant(\"" + "{'id': '" + id + "', 'key': '" + key + "', 'value': '" + value + "'}" + "\")");
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Online download flow. A book whose file is ready and has no unfinished chapters is only
     * registered for the user after a server check. Otherwise a download task keyed by bookId is
     * started, unless one is already queued.
     */
    private void handleDownloadBook(Cmd cmd) {
        JSONObject jsonObject = cmd.getJsonObject();

        String result = null;
        if (!(jsonObject instanceof JSONObject)) {
            result = jsonObject.toString();
        } else {
            result = NBSJSONObjectInstrumentation.toString((JSONObject) jsonObject);
        }
        try {
            String bookId = NBSJSONObjectInstrumentation.init(result).getString("bookid");
//            取出 bookId与数据库中对对照
            BookBean bookBean = com.dorlavio.szjc.sdk.base.database.BookDatabase.getInstance().getBook(bookId);

            int count = com.dorlavio.szjc.sdk.base.database.BookDatabase.getInstance().countUnfinishedChapters(bookId);
            // isFind and count together choose the branch. Ready with count 0 means the book is
            // complete locally. Ready with count above 0 means a partial update. Not ready means a
            // full download.
            boolean isFind = BookEngine.isBookFileReady(bookBean, bookId);
            //教材存在
            if (isFind && count <= 0) {
                boolean isExist = com.dorlavio.szjc.sdk.base.database.BookDatabase.getInstance().existsBookRecord(SessionManager.getInstance().getUserId(), bookId);
                // No record links this user to the book yet, so the server's checkBook answer
                // decides whether to add the record.
                if (!isExist) {
                    ApiEndpoint apiEndpoint = ApiEndpoint.checkBook;
                    apiEndpoint.addParam("textbookId", bookId);

                    new HttpUtils.RequestBuilder<>()
                            .setBaseUrl(ApiRequestBuilder.getInstance())
                            .setRequestSpec(apiEndpoint)
                            .setRequestType(1)
                            .setCacheMode(0)
                            .setCallback(new ResponseCallback() {
                                @Override
                                public void Success(String response) {
                                    // An empty response shows the failure toast, but parsing is
                                    // still tried. A parse error is then only printed.
                                    if (TextUtils.isEmpty(response)) {
                                        Toast.makeText(SzjcSdk.getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                                    }
                                    try {
                                        JSONObject result = NBSJSONObjectInstrumentation.init(response);
                                        int returnCode = result.optInt("_APP_RESULT_OPT_CODE");
                                        int returnFlag = result.optInt("returnFlag");
                                        // The record is added only when both the result code is
                                        // 110 and returnFlag is 1; any other combination shows the
                                        // no-permission toast.
                                        if (returnCode == 110 && returnFlag == 1) {
                                            com.dorlavio.szjc.sdk.base.database.BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), bookId);
                                        } else {
                                            Toast.makeText(SzjcSdk.getContext(), "无权限下载", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                }

                                @Override
                                public void Error(Object... objects) {
                                    Toast.makeText(SzjcSdk.getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                                }
                            }).dispatch();
                    return;

                } else {
                    // The book is already complete and registered, so the user is pointed to their
                    // textbook list. A Placeholder event is posted and an update check runs on the
                    // stored BookBean.
                    Toast.makeText(getView().getContext(), "教材已下载，请在我的教材进行查看", Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new Placeholder());
                    BookUpdateTask.checkUpdate(bookBean);
                    return;
                }
            }
            // The bookId doubles as the task tag, so the queued check and the started task refer
            // to the same book.
            String moduleTag = bookId;
//                判断新的下载教材是否为正在下载教材
            if (DownloadManager.getInstance().isTaskQueued(moduleTag)) {
                Toast.makeText(getView().getContext(), "该本书正在下载,请勿重复下载", Toast.LENGTH_SHORT).show();
                return;
            }
            BookDownloadInfo bookDownloadInfo = new BookDownloadInfo();
            bookDownloadInfo.setName(bookId);
//              判断新下载教材是否是半更新教材
            if (isFind && count > 0) {
                bookDownloadInfo.setBookId(2);
            }
            // The task runs with the SDK context rather than the fragment's, so it does not hold a
            // reference to this fragment.
            DownloadManager2.getInstance().startTask(moduleTag, new BookDownloadTask(SzjcSdk.getContext(), bookDownloadInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载教材方法
     */
    public void downloadBook(Cmd cmd) throws Exception {
        // Offline counterpart of handleDownloadBook. The logic is the same, except that a complete
        // but unregistered book is recorded for the user directly, with no server permission check
        // and no toast.
        JSONObject jsonObject = cmd.getJsonObject();

        String result = null;
        if (!(jsonObject instanceof JSONObject)) {
            result = jsonObject.toString();
        } else {
            result = NBSJSONObjectInstrumentation.toString((JSONObject) jsonObject);
        }
        try {
            String bookId = NBSJSONObjectInstrumentation.init(result).getString("bookid");
//            取出 bookId与数据库中对对照
            BookBean bookBean = com.dorlavio.szjc.sdk.base.database.BookDatabase.getInstance().getBook(bookId);

            int count = com.dorlavio.szjc.sdk.base.database.BookDatabase.getInstance().countUnfinishedChapters(bookId);
            boolean isFind = BookEngine.isBookFileReady(bookBean, bookId);
            //教材存在
            if (isFind && count <= 0) {
                boolean isExist = com.dorlavio.szjc.sdk.base.database.BookDatabase.getInstance().existsBookRecord(SessionManager.getInstance().getUserId(), bookId);
                if (!isExist) {

                    // Returns right after recording, so no download starts and no message is
                    // shown.
                    com.dorlavio.szjc.sdk.base.database.BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), bookId);
                    return;

                } else {
                    Toast.makeText(getView().getContext(), "教材已下载，请在我的教材进行查看", Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new Placeholder());
                    BookUpdateTask.checkUpdate(bookBean);
                    return;
                }
            }
            String moduleTag = bookId;
//                判断新的下载教材是否为正在下载教材
            if (DownloadManager.getInstance().isTaskQueued(moduleTag)) {
                Toast.makeText(getView().getContext(), "该本书正在下载,请勿重复下载", Toast.LENGTH_SHORT).show();
                return;
            }
            BookDownloadInfo bookDownloadInfo = new BookDownloadInfo();
            bookDownloadInfo.setName(bookId);
//              判断新下载教材是否是半更新教材
            if (isFind && count > 0) {
                bookDownloadInfo.setBookId(2);
            }
            DownloadManager2.getInstance().startTask(moduleTag, new BookDownloadTask(SzjcSdk.getContext(), bookDownloadInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the chapter selection dialog for the command's bookid under the tag "chapDia". A
     * missing bookid is only printed.
     */
    private void handleDownloadChapter(Cmd cmd) {
        JSONObject jsonObject = cmd.getJsonObject();

        String result = null;
        if (!(jsonObject instanceof JSONObject)) {
            result = jsonObject.toString();
        } else {
            result = NBSJSONObjectInstrumentation.toString((JSONObject) jsonObject);
        }
        try {
            String bookId = NBSJSONObjectInstrumentation.init(result).getString("bookid");
            ChapterSelectDia.newInstance(bookId).show(getFragmentManager(), "chapDia");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies each SDK login cookie into the WebView cookie store for the given URL. On API levels
     * below 21, CookieSyncManager is created first. The return value only says whether any cookie
     * is now stored for that URL, which can be true from earlier cookies even when the login list
     * is empty.
     */
    public boolean syncCookies(String url) {
        try {
            if (Build.VERSION.SDK_INT < 21) CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            List<Cookie> cookies = SzjcSdk.getLoginList();
            if (cookies != null && cookies.size() > 0) {
                for (Cookie cookie : cookies) {
                    cookieManager.setCookie(url, cookie.toString());
                }

            }
            // Reading the cookie back for the same URL confirms that the store accepted at least
            // one value for it.
            String newCookie = cookieManager.getCookie(url);
            return !TextUtils.isEmpty(newCookie);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param url load url
     */
    public void loadUrl(String url) {
        // Only URLs under the cloud base URL become the refresh target. javascript: callbacks and
        // outside pages leave it unchanged.
        if (url.contains(SessionManager.getInstance().getCloudBaseUrl())) {
            this.url = url;
        }
        // JavaScript callbacks skip the connectivity check, so results still reach the page while
        // offline.
        if (url.startsWith("javascript:")) {
            webView.loadUrl(url);
        } else if (NetworkUtils2.isConnected(getContext())) {
            // Every network page load from this method sends the device id as a DeviceId request
            // header. Without a connection nothing is loaded and only a toast is shown.
            HashMap<String, String> args = new HashMap<>();
            args.put("DeviceId", DeviceUtils.getDeviceId(getContext()));
            webView.loadUrl(url, args);
        } else {
            showToast("请检查网络");
        }
    }


    /**
     * Null until initWebView runs, and set back to null in onDestroyView. Methods that call it
     * need the view to exist.
     */
    WebView webView;
    protected WebSettings webSettings;
    /**
     * Created once per fragment instance and reused by every WebView that initWebView builds.
     */
    private JsChromeClient chromeClient = new JsChromeClient();
    private WebViewClient webViewClient = new JsLoadClient();

    private void initWebView() {
        // Guards against building a second WebView while one is still attached, for example if the
        // arguments are loaded again.
        if (webView != null) {
            return;
        }
        webView = new WebView(getContext());
        webSettings = webView.getSettings();

        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebChromeClient(chromeClient);
        NBSWebLoadInstrument.setWebViewClient(webView, webViewClient);
        // Consuming every long press stops the WebView's default long-press handling, such as text
        // selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                NBSActionInstrumentation.onLongClickEventEnter(view, this);
                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });

        // Mixed-content mode only exists from API 21, so older devices keep the WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Adds the WebView as the refresh layout's scrolling content, filling it in both
        // directions.
        refreshLayout.setRefreshContent(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys any WebView still held. After onDestroyView has cleared the field, this does
        // nothing.
        if (webView != null) {
            webView.destroy();
        }
    }

    public void showToast(String content) {

        Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * ToastShow commands are accepted, but nothing is shown.
     */
    private void handleToastShow(Cmd cmd) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before the superclass onCreate, so the whole creation step is measured.
        NBSTraceEngine.startTracingInFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(this.getClass().getName());
    }

    @Override
    public void onStart() {
        // Start hooks bracket super.onStart, recording the fragment session under its class name.
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.WebFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.WebFragment");
    }
}
