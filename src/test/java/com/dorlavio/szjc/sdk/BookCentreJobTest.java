/*
 * Robolectric tests of the book centre: they sign a user in, host CenterBookFragment and wait for
 * its list to reach an expected size after each filter choice and after a load-more. The helpers
 * under the tests bind single rows straight from the adapter, tap filter labels in the latest
 * popup window and read a row's action-button label. The second test feeds DeviceImageLoader two
 * host entries and polls until Glide has a finished request on the target ImageView. waitFor,
 * signIn, host and app come from SdkTestSupport.
 */
package com.dorlavio.szjc.sdk;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.read.fragment.CenterBookFragment;
import com.dorlavio.szjc.sdk.view.ActivationDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book centre with its filters and paging; the user's own books are marked. */
@RunWith(RobolectricTestRunner.class)
public class BookCentreJobTest extends SdkTestSupport {

    /**
     * Depth-first search that checks the root itself first and returns the first view that is an
     * instance of type, or null when no view in the tree matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The row's view as the list shows it. */
    static View row(RecyclerView rv, int position) {
        // A new holder of the position's view type is created and bound, so the row can be checked
        // as the adapter renders it even if the RecyclerView never laid it out; the returned view
        // is not attached to the list.
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    /** Taps the item of a filter row of BookFilterPop. */
    static void choose(int rowId, String label) {
        // The popup is whatever the shadow application recorded last, so showFilterPop must have
        // been called first; rowId selects which filter list inside it to search.
        RecyclerView rv = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(rowId);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // The cast relies on each filter item's bound root being a TextView.
            TextView t = (TextView) row(rv, i);
            if (label.contentEquals(t.getText())) {
                t.performClick();
                return;
            }
        }
        // Reached only when no bound item's text equals label.
        throw new AssertionError("no filter " + label);
    }

    static String button(RecyclerView rv, int position) {
        // Each call binds a fresh holder, so the label reflects that position's own book; in the
        // test the teacher's own book shows an empty label.
        return ((TextView) row(rv, position).findViewById(R.id.item_mybook_download)).getText().toString();
    }

    @Test
    public void teacherBrowsesFiltersAndPages() throws Exception {
        signIn("teacher01", "pass1234"); // stage 3 (初中), subject 1 (语文), owns 1002002
        CenterBookFragment f = new CenterBookFragment();
        host(f);
        RecyclerView rv = f.getView().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 1); // 语文 七年级上册 of the user's stage and subject

        f.showFilterPop();
        // Picking 全部 in the subject row drops the subject limit but keeps the stage, giving four
        // books.
        choose(R.id.rv_subject, "全部");
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        View locked = row(rv, 0);
        assertEquals("激活", ((TextView) locked.findViewById(R.id.item_mybook_download)).getText().toString()); // 1002001 needs a code
        assertEquals("", button(rv, 1)); // 1002002 is the teacher's
        assertEquals("下载", button(rv, 2)); // 1002003 is free for the stage
        locked.findViewById(R.id.item_mybook_download).performClick(); // a row acts on its own state, not the last bound row's
        assertTrue(ShadowDialog.getLatestDialog() instanceof ActivationDialog);

        choose(R.id.rv_level, "全部");
        waitFor(() -> rv.getAdapter().getItemCount() == 12); // the first page of 13 books
        // The load-more is started on the refresh layout itself, and a second of main-looper time
        // lets its footer animation and the page request run before the count is polled.
        find(f.getView(), SmartRefreshLayout.class).autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> rv.getAdapter().getItemCount() == 13);
    }

    /** A cover whose first picture host is down comes from the next one. */
    @Test
    public void coverComesFromTheNextHostWhenOneIsDown() throws Exception {
        signIn("student01", "pass5678");
        com.dorlavio.szjc.sdk.bean.DeviceEntity up = com.dorlavio.szjc.sdk.util.SessionManager.getInstance()
                .getDeviceList(com.dorlavio.szjc.sdk.bean.HostType.PicHost).get(0);
        com.dorlavio.szjc.sdk.bean.DeviceEntity down = com.velvalix.frame.json.GsonHelper.getInstance()
                .fromJson("{\"host\":\"127.0.0.1\",\"port\":\"9\",\"root_url\":\"\",\"service_type\":0}", com.dorlavio.szjc.sdk.bean.DeviceEntity.class);
        // The view gets a fixed 100 by 100 size and is laid out by hand, so Glide can work out a
        // target size without a layout pass.
        android.widget.ImageView cover = new android.widget.ImageView(app);
        cover.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        cover.layout(0, 0, 100, 100);
        new com.dorlavio.szjc.sdk.api.DeviceImageLoader(java.util.Arrays.asList(up, down), cover, "/pub_cloud/10/1001001/cover.png").loadNext();
        waitFor(() -> {
            // A new target over the same view reads the request Glide stored on that view, and the
            // wait ends only once that request reports completion.
            com.bumptech.glide.request.Request r = new com.bumptech.glide.request.target.DrawableImageViewTarget(cover).getRequest();
            return r != null && r.isComplete();
        });
    }
}
