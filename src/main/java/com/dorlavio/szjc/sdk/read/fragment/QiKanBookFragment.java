/*
 * Hosts a two-page periodical screen: page 0 is the user's books (MyQiKanBookFragment) and page 1
 * is the periodical centre (CenterQiKanBookFragment), each with a tab. Title-bar buttons act on
 * those children: edit and cancel switch the first page's edit mode, and the screen button opens
 * the centre page's filter popup. Page changes post an IntValue, swap which buttons are shown and
 * leave edit mode. The pager adapter stores the child instances in fields so the buttons can reach
 * them. EventBus is registered in initViews and unregistered in onDestroy; JumpEvent moves the
 * pager.
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.PepBaseFragment;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.base.view.IconProgressView;
import com.dorlavio.szjc.sdk.bean.JumpEvent;
import com.dorlavio.szjc.sdk.event.Filler;
import com.dorlavio.szjc.sdk.event.IntValue;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.read.utils.tablayout.TabItem;
import com.dorlavio.szjc.sdk.read.utils.tablayout.TabLayout;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@NBSInstrumented
public final class QiKanBookFragment extends PepBaseFragment implements View.OnClickListener{
    /**
     * Assigned in initViews; the JumpEvent handler relies on it being set.
     */
    ViewPager viewPager;
    /**
     * Visible only while the first page is in edit mode; onPageSelected uses its visibility as the
     * edit-mode flag.
     */
    TextView cancelButton;
    TextView screenButton;

    /**
     * Filled by the pager adapter when page 0 is created or restored; null before that, which is
     * why the edit and cancel handlers check it.
     */
    private MyQiKanBookFragment myBookFragment;
    private CenterQiKanBookFragment centerFragment;
    private ImageView editButton;
    private View editBar;


    /**
     * Stores the flag under "title"; initViews shows the title row only when it is true.
     */
    public static QiKanBookFragment newInstance(boolean isHide) {
        QiKanBookFragment booksFragment = new QiKanBookFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("title", isHide);
        booksFragment.setArguments(bundle);
        return booksFragment;
    }


    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void initData() {

    }

    /**
     * Builds every view and listener. EventBus registration happens here rather than in onCreate,
     * and onDestroy must undo it.
     */
    @Override
    protected void initViews() {

        Bundle bundle = getArguments();
        boolean isTitleShow = bundle != null && bundle.getBoolean("title");

        EventBus.getDefault().register(this);
        viewPager = (ViewPager) findViewSafe(R.id.vp);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every page change is broadcast as an IntValue holding the new position.
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                EventBus.getDefault().post(new IntValue(position));
                // Page 0 shows the edit bar and hides the filter button. Page 1 shows the filter
                // button only when SessionManager.syncEnabled is false, and hides the edit bar.
                if (position == 0) {
                    editBar.setVisibility(View.VISIBLE);
                    screenButton.setVisibility(View.GONE);
                } else {
                    if (SessionManager.syncEnabled) {
                        screenButton.setVisibility(View.GONE);
                    } else {
                        screenButton.setVisibility(View.VISIBLE);
                    }
                    // If edit mode is still on when the user leaves page 0, it is turned off so
                    // the first page is not left editing while off screen.
                    if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE) {
                        exitEditMode();
                    }
                    if (editBar != null) {
                        editBar.setVisibility(View.GONE);
                    }
                }
                NBSActionInstrumentation.onPageSelectedExit();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        RelativeLayout reTitle = (RelativeLayout) findView(R.id.rl_title);
        // Requires SzjcSdk.themeColor to be a parseable colour here, because it is used without a
        // null check.
        reTitle.setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));

        // A limit of 3 is above the 2 pages, so both children stay alive and keep their state
        // while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new QiKanPagerAdapter(getChildFragmentManager()));
        TabLayout tabLayout = (TabLayout) findView(R.id.tab);
        tabLayout.setTabMode(0);
        tabLayout.setSelectedTabIndicatorHeight(CommonUtils.dp2px(3.0F));
        tabLayout.setTabTextColors(Color.parseColor(SzjcSdk.translucentTextColor), Color.parseColor(SzjcSdk.textColor));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(SzjcSdk.accentColor));
        ViewCompat.setElevation(tabLayout, 20.0F);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.TabSelectedListener() {
            @Override
            public void onTabSelected(TabItem tab) {
                // Selecting "my periodicals" while logged out posts a Filler event instead of
                // loading the page.
                if (tab.getPosition() == 0) {
                    if (!SessionManager.getInstance().isLoggedIn()) {
                        EventBus.getDefault().post(new Filler());
                    }
                }


            }

            @Override
            public void onTabUnselected(TabItem tab) {

            }

            @Override
            public void onTabReselected(TabItem tab) {

            }
        });


        editBar = findView(R.id.f_edit);
        editBar.setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
        editButton = (ImageView) findView(R.id.edit);

        // Tints the edit icon with the SDK colour list so it matches the cancel and filter text
        // colours.
        editButton.setImageDrawable(TabletChecker.tintDrawable(editButton.getDrawable(), SzjcSdk.tintColorList));

        cancelButton = (TextView) findView(R.id.btn_cancle);
        cancelButton.setTextColor(SzjcSdk.tintColorList);
        screenButton = (TextView) findView(R.id.btn_screen);
        screenButton.setTextColor(SzjcSdk.tintColorList);
        // Hidden at start because page 0 is the default; onPageSelected shows it once page 1 is
        // selected.
        screenButton.setVisibility(View.GONE);

        // Turns on edit mode in the first page and swaps the edit icon for the cancel button. Taps
        // are ignored until that page exists.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (myBookFragment == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                myBookFragment.setScreenMode(true);
                editButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                exitEditMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Opens the centre page's filter popup, and does nothing before that page exists.
        screenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                if (centerFragment == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                centerFragment.showFilterPop();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        if (!isTitleShow) {
            reTitle.setVisibility(View.GONE);
        }

        // Logged-out users start on the periodical centre, since their own list would need a
        // login.
        if (!SessionManager.getInstance().isLoggedIn()) {
            viewPager.setCurrentItem(1);//初始化时就选中第二个
        }
    }

    /**
     * Does nothing until the first page exists, so button visibility never gets ahead of the
     * child's real mode.
     */
    private void exitEditMode() {
        if (myBookFragment == null) {
            return;
        }
        cancelButton.setVisibility(View.GONE);
        myBookFragment.setScreenMode(false);
        editButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public CustomDialogView createTitleBar() {
        return null;
    }

    @Override
    public TitleView2 createEmptyView() {
        return null;
    }

    @Override
    public IconProgressView createLoadingView() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_book_pep;
    }


    /**
     * Uses the default posting thread mode. Positions above the last page are clamped: with 2
     * pages, pos 5 becomes 1 and pos 0 stays 0.
     */
    @Subscribe
    public void JumpEvent(JumpEvent jumpEvent) {
        viewPager.setCurrentItem(jumpEvent.getPos() > getPageCount() - 1 ? getPageCount() - 1 : jumpEvent.getPos());
    }


    /**
     * Single source of the page count, shared by the adapter and the JumpEvent clamp.
     */
    private int getPageCount() {
        return 2;
    }

    /**
     * Pull-to-refresh is turned off for the container; each child handles its own refresh.
     */
    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    protected void onItemUpdated(Object data, int pageIndex) {

    }

    @Override
    protected void onDataReady() {

    }


    /**
     * Supplies the two child pages and their tab titles, and records each instance it hands out.
     */
    private class QiKanPagerAdapter extends FragmentPagerAdapter {
        public QiKanPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }


        /**
         * Creates each child once and reuses it; getCount is 2, so the null branch is never
         * reached through the adapter.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (myBookFragment == null) {
                    myBookFragment = MyQiKanBookFragment.newInstance();
                }
                return myBookFragment;

            } else if (position == 1) {
                if (centerFragment == null) {
                    centerFragment = CenterQiKanBookFragment.newInstance(true);
                }
                return centerFragment;
            }
            return null;
        }

        /**
         * After recreation, FragmentPagerAdapter can return a fragment already held by the
         * FragmentManager without calling getItem; storing it here keeps the fields pointing at
         * the attached instances.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof MyQiKanBookFragment) {
                myBookFragment = (MyQiKanBookFragment) item;
            } else if (item instanceof CenterQiKanBookFragment) {
                centerFragment = (CenterQiKanBookFragment) item;
            }
            return item;
        }

        /**
         * Tab labels for page 0 ("my periodicals") and page 1 ("periodical centre"); any other
         * position gets an empty label.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "我的期刊";
            }
            if (position == 1) {
                return "期刊中心";
            }
            return "";
        }

    }
}
