/*
 * Opens the reader screen, picking the tablet or phone activity by device check, and passes the
 * book id and start page as the "bookid" and "page" extras.
 */
package com.dorlavio.szjc.sdk.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;

public class ReaderLauncher {
    public static void open(Context context, String bookId, int startPage) {
        Intent it = null;
        if (TabletChecker.isTablet(context)) {
            it = new Intent(context, ReadActivity.class);
        } else {
            it = new Intent(context, ReadActivityPhone.class);
        }
        it.putExtra("bookid", bookId);
        it.putExtra("page", startPage);
        if (context instanceof Activity) {
            context.startActivity(it);
        } else {
            // A non-Activity context has no task to launch into, so Android requires
            // FLAG_ACTIVITY_NEW_TASK here.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }
}
