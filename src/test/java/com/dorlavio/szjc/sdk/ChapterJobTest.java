package com.dorlavio.szjc.sdk;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.read.dia.ChapterSelectDia;
import com.dorlavio.szjc.sdk.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.dorlavio.szjc.sdk.BookCentreJobTest.row;

/** J14: the chapter dialog lists a book's chapters from the server and downloads the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class ChapterJobTest extends SdkTestSupport {

    @Test
    public void chosenChapterIsDownloadedAndUnpacked() throws Exception {
        signIn("student01", "pass5678");
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChapterSelectDia dia = ChapterSelectDia.newInstance("1001001");
        dia.show(a.getSupportFragmentManager(), "chapter");
        a.getSupportFragmentManager().executePendingTransactions();
        RecyclerView list = dia.getDialog().findViewById(R.id.rv_chapt);
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            if ("第二单元 课文".contentEquals(((TextView) r.findViewById(R.id.tv_name)).getText())) r.findViewById(R.id.ll_chapater).performClick();
        }
        dia.getDialog().findViewById(R.id.tv_downLoad).performClick();
        waitFor(() -> {
            for (ChapterBean c : BookDatabase.getInstance().queryChapters("1001001"))
                if (c.getId().equals("1001001_02")) return c.getDownload_status() == 1;
            return false;
        });
        File unpacked = new File(SessionManager.getInstance().getResourceDir(), "1001001/1001001_02/shengzi.png");
        waitFor(unpacked::exists);
    }
}
