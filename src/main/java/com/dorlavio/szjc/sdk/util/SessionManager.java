/*
 * Holds one process-wide session, created on the first getInstance, which restores the saved user
 * id, user bean and host list from private preferences. The user and host setters write through to
 * those preferences; the server address and the reader switches live only in memory. Hosts are
 * parsed from JSON into a map that is guarded by its own lock, and callers get copies. Folder
 * getters build absolute roots on SubjectToolsManager and relative paths on the current user id.
 */
package com.dorlavio.szjc.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.PepBean;
import com.dorlavio.szjc.subject.tools.SubjectToolsManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sdk session: the signed-in user, the server address, the storage hosts, the folders the
 * books and resources go to, and the reader's switches. The user and the hosts are kept in the
 * "sdk_session" preferences, so a signed-in user stays signed in across starts.
 */
public class SessionManager {
    /** Downloads without the online permission check (checkBook). */
    public static boolean offlineMode;
    /** Book resources come as one zip (pub_cloud/32) and signed type 5 hosts are fetched through HttpHelper. */
    public static boolean resourceEnabled = true;
    /** The page layout mode the resource PDF reader chose last (2 portrait, 1 landscape). */
    public static int retryCount;
    /** The book centre is the web page (WebFragment) instead of the native list. */
    public static boolean syncEnabled;
    /** The user chose to take the book with its resources (ResChoiceDialog). */
    public static boolean useCache;
    /** Requests go to the platform paths instead of the /saas ones. */
    public static boolean usePlatformApi;

    public boolean pageCurlEnabled;
    public boolean pendingSync;
    public boolean debugMode;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static SessionManager instance;
    private final Gson gson = new Gson();
    private String cloudBaseUrl;
    private String userId;
    private PepBean.UserBean userBean;
    /** Outlives setUserBean(null), so that the quit request sent after it still carries it; clearSession drops it. */
    private String accessToken;
    /**
     * Hosts by HostType key; every read and write holds this map's lock.
     */
    private final Map<String, List<DeviceEntity>> devices = new HashMap<>();
    /**
     * Annotations are shown by default; this switch and those below are not persisted and start at
     * their defaults in each process.
     */
    private boolean showAnnot = true;
    private boolean showDiv;
    private boolean autoRefresh;
    private boolean logEnabled;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private SessionManager() {
        // Gives SubjectToolsManager the sdk context first, because the folder getters below derive
        // their roots from it.
        SubjectToolsManager.setContext(SzjcSdk.getContext());
        SharedPreferences p = prefs();
        userId = p.getString("user_id", null);
        // Gson gives null for a missing stored string, so on a first start there is no user and no
        // token.
        userBean = gson.fromJson(p.getString("user", null), PepBean.UserBean.class);
        accessToken = userBean == null ? null : userBean.getAccess_token();
        // A saved host list that is missing or unreadable leaves the map empty.
        parseDevices(p.getString("devices", null));
    }

    private static SharedPreferences prefs() {
        return SzjcSdk.getContext().getSharedPreferences("sdk_session", Context.MODE_PRIVATE);
    }

    // ---- server

    public void setCloudBaseUrl(String url) {
        // Not persisted: after a restart it stays null until set again.
        cloudBaseUrl = url;
    }

    /** The server address the host app gave SzjcSdk.init. */
    public String getCloudBaseUrl() {
        return cloudBaseUrl;
    }

    public String getServerUrl() {
        return cloudBaseUrl;
    }

    // ---- user

    public void setUserId(String userId) {
        this.userId = userId;
        prefs().edit().putString("user_id", userId).apply();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserBean(PepBean.UserBean userBean) {
        this.userBean = userBean;
        if (userBean != null) {
            accessToken = userBean.getAccess_token();
        }
        // Stored as JSON so the constructor can restore it at the next start; a null bean clears
        // the saved user.
        prefs().edit().putString("user", userBean == null ? null : gson.toJson(userBean)).apply();
    }

    public PepBean.UserBean getUserBean() {
        return userBean;
    }

    public boolean isLoggedIn() {
        // Tests the bean's own token, not accessToken. After setUserBean(null) this is false while
        // getAccessToken still returns the old token.
        return userBean != null && !TextUtils.isEmpty(userBean.getAccess_token());
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserRole2() {
        // 0 when no user is signed in; getUserStage likewise gives "" for no user or no stage.
        return userBean == null ? 0 : userBean.getUser_role();
    }

    public String getUserStage() {
        return userBean == null || userBean.getUser_stage() == null ? "" : userBean.getUser_stage();
    }

    public String getSubjectCode() {
        return userBean == null ? null : userBean.getUser_subject();
    }

    public boolean isJournalUser() {
        return userBean != null && userBean.isJournal_user();
    }

    /** True when the path (e.g. an annotation path) belongs to the signed-in user. */
    public boolean isCurrentUser(String path) {
        // Example: with user id 42, "annot/42/7/" and "resuser/42/" match but "annot/421/7/" does
        // not, because the id must sit between slashes.
        return path != null && userId != null && path.contains("/" + userId + "/");
    }

    public void clearSession() {
        userBean = null;
        accessToken = null;
        userId = null;
        // Only the user is cleared; hosts, server address and switches stay.
        prefs().edit().remove("user").remove("user_id").apply();
    }

    // ---- storage hosts

    /** Takes the getDevice.json reply: one array of hosts per HostType key. An unreadable reply keeps the hosts known so far. */
    public void setDeviceJson(String json) {
        // Stored only when the reply parsed and named at least one known role, so the saved copy
        // always matches what the map holds.
        if (parseDevices(json)) {
            prefs().edit().putString("devices", json).apply();
        }
    }

    private boolean parseDevices(String json) {
        if (TextUtils.isEmpty(json)) return false;
        try {
            JSONObject o = new JSONObject(json);
            Map<String, List<DeviceEntity>> found = new HashMap<>();
            // Only these four roles are read; any other key in the reply is ignored.
            for (String type : new String[]{HostType.BookHost, HostType.UserHost, HostType.PicHost, HostType.ResHost}) {
                if (o.has(type)) {
                    List<DeviceEntity> list = gson.fromJson(o.getJSONArray(type).toString(), new TypeToken<List<DeviceEntity>>() {}.getType());
                    found.put(type, list);
                }
            }
            // A reply without any of the four roles keeps the current hosts.
            if (found.isEmpty()) return false;
            synchronized (devices) {
                // The old map is replaced whole, so a role absent from a valid reply loses its
                // hosts.
                devices.clear();
                devices.putAll(found);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The hosts of one role (HostType), never null. */
    public List<DeviceEntity> getDeviceList(String hostType) {
        synchronized (devices) {
            List<DeviceEntity> list = devices.get(hostType);
            // Returns a copy, so callers can change or iterate it without the lock.
            return list == null ? new ArrayList<DeviceEntity>() : new ArrayList<>(list);
        }
    }

    /** The host the user's own files are uploaded to. */
    public DeviceEntity getDeviceBean2() {
        List<DeviceEntity> list = getDeviceList(HostType.UserHost);
        // The first UserHost entry, or null when none is known.
        return list.isEmpty() ? null : list.get(0);
    }

    /** Root address of the user host (uploads). */
    public String getDeviceRootUrl() {
        return rootUrl(getDeviceBean2());
    }

    /** Root address of the resource host (online resources). */
    public String getDeviceUrl() {
        List<DeviceEntity> list = getDeviceList(HostType.ResHost);
        return rootUrl(list.isEmpty() ? null : list.get(0));
    }

    private static String rootUrl(DeviceEntity d) {
        if (d == null) return "";
        if (d.getService_type() == 2 || d.getService_type() == 5 || d.getService_type() == 6) {
            return "https://" + d.getBUCKET() + "." + d.getEndPoint();
        }
        return "http://" + d.getHost() + ":" + d.getPort() + (d.getRoot_url() == null ? "" : d.getRoot_url());
    }

    // ---- folders (on the subject tools' roots, so each path one side writes is the one the other reads)

    /** The root of the stored books and resources; server paths such as /pub_cloud/51/... are kept below it. */
    public String getResourceRootDir() {
        return SubjectToolsManager.getRootDir() + "resource/";
    }

    /** Book PDFs: getPub51Dir() + id + "/" + id + ".pdf". */
    public String getPub51Dir() {
        return getResourceRootDir() + "pub_cloud/51/";
    }

    /** The same folder as getPub51Dir, without the closing slash. */
    public String getBookDir() {
        return getResourceRootDir() + "pub_cloud/51";
    }

    /** Book resources by chapter: getResourceDir() + "/" + id + "/". */
    public String getResourceDir() {
        return getResourceRootDir() + "pub_cloud/30";
    }

    /** Subject tools. */
    public String getPub110Dir() {
        return SubjectToolsManager.getCloud110Dir();
    }

    /** Subject tool data of books. */
    public String getPub110DataDir() {
        return SubjectToolsManager.getCloudDataDir();
    }

    public String getCardHtmlPath() {
        return getPub110Dir() + "/cardtool/index.html";
    }

    public String getCardIndexPath() {
        return getPub110Dir() + "/cardtool/index.json";
    }

    /** Shared script packages of the books (ex_rely). */
    public String getCloudCacheDir() {
        return SubjectToolsManager.getExternalCloudDir();
    }

    /** The user's own files; the paths below it (resuser, annotations) are the ones the server keeps. */
    public String getResourceCacheDir() {
        return getResourceRootDir();
    }

    /** Relative path of the user's notes and photos. */
    public String getResUserPath() {
        // Relative to getResourceCacheDir; for user 42 it is "resuser/42/".
        return "resuser/" + userId + "/";
    }

    /** Relative folder of one book's annotations and bookmarks of the user. */
    public String buildAnnotPath(String bookId) {
        // For user 42 and book 7 this is "annot/42/7/", the folder holding the annotation and
        // bookmark files below.
        return "annot/" + userId + "/" + bookId + "/";
    }

    public String getTextBookAnnotPath(String bookId) {
        return buildAnnotPath(bookId) + "TextBookAnnot.json";
    }

    public String getTextBookmarkPath(String bookId) {
        return buildAnnotPath(bookId) + "TextBookmarkList.json";
    }

    public String getExternalCacheDir2() {
        File dir = SzjcSdk.getContext().getExternalCacheDir();
        // getExternalCacheDir gives null when shared storage is unavailable, and the internal
        // cache directory is used then.
        return (dir == null ? SzjcSdk.getContext().getCacheDir() : dir).getAbsolutePath();
    }

    // ---- reader switches

    public String getThemeColor() {
        // Read from SzjcSdk each time; the session does not store it.
        return SzjcSdk.themeColor;
    }

    public boolean isShowAnnot() {
        return showAnnot;
    }

    public void setShowAnnot(boolean showAnnot) {
        this.showAnnot = showAnnot;
    }

    public boolean isShowDiv() {
        return showDiv;
    }

    public void setShowDiv(boolean showDiv) {
        this.showDiv = showDiv;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
    }
}
