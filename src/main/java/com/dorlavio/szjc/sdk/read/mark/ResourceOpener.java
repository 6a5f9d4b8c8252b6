package com.dorlavio.szjc.sdk.read.mark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.sdk.pdf.annots.Annot;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SdkException;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.ImagesUrlBean;
import com.dorlavio.szjc.sdk.bean.OnlineResBean;
import com.dorlavio.szjc.sdk.bean.PepContent;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.download.ResourceDownloadManager;
import com.dorlavio.szjc.sdk.player.AudioPlayerView;
import com.dorlavio.szjc.sdk.player.HtmlPlayer;
import com.dorlavio.szjc.sdk.player.PlayerActivity;
import com.dorlavio.szjc.sdk.player.view.PhotoShowActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.activity.ReadResPdfActivity;
import com.dorlavio.szjc.sdk.read.bean.EditResEvent;
import com.dorlavio.szjc.sdk.read.callback.PageIndexTracker;
import com.dorlavio.szjc.sdk.read.handler.NoteEditDialog;
import com.dorlavio.szjc.sdk.read.utils.NoteManager;
import com.dorlavio.szjc.sdk.read.utils.ReadLogger;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.read.view.AnnotPopup;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.FileTypeUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.subject.tools.SubjectToolsManager;
import com.dorlavio.szjc.subject.tools.activity.STWebGGBActivity;
import com.dorlavio.szjc.subject.tools.resource.EvaluateLauncher;
import com.dorlavio.szjc.subject.tools.resource.ResourceTool;
import com.dorlavio.szjc.subject.tools.resource.UpdateDialog;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.reader.icon.IconProvider;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.netutil.http.network.NetworkUtils2;
import com.velvalix.frame.util.EmptyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 数字资源(资源标注时生成的内容)打开类，基于{@link PepContent}类。提供打开资源的静态方法
 */
@NBSInstrumented
public class ResourceOpener implements IconProvider{
    public static ResourceBean currentResource;

    // 资源类型图标缓存
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<>(5 * 1024 * 1024);

    /**
     * Wraps the annotation and its PDF view in an EditResEvent and posts it on the default
     * EventBus, so every subscriber to that event type receives both objects. Afterwards the
     * reader controller's listener is cleared. Because the post comes first, subscribers delivered
     * on the posting thread run while the old listener is still set.
     */
    public static void postEditResEvent(Annot annot, PDFViewCtrl pdfViewCtrl) {
        EditResEvent items = new EditResEvent();
        items.setAnnot(annot);
        items.setPdfViewCtrl(pdfViewCtrl);
        EventBus.getDefault().post(items);
        // Clearing happens on the shared ReaderManager singleton's controller, so it affects every
        // reader screen that uses that controller, not only the caller.
        ReaderManager.getInstance().getController().setListener(null);
    }

    /**
     * Reads a rectangle from the comma-separated string that buildRectString writes. Fields 0 and
     * 1 are skipped, and fields 2 to 5 become left, top, right and bottom. For example
     * "a,1,10.0,20.0,110.0,220.0" gives RectF(10, 20, 110, 220). A string that EmptyUtil treats as
     * empty returns null. So do fewer than six fields and any field that is not a float, both by
     * way of the caught exception.
     */
    public static RectF parseRect(String bookmarkLocation) {
        if (!EmptyUtil.isEmpty(bookmarkLocation)) {
            String[] strings = bookmarkLocation.split(",");
            if (strings != null) {
                try {
                    float left = Float.valueOf(strings[2]);
                    float top = Float.valueOf(strings[3]);
                    float right =  Float.valueOf(strings[4]);
                    float bottom = Float.valueOf(strings[5]);
                    return new RectF(left, top,right,bottom);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }


    /**
     * Inverse of parseRect: the literal "a", then the type, then left, top, right and bottom,
     * joined by commas in Java's float-to-string form. RectF(10, 20, 110, 220) with type "1"
     * becomes "a,1,10.0,20.0,110.0,220.0", which parseRect reads back unchanged. A null rectangle
     * returns null. The type must not contain a comma, or the coordinate fields would shift by one
     * when parsed.
     */
    public static String buildRectString(String type, RectF rectF) {
        try {
            if (!EmptyUtil.isNull(rectF)) {
                return "a," + type + "," + rectF.left + "," + rectF.top + "," + rectF.right + "," + rectF.bottom;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 打开资源
     *
     * @param context       上下文
     * @param audioPlayView 绑定界面上的音频播放器
     * @param resourceBean  资源对象
     */
    public static void openResource(Context context, AudioPlayerView audioPlayView, ResourceBean resourceBean) {
        // A null bean is ignored without any message. The code below calls string methods directly
        // on the file format, local path and resource type, so it assumes all three are non-null.
        if (null == resourceBean)
            return;
        // Download gate. A resource that is not in STATE_FINISHED is not opened unless its
        // position equals one of the two constants compared here. Such a resource is downloaded or
        // reported instead, and the method always returns after this block, so the user has to tap
        // again once the download ends.
        if (DownloadConstants.STATE_FINISHED != resourceBean.getResource_status() &&
                !DownloadConstants.POSITION_1.equals(resourceBean.getResourcePosition()) && !DownloadConstants.RESOURCE_TYPE_3.equals(resourceBean.getResourcePosition())) {
            // Connectivity is checked with the SDK's application context rather than the caller's
            // context, so the check works whatever kind of context was passed in.
            if (NetworkUtils2.isNetworkAvailable(SzjcSdk.getContext())) {
                // Checking the id keeps a second tap from starting a duplicate download of the
                // same resource. In that case only a different toast is shown.
                if (!ResourceDownloadManager.getInstance().isDownloading(resourceBean.getId())) {
                    Toast.makeText(context, "资源下载中", Toast.LENGTH_SHORT).show();
                    // The download is started before the two analytics events are logged, so the
                    // events are written only when a new download was actually requested and not
                    // on repeat taps.
                    ResourceDownloadManager.getInstance().startDownload(resourceBean, 4);
                    //教学埋点 点击下载资源
                    AnalyticsLogger.logEvent("jx200061", resourceBean.getId());
                    ReadLogger.logEvent("jx200301", "资源下载", resourceBean.getId(), resourceBean.getResource_type());
                } else {
                    Toast.makeText(context, "资源正在下载...", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Without a network connection nothing is queued, so the resource stays
                // undownloaded until the user taps again while online.
                Toast.makeText(context, "资源未下载,请检查网络", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Past the gate, the file is expected under the resource cache directory. Each branch
        // builds its path as getResourceCacheDir() plus the bean's stored local path. The branch
        // is chosen by a case-insensitive compare of the file format, so ".HTML" and ".html" take
        // the same route.
        if (resourceBean.getFile_format().equalsIgnoreCase(".html")) {
            Intent intent = new Intent(context, HtmlPlayer.class);
            // applyScaleFlag may add a "scale" extra. It must run before the intent is started,
            // because extras added after startActivity do not reach the launched activity.
            applyScaleFlag(intent, context);
            intent.putExtra("url", SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path());
            // Routed through startIntentFromContext so that a non-Activity context gets
            // FLAG_ACTIVITY_NEW_TASK. The video and image branches go the same way.
            startIntentFromContext(context, intent);
        } else if (resourceBean.getFile_format().equalsIgnoreCase(".mp4")) {
            Intent intent = new Intent(context, PlayerActivity.class);
            String local_path = resourceBean.getLoacl_path();
            // Only RESOURCE_TYPE_1 resources also get a remote "url" extra built from the device
            // URL plus the local path. For all other types the intent carries only "localPath".
            if(resourceBean.getResource_type().equalsIgnoreCase(DownloadConstants.RESOURCE_TYPE_1)){
                intent.putExtra("url", SessionManager.getInstance().getDeviceUrl() + local_path);
            }
            intent.putExtra("localPath", SessionManager.getInstance().getResourceCacheDir() + local_path);
            startIntentFromContext(context, intent);
        } else if (resourceBean.getFile_format().equalsIgnoreCase(".mp3") || resourceBean.getFile_format().equalsIgnoreCase(".wav")) {
            // Integer.valueOf throws NumberFormatException when ex_linktype is null or not a
            // number, and nothing here catches it, so the exception reaches the caller before any
            // audio starts. A value of 3 skips the on-screen control icon, but playback below
            // still runs.
            if(Integer.valueOf(resourceBean.getEx_linktype())!=3){
                audioPlayView.show2(resourceBean.getTitle());//显示音频播放控制图标
            }
            String local_path = resourceBean.getLoacl_path();
            // Stays empty unless the resource is RESOURCE_TYPE_1. The player always receives the
            // local cache path as its first argument and this URL as its second.
            String audioUrl = "";
            if(resourceBean.getResource_type().equalsIgnoreCase(DownloadConstants.RESOURCE_TYPE_1)){
                audioUrl = SessionManager.getInstance().getDeviceUrl() + local_path;
            }
            String ex_turnpage = resourceBean.getEx_turnpage();
            // ex_turnpage holds page numbers that are handed to a PageIndexTracker. The separator
            // is a comma when one is present and a semicolon otherwise, so "12;13" and "12,13"
            // both give [12, 13].
            if (!EmptyUtil.isEmpty(ex_turnpage)) {
                String[] strings;
                if (ex_turnpage.contains(",")) {
                    strings = ex_turnpage.split(",");
                } else {
                    strings = ex_turnpage.split(";");
                }
                // A tracker is attached only when there are two or more entries, so "12" alone
                // takes the plain play path. Entries are neither trimmed nor filtered, so "12, 13"
                // throws NumberFormatException on " 13", unlike the parsing in openPepContent and
                // openAnnotResource.
                if (strings.length > 1) {
                    ArrayList<Integer> pages = new ArrayList<>();
                    for (String s : strings) {
                        pages.add(Integer.parseInt(s));
                    }
                    // Built with the no-argument constructor, whereas the other entry points seed
                    // the tracker with the current page index.
                    PageIndexTracker pageIndexTracker = new PageIndexTracker();
                    pageIndexTracker.setPages(pages);
                    audioPlayView.playWithListener(SessionManager.getInstance().getResourceCacheDir() + local_path, audioUrl, pageIndexTracker);
                } else {
                    // A single page number, or a string that splits to one piece, plays exactly as
                    // if ex_turnpage were empty.
                    audioPlayView.play(SessionManager.getInstance().getResourceCacheDir() + local_path, audioUrl);
                }
            }else{
                audioPlayView.play(SessionManager.getInstance().getResourceCacheDir() + local_path, audioUrl);
            }
        } else if (resourceBean.getFile_format().equalsIgnoreCase(".jpg") || resourceBean.getFile_format().equalsIgnoreCase(".jpeg") ||
                resourceBean.getFile_format().equalsIgnoreCase(".png") || resourceBean.getFile_format().equalsIgnoreCase(".gif") ||
                resourceBean.getLoacl_path().toLowerCase().endsWith(".gif")) {
            // The image branch also matches a local path ending in .gif even when the format field
            // names another type. The viewer gets a one-element list opened at position 0, with
            // "style" set to true, the same extras every image launch in this class uses.
            Intent intent = new Intent(context, PhotoShowActivity.class);
            intent.putExtra("position", 0);
            ArrayList<String> images = new ArrayList<>();
            // The stored local path is prefixed with the cache directory, as in the other branches.
            images.add(SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path());
            intent.putExtra("style", true);
            intent.putStringArrayListExtra("mImages", images);
            startIntentFromContext(context, intent);
        } else if (resourceBean.getFile_format().equalsIgnoreCase(".images") && "1".endsWith(resourceBean.getEx_gallery())) {
            File mRootDir = new File(SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path().replace(".images", ""));
            if (mRootDir.exists() && mRootDir.isDirectory()) {
                List<String> paths = new ArrayList<>();
                for (File file : mRootDir.listFiles()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        } else if (resourceBean.getFile_format().equalsIgnoreCase(".note") || resourceBean.getFile_format().equalsIgnoreCase(".txt")) {
            // The text encoding is detected from the cached file first, and the file is then read
            // with that encoding. The dialog receives the decoded text, the full file path and the
            // resource id. The same full path is rebuilt for each of the three uses.
            NoteEditDialog noteEditDialog = new NoteEditDialog();
            String encoding = FileTypeUtils.getFileTypeLabel(SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path());
            noteEditDialog.showNoteEditor(context, CommonUtils.readFileWithEncoding(SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path(), encoding), SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path(), resourceBean.getId());
        } else {
            // Every other format, for example .doc or .pdf, is handed to CommonUtils.openFile with
            // the full cache path.
            CommonUtils.openFile(context, SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path());
        }
    }


    /**
     * An Activity can start another activity in its own task. Any other context, such as the
     * application context, needs FLAG_ACTIVITY_NEW_TASK, without which Android rejects
     * startActivity with an AndroidRuntimeException. The flag is added to the passed intent
     * itself, so the caller's intent object is changed.
     */
    private static void startIntentFromContext(Context context, Intent intent) {
        if (context instanceof Activity) {
            context.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

    /**
     * Maps a ResourceBean's file format to the type code that getTypeIcon understands: 1 Word, 2
     * WPS, 3 PowerPoint, 4 Excel, 5 audio, 6 video, 7 image, 8 HTML, 9 note or text, and 10 for
     * anything unlisted. Matching is exact and case-sensitive: ".mp3" and ".MP3" give 5, but
     * ".Mp3" gives 10, and ".pdf" also gives 10. A null format throws NullPointerException from
     * the string switch.
     */
    public static int getResourceTypeCode(ResourceBean resourceBean) {
        int resourceType = 10;
        String file_format = resourceBean.getFile_format();
        switch (file_format) {
            case ".doc":
            case ".docx":
                resourceType = 1;
                break;
            case ".wps":
                resourceType = 2;
                break;
            case ".ppt":
            case ".pptx":
                resourceType = 3;
                break;
            case ".xls":
            case ".xlsx":
                resourceType = 4;
                break;
            case ".wav":
            case ".MP3":
            case ".wma":
            case ".mp3":
                resourceType = 5;
                break;
            case ".mpeg":
            case ".avi":
            case ".rm":
            case ".rmvb":
            case ".wmv":
            case ".asf":
            case ".mov":
            case ".flv":
            case ".3gp":
            case ".mp4":
            case ".MP4":
                resourceType = 6;
                break;
            case ".jpeg":
            case ".jpg":
            case ".JPG":
            case ".gif":
            case ".bmp":
            case ".png":
            case ".PNG":
            case ".images":
                resourceType = 7;
                break;
            case ".html":
                resourceType = 8;
                break;
            case ".note":
                resourceType = 9;
                break;
            // ".note" and ".txt" share code 9, so both get the note icon.
            case ".txt":
                resourceType = 9;
                break;
        }
        return resourceType;
    }

    /**
     * Returns the icon for a type code, decoding the drawable only on first request and keeping it
     * in the static bitmapCache under a fixed key. The cache does not override sizeOf, so its 5 *
     * 1024 * 1024 limit counts entries rather than bytes. With at most ten keys in use nothing is
     * evicted, and each icon is decoded once per process. Callers share the returned Bitmap with
     * every other caller. The context is used only on a cache miss.
     */
    public static Bitmap getTypeIcon(Context context, int typeCode) {
        Bitmap bitmap = null;
        switch (typeCode) {
            case 1://doc
                bitmap = bitmapCache.get("word");
                if (bitmap == null) {
                    // Decoding goes through the NBS instrumentation wrapper, which takes the same
                    // arguments as BitmapFactory.decodeResource. If decoding yields null,
                    // LruCache.put throws NullPointerException, because it rejects null values.
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.word);//缓存
                    bitmapCache.put("word", bitmap);
                }
                break;
            case 2://wps
                bitmap = bitmapCache.get("wps");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.wps);
                    bitmapCache.put("wps", bitmap);
                }
                break;
            case 3://ppt
                bitmap = bitmapCache.get("ppt");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.ppt);
                    bitmapCache.put("ppt", bitmap);
                }
                break;
            case 4://excle
                bitmap = bitmapCache.get("excle");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.excel);
                    bitmapCache.put("excle", bitmap);
                }
                break;
            case 5://声音
                bitmap = bitmapCache.get("sound");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.voice);
                    bitmapCache.put("sound", bitmap);
                }
                break;
            case 6://视频
                bitmap = bitmapCache.get("mp4");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.film);
                    bitmapCache.put("mp4", bitmap);
                }
                break;
            // Code 7 and the default case both decode R.drawable.file, but under the keys
            // "picture" and "file", so that drawable can be held twice.
            case 7://图片
                bitmap = bitmapCache.get("picture");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.file);
                    bitmapCache.put("picture", bitmap);
                }
                break;
            case 8://html
                bitmap = bitmapCache.get("h5");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.h5);
                    bitmapCache.put("h5", bitmap);
                }
                break;
            case 9://笔记
                bitmap = bitmapCache.get("note");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.note_icon);
                    bitmapCache.put("note", bitmap);
                }
                break;
            // Any code outside 1 to 9, including the 10 that getResourceTypeCode returns for
            // unknown formats, lands here and gets the generic file icon.
            default:
                bitmap = bitmapCache.get("file");
                if (bitmap == null) {
                    bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.file);
                    bitmapCache.put("file", bitmap);
                }
                break;
        }
        return bitmap;
    }

    /**
     * IconProvider hook for callers without a Context. It calls getTypeIcon with the SDK's
     * application context, so these icons come from the same static cache the static callers use.
     */
    @Override
    public Bitmap getDefaultTypeIcon(int key) {
        return getTypeIcon(SzjcSdk.getContext(), key);
    }

    /**
     * 打开页面出发链接资源
     *
     * @param context                                               上下文
     * @param pepContent                                            PEP数字资源描述
     * @param bookid                                                教材ID
     * @param audioPlayerView                                       音频播放窗口
     * @param mPageIndex                                            当前页下标
     */
    public static void openPepContent(Activity context, PepContent pepContent, String bookid, AudioPlayerView audioPlayerView, int mPageIndex) {
        // Everything below runs inside a try that catches every Exception and only prints the
        // stack trace. A bad path, a null audio view or an unparsable page list therefore ends
        // silently, with no toast.
        try {
            // The suffix is the text after the last dot, with the dot added back, so
            // "a/b/song.mp3" gives ".mp3". A path with no dot yields the whole path with a leading
            // dot, which matches no branch below and falls to CommonUtils.openFile. A null
            // filepath throws and is caught at the end.
            String[] split = pepContent.getFilepath().split("\\.");
            String suffix = "." + split[split.length - 1];
            String local_path = "";
            String deviceUrl = "";
            String audioUrl;
            // Restypes 5 and 6 resolve under the resource cache directory and also get a device
            // URL. Restypes 1 and 2 resolve under the book's own folder,
            // resourceDir/bookid/filepath, with stored backslashes turned into slashes. For any
            // other restype local_path stays empty, and since new File("") does not exist, the
            // not-downloaded branch is taken.
            if (pepContent.getRestype() == 5 || pepContent.getRestype() == 6) {
                local_path = SessionManager.getInstance().getResourceCacheDir() + pepContent.getFilepath();
                audioUrl = SessionManager.getInstance().getDeviceUrl() + pepContent.getFilepath();
            } else {
                audioUrl = "";
                if (pepContent.getRestype() == 1 || pepContent.getRestype() == 2) {
                    local_path = SessionManager.getInstance().getResourceDir() + "/" + bookid + "/" + pepContent.getFilepath();
                    local_path = local_path.replace("\\", "/");
                }
            }
            // ".images" names a folder. The suffix is removed, and if that folder exists under the
            // book's resource folder, every file in it is shown in the image viewer, whatever the
            // restype. File.listFiles guarantees no order, so the viewer's order follows the file
            // system. If the folder is missing, execution continues into the general handling
            // below.
            if (suffix.equalsIgnoreCase(".images")) {
                File file = new File(SessionManager.getInstance().getResourceDir() + "/" + bookid + "/" + pepContent.getFilepath().replace(".images", ""));
                if (file.exists() && file.isDirectory()) {
                    ArrayList<String> images = new ArrayList<>();
                    for (File imageFile : file.listFiles()) {
                        images.add(imageFile.getAbsolutePath());
                    }
                    Intent intent = new Intent(context, PhotoShowActivity.class);
                    intent.putExtra("style", true);
                    intent.putExtra("position", 0);
                    intent.putStringArrayListExtra("mImages", images);
                    context.startActivity(intent);
                    return;
                }
            }
            File local_file = new File(local_path);
            // An HTML file whose parent folder name contains an underscore is redirected to a
            // sibling folder named by the text before the first underscore, keeping the file name.
            // For example, .../bookid/abc_2/index.html becomes .../bookid/abc/index.html. Both
            // local_file and local_path are replaced, so the existence check and the player use
            // the redirected path. The redirect happens only when the original parent folder
            // exists.
            if (local_path.endsWith(".html")) {
                File parentFile = local_file.getParentFile();
                if (parentFile.exists()) {
                    String name = local_file.getName();
                    String parentName = parentFile.getName();
                    if (parentName.contains("_")) {
                        String[] split1 = parentName.split("_");
                        File resDir = parentFile.getParentFile();
                        File file = new File(resDir, "/" + split1[0] + "/" + name);
                        local_file = file;
                        local_path = local_file.getAbsolutePath();
                    }
                }
            }
            // Zip packages of restype 9 and all restype 10 resources skip the existence test and
            // go to openDownloadedResource with tool code "1003" or "1004". Placing these checks
            // after the path work but before the file test makes them apply whether or not
            // local_path exists.
            if (pepContent.getRestype() == 9 && pepContent.getFilepath().endsWith(".zip")) {
                openDownloadedResource(context, pepContent, bookid, "1003", null);
                return;
            }
            //学科工具
            if (pepContent.getRestype() == 10) {
                openDownloadedResource(context, pepContent, bookid, "1004", null);
                return;
            }
            // A missing file still leads to an open attempt after the toast. The same extension
            // branches run with the non-existent local path, and only audio differs, switching its
            // URL to the HLS endpoint for this resource id.
            if (!local_file.exists()) {
                Toast.makeText(context, "资源未下载", Toast.LENGTH_SHORT).show();
                if (suffix.equalsIgnoreCase(".html")) {
                    Intent intent = new Intent(context, HtmlPlayer.class);
                    intent.putExtra("url", local_path);
                    applyScaleFlag(intent, context);
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".mp4") || suffix.equalsIgnoreCase(".wmv")) {
                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("localPath", local_path);
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".mp3") || suffix.equalsIgnoreCase(".wav")) {
                    if (pepContent.getRestype() != 2) {
                        audioPlayerView.show2(pepContent.getTitle());//显示音频播放控制图标
                    }
                    // The resId parameter is put on the static ApiEndpoint.hlsIndexM3u8 object
                    // without clearing its other parameters. buildFullUrl then turns it into the
                    // streaming URL, which is passed alongside the missing local path.
                    ApiEndpoint hlsIndexM3u8 = ApiEndpoint.hlsIndexM3u8;
                    hlsIndexM3u8.putParam("resId", pepContent.getId());
                    audioUrl = ApiRequestBuilder.getInstance().buildFullUrl(hlsIndexM3u8);
                    String ex_turnpage = pepContent.getEx_turnpage();
                    // Page-list parsing shared by the audio branches from here on: split on a
                    // comma if one is present, else on a semicolon, else take the whole string as
                    // one entry. Empty pieces are skipped and each piece is trimmed, so "12, 13,"
                    // gives [12, 13]. A string made only of separators, such as ",", splits into
                    // an empty array and takes the plain play path. A non-numeric piece throws and
                    // is caught by the outer handler.
                    if (!EmptyUtil.isEmpty(ex_turnpage)) {
                        String[] strings;
                        if (ex_turnpage.contains(",")) {
                            strings = ex_turnpage.split(",");
                        } else if (ex_turnpage.contains(";")) {
                            strings = ex_turnpage.split(";");
                        } else {
                            strings = ex_turnpage.split(",");
                        }
                        if (strings.length > 0) {
                            ArrayList<Integer> pageList = new ArrayList<>();
                            for (String string : strings) {
                                if (TextUtils.isEmpty(string)) continue;
                                pageList.add(Integer.parseInt(string.trim()));
                            }
                            // Unlike openResource, even a single page attaches a tracker here, and
                            // the tracker is seeded with the current page index mPageIndex.
                            PageIndexTracker pageIndexTracker = new PageIndexTracker(mPageIndex);
                            pageIndexTracker.setPages(pageList);
                            audioPlayerView.playWithListener(local_path, audioUrl, pageIndexTracker);
                        } else {
                            audioPlayerView.play(local_path, audioUrl);
                        }
                    } else {
                        audioPlayerView.play(local_path, audioUrl);
                    }
                } else if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg") ||
                        suffix.equalsIgnoreCase(".png") || suffix.equalsIgnoreCase(".gif")) {
                    Intent intent = new Intent(context, PhotoShowActivity.class);
                    intent.putExtra("position", 0);
                    ArrayList<String> images = new ArrayList<>();
                    images.add(local_path);
                    intent.putExtra("style", true);
                    intent.putStringArrayListExtra("mImages", images);
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".note") || suffix.equalsIgnoreCase(".txt")) {
                    NoteEditDialog noteEditDialog = new NoteEditDialog();
                    // The note is read with readFileToString, without the encoding detection that
                    // openResource performs. The dialog gets the text, the path and the PepContent
                    // id.
                    noteEditDialog.showNoteEditor(context, CommonUtils.readFileToString(local_path), local_path, pepContent.getId());
                } else {
                    CommonUtils.openFile(context, local_path);
                }
            } else {

                // With the file present, the branches mirror the ones above but use the real local
                // path. audioUrl here is the device URL for restypes 5 and 6 and empty otherwise.
                if (suffix.equalsIgnoreCase(".html")) {
                    Intent intent = new Intent(context, HtmlPlayer.class);
                    intent.putExtra("url", local_path);
                    applyScaleFlag(intent, context);
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".mp4") || suffix.equalsIgnoreCase(".wmv")) {
                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("localPath", local_path);
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".mp3") || suffix.equalsIgnoreCase(".wav")) {
                    if (pepContent.getRestype() != 2) {
                        audioPlayerView.show2(pepContent.getTitle());//显示音频播放控制图标
                    }
                    String ex_turnpage = pepContent.getEx_turnpage();
                    if (!EmptyUtil.isEmpty(ex_turnpage)) {
                        String[] strings;
                        if (ex_turnpage.contains(",")) {
                            strings = ex_turnpage.split(",");
                        } else if (ex_turnpage.contains(";")) {
                            strings = ex_turnpage.split(";");
                        } else {
                            strings = ex_turnpage.split(",");
                        }
                        if (strings.length > 0) {
                            ArrayList<Integer> pageList = new ArrayList<>();
                            for (String string : strings) {
                                if (TextUtils.isEmpty(string)) continue;
                                pageList.add(Integer.parseInt(string.trim()));
                            }
                            PageIndexTracker pageIndexTracker = new PageIndexTracker(mPageIndex);
                            pageIndexTracker.setPages(pageList);
                            // This is the only audio call in this method that passes the device
                            // URL built earlier. The not-downloaded branch replaces it with the
                            // HLS URL.
                            audioPlayerView.playWithListener(local_path, audioUrl, pageIndexTracker);
                        } else {
                            audioPlayerView.play(local_path, audioUrl);
                        }
                    } else {
                        audioPlayerView.play(local_path, audioUrl);
                    }
                } else if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg") ||
                        suffix.equalsIgnoreCase(".png") || suffix.equalsIgnoreCase(".gif")) {
                    Intent intent = new Intent(context, PhotoShowActivity.class);
                    intent.putExtra("position", 0);
                    ArrayList<String> images = new ArrayList<>();
                    images.add(local_path);
                    intent.putExtra("style", true);
                    intent.putStringArrayListExtra("mImages", images);
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".note") || suffix.equalsIgnoreCase(".txt")) {
                    NoteEditDialog noteEditDialog = new NoteEditDialog();
                    noteEditDialog.showNoteEditor(context, CommonUtils.readFileToString(local_path), local_path, pepContent.getId());
                } else {
                    CommonUtils.openFile(context, local_path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a drawable resource id, not a Bitmap. Documents, web, PDF, Flash, video and audio
     * extensions are accepted with or without the leading dot, but image extensions only with the
     * dot. Matching is case-sensitive, and anything unmatched, images included, gets
     * R.drawable.file, so the result is never 0. ".pptx" and ".mp4" are not listed, so they also
     * get the file icon. A null extension throws NullPointerException.
     */
    public static int getFormatIconId(String ext) {
        int docid = 0;
        switch (ext) {
            case ".doc":
            case ".docx":
            case "doc":
            case "docx":
                docid = R.drawable.word;
                break;
            case ".xls":
            case ".xlsx":
            case ".xlsb":
            case "xls":
            case "xlsx":
            case "xlsb":
                docid = R.drawable.excel;
                break;
            case ".ppt":
            case ".ppts":
            case "ppt":
            case "ppts":
                docid = R.drawable.ppt;
                break;
            case ".html":
            case "html":
                docid = R.drawable.h5;
                break;
            case ".pdf":
            case "pdf":
                docid = R.drawable.pdf;
                break;
            case ".swf":
            case "swf":
                docid = R.drawable.flash;
                break;
            case ".wps":
            case "wps":
                docid = R.drawable.wps;
                break;
            case ".mpeg":
            case ".avi":
            case ".rm":
            case ".rmvb":
            case ".wmv":
            case ".asf":
            case ".mov":
            case ".flv":
            case ".3gp":
            case ".dat":
            case "mpeg":
            case "avi":
            case "rm":
            case "rmvb":
            case "wmv":
            case "asf":
            case "mov":
            case "flv":
            case "3gp":
            case "dat":
                docid = R.drawable.film;
                break;
            case ".wav":
            case ".midi":
            case ".wma":
            case ".mp3":
            case "wav":
            case "midi":
            case "wma":
            case "mp3":
                docid = R.drawable.voice;
                break;
            case ".jpeg":
            case ".jpg":
            case ".JPG":
            case ".gif":
            case ".bmp":
            case ".png":
            case ".PNG":
            case ".images":
                docid = R.drawable.file;
                break;
            default:
                docid = R.drawable.file;
        }
        return docid;
    }


    /**
     * 打开标注内容
     *
     * @param context        上下文
     * @param annot          标注对象
     * @param bookid         教材ID
     * @param audioPlayerView 音频播放器
     * @param pdfViewCtrl    PDF浏览中心
     */
    public static void openAnnotResource(Activity context, Annot annot, String bookid, AudioPlayerView audioPlayerView, PDFViewCtrl pdfViewCtrl) {
        // Only PDFException is caught, which covers reading the annotation's content and page.
        // Other exceptions propagate to the caller, for example a NullPointerException from a
        // missing filepath or a NumberFormatException from the page list. openPepContent, by
        // contrast, swallows every Exception.
        try {
            String content = annot.getContent();
            // The annotation's content string holds the PepContent as JSON. The page index comes
            // from the annotation itself and later seeds both the page tracker and the annotation
            // popup.
            PepContent pepContent = GsonHelper.getInstance().fromJson(content, PepContent.class);
            int mPageIndex = annot.getPage().getIndex();
            String[] split = pepContent.getFilepath().split("\\.");
            String suffix = "." + split[split.length - 1];
            String audioUrl = "";
            String local_path = "";
            //记录打开次数
            if (pepContent.getRestype() == 1) {
                AnalyticsLogger.logEvent("jx200305", pepContent.getId());
            } else if (pepContent.getRestype() == 5) {
                AnalyticsLogger.logEvent("jx200307", pepContent.getId());
            }
            ReadLogger.logEvent("jx200307", "打开资源", pepContent.getId(), Integer.toString(pepContent.getRestype()));

            // Same path rules as openPepContent, except that restypes 7, 8 and 11 also resolve
            // under resourceDir/bookid. For restypes 5 and 6 the device URL in audioUrl reaches
            // the player only in the file-present branch, because the not-downloaded audio branch
            // replaces it.
            if (pepContent.getRestype() == 5 || pepContent.getRestype() == 6) {
                local_path = SessionManager.getInstance().getResourceCacheDir() + pepContent.getFilepath();
                audioUrl = SessionManager.getInstance().getDeviceUrl() + pepContent.getFilepath();
            } else {
                if (pepContent.getRestype() == 1 || pepContent.getRestype() == 2 || pepContent.getRestype() == 7 || pepContent.getRestype() == 8 || pepContent.getRestype() == 11) {
                    local_path = SessionManager.getInstance().getResourceDir() + "/" + bookid + "/" + pepContent.getFilepath();
                    local_path = local_path.replace("\\", "/");
                }
            }
            // With the folder present, ".images" opens the viewer and returns. With the folder
            // missing, the image list is requested from ResInfo and the viewer opens from the
            // returned URLs in the callback. The method does not return after dispatching that
            // request, so the steps below also run for this suffix.
            if (suffix.equalsIgnoreCase(".images")) {
                File file = new File(SessionManager.getInstance().getResourceDir() + "/" + bookid + "/" + pepContent.getFilepath().replace(".images", ""));
                if (file.exists() && file.isDirectory()) {
                    ArrayList<String> images = new ArrayList<>();
                    for (File imageFile : file.listFiles()) {
                        images.add(imageFile.getAbsolutePath());
                    }
                    Intent intent = new Intent(context, PhotoShowActivity.class);
                    intent.putExtra("style", true);
                    intent.putExtra("position", 0);
                    intent.putStringArrayListExtra("mImages", images);
                    context.startActivity(intent);
                    return;
                } else {
                    ApiEndpoint resInfo = ApiEndpoint.ResInfo;
                    // ResInfo is a shared static endpoint, so its parameters are cleared before
                    // the id is put; otherwise an id left from an earlier request could ride
                    // along. Every ResInfo request in this method follows the same clear-then-put
                    // order.
                    resInfo.getParams().clear();
                    resInfo.putParam("id", pepContent.getId());
                    new HttpUtils.RequestBuilder<>()
                            .setDataSource(ApiRequestBuilder.getInstance())
                            .setSpec(resInfo)
                            .setRequestType(1)
                            .setCacheMode(0)
                            .setCallback(new ResponseCallback() {

                                @Override
                                public void Success(String json) {
                                    try {
                                        Gson gson = new Gson();
                                        OnlineResBean bean = NBSGsonInstrumentation.fromJson(gson, json, OnlineResBean.class);
                                        // In every callback of this method, only a result code of
                                        // "110" counts as success. Any other code, a parse failure
                                        // or a network error shows the same failure toast.
                                        if ("110".equals(bean.get_APP_RESULT_OPT_CODE())) {
                                            // Each ImagesUrlBean's url is passed in the order
                                            // returned. A null list or a null res_info throws
                                            // inside the try and ends in the failure toast.
                                            List<ImagesUrlBean> images_url = bean.getRes_info().getImages_url();
                                            Intent intent = new Intent(context, PhotoShowActivity.class);
                                            intent.putExtra("position", 0);
                                            ArrayList<String> images = new ArrayList<>();
                                            for (ImagesUrlBean imagesUrlBean : images_url) {
                                                images.add(imagesUrlBean.getUrl());
                                            }
                                            intent.putExtra("style", true);
                                            intent.putStringArrayListExtra("mImages", images);
                                            context.startActivity(intent);
                                        } else {
                                            Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void Error(Object... values) {
                                    Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                }
                            }).dispatch();
                }
            }
            File local_file = new File(local_path);
            // Same folder rewrite as in openPepContent: local_file and local_path are both
            // redirected. The existence check below uses local_file.
            if (local_file.getAbsolutePath().endsWith(".html")) {
                File parentFile = local_file.getParentFile();
                if (parentFile.exists()) {
                    String name = local_file.getName();
                    String parentName = parentFile.getName();
                    if (parentName.contains("_")) {
                        String[] split1 = parentName.split("_");
                        File resDir = parentFile.getParentFile();
                        File file = new File(resDir, "/" + split1[0] + "/" + name);
                        local_file = file;
                        local_path = local_file.getAbsolutePath();
                    }
                }
            }
            // Zip resources and subject tools leave before the existence check, exactly as in
            // openPepContent.
            if (pepContent.getRestype() == 9 && pepContent.getFilepath().endsWith(".zip")) {
                openDownloadedResource(context, pepContent, bookid, "1003", null);
                return;
            }

            if (pepContent.getRestype() == 10) {
                openDownloadedResource(context, pepContent, bookid, "1004", null);
                return;
            }

            // When the file is missing, each extension is fetched or streamed instead of opened
            // locally. HTML and PDF use addresses from ResInfo, video and audio use the HLS
            // endpoint, images use the preview URL, and notes are downloaded and saved first.
            if (!local_file.exists()) {
                if (suffix.equalsIgnoreCase(".html")) {
                    ApiEndpoint resInfo = ApiEndpoint.ResInfo;
                    resInfo.getParams().clear();
                    resInfo.putParam("id", pepContent.getId());
                    new HttpUtils.RequestBuilder<>()
                            .setDataSource(ApiRequestBuilder.getInstance())
                            .setSpec(resInfo)
                            .setRequestType(1)
                            .setCacheMode(0)
                            .setCallback(new ResponseCallback() {

                                @Override
                                public void Success(String json) {
                                    try {
                                        Gson gson = new Gson();
                                        OnlineResBean bean = NBSGsonInstrumentation.fromJson(gson, json, OnlineResBean.class);
                                        if ("110".equals(bean.get_APP_RESULT_OPT_CODE())) {
                                            String file_path_d = bean.getRes_info().getFile_path_d();
                                            // The first PicHost device supplies the host, and the
                                            // page is loaded over https from that host plus
                                            // file_path_d. An empty device list throws
                                            // IndexOutOfBoundsException inside the try and ends in
                                            // the failure toast.
                                            DeviceEntity entity = SessionManager.getInstance().getDeviceList(HostType.PicHost).get(0);
                                            Intent intent = new Intent(context, HtmlPlayer.class);
                                            intent.putExtra("url", "https://" + entity.getHost() + file_path_d);
                                            applyScaleFlag(intent, context);
                                            context.startActivity(intent);
                                        } else {
                                            Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void Error(Object... values) {
                                    Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                }
                            }).dispatch();
                } else if (suffix.equalsIgnoreCase(".mp4") || suffix.equalsIgnoreCase(".wmv")) {
                    // Video streams from the HLS URL under the "url" extra with no "localPath",
                    // whereas the file-present branch passes only "localPath".
                    Intent intent = new Intent(context, PlayerActivity.class);
                    ApiEndpoint hlsIndexM3u8 = ApiEndpoint.hlsIndexM3u8;
                    hlsIndexM3u8.putParam("resId", pepContent.getId());
                    intent.putExtra("url", ApiRequestBuilder.getInstance().buildFullUrl(hlsIndexM3u8));
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".mp3") || suffix.equalsIgnoreCase(".wav")) {
                    if (pepContent.getRestype() != 2) {
                        audioPlayerView.show2(pepContent.getTitle());//显示音频播放控制图标
                    }
                    ApiEndpoint hlsIndexM3u8 = ApiEndpoint.hlsIndexM3u8;
                    hlsIndexM3u8.putParam("resId", pepContent.getId());
                    // audioUrl is replaced by the HLS URL, while local_path, which does not exist,
                    // is still passed as the first player argument.
                    audioUrl = ApiRequestBuilder.getInstance().buildFullUrl(hlsIndexM3u8);
                    String ex_turnpage = pepContent.getEx_turnpage();
                    if (!EmptyUtil.isEmpty(ex_turnpage)) {
                        String[] strings;
                        if (ex_turnpage.contains(",")) {
                            strings = ex_turnpage.split(",");
                        } else if (ex_turnpage.contains(";")) {
                            strings = ex_turnpage.split(";");
                        } else {
                            strings = ex_turnpage.split(",");
                        }
                        if (strings.length > 0) {
                            ArrayList<Integer> pageList = new ArrayList<>();
                            for (String string : strings) {
                                if (TextUtils.isEmpty(string)) continue;
                                pageList.add(Integer.parseInt(string.trim()));
                            }
                            PageIndexTracker pageIndexTracker = new PageIndexTracker(mPageIndex);
                            pageIndexTracker.setPages(pageList);
                            audioPlayerView.playWithListener(local_path, audioUrl, pageIndexTracker);
                        } else {
                            audioPlayerView.play(local_path, audioUrl);
                        }
                    } else {
                        audioPlayerView.play(local_path, audioUrl);
                    }
                } else if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg") ||
                        suffix.equalsIgnoreCase(".png") || suffix.equalsIgnoreCase(".gif")) {
                    ApiEndpoint resInfo = ApiEndpoint.ResInfo;
                    resInfo.getParams().clear();
                    resInfo.putParam("id", pepContent.getId());
                    new HttpUtils.RequestBuilder<>()
                            .setDataSource(ApiRequestBuilder.getInstance())
                            .setSpec(resInfo)
                            .setRequestType(1)
                            .setCacheMode(0)
                            .setCallback(new ResponseCallback() {

                                @Override
                                public void Success(String json) {
                                    try {
                                        Gson gson = new Gson();
                                        OnlineResBean bean = NBSGsonInstrumentation.fromJson(gson, json, OnlineResBean.class);
                                        if ("110".equals(bean.get_APP_RESULT_OPT_CODE())) {
                                            // prev_url is the preview address returned for this
                                            // resource. Restypes 7 and 8 open it in the annotation
                                            // popup anchored to this annotation and page, with 3
                                            // or 0 as the argument after the page index. Every
                                            // other restype gets the full-screen viewer.
                                            String prev_url = bean.getRes_info().getPrev_url();
                                            if (pepContent.getRestype() == 7) {
                                                AnnotPopup.getInstance().showAnnotPopup(context, annot, pdfViewCtrl, mPageIndex, 3, 0,prev_url);
                                            } else if (pepContent.getRestype() == 8) {
                                                AnnotPopup.getInstance().showAnnotPopup(context, annot, pdfViewCtrl, mPageIndex, 0, 0,prev_url);
                                            } else {
                                                Intent intent = new Intent(context, PhotoShowActivity.class);
                                                intent.putExtra("position", 0);
                                                ArrayList<String> images = new ArrayList<>();
                                                images.add(prev_url);
                                                intent.putExtra("style", true);
                                                intent.putStringArrayListExtra("mImages", images);
                                                context.startActivity(intent);
                                            }
                                        } else {
                                            Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void Error(Object... values) {
                                    Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                }
                            }).dispatch();
                } else if (suffix.equalsIgnoreCase(".note") || suffix.equalsIgnoreCase(".txt")) {
                    // The note is fetched from the resource's address, kept at local_path, then shown.
                    final String notePath = local_path;
                    ApiEndpoint resInfo = ApiEndpoint.ResInfo;
                    resInfo.getParams().clear();
                    resInfo.putParam("id", pepContent.getId());
                    new HttpUtils.RequestBuilder<>()
                            .setDataSource(ApiRequestBuilder.getInstance())
                            .setSpec(resInfo)
                            .setRequestType(1)
                            .setCacheMode(0)
                            .setCallback(new ResponseCallback() {

                                @Override
                                public void Success(String json) {
                                    try {
                                    OnlineResBean bean = NBSGsonInstrumentation.fromJson(new Gson(), json, OnlineResBean.class);
                                    if (!"110".equals(bean.get_APP_RESULT_OPT_CODE())) {
                                        Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Two requests run in sequence: the ResInfo reply supplies
                                    // file_path_d, then the text is fetched from the first PicHost
                                    // device's base URL built by DownloadUrlBuilder.buildHostUrl.
                                    // notePath is a final copy taken before dispatch, so the inner
                                    // callback writes to the path computed here.
                                    DeviceEntity entity = SessionManager.getInstance().getDeviceList(HostType.PicHost).get(0);
                                    new HttpUtils.RequestBuilder<>()
                                            .setBaseUrl(DownloadUrlBuilder.buildHostUrl(entity))
                                            .setUrl(bean.getRes_info().getFile_path_d())
                                            .setCacheMode(0)
                                            .setCallback(new ResponseCallback() {

                                                @Override
                                                public void Success(String text) {
                                                    // Parent folders are created before writing, so the
                                                    // text lands at local_path. A later open of the same
                                                    // annotation then finds the file and takes the
                                                    // file-present branch. After saving, the editor
                                                    // opens on the downloaded text with that path and
                                                    // the resource id.
                                                    new File(notePath).getParentFile().mkdirs();
                                                    NoteManager.getInstance().writeTextToPath(text, notePath);
                                                    new NoteEditDialog().showNoteEditor(context, text, notePath, pepContent.getId());
                                                }

                                                @Override
                                                public void Error(Object... values) {
                                                    Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }).dispatch();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void Error(Object... values) {
                                    Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                }
                            }).dispatch();
                } else if (suffix.equalsIgnoreCase(".pdf")) {
                    ApiEndpoint resInfo = ApiEndpoint.ResInfo;
                    resInfo.getParams().clear();
                    resInfo.putParam("id", pepContent.getId());
                    new HttpUtils.RequestBuilder<>()
                            .setDataSource(ApiRequestBuilder.getInstance())
                            .setSpec(resInfo)
                            .setRequestType(1)
                            .setCacheMode(0)
                            .setCallback(new ResponseCallback() {

                                @Override
                                public void Success(String json) {
                                    try {
                                        Gson gson = new Gson();
                                        OnlineResBean bean = NBSGsonInstrumentation.fromJson(gson, json, OnlineResBean.class);
                                        if ("110".equals(bean.get_APP_RESULT_OPT_CODE())) {
                                            String file_path_d = bean.getRes_info().getFile_path_d();
                                            DeviceEntity entity = SessionManager.getInstance().getDeviceList(HostType.PicHost).get(0);
                                            Intent intent = new Intent(context, ReadResPdfActivity.class);
                                            // The PDF URL is SzjcSdk.baseUrl followed by host, a
                                            // colon, port and file_path_d, so any scheme has to
                                            // come from baseUrl. The URL goes in "resPdfUrl",
                                            // while the file-present branch passes a local copy as
                                            // "resPdfPath".
                                            intent.putExtra("resPdfUrl", SzjcSdk.baseUrl + entity.getHost() + ":" + entity.getPort() + file_path_d);
                                            intent.putExtra("resPdfTitle", bean.getRes_info().getTitle());
                                            context.startActivity(intent);
                                        } else {
                                            Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void Error(Object... values) {
                                    Toast.makeText(context, "获取资源失败", Toast.LENGTH_SHORT).show();
                                }
                            }).dispatch();
                } else if (suffix.equalsIgnoreCase(".ggb")) {
                    // A missing .ggb file shows a download prompt and still goes to
                    // openDownloadedResource with tool code "1001" and the non-existent local
                    // path.
                    Toast.makeText(context, "请下载资源", Toast.LENGTH_SHORT).show();
                    openDownloadedResource(context, pepContent, bookid, "1001", local_path);
                } else {
                    CommonUtils.openFile(context, local_path);
                }
            } else {
                // File present: the branches match openPepContent's, with two additions. Restype 7
                // and 8 images open in the annotation popup with the local path, and .pdf opens in
                // ReadResPdfActivity by path.
                if (suffix.equalsIgnoreCase(".html")) {
                    Intent intent = new Intent(context, HtmlPlayer.class);
                    intent.putExtra("url", local_path);
                    applyScaleFlag(intent, context);
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".mp4") || suffix.equalsIgnoreCase(".wmv")) {
                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("localPath", local_path);
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".mp3") || suffix.equalsIgnoreCase(".wav")) {
                    if (pepContent.getRestype() != 2) {
                        audioPlayerView.show2(pepContent.getTitle());//显示音频播放控制图标
                    }
                    String ex_turnpage = pepContent.getEx_turnpage();
                    if (!EmptyUtil.isEmpty(ex_turnpage)) {
                        String[] strings;
                        if (ex_turnpage.contains(",")) {
                            strings = ex_turnpage.split(",");
                        } else if (ex_turnpage.contains(";")) {
                            strings = ex_turnpage.split(";");
                        } else {
                            strings = ex_turnpage.split(",");
                        }
                        if (strings.length > 0) {
                            ArrayList<Integer> pageList = new ArrayList<>();
                            for (String string : strings) {
                                if (TextUtils.isEmpty(string)) continue;
                                pageList.add(Integer.parseInt(string.trim()));
                            }
                            PageIndexTracker pageIndexTracker = new PageIndexTracker(mPageIndex);
                            pageIndexTracker.setPages(pageList);
                            audioPlayerView.playWithListener(local_path, audioUrl, pageIndexTracker);
                        } else {
                            audioPlayerView.play(local_path, audioUrl);
                        }
                    } else {
                        audioPlayerView.play(local_path, audioUrl);
                    }
                } else if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg") ||
                        suffix.equalsIgnoreCase(".png") || suffix.equalsIgnoreCase(".gif")) {
                    if (pepContent.getRestype() == 7) {
                        AnnotPopup.getInstance().showAnnotPopup(context, annot, pdfViewCtrl, mPageIndex, 3, 0,local_path);
                    } else if (pepContent.getRestype() == 8) {
                        AnnotPopup.getInstance().showAnnotPopup(context, annot, pdfViewCtrl, mPageIndex, 0, 0,local_path);
                    } else {
                        Intent intent = new Intent(context, PhotoShowActivity.class);
                        intent.putExtra("position", 0);
                        ArrayList<String> images = new ArrayList<>();
                        images.add(local_path);
                        intent.putExtra("style", true);
                        intent.putStringArrayListExtra("mImages", images);
                        context.startActivity(intent);
                    }
                } else if (suffix.equalsIgnoreCase(".note") || suffix.equalsIgnoreCase(".txt")) {
                    NoteEditDialog noteEditDialog = new NoteEditDialog();
                    noteEditDialog.showNoteEditor(context, CommonUtils.readFileToString(local_path), local_path, pepContent.getId());
                } else if (suffix.equalsIgnoreCase(".pdf")) {
                    Intent intent = new Intent(context, ReadResPdfActivity.class);
                    intent.putExtra("resPdfPath", local_path);
                    intent.putExtra("resPdfTitle", pepContent.getTitle());
                    context.startActivity(intent);
                } else if (suffix.equalsIgnoreCase(".ggb")) {
                    // A local .ggb file goes through the tool version check before its path is
                    // handed to ResourceTool.saveResource in the up-to-date callback.
                    openDownloadedResource(context, pepContent, bookid, "1001", local_path);
                } else {
                    CommonUtils.openFile(context, local_path);
                }
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开数字资源
     */
    private static void openDownloadedResource(final Activity context, final PepContent pepContent, final String bookid, final String toolCode, final String local_path) {
        // Tool launch shared by zip resources ("1003"), subject tools ("1004") and .ggb files
        // ("1001"). The last ResHost device supplies the signed URLs, and the first BookHost
        // device's service type picks the variant: 0 signs with true and labels the URL "ftp_url",
        // anything else signs with false and "oss_url". An empty device list throws
        // IndexOutOfBoundsException, which openPepContent swallows and openAnnotResource passes to
        // its caller.
        final String filepath = pepContent.getFilepath();
        List<DeviceEntity> entities = SessionManager.getInstance().getDeviceList(HostType.ResHost);
        DeviceEntity deviceEntity = entities.get(entities.size() - 1);
        List<DeviceEntity> deviceList = SessionManager.getInstance().getDeviceList(HostType.BookHost);
        DeviceEntity deviceEntity1 = deviceList.get(0);
        if (deviceEntity1.getService_type() == 0) {
            SubjectToolsManager.init(context, DownloadUrlBuilder.buildSignedFileUrl(deviceEntity, SubjectToolsManager.urlKey, true), "ftp_url");
        } else {
            SubjectToolsManager.init(context, DownloadUrlBuilder.buildSignedFileUrl(deviceEntity, SubjectToolsManager.urlKey, false), "oss_url");
        }
        // init receives the Activity, and setContext then hands SubjectToolsManager the SDK's
        // application context. Both calls come before checkVersion.
        SubjectToolsManager.setContext(SzjcSdk.getContext());
        // The version check reads version.json under pub_cloud/110 for this tool code. In the
        // listener, onUpdateNeeded starts an update and onUpToDate opens the resource, so nothing
        // opens on the update path.
        SubjectToolsManager.checkVersion(context, DownloadUrlBuilder.buildSignedFileUrl(deviceEntity, "/pub_cloud/110/version.json", true), toolCode, new SubjectToolsManager.VersionListener() {
            @Override
            public void onUpdateNeeded(String toolCode) {
                // The book's getExRely string is split on commas into tags. An empty or missing
                // value leaves the tag list empty.
                String book_dependency = BookDatabase.getInstance().getExRely(bookid);
                List<String> tags = new ArrayList<>();
                if (!EmptyUtil.isEmpty(book_dependency)) {
                    String[] tagStrs = book_dependency.split(",");
                    if (tagStrs.length > 0) {
                        tags.addAll(Arrays.asList(tagStrs));
                    }
                }
                try {
                    List<String> bookIds = new ArrayList<>();
                    // Collects the ids of every book from SzjcSdk.getBooks(0). If that call throws
                    // SdkException, the update is skipped and only a log line is written.
                    for (BookBean book : SzjcSdk.getBooks(0)) {
                        bookIds.add(book.getId());
                    }

                    // "1004" updates the tools with the book ids and tags, "1003" passes null for
                    // both, and "1001" does nothing, so an outdated .ggb tool opens nothing on
                    // this path.
                    if (toolCode.equals("1004")) {
                        //更新学科工具(更新全部学科工具)
                        UpdateDialog.updateTools(context, bookIds, toolCode, tags);
                    } else if (toolCode.equals("1003")) {
                        UpdateDialog.updateTools(context, null, toolCode, null);
                    } else if (toolCode.equals("1001")) {
                        // ggb 无需处理
                    }
                } catch (SdkException e) {
                    Log.e("EditRes.java", "更新学科工具失败");
                }
            }

            @Override
            public void onUpToDate() {
                // "1004" launches the evaluation screen with the user's name and id, the resource
                // file path and the book id. Only after that launch is the tool config set with
                // the access token.
                if (toolCode.equals("1004")) {
                    EvaluateLauncher.launchEvaluate(context, SessionManager.getInstance().getUserBean().getName(), SessionManager.getInstance().getUserBean().getUser_id(), filepath, bookid);
                    SubjectToolsManager.setConfig(true, SessionManager.getInstance().getAccessToken());
                } else if (toolCode.equals("1003")) {
                    // "1003" opens the card HTML page from getCardHtmlPath with the resource title
                    // as the URL fragment after "#", and the restype as the "type" extra.
                    Intent intent = new Intent(context, HtmlPlayer.class);
                    intent.putExtra("url", SessionManager.getInstance().getCardHtmlPath() + "#" + pepContent.getTitle());
                    intent.putExtra("type", pepContent.getRestype());
                    startIntentFromContext(context, intent);
                } else if (toolCode.equals("1001")) {
                    //打开ggb
                    final File file = new File(SessionManager.getInstance().getResourceCacheDir() + "pub_cloud/110/data/ggb_index.html");
                    // The callback is registered before saveResource, so it is in place whenever
                    // the save finishes, even during the call itself. It opens STWebGGBActivity on
                    // a file: URL only if ggb_index.html then exists under the cache folder;
                    // otherwise nothing happens.
                    ResourceTool.setCallback(new ResourceTool.SaveCallback() {
                        @Override
                        public void onDone() {
                            if (file.exists()) {
                                Intent intent = new Intent(context, STWebGGBActivity.class);
                                intent.putExtra("url", "file:" + SessionManager.getInstance().getResourceCacheDir() + "pub_cloud/110/data/ggb_index.html");
                                context.startActivity(intent);
                            }
                        }
                    });
                    ResourceTool.saveResource(context, "pub_cloud/110/data/ggb_index.html", local_path);
                }
            }
        });
    }

    /**
     * Adds "scale" = true when the book's subject code is "12" or its subject name is "英语"
     * (English). On tablets only a ReadActivity context is examined, and on phones only a
     * ReadActivityPhone context. Any other context, or a null BookBean, leaves the intent without
     * the extra.
     */
    private static void applyScaleFlag(Intent intent, Context context) {
        if(TabletChecker.isTablet(context)){
            if(context instanceof ReadActivity){
                BookBean bookBean = ((ReadActivity) context).getBookBean();
                if(null != bookBean){
                    String zxxkc = bookBean.getZxxkc();
                    String zxxkc_name = bookBean.getZxxkc_name();
                    if("12".equals(zxxkc) || "英语".equals(zxxkc_name)){
                        intent.putExtra("scale", true);
                    }
                }
            }
        }else{
            if(context instanceof  ReadActivityPhone){
                BookBean bookBean = ((ReadActivityPhone) context).getBookBean();
                if(null != bookBean){
                    String zxxkc = bookBean.getZxxkc();
                    String zxxkc_name = bookBean.getZxxkc_name();
                    if("12".equals(zxxkc) || "英语".equals(zxxkc_name)){
                        intent.putExtra("scale", true);
                    }
                }
            }
        }
    }
}
