/*
 * Hosts a two-page pager: page 0 shows the user's own books (MyBookFragment on tablets,
 * MyBookPhoneFragment otherwise), and page 1 shows a WebFragment when SessionManager.syncEnabled
 * is set and a CenterBookFragment otherwise. initViews registers with EventBus, builds the pager
 * and tabs, styles them for the child or default theme, and wires the edit, cancel and filter
 * buttons; onDestroy unregisters. BookPagerAdapter stores each page fragment it creates or
 * restores in a field, and the buttons, saveAndRefresh and the page-change logic reach the pages
 * only through those fields, skipping any field that is still null. Every page change posts its
 * position as an IntValue and switches between the edit bar and the filter button.
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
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
import com.dorlavio.szjc.sdk.base.view.IconProgressView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.bean.JumpEvent;
import com.dorlavio.szjc.sdk.event.Filler;
import com.dorlavio.szjc.sdk.event.IntValue;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.read.utils.tablayout.TabItem;
import com.dorlavio.szjc.sdk.read.utils.tablayout.TabLayout;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.util.ThemeUtils;
import com.velvalix.frame.utils.log.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@NBSInstrumented
public final class BookFragment extends PepBaseFragment implements View.OnClickListener {
    ViewPager viewPager;
    private View editLayout;
    private ImageView editButton;
    TextView cancelButton;
    TextView screenButton;
    private BookPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Page references filled by BookPagerAdapter, either in getItem or in instantiateItem; each
     * stays null until its page is built, and which ones are used depends on the tablet check and
     * syncEnabled.
     */
    private MyBookFragment myBookFragment;
    private WebFragment webFragment;
    private MyBookPhoneFragment myBookPhoneFragment;
    private CenterBookFragment centerBookFragment;

    /**
     * The "title" argument is read in initViews; false hides the title bar.
     */
    public static BookFragment newInstance(boolean showTitlebar) {

        Bundle args = new Bundle();
        BookFragment fragment = new BookFragment();
        args.putBoolean("title", showTitlebar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only instrumentation runs here; the real click handling is in the listeners set in
     * initViews.
     */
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
    protected void initViews() {
        Bundle bundle = getArguments();
        // Stays false when there are no arguments, which hides the title bar.
        boolean showTitlebar = false;
        if (bundle != null) {
            showTitlebar = bundle.getBoolean("title");
        }
        // Paired with the unregister call in onDestroy; while registered, JumpEvent posts move the
        // pager.
        EventBus.getDefault().register(this);
        viewPager = (ViewPager) findViewSafe(R.id.vp);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                // Other subscribers learn the current page from this IntValue.
                EventBus.getDefault().post(new IntValue(position));
                if (position == 0) {
                    editLayout.setVisibility(View.VISIBLE);
                    screenButton.setVisibility(View.GONE);
                } else {
                    if (SessionManager.syncEnabled) {
                        screenButton.setVisibility(View.GONE);
                    } else {
                        screenButton.setVisibility(View.VISIBLE);
                    }
                    if (cancelButton != null && cancelButton.getVisibility()
                            == View.VISIBLE) {
                        resetEditMode();
                    }
                    if (editLayout != null) {
                        editLayout.setVisibility(View.GONE);
                    }
                }
                NBSActionInstrumentation.onPageSelectedExit();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        RelativeLayout titlebar = (RelativeLayout) findView(R.id.rl_title);
        if (titlebar != null) {
            if (ThemeUtils.isChildTheme()) {
                if (getContext() != null) {
                    titlebar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.titlebar_bg_color));
                }
            } else {
                // SzjcSdk.themeColor is parsed as a color string, so it must be in a format
                // Color.parseColor accepts.
                titlebar.setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
            }
        }
        // With only two pages, a limit of 3 keeps both page fragments alive while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new BookPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findView(R.id.tab);
        if (ThemeUtils.isChildTheme()) {
            // The child theme hides the selection indicator and marks the tabs with custom views
            // and text colors instead.
            tabLayout.setSelectedTabIndicatorHeight(0);
            if (getContext() != null) {
                tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R
                                .color.pep_dark),
                        ContextCompat.getColor(getContext(), R.color
                                .pep_sdk_white));
                tabLayout.setTabMode(1);
                tabLayout.setIndicatorWidthPercent(0.1f);
                // Posted so the code runs after initViews returns, by which time
                // setupWithViewPager further down has created the tabs that need custom views.
                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tabLayout != null && pagerAdapter != null) {
                            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                TabItem tab = tabLayout.getTabAt(i);
                                if (tab != null) {
                                    View tabView = pagerAdapter.createTabView(i);
                                    if (tabView != null) {
                                        tab.setCustomView(tabView);
                                    }
                                }
                            }
                        }
                        // Initial colors treat tab 0 as selected (white) and tab 1 as unselected
                        // (dark), with padding removed so the custom view fills each tab.
                        if (tabLayout.getTabAt(0) != null) {
                            TabLayout.TabView tabStrip = tabLayout.getTabAt(0).getTabView();
                            if (tabStrip != null) {
                                tabStrip.setPadding(0, 0, 0, 0);
                            }
                            View tabView = tabLayout.getTabAt(0).getCustomView();
                            if (tabView != null) {
                                TextView title =
                                        (TextView) tabView.findViewById(R.id.tv1);
                                title.setTextColor(ContextCompat.getColor(getContext(), R
                                        .color.pep_sdk_white));
                                ThemeUtils.applyCustomFont(getContext(), title);
                            }
                        }
                        if (tabLayout.getTabAt(1) != null) {
                            TabItem tab = tabLayout.getTabAt(1);
                            View tabView = tab.getCustomView();
                            TabLayout.TabView tabStrip = tab.getTabView();
                            if (tabStrip != null) {
                                tabStrip.setPadding(0, 0, 0, 0);
                            }
                            if (tabView != null) {
                                TextView title =
                                        (TextView) tabView.findViewById(R.id.tv1);
                                title.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.pep_dark));
                                ThemeUtils.applyCustomFont(getContext(), title);
                            }
                        }
                    }
                });
            }
        } else {
            // The default theme uses a 3dp indicator in the accent color and text colors parsed
            // from the SDK color strings.
            tabLayout.setSelectedTabIndicatorHeight(CommonUtils.dp2px(3.0F));
            tabLayout.setTabTextColors(Color.parseColor(SzjcSdk.translucentTextColor), Color.parseColor(SzjcSdk.textColor));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(SzjcSdk.accentColor));
            ViewCompat.setElevation(tabLayout, 20.0F);
            tabLayout.setTabMode(0);
        }

        // Creates the tabs from the adapter, using getPageTitle for their labels.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.TabSelectedListener() {
            @Override
            public void onTabSelected(TabItem tab) {
                // Choosing the own-books tab while logged out posts a Filler event. For custom tab
                // views the selected title turns white and the unselected one dark, matching the
                // initial colors set in the posted runnable.
                if (tab.getPosition() == 0) {
                    if (!SessionManager.getInstance().isLoggedIn()) {
                        EventBus.getDefault().post(new Filler());
                    }
                }
                if (tab.getCustomView() != null) {
                    TextView title = (TextView) tab.getCustomView().findViewById(R.id.tv1);
                    title.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.pep_sdk_white));
                    ThemeUtils.applyCustomFont(getContext(), title);
                }
            }

            @Override
            public void onTabUnselected(TabItem tab) {
                if (tab.getCustomView() != null) {
                    TextView title = (TextView) tab.getCustomView().findViewById(R.id.tv1);
                    title.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.pep_dark));
                    ThemeUtils.applyCustomFont(getContext(), title);
                }
            }

            @Override
            public void onTabReselected(TabItem tab) {

            }
        });
        editLayout = findView(R.id.f_edit);
        editButton = (ImageView) findView(R.id.edit);
        // The child theme keeps the layout's own edit icon and bar color; the default theme tints
        // the icon and paints the bar in the theme color.
        if (!ThemeUtils.isChildTheme()) {
            editButton.setImageDrawable(TabletChecker.tint(editButton
                    .getDrawable(), SzjcSdk.tintColorList));
            editLayout.setBackgroundColor(Color.parseColor(SzjcSdk
                    .themeColor));
        }
        cancelButton = (TextView) findView(R.id.btn_cancle);
        cancelButton.setTextColor(SzjcSdk.tintColorList);
        screenButton = (TextView) findView(R.id.btn_screen);
        screenButton.setText("筛选");
        if (ThemeUtils.isChildTheme()) {
            // The child theme uses plain white filter text; the default theme uses the SDK tint
            // color list.
            screenButton.setTextColor(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            screenButton.setTextColor(SzjcSdk.tintColorList);
        }
        ThemeUtils.applyCustomFont(getContext(), screenButton);
        // Hidden until page 1 is selected with syncEnabled off.
        screenButton.setVisibility(View.GONE);
        // Uses the own-books fragment that matches the tablet check; if that page is not built yet
        // the tap does nothing, otherwise edit mode turns on and the edit button gives way to the
        // cancel button.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Logger.log("BookFragment", "et.onClick(v)");
                if (TabletChecker.isTablet(SzjcSdk.getContext
                        ())) {
                    if (myBookFragment == null) {
                        // The instrumentation exit call comes before each early return so every
                        // enter call has a matching exit.
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }
                    myBookFragment.setEditMode(true);
                    editButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    if (myBookPhoneFragment == null) {
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }
                    myBookPhoneFragment.setEditMode(true);
                    editButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                resetEditMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Opens the book center's filter popup; it does nothing while that page is not built, for
        // example when syncEnabled puts the web page on page 1.
        screenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Logger.log("BookFragment", "screenonClick(v)");
                if (centerBookFragment == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                centerBookFragment.showFilterPop();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // titlebar is used here without the null check applied above, so both layouts must contain
        // rl_title.
        if (!showTitlebar) {
            titlebar.setVisibility(View.GONE);
        }
        // Logged-out users start on the book center page; the change fires onPageSelected, which
        // sets up the buttons for page 1.
        if (!SessionManager.getInstance().isLoggedIn()) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Reverses the edit button's action on the same fragment: hides cancel, turns off edit mode
     * and shows the edit button again. It does nothing while that fragment is not built.
     */
    private void resetEditMode() {
        if (TabletChecker.isTablet(SzjcSdk.getContext())) {
            if (myBookFragment == null) {
                return;
            }
            cancelButton.setVisibility(View.GONE);
            myBookFragment.setEditMode(false);
            editButton.setVisibility(View.VISIBLE);
        } else {
            if (myBookPhoneFragment == null) {
                return;
            }
            cancelButton.setVisibility(View.GONE);
            myBookPhoneFragment.setEditMode(false);
            editButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void initData() {

    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    protected void onDataReady() {

    }

    @Override
    protected void onItemUpdated(Object data, int position) {

    }

    @Override
    public CustomDialogView createTitleBar() {
        return null;
    }

    @Override
    public IconProgressView createLoadingView() {
        return null;
    }

    @Override
    public TitleView2 createEmptyView() {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getLayoutId() {
        if (ThemeUtils.isChildTheme()) {
            return R.layout.frag_book_pep_child;
        }
        return R.layout.frag_book_pep;
    }

    /**
     * Only the upper bound is clamped: a position of 5 becomes getPageCount() - 1 = 1, while 0 and
     * 1 pass through unchanged.
     */
    @Subscribe
    public void JumpEvent(JumpEvent event) {
        viewPager.setCurrentItem(event.getPos() > getPageCount() - 1 ? getPageCount() - 1 : event.getPos());

    }

    public void saveAndRefresh() {
        // A BookFragment whose pages are not built yet loads its lists when they are built.
        if (TabletChecker.isTablet(SzjcSdk.getContext())) {
            if (myBookFragment != null) myBookFragment.loadData();
        } else {
            if (myBookPhoneFragment != null) myBookPhoneFragment.loadData();
        }
        // The book center reload runs only when it is the page 1 fragment, that is, when
        // syncEnabled is off.
        if (!SessionManager.syncEnabled && centerBookFragment != null) {
            centerBookFragment.reloadWithFilter();
        }
    }

    /**
     * Refreshes both pages first, then shows page 0 when mode is true and page 1 when it is false.
     */
    public void setEditMode(boolean mode) {
        saveAndRefresh();
        if (!mode) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * A fixed two pages, used both as the adapter count and as the bound in JumpEvent.
     */
    private int getPageCount() {
        return 2;
    }


    private class BookPagerAdapter extends FragmentPagerAdapter {

        public BookPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public Fragment getItem(int position) {
            // getItem creates new pages. FragmentPagerAdapter skips getItem when the
            // FragmentManager already holds that page; instantiateItem records those pages.
            if (position == 0) {
                if (TabletChecker.isTablet(SzjcSdk.getContext())) {
                    if (myBookFragment == null) {
                        myBookFragment = MyBookFragment.newInstance();
                    }
                    return myBookFragment;
                } else {
                    if (myBookPhoneFragment == null) {
                        myBookPhoneFragment = MyBookPhoneFragment.newInstance();
                    }
                    return myBookPhoneFragment;
                }
            } else if (position == 1) {
                if (SessionManager.syncEnabled) {
                    if (webFragment == null) {
                        webFragment = WebFragment.newInstance("", "");
                    }
                    return webFragment;
                } else {
                    if (centerBookFragment == null) {
                        centerBookFragment = CenterBookFragment.newInstance(true);
                    }
                    return centerBookFragment;
                }
            }
            // Not reached, because getCount limits positions to 0 and 1.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment the FragmentManager already holds (after a restore)
            // or the one from getItem, so the fields always point to the attached pages.
            Object item = super.instantiateItem(container, position);
            if (item instanceof MyBookPhoneFragment) {
                myBookPhoneFragment = (MyBookPhoneFragment) item;
            } else if (item instanceof MyBookFragment) {
                myBookFragment = (MyBookFragment) item;
            } else if (item instanceof WebFragment) {
                webFragment = (WebFragment) item;
            } else if (item instanceof CenterBookFragment) {
                centerBookFragment = (CenterBookFragment) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                // These titles become the tab labels through setupWithViewPager.
                return getString(R.string.mybook);
            } else if (position == 1) {
                return getString(R.string.bookcenter);
            }
            return "";
        }

        /**
         * Used only by the child theme. It returns the left or right tab layout for positions 0
         * and 1, and null when the fragment has no context or the position is out of range; the
         * caller skips null views.
         */
        public View createTabView(int position) {
            if (getContext() != null) {
                View tabItem = null;
                if (position == 0) {
                    tabItem = LayoutInflater.from(getContext()).inflate(R.layout.tab_item_child_left, null);
                } else if (position == 1) {
                    tabItem = LayoutInflater.from(getContext()).inflate(R.layout.tab_item_child_right, null);
                }
                return tabItem;
            }
            return null;
        }
    }

}
