/*
 * Loads an image into an ImageView from a list of device hosts, starting with the last host and
 * stepping back one host after each failed load. load, loadCircle and onLoadFailed share the index
 * field: each attempt reads the host at index and then decrements it, and -1 means every host has
 * been tried. A failed Glide request (through its listener) or a failed ImageLoader callback
 * starts the next attempt through load. The static getDownloadUrl turns a host and a file path
 * into a URL, choosing the form from the host's service type and bucket ACL.
 */
package com.dorlavio.szjc.simple.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.bean.UserBean;
import com.velvalix.frame.baseui.mvp.View.BaseApplication;
import com.velvalix.frame.netutil.image.ImageLoadCallback;
import com.velvalix.frame.netutil.image.ImageLoader;
import com.velvalix.frame.util.EmptyUtil;

import java.util.List;

public class SwitchableImgLoader extends ImageLoadCallback {
    private List<UserBean.DeviceBean> hosts;
    private ImageView iv;
    private String uri;
    private ImageLoader.Options options;
    /**
     * Position of the next host to try; it counts down toward 0 and stops at -1, where no host is
     * left.
     */
    private int index = 0;
    /**
     * Bucket ACL values matched in getDownloadUrl: private gets a signed URL, and public or
     * readonly get a direct https URL.
     */
    static final String BUCKET_PRIVATE = "private";
    static final String BUCKET_PUBLIC = "public";
    static final String BUCKET_READONLY = "readonly";

    public SwitchableImgLoader() {
    }

    /**
     * Starts at the last host. With three hosts, index is 2, so hosts[2] is tried first.
     */
    public SwitchableImgLoader( List<UserBean.DeviceBean> hosts ) {
        this.hosts = hosts;
        if( hosts != null )
            index = hosts.size()-1;
    }

    public SwitchableImgLoader( List<UserBean.DeviceBean> hosts ,
                                ImageView iv ,
                                String uri ) {
        this.hosts = hosts;
        this.iv = iv;
        this.uri = uri;
        if( hosts != null )
            index = hosts.size()-1;
    }
    public SwitchableImgLoader( List<UserBean.DeviceBean> hosts ,
                                ImageView iv ,
                                String uri ,
                                ImageLoader.Options options  ) {
        this.hosts = hosts;
        this.iv = iv;
        this.uri = uri;
        this.options = options;
    }
    /**
     * Resets index to the last entry, so the next load restarts from the end of the new list.
     */
    public void setHosts(List<UserBean.DeviceBean> hosts) {
        this.hosts = hosts;
        if( hosts != null )
            index = hosts.size()-1;
    }

    public void setIv(ImageView iv) {
        this.iv = iv;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    // 从列表末尾开始依次尝试各个主机，失败时切换到下一个
    public void load(){
        // Does nothing when there are no hosts or all of them have been used.
        if( hosts == null || hosts.isEmpty() || index == -1 )
            return ;
        UserBean.DeviceBean host = hosts.get(index );
        // Decremented before the request starts, so the failure listener sees the next host. With
        // three hosts the attempts go hosts[2], hosts[1], hosts[0], after which index is -1 and
        // retries stop.
        index --;
        String url = getDownloadUrl( host , uri );
        Glide.with(BaseApplication.getAppContext()).load( url )
                .listener( new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        // Returning true marks the failure as handled, so Glide skips the target's
                        // own failure handling once no host is left; returning false below lets it
                        // run.
                        if( index == -1 )
                            return true;
                        // Glide starts no load inside its own callback, so the next host is
                        // tried from the main thread's queue.
                        new Handler( Looper.getMainLooper() ).post( new Runnable() {
                            @Override
                            public void run() {
                                load();
                            }
                        } );
                        return false;
                    }

                    @Override
                    public boolean onResourceReady( Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                } )
                .into( iv );
    }

    /**
     * Uses up a host the same way as load, but has no failure listener, so a failed request shows
     * the placeholder drawable and tries no other host; it loads into the given view, not iv.
     */
    public void loadCircle( ImageView view ){
        if( hosts == null || hosts.isEmpty() || index == -1 )
            return ;
        UserBean.DeviceBean host = hosts.get(index );
        index --;
        String url = getDownloadUrl( host , uri );
        Glide.with(BaseApplication.getAppContext()).load( url )
                .apply( RequestOptions.circleCropTransform().placeholder( R.drawable.user_photo_launcher )
                        .error( R.drawable.user_photo_launcher )
                )
                .into( view );
    }

    @Override
    public void onLoadReady(Bitmap bitmap) {
        // iv must have been set through a constructor or setIv before this callback arrives.
        iv.setImageBitmap(bitmap);
    }

    @Override
    public void onLoadFailed(Throwable e) {
        // Used as an ImageLoader callback, a failure moves on to the next host until the index
        // reaches -1.
        if( index == -1 )
            return ;
        load();
    }
    /**
     * Returns "" for an empty uri. With a null host the builder stays empty, so it also returns
     * "".
     */
    public static String getDownloadUrl( UserBean.DeviceBean host , String uri ){
        if( EmptyUtil.isEmpty( uri ) )
            return "";
        StringBuilder sb = new StringBuilder();
        // Collapses doubled slashes in the path before it is joined to a base URL that may end in
        // a slash.
        uri = uri.replace( "//","/" );
        if( host != null ) {
            // Service type 2 is bucket storage; any other type is addressed directly by host, port
            // and root path.
            if( host.getService_type() == 2 ) {
                switch ( host.getBucketAcl() ) {
                    case BUCKET_PRIVATE:
                        // The signature service takes the file name without a leading slash:
                        // "/a.png" becomes "a.png", while a path of three characters or fewer,
                        // such as "/ab", keeps its slash.
                        if( uri.startsWith( "/" ) && uri.length() > 3 )
                            uri = uri.substring( 1 );
                        sb.append( ApiRequestBuilder.getInstance().getBaseUrl( ApiEndpoint.Signature ));
                        sb.append( ApiRequestBuilder.getInstance().getBasePath( ApiEndpoint.Signature ));
                        sb.append( "?devId=" );
                        sb.append( host.getId() );
                        sb.append( "&signType=1" );
                        sb.append( "&fileName=" );
                        sb.append( uri );
                        sb.append( "&access_token=" );
                        // The current session's access token goes into the query string, so the
                        // URL is only valid for that session.
                        sb.append( SessionManager.getInstance().getAccessToken() );
                        break;
                    case BUCKET_PUBLIC:
                    case BUCKET_READONLY:
                        sb.append( "https://" );
                        sb.append( host.getBucket() );
                        sb.append( "." );
                        sb.append( host.getEndPoint() );
                        if( !uri.startsWith( "/" ) )
                            sb.append( "/" );
                        sb.append( uri );
                        break;
                    default:
                        // For an unrecognised ACL the bucket host is written without a scheme.
                        sb.append( host.getBucket() );
                        sb.append( "." );
                        sb.append( host.getEndPoint() );
                        if( !uri.startsWith( "/" ) )
                            sb.append( "/" );
                        sb.append( uri );
                        break;
                }
            }else{
                sb.append( "http://" );
                sb.append( host.getHost() );
                sb.append( ":" );
                sb.append( host.getPort() );
                sb.append( host.getRoot_url() );
                if( !uri.startsWith( "/" ) )
                    sb.append( "/" );
                sb.append( uri );
            }
        }
        return sb.toString();
    }
}
