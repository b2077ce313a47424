/*
 * Runs the app's main screen: a three-page pager (select WiFi, use WiFi, WiFi map), a side drawer,
 * a lazily inflated menu and a web-login panel that slides in from the right. onCreate sets up
 * singletons, services, views and broadcast receivers in a fixed order, then hands its launch
 * intent to onNewIntent so a captive-portal sign-in opens the web login. WiFi and authentication
 * results arrive through public methods such as handleStatusCode and onConnectFailed and become
 * calls on one shared MainPresenter. currentTab and the web-login flags are the main shared state,
 * and onDestroy undoes the setup.
 */
package com.soldetra.soldetra.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.CaptivePortal;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.soldetra.release.R;
import com.soldetra.u9service.U9RemoteService;
import com.soldetra.u9service.U9Service;
import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.ui.common.AppPrefs;
import com.soldetra.soldetra.ui.common.ClickGuard;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.DialogUtils;
import com.soldetra.soldetra.ui.common.DisplayUtils;
import com.soldetra.soldetra.ui.common.PermissionUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.wifishare.ApWifiMessage;
import com.soldetra.soldetra.ui.wifishare.CampusWifiMessage;
import com.soldetra.soldetra.ui.wifishare.GuestWifiMessage;
import com.soldetra.soldetra.ui.wifishare.WifiMessage;
import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.support.MyGeneralIntegerCallBack;
import com.soldetra.soldetra.ui.account.ActivityLogin;
import com.soldetra.soldetra.ui.wifiinfo.MainInfoFragment;
import com.soldetra.soldetra.ui.me.MeFragment;
import com.soldetra.soldetra.ui.qrcode.CaptureActivity;
import com.soldetra.soldetra.ui.selectwifi.SelectWifiFragment;
import com.soldetra.soldetra.ui.usewifi.ActivityNetworkManage;
import com.soldetra.soldetra.ui.usewifi.PageShareAp;
import com.soldetra.soldetra.ui.usewifi.UseWifiFragment;
import com.soldetra.soldetra.ui.usewifi.details.PkuDetailsFragment;
import com.soldetra.soldetra.ui.usewifi.details.PkuDetailsPresenterImpl;
import com.soldetra.soldetra.ui.usewifi.guestwifi.GuestWifiController;
import com.soldetra.soldetra.ui.usewifi.cache.LoginDialog;
import com.soldetra.soldetra.ui.usewifi.selfap.ActivitySelfAp;
import com.soldetra.soldetra.ui.usewifi.selfap.SelfApManager;
import com.soldetra.soldetra.ui.usewifi.wifimap.WifiMapFragment;
import com.soldetra.soldetra.ui.weblogin.WebLoginFragment;
import com.soldetra.soldetra.ui.widget.FixedViewPager;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.SplashManager;
import com.soldetra.soldetra.util.UsageStatistic;
import com.soldetra.soldetra.util.VersionManager;
import com.soldetra.soldetra.webauth.PkuAuthLauncher;
import com.soldetra.soldetra.webauth.U9WebAuthReceiver;
import com.soldetra.soldetra.webauth.WifiPortalConfig;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.webauth.engine.U9AuthForPku;
import com.soldetra.soldetra.wifi.PublicWifiApi;
import com.soldetra.soldetra.wifi.SoldeTraUpdateReceiver;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiNetwork;
import com.soldetra.soldetra.wifi.WifiStatistic;

import java.util.ArrayList;

/**
 * Relies on the base activity for findById, setOnClick, the loaded and initialized flags,
 * soldeTraManager and the progress-dialog helpers, none of which are declared here. The loaded
 * flag is false while this screen is resumed and true after onPause, and several toasts and
 * dialogs below appear only while it is false.
 */
public class  MainActivity extends MyBaseFragmentActivity {

    public static boolean showAnimations = true;

    public static boolean ignoreWifiLocation = false;

    // 是否已显示过新版本红点
    public static boolean newVersionAlerted = false;

    // 系统传入的CaptivePortal
    public CaptivePortal captivePortal;

    // 主页抽屉布局
    private DrawerLayout drawerLayout;

    // 新版本红点
    private View redSpotView;

    // 菜单
    private ViewStub menuStub;
    /**
     * menuContainer and menuLayout stay null until inflateMenu runs on the first menu-button
     * click, so every other use of menuContainer checks it for null first.
     */
    private ViewGroup menuContainer;
    private ViewGroup menuLayout;

    // 标题
    private TextView titleView;

    // 绑定的WiFi控制Toggle按钮
    public ToggleButton wifiToggle;

    // bottom菜单
    private ViewGroup tabBar;
    /**
     * PageChangeListener recolours these tab icons and labels; on the map page neither tab is
     * highlighted.
     */
    private ImageView selectWifiTabIcon;
    private TextView selectWifiTabText;
    private ImageView useWifiTabIcon;
    private TextView useWifiTabText;

    // Coordinator容器
    private ViewStub coordinatorStub;
    /**
     * Null until inflateCoordinator runs. getContainerId and the snackbar in onConnectFailed
     * inflate it on demand, so callers never need to do it themselves.
     */
    private ViewGroup coordinatorContainer;

    // 显示从底部弹出的Fragment
    private FrameLayout fragmentContainer;

    // 中间的Fragment
    private SelectWifiFragment selectWifiFragment;
    private UseWifiFragment useWifiFragment;

    // 选择Wifi和使用WiFi fragment的容器
    private FixedViewPager viewPager;

    // 中间Fragment列表
    private ArrayList<BaseMainFragment> fragments;

    // WiFi简要信息Fragment
    private MainInfoFragment mainInfoFragment;

    // Web登录容器
    private FrameLayout webLoginContainer;
    /**
     * Zero means not measured yet. getDrawerWidth keeps re-reading the drawer width while this is
     * zero or less and caches the first positive value.
     */
    private int cachedDrawerWidth = 0;
    // Web登录Fragment
    private WebLoginFragment webLoginFragment;
    // Web登录打开动画
    private ObjectAnimator webLoginShowAnimator;
    // Web登录隐藏动画
    private ObjectAnimator webLoginHideAnimator;
    // Web登录动画中，动画标志位
    private boolean webLoginAnimating = false;

    // 主页抽屉
    private MeFragment meFragment;

    // 当前Tab索引
    public int currentTab = 0;

    // 维持Web登录和一个单独的WebView
    private MainPresenter presenter;

    // 游客wifi详情对话框
    private PkuDetailsFragment guestWifiDialog;
    // 游客wifi详情对话框监听
    private PkuDetailsPresenterImpl guestWifiDialogListener;

    // 地图wifi
    private WifiMapFragment wifiMapFragment;

    // Web登录是否已经显示
    private boolean webLoginShown = false;

    // 游客wifi详情对话框是否显示
    private boolean authDialogShowing = false;

    // 是否抑制登录框显示
    private boolean suppressAuthDialog = false;

    /**
     * Starts the screen with a plain explicit intent and no extra flags.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Set in onResume. onPause records the time elapsed since then under anchor 100; for example,
     * a resume at 1,000 ms and a pause at 6,000 ms records 5,000.
     */
    public long resumeTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Drops the support library's saved fragment state so the system does not recreate the old
        // fragments. initViews then adds fresh ones, and restored copies would otherwise sit
        // beside them.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        // initialized is set by finishForRestart. A new instance created while it is true still
        // calls super.onCreate, which the framework requires, and then finishes at once without
        // building anything.
        if (initialized) {
            super.onCreate(savedInstanceState);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_page_main_release);

            // A failed cast is caught so startup continues. In that case myApplication is left as
            // it was, and onDestroy checks it for null.
            try {
                myApplication = (MyApplication) getApplication();
                myApplication.setMainActivity(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AnchorStatistic.getInstance().load(getApplicationContext());

            UserManager manager = UserManager.getInstance(getApplicationContext());
            // A temporary account is moved to state 3 before the delayed login attempt below reads
            // it.
            if (manager.isTemporary()) {
                manager.setState(3);
            }

            // Runs off the UI thread, so the 3-second sleep does not block startup. A registered
            // and authorized user is logged in, a registered but unauthorized user is left alone,
            // and an unregistered user gets a guest account. The splash info is fetched in every
            // case.
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    AppUtils.sleep(3000L);
                    UserManager manager = UserManager.getInstance(MainActivity.this);
                    if (manager.isRegistered()) {
                        if (manager.isAuthorized()) {
                            manager.login(UserManager.createEmptyCallback());
                        }
                    } else {
                        manager.requestGuest(UserManager.createEmptyCallback());
                    }

                    SplashManager.fetchSplashInfo();
                }
            });

            UsageStatistic.load();

            // Assigned before the service, view and receiver setup below. connectWifiWithPassword
            // reads this field directly rather than through getSoldeTraManager.
            soldeTraManager = WifiHelper.getInstance(this);

            initVersionManager();

            startRemoteService();

            // The views must exist before onNewIntent runs, because showWebLogin reads
            // webLoginContainer and drawerLayout.
            initViews();

            registerReceivers();

            startCoreService();

            WifiNotifier.getInstance(this).setMainTarget();

            // Forwards the launch intent, so a captive-portal sign-in that starts the activity is
            // handled the same way as one delivered to an already running instance.
            onNewIntent(getIntent());
        }
    }

    private void initVersionManager() {
        VersionManager.init(this);
    }

    /**
     * Clears loaded so status toasts and the update dialog can show again. Location, auto-join and
     * toggle state are restored here, and onPause reverses them.
     */
    @Override
    public void onResume() {
        resumeTime = System.currentTimeMillis();
        super.onResume();
        loaded = false;

        checkLocationPermission();

        // 已有新版本时显示红点，否则检查更新
        if (newVersionAlerted) {
            showRedSpot();
        } else {
            // Only the first new-version notice goes through onNewVersion. After that, each resume
            // just redraws the red spot and does not check for updates again.
            VersionManager.getInstance().checkUpdateIfDue(this);
        }

        getPresenter().refresh();

        // Paired with stopLocation in onPause, so map location updates run only while the map page
        // is visible and the screen is resumed.
        if (currentTab == 2) {
            wifiMapFragment.startLocation();
        }

        if (currentTab == 0) {
            // Auto-join stays on only while the select-WiFi page is showing in the foreground.
            // onPause and PageChangeListener turn it off otherwise.
            getSoldeTraManager().getConnectionLog().setNetworkAutoJoin(true);
        }

        // 修正主开关状态
        if (wifiToggle.isEnabled()) {
            // Skipped while toggleWifi has disabled the button for a pending change, so an
            // operation still in progress is not overwritten by an intermediate radio state.
            wifiToggle.setChecked(getSoldeTraManager().isWifiEnabled());
        }

        if (getSoldeTraManager().isConnected()) {
            getSoldeTraManager().checkConnection();
        }
    }

    /**
     * Sets loaded so later status handling skips toasts, then flushes WiFi statistics and records
     * the resumed time before pausing map location and auto-join.
     */
    @Override
    public void onPause() {
        super.onPause();
        loaded = true;

        WifiStatistic.getInstance().flushStatistics();
        AnchorStatistic.getInstance().record(100, System.currentTimeMillis() - resumeTime);

        if (currentTab == 2) {
            wifiMapFragment.stopLocation();
        }

        if (currentTab == 0) {
            getSoldeTraManager().getConnectionLog().setNetworkAutoJoin(false);
        }
    }

    /**
     * Acts only on captive-portal sign-in intents on API 23 or later; every other action returns
     * straight away. The portal object is kept in captivePortal, and the web login opens only when
     * both the portal and the current SSID are present. Exceptions are printed and swallowed, so a
     * malformed intent cannot crash startup.
     */
    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        try {

            String action = intent.getAction();

            if (AppUtils.getSdkVersion() < Build.VERSION_CODES.M
                    || !ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN.equals(action)) {
                return;
            }

            captivePortal = intent.getParcelableExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL);

            String ssid = getSoldeTraManager().getCurrentSsid();

            if (captivePortal != null && ssid != null) {
                // Marks the screen as loaded-false before authentication starts, so
                // handleStatusCode shows its connection toasts for this attempt.
                loaded = false;
                showWebLogin();
                boolean argsAreDefault = true;
                getWebAuthEngine().authIfNeeded(this, argsAreDefault, ssid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        UsageStatistic.save(0);
    }

    /**
     * Creates the presenter lazily on first use. initViews passes this same instance to every
     * fragment, so all pages and the web login share one presenter.
     */
    public MainPresenter getPresenter() {
        if (presenter == null) {
            presenter = new MainPresenter(this);
        }
        return presenter;
    }

    /**
     * Does nothing when WiFi is not connected. AuthManager.webLoginShowing is set even when the
     * guard below returns early, for example while the panel is already showing.
     */
    public void showWebLogin() {

        if (!getSoldeTraManager().isConnected()) {
            return;
        }


        AuthManager.webLoginShowing = true;

        // webLoginShown stops a second show from starting a second slide-in animation.
        if (webLoginContainer == null || webLoginShown) {
            return;
        } else {
            webLoginShown = true;
        }

        // 如果动画还没有做完就交互，则取消动画
        if (webLoginAnimating && webLoginHideAnimator != null && webLoginHideAnimator.isRunning()) {
            webLoginHideAnimator.cancel();
        }

        webLoginAnimating = true;
        // 打开Webview动画
        webLoginShowAnimator = ObjectAnimator.ofFloat(webLoginContainer, "translationX", getDrawerWidth(), 0);
        webLoginShowAnimator.setDuration(300);
        webLoginShowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        webLoginShowAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                webLoginAnimating = false;
            }
        });
        webLoginShowAnimator.start();
    }

    /**
     * 用于隐藏Web登录框
     */
    public void hideWebLogin() {

        // Mirror of showWebLogin: it slides the panel back out by one drawer width. Then, if still
        // connected, it clears AuthManager's pending and showing flags and either reports
        // presenter status 160 when the engine says it is online or forces a fresh checkAndAuth.
        if (webLoginContainer == null || !webLoginShown) {
            return;
        } else {
            webLoginShown = false;
        }

        // 如果动画还没有做完就交互，则取消动画
        if (webLoginAnimating && webLoginShowAnimator != null && webLoginShowAnimator.isRunning()) {
            webLoginShowAnimator.cancel();
        }

        // 关闭Webview动画
        webLoginAnimating = true;
        webLoginHideAnimator = ObjectAnimator.ofFloat(
                webLoginContainer, "translationX", 0, getDrawerWidth());
        webLoginHideAnimator.setDuration(300);
        webLoginHideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        webLoginHideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                webLoginAnimating = false;
            }
        });
        webLoginHideAnimator.start();

        if (getSoldeTraManager().isConnected()) {
            AuthManager.webLoginPending = false;
            AuthManager.webLoginShowing = false;
            if (getWebAuthEngine().isOnline()) {
                getPresenter().notifyNetworkStatus(160);
            } else {
                boolean force = true;
                getWebAuthEngine().checkAndAuth(this, force);
            }
        }
    }

    /**
     * Before the first layout the drawer reports width 0, so the cache stays at 0 and the next
     * call measures again. Once a width such as 1080 is read, it is reused without being measured
     * again.
     */
    private int getDrawerWidth() {
        if (cachedDrawerWidth <= 0) {
            cachedDrawerWidth = drawerLayout.getWidth();
        }
        return cachedDrawerWidth;
    }

    public boolean isWebLoginShown() {
        return webLoginShown;
    }

    /**
     * 关闭主页抽屉菜单
     */
    public void onMenuItemClicked() {
        // Called when a drawer item is chosen; the drawer is closed only if it is actually open on
        // the start edge.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            }
        }
    }

    /**
     * LOCKED_CLOSED keeps the drawer shut and ignores edge swipes until unlockDrawer is called.
     */
    public void lockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Must run after setContentView, since it looks up every view and commits the main-info,
     * web-login and drawer fragments into their containers.
     */
    private void initViews() {

        drawerLayout = findById(R.id.group_root);
        // Any touch on the root hides an open menu. The listener returns false, so the touch still
        // reaches the drawer as usual.
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (menuContainer != null && menuContainer.isShown()) {
                    menuContainer.setVisibility(View.GONE);
                }
                return false;
            }
        });

        ImageView ivBottom = findById(R.id.iv_bg_bottom);
        // The bottom image is sized to 83/120 of the screen width, multiplying before dividing; a
        // 1080-pixel-wide screen gives 1080 * 83 / 120 = 747 pixels.
        ivBottom.getLayoutParams().height = DisplayUtils.getScreenSize(this).x * 83 / 120;
        ivBottom.requestLayout();

        titleView = (TextView) findViewById(R.id.tv_title);

        setOnClick(R.id.ib_me, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        redSpotView = findById(R.id.v_red_spot);

        wifiToggle = (ToggleButton) findViewById(R.id.tb_wifi);
        // A ToggleButton has already flipped its checked state when the click listener runs, so
        // isChecked is the state the user asked for.
        wifiToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleWifi(wifiToggle.isChecked());
                AnchorStatistic.getInstance().record(300, 0L);
            }
        });

        menuStub = findById(R.id.stub_menu);
        // The menu layout is inflated on the first click, and later clicks toggle its visibility.
        // When the last upload was not OK, the two test groups are hidden before the menu opens,
        // and a status refresh is requested on every click.
        setOnClick(R.id.ib_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnchorStatistic.getInstance().record(301, 0L);
                if (menuContainer == null) {
                    inflateMenu();
                }
                if (menuContainer.isShown()) {
                    menuContainer.setVisibility(View.GONE);
                } else {
                    if (!PublicWifiApi.lastUploadOk) {
                        findById(R.id.group_test_2).setVisibility(View.GONE);
                        findById(R.id.group_test_3).setVisibility(View.GONE);
                    }
                    menuContainer.setVisibility(View.VISIBLE);
                    menuContainer.requestFocus();
                }

                if (!PublicWifiApi.lastUploadOk) {
                    PublicWifiApi api = new PublicWifiApi();
                    api.refreshUploadStatus(MainActivity.this);
                }
            }
        });

        tabBar = findById(R.id.group_tab_bar);

        selectWifiTabIcon = (ImageView) findViewById(R.id.iv_tab_select_wifi);
        selectWifiTabText = (TextView) findViewById(R.id.tv_tab_select_wifi);
        setOnClick(R.id.tab_select_wifi, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });

        useWifiTabIcon = findById(R.id.iv_tab_use_wifi);
        useWifiTabText = findById(R.id.tv_tab_use_wifi);
        setOnClick(R.id.tab_use_wifi, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        // The map tab button is hidden, but the map fragment is still added as the third page, so
        // it can only be reached through code or a swipe.
        findById(R.id.tab_wifi_map).setVisibility(View.GONE);
        // 初始化fragment
        fragments = new ArrayList<>();
        selectWifiFragment = SelectWifiFragment.newInstance(getPresenter());
        fragments.add(selectWifiFragment);
        useWifiFragment = UseWifiFragment.create(getPresenter());
        fragments.add(useWifiFragment);
        wifiMapFragment = new WifiMapFragment();
        fragments.add(wifiMapFragment);

        // 初始化MainInfo
        FrameLayout mainInfoContainer = findById(R.id.fragment_main_info);
        mainInfoFragment = MainInfoFragment.create(getPresenter());

        // Each fragment gets its own transaction. commit is asynchronous, so these fragments are
        // attached on a later pass of the main loop and not before initViews returns.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(mainInfoContainer.getId(), mainInfoFragment);
        transaction.commit();

        webLoginContainer = findById(R.id.fragment_web_login);
        // Parks the web-login panel one screen width to the right so it stays hidden until
        // showWebLogin slides it in.
        webLoginContainer.setTranslationX(DisplayUtils.getScreenSize(this).x);

        webLoginFragment = WebLoginFragment.newInstance(getPresenter());

        FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
        transaction2.add(webLoginContainer.getId(), webLoginFragment);
        transaction2.commit();

        meFragment = MeFragment.newInstance();
        FrameLayout meContainer = findById(R.id.fragment_me);
        FragmentTransaction transaction3 = getSupportFragmentManager().beginTransaction();
        transaction3.add(meContainer.getId(), meFragment);
        transaction3.commit();

        viewPager = (FixedViewPager) findViewById(R.id.viewPager);
        // With three pages and a limit of 3, no page is ever destroyed while swiping, so the map
        // and list fragments keep their state.
        viewPager.setOffscreenPageLimit(3);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());

        fragmentContainer = findById(R.id.fragment_container);

        // Kept as a stub; inflateCoordinator turns it into the container only when a snackbar or
        // detail dialog needs it.
        coordinatorStub = findById(R.id.stub_coordinator);
    }

    /**
     * A ViewStub can only be inflated once, so the reference is nulled afterwards. Callers guard
     * on coordinatorContainer being null rather than calling this twice.
     */
    private void inflateCoordinator() {
        coordinatorStub.inflate();
        coordinatorContainer = findById(R.id.container);
        coordinatorStub = null;
    }

    /**
     * Returns the coordinator container's id, inflating it first if needed, for fragments that
     * callers add to it.
     */
    public int getContainerId() {
        if (coordinatorContainer == null) {
            inflateCoordinator();
        }
        return coordinatorContainer.getId();
    }

    public View getFragmentContainer() {
        return fragmentContainer;
    }

    /**
     * One-time inflation of the menu: after it, menuStub is null and menuContainer is set. The
     * menu button calls this only when menuContainer is still null.
     */
    private void inflateMenu() {
        menuStub.inflate();
        menuStub = null;
        // setOnClick returns the view it was bound to, which becomes menuContainer. Tapping the
        // dimmed background around the menu hides it.
        menuContainer = setOnClick(R.id.group_menu_container, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuContainer.setVisibility(View.GONE);
            }
        });

        menuLayout = (ViewGroup) findViewById(R.id.group_menu);

        setOnClick(R.id.group_scan, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission, hasCameraPermission asks for it under request 101,
                // and onRequestPermissionsResult starts the scanner once it is granted. The menu
                // is hidden on both paths.
                if (hasCameraPermission()) {
                    startScanner(null);
                }
                menuContainer.setVisibility(View.GONE);
            }
        });

        setOnClick(R.id.group_hot_ap, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startSelfAp either opens the self-AP screen or asks for write-settings
                // permission, which is resumed through request 103 in onActivityResult.
                startSelfAp();
                menuContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Held so releaseResources can unregister exactly the instances registered in
     * registerReceivers.
     */
    SoldeTraUpdateReceiver wifiUpdateReceiver;
    U9WebAuthReceiver webAuthReceiver;
    U9ScreenBroadcast screenReceiver;

    /**
     * Two receivers listen on the app's own action strings for WiFi updates and web-auth results,
     * and a third is told about this activity so it can react when the screen turns on.
     */
    private void registerReceivers() {
        wifiUpdateReceiver = new SoldeTraUpdateReceiver(this);
        webAuthReceiver = new U9WebAuthReceiver(this);
        // WiFi状态配置响应
        registerReceiver(wifiUpdateReceiver, new IntentFilter("U9WB_WIFI_UPDATE"));
        // Web认证状态响应
        registerReceiver(webAuthReceiver, new IntentFilter("U9WAB_WEB_AUTH"));
        screenReceiver = new U9ScreenBroadcast();
        screenReceiver.setActivity(this);
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * Android throws when asked to unregister a receiver that is not registered. The throw is
     * caught, so one failure does not stop the remaining receivers or the engine release.
     */
    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once from onDestroy. It unregisters all three receivers and then releases the
     * web-auth engine.
     */
    private void releaseResources() {
        unregisterReceiverSafely(wifiUpdateReceiver);
        unregisterReceiverSafely(webAuthReceiver);
        unregisterReceiverSafely(screenReceiver);
        getWebAuthEngine().release();
    }

    private AuthManager webAuthEngine;

    /**
     * Calls AuthManager.obtain on every use with the presenter's WebView and stores the result, so
     * the field only ever holds the latest engine. The method is synchronized so callbacks
     * arriving on other threads do not obtain it at the same time.
     */
    public synchronized AuthManager getWebAuthEngine() {
        webAuthEngine = AuthManager.obtain(this, getPresenter().getWebView());
        return webAuthEngine;
    }

    /**
     * Started unconditionally on every first creation and stopped from onDestroy only when
     * finishing for a restart.
     */
    private void startCoreService() {
        Intent intent = new Intent(this, U9Service.class);
        startService(intent);
    }

    private void stopCoreService() {
        Intent intent = new Intent(this, U9Service.class);
        stopService(intent);
    }

    /**
     * Builds the notification extras on a new thread and then starts the remote service with them.
     * There are three cases: WiFi connected (ticker names the SSID, title comes from the WiFi
     * store), WiFi on but not connected, and WiFi off. A null SSID is replaced before it is
     * formatted or looked up.
     */
    private void startRemoteService() {
        final Intent serviceIntent = new Intent(this, U9RemoteService.class);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getSoldeTraManager().isWifiEnabled()) {
                    if (getSoldeTraManager().isConnected()) {
                        String ssid = getSoldeTraManager().getCurrentSsid();
                        ssid = ssid == null ? "" : ssid;
                        String title = getSoldeTraManager().getWifiStore().getTitle(ssid);
                        serviceIntent.putExtra("ticker", MainActivity.this.getString(R.string.label_notify_wifi_connected, ssid));
                        serviceIntent.putExtra("title", title);
                        serviceIntent.putExtra("content", "");
                    } else {
                        serviceIntent.putExtra("ticker", "");
                        serviceIntent.putExtra("title", MainActivity.this.getString(R.string.label_notify_wifi_no_connection));
                        serviceIntent.putExtra("content", "");
                    }
                } else {
                    serviceIntent.putExtra("ticker", "");
                    serviceIntent.putExtra("title", MainActivity.this.getString(R.string.label_notify_wifi_closed));
                    serviceIntent.putExtra("content", "");
                }

                startService(serviceIntent);
            }
        }).start();
    }

    private void stopRemoteService() {
        stopService(new Intent(this, U9RemoteService.class));
    }

    /**
     * Always refreshes status and counts the failure for this SSID. A dialog appears only when the
     * use-WiFi page (index 1) is showing and the SSID is non-empty; otherwise a toast is shown,
     * naming the SSID when there is one.
     */
    public void onConnectFailed(@NonNull final String ssid, final int wifiType) {

        refreshStatus();

        getSoldeTraManager().getConnectionLog().countFailure(ssid);

        if (viewPager.getCurrentItem() == 1 && ssid.length() > 0) {

            final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
            builder.setMessage(getString(R.string.label_connect_wifi_failed, ssid));
            builder.setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            // wifiType 1 offers to forget the network; any other type offers a retry, which
            // removes the network and connects again.
            switch (wifiType) {
                case 1:
                    builder.setOkButton(R.string.btn_connect_wifi_forget_wifi, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If deletion fails, a snackbar is shown in the coordinator container,
                            // which is inflated first if needed. Its text depends on whether the
                            // device is on API 23 or later, and its action opens the system WiFi
                            // picker.
                            if (!getSoldeTraManager().deleteWifi(ssid)) {
                                Snackbar snackbar;
                                if (coordinatorContainer == null) {
                                    inflateCoordinator();
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    snackbar = Snackbar.make(coordinatorContainer,
                                            R.string.toast_delete_wifi_failed_sdk23, Snackbar.LENGTH_LONG);
                                } else {
                                    snackbar = Snackbar.make(coordinatorContainer,
                                            R.string.toast_delete_wifi_failed_other, Snackbar.LENGTH_LONG);
                                }
                                snackbar.setAction(R.string.btn_delete_wifi_goto_settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                                        MainActivity.this.startActivity(i);
                                    }
                                });
                                snackbar.show();
                            } else {
                                ToastUtils.getInstance().showToastRes(R.string.toast_delete_wifi_successful);
                            }
                            builder.dismiss();
                        }
                    });
                    break;
                default:
                    builder.setOkButton(R.string.btn_connect_wifi_retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stored entry is removed before connecting again, so the retry
                            // does not reuse the saved configuration that just failed.
                            getSoldeTraManager().removeWifi(ssid);
                            getSoldeTraManager().connectAndRecord(MainActivity.this, ssid, null, "", 0, 4);
                            builder.dismiss();
                        }
                    });
                    break;
            }
            builder.getDialog();
        } else {
            if (ssid.length() > 0) {
                ToastUtils.getInstance().showToast(getString(R.string.toast_connect_wifi_failed_with_ssid, ssid));
            } else {
                ToastUtils.getInstance().showToastRes(R.string.toast_connect_wifi_failed);
            }
        }
    }

    public void showWifiMapGuide() {
    }

    /**
     * 显示推荐WiFi引导
     */
    public void showRecommendWifiGuide() {
        // Shown only on the select-WiFi page. After its first inflation the ViewStub is gone from
        // the view tree, so findById returns null and the guide cannot be inflated twice in the
        // same activity.
        if (currentTab == 0) {

            ViewStub stub = findById(R.id.vs_guide_recommend_wifi);
            if (stub != null) {
                stub.inflate();

                final ViewGroup guideGroup = findById(R.id.group_guide_recommend_wifi);
                setOnClick(R.id.btn_known_recommend_wifi, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        guideGroup.setVisibility(View.GONE);
                        AppPrefs.getInstance().setRecommendWifiIntroRead(true);
                    }
                });
            }
        }
    }

    /**
     * 显示网络管理引导
     */
    public void showNetworkManageGuide() {
        // Use-WiFi page only, and inflated at most once like the other guides. Dismissing it saves
        // the read flag and then lets the presenter navigate by the current status.
        if (currentTab == 1) {
            ViewStub stub = findById(R.id.vs_guide_network_manage);
            if (stub != null) {
                stub.inflate();

                final ViewGroup guideGroup = findById(R.id.group_guide_network_manage);
                setOnClick(R.id.btn_known_network_manage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        guideGroup.setVisibility(View.GONE);
                        AppPrefs.getInstance().setNetworkManageIntroRead(true);
                        getPresenter().navigateByStatus();
                    }
                });
            }
        }
    }

    /**
     * 显示WiFi收藏引导
     */
    public void showFavoriteWifiGuide() {
        // Dismissing this guide chains straight into the guest-WiFi guide. That guide appears only
        // if the use-WiFi page is still current and its own stub has not been used yet.
        if (currentTab == 1) {
            ViewStub stub = findById(R.id.vs_guide_favorite_wifi);
            if (stub != null) {
                stub.inflate();

                final ViewGroup guideGroup = findById(R.id.group_guide_favorite_wifi);
                setOnClick(R.id.btn_known_favorite_wifi, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        guideGroup.setVisibility(View.GONE);
                        AppPrefs.getInstance().setFavoriteWifiIntroRead(true);
                        showGuestWifiGuide();// WiFi收藏引导之后，显示游客WiFi引导
                    }
                });
            }
        }
    }

    /**
     * 显示Web登录引导
     */
    public void showWebLoginGuide() {
        // Use-WiFi page only; dismissing it stores the web-login intro as read.
        if (currentTab == 1) {
            ViewStub stub = findById(R.id.vs_guide_web_login);
            if (stub != null) {
                stub.inflate();

                final ViewGroup guideGroup = findById(R.id.group_guide_web_login);
                setOnClick(R.id.btn_known_web_login, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        guideGroup.setVisibility(View.GONE);
                        AppPrefs.getInstance().setWebLoginIntroRead(true);
                    }
                });
            }
        }
    }

    /**
     * 显示游客WiFi引导
     */
    public void showGuestWifiGuide() {
        // Reached directly or after the favourite guide. Dismissing it stores the guest-WiFi intro
        // as read.
        if (currentTab == 1) {
            ViewStub stub = findById(R.id.vs_guide_guest_wifi);
            if (stub != null) {
                stub.inflate();

                final ViewGroup guideGroup = findById(R.id.group_guide_guest_wifi);
                setOnClick(R.id.btn_known_guest_wifi, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        guideGroup.setVisibility(View.GONE);
                        AppPrefs.getInstance().setGuestWifiIntroRead(true);
                    }
                });
            }
        }
    }

    /**
     * Maps engine status codes to presenter codes: 4 → 110, 0 → 160, 200 or 201 → 150, 202 → 161,
     * 3 → 140, 300 → 141 and 100 → 120. Any other code stays -1 and is still passed on, for
     * example 500 → -1. The presenter's current WiFi is reset before the new status is reported.
     */
    public void mapStatusToCode(int statusCode) {
        int state = -1;
        if (statusCode == 4) {
            state = 110;
        } else if (statusCode == 0) {
            state = 160;
        } else if (statusCode == 200 || statusCode == 201) {
            state = 150;
        } else if (statusCode == 202) {
            state = 161;
        } else if (statusCode == 3) {
            state = 140;
        } else if (statusCode == 300) {
            state = 141;
        } else if (statusCode == 100) {
            state = 120;
        }
        getPresenter().resetCurrentWifi();
        getPresenter().notifyNetworkStatus(state);
    }

    /**
     * 处理认证状态，未处理的状态返回false
     */
    public boolean handleStatusCode(int status) {
        // Returns false only in the default branch, after cancelling the progress dialog and
        // dismissing the login dialog. Every listed code counts as handled, even code 161, which
        // does nothing.
        boolean handled = true;
        switch (status) {
            case 110:
                getPresenter().notifyConnectFailed();
                dismissProgressDialog();
                // The timeout toast shows only while the screen is resumed. The status refresh is
                // posted through runOnUiThread on both paths.
                if (!loaded) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_use_wifi_connect_time_out);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshStatus();
                    }
                });
                break;
            case 120:
                // Codes 120 and 121 are handled the same way: progress dismissed, fee status
                // refreshed and login dialog closed.
                dismissProgressDialog();
                getPresenter().notifyPkuFeeStatus();
                LoginDialog.getInstance(this).dismiss();
                break;
            case 121:
                dismissProgressDialog();
                getPresenter().notifyPkuFeeStatus();
                LoginDialog.getInstance(this).dismiss();
                break;
            case 131:
                cancelProgressDialog();
                LoginDialog.getInstance(this).showVerifyError();
                break;
            case 132:
                // The login dialog opens for code 132 only when the auth engine allows it for this
                // activity.
                if (getWebAuthEngine().canShowLoginDialog(this)) {
                    LoginDialog.getInstance(this).show();
                }
                break;
            case 133:
                cancelProgressDialog();
                LoginDialog.getInstance(this).showOverdueError();
                break;
            case 134:
                cancelProgressDialog();
                ToastUtils.getInstance().showToastRes(R.string.toast_pku_not_in_plu);
                break;
            case 135:
                dismissProgressDialog();
                getPresenter().notifyPortalStatus();
                LoginDialog.getInstance(this).dismiss();
                break;
            case 136:
                cancelProgressDialog();
                LoginDialog.getInstance(this).showNoFeeError();
                break;
            case 137:
                cancelProgressDialog();
                LoginDialog.getInstance(this).showTooManyTimesError();
                break;
            case 150:
                cancelProgressDialog();
                LoginDialog.getInstance(this).dismiss();
                ToastUtils.getInstance().showToastRes(R.string.label_connect_wifi_status_internet_exception);
                break;
            case 160:
                // Code 160 is passed on to the presenter as 161 and is not reported as 160.
                getPresenter().notifyNetworkStatus(161);
                break;
            case 161:
                break;
            case 170:
                getPresenter().notifyLoadWebError();
                break;
            case 180:
                // Code 180 resets PageShareAp's default share type to -1.
                PageShareAp.defaultShareType = -1;
                break;
            case 190:
                getPresenter().stopGuestSharing();
                break;
            default:
                cancelProgressDialog();
                LoginDialog.getInstance(this).dismiss();
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * 处理认证请求结果
     *
     * @param result
     */
    public void onAuthResult(U9AuthForPku[] result) {
        // The progress dialog is always cancelled first. A null result is treated as a timeout,
        // and any non-null array, even an empty one, is handed to the login dialog's connection
        // list.
        cancelProgressDialog();
        if (result == null) {
            ToastUtils.getInstance().showToastRes(R.string.toast_common_time_out);
        } else {
            LoginDialog dialog = LoginDialog.getInstance(this);
            dialog.showFullConnections(result);
        }
    }

    /**
     * 显示游客wifi详情对话框
     */
    public void showGuestWifiDialog(String ssid, String name, String detail) {
        // Sets authDialogShowing so the back key calls cancelAuth. The details fragment and its
        // presenter are created fresh on each call and shown in the coordinator container, which
        // getContainerId inflates if needed.
        authDialogShowing = true;
        guestWifiDialog = PkuDetailsFragment.newInstance(this);
        guestWifiDialogListener = new PkuDetailsPresenterImpl(this, guestWifiDialog);
        guestWifiDialog.setPresenter(guestWifiDialogListener);
        guestWifiDialog.showDetails(getSupportFragmentManager(), getContainerId(), ssid, name, detail);
    }

    /**
     * 关闭游客wifi详情对话框，并重新检测网络
     */
    public void cancelAuth() {
        // Removes the details fragment if it is still attached, then runs authentication again
        // asynchronously. The callback switches to the UI thread and maps 0 → 160, 200 → 150, 3 →
        // 140 and anything else → 150. Code 201 therefore also ends as 150, the same as in
        // mapStatusToCode.
        authDialogShowing = false;

        if (guestWifiDialog != null && !guestWifiDialog.isDetached()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(guestWifiDialog);
            transaction.commit();
        }

        getWebAuthEngine().authAsync(this, new MyGeneralIntegerCallBack() {
            @Override
            public void callBack(final int statusCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (statusCode) {
                            case 0:
                                getPresenter().notifyNetworkStatus(160);
                                break;
                            case 200:
                                getPresenter().notifyNetworkStatus(150);
                                break;
                            case 3:
                                getPresenter().notifyNetworkStatus(140);
                                break;
                            default:
                                getPresenter().notifyNetworkStatus(150);
                                break;
                        }
                    }
                });
            }
        });
    }

    public void openWifiDetail() {
        // Opens network management under request 120. Its result is read in onActivityResult to
        // switch the web-login type or the favourite state.
        ActivityNetworkManage.start(this, false, 120);
    }

    public void enterConnectingState() {
        // Reports presenter status 140, the same code onActivityResult sets before starting a
        // login.
        getPresenter().notifyNetworkStatus(140);
    }

    public void refreshStatus() {
        getPresenter().refresh();
    }

    public boolean saveWifi(String ssid, String remark, int level) {
        // Nothing is stored here: the values go into a new WifiNetwork record that is passed to
        // the presenter as the network being connected. The method returns true in every case.
        WifiNetwork record = new WifiNetwork();
        record.setSsid(ssid);
        record.setRemark(remark);
        record.setLevel(level);
        getPresenter().notifyConnectingWifi(record);
        return true;
    }

    public void refreshWifiList() {
        getPresenter().refresh();
    }

    public WebView getWebView() {
        // Returns the WebView held by the presenter; getWebAuthEngine uses the same WebView.
        return getPresenter().getWebView();
    }

    public void stopAuth() {
        getPresenter().notifyPkuFreeStatus();
    }

    public void resetWifiState() {
        getPresenter().notifyDisconnected();
    }

    public void setStatusText(String message) {
        getPresenter().refreshCurrentWifi();
    }

    public void refreshWifiMap() {
        // Null check only, since initViews creates the map fragment together with the others.
        if (null != wifiMapFragment) {
            wifiMapFragment.refreshWifiMap();
        }
    }

    public void onNewVersion() {
        // The flag is set even while paused, so the next onResume shows the red spot instead of
        // checking again. The dialog and spot appear right away only while resumed. Failures are
        // printed and also sent through LogUploader.
        newVersionAlerted = true;
        if (!loaded) {
            try {
                DialogUtils.showUpdateDialog(this);
                showRedSpot();
            } catch (Exception e) {
                e.printStackTrace();
                LogUploader.logException(this, TAG, "alertNewVersion", e);
            }
        }
    }

    private void showRedSpot() {
        // The spot is shown both on the toolbar view and, through updateRedSpot, inside the drawer
        // fragment.
        redSpotView.setVisibility(View.VISIBLE);
        meFragment.updateRedSpot();
    }

    private void handleQrResult(String result) {
        // Three kinds of scan result. First, text that starts with the fixed local host prefix and
        // has the "index.html?a=" marker after position 0, followed by more text, is a wireless
        // disk: the 13-character marker ends at index+13, the remainder is decoded and the prefix
        // up to that point becomes the URL. Second, an http or https link ending exactly in
        // "index.html?u9disk" is a disk page; with the marker at 23, end is 23+17=40 and must
        // equal the length. Anything else goes straight to the URL dialog.
        boolean supported = true;
        boolean isWirelessDisk;
        boolean isDiskPage;
        int end;
        int index = result.indexOf("index.html?a=");
        if (index > 0 && result.startsWith("http://192.168.43.1")) {
            end = index + "index.html?a=".length();
            isWirelessDisk = end < result.length();
            isDiskPage = false;
        } else {
            end = result.indexOf("index.html?u9disk");
            if (end > 0 && (result.startsWith("http://") || result.startsWith("https://"))) {
                end = end + "index.html?u9disk".length();
                isDiskPage = end == result.length();
                isWirelessDisk = false;
            } else {
                isDiskPage = false;
                isWirelessDisk = false;
            }
        }
        if (isWirelessDisk) {
            // 链接参数加密，解密后得到SSID与密码类型
            String[] params = AesCipher.decryptHex(result.substring(end), "filefile").split("&");
            try {
                showWirelessDiskDialog(params[0].split("=")[1], params[1].split("=")[1], result.substring(0, end));
            } catch (Exception e) {
                supported = false;
            }
        } else if (isDiskPage) {
            String url = result.substring(0, end);
            if (!TextUtils.isEmpty(url)) {
                showUrlDialog(url);
            } else {
                supported = false;
            }
        } else {
            showUrlDialog(result);
        }
        if (!supported) {
            ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_not_support);
        }
    }

    private void showWirelessDiskDialog(final String ssid, final String passwordAndType, final String url) {

        // The message depends only on whether the SSID matches the app's quick-share self-AP SSID
        // resource; connecting is the same in both cases.
        boolean isApkShareWifi = TextUtils.equals(ssid, getString(R.string.label_quick_share_apk_self_ap_ssid));

        final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(MainActivity.this);
        builder.setMessage(isApkShareWifi ? "直接接收示例WiFi安装包" : "无线优盘")
                .setOkButton(R.string.btn_wireless_disk_connect, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectWirelessDisk(ssid, passwordAndType, url);
                        builder.dismiss();
                    }
                }).setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        }).setCancelable(true);
        builder.getDialog();
    }

    private void connectWirelessDisk(final String ssid, final String type, final String url) {
        // Despite the names, the branch goes by isWifiStateEnabled: when it is true, WiFi is made
        // sure to be on first and then connected without a disconnect. When it is false,
        // connectWifiWithPassword is called at once with turnOnWifi true, which disconnects the
        // current network first. A failed enable shows the scan-denied dialog.
        if (getSoldeTraManager().isWifiStateEnabled()) {
            showProgressMessage(R.string.label_connect_wifi_status_connecting);
            getSoldeTraManager().ensureWifiEnabled(new MyGeneralBooleanCallBack() {
                @Override
                public void callBack(final boolean success) {
                    if (success) {
                        connectWifiWithPassword(ssid, type, url, false);
                    } else {
                        DialogUtils.showWifiScanDenied(MainActivity.this);
                    }
                }
            });
        } else {
            connectWifiWithPassword(ssid, type, url, true);
        }
    }

    private void showUrlDialog(final String url) {
        // Opens the text with ACTION_VIEW. When no app can handle it, startActivity throws and a
        // not-supported toast is shown; the dialog is dismissed on every path.
        final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
        builder.setMessage(url).setOkButton(R.string.btn_general_url_connect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_not_support);
                    e.printStackTrace();
                }
                builder.dismiss();
            }
        }).setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        }).setCancelable(true);
        builder.getDialog();
    }

    /**
     * @param ssid
     * @param type
     * @param url
     */
    private void connectWifiWithPassword(final String ssid, final String type, final String url, boolean turnOnWifi) {
        // Security is 2 unless the type is the literal text "null", which gives 0. When the phone
        // is already on the target SSID, the URL dialog opens at once. Otherwise the connect
        // listener closes the progress dialog and shows the URL on the UI thread whatever status
        // comes back.
        int security = 2;
        if ("null".equals(type)) {
            security = 0;
        }

        if (ssid.equals(soldeTraManager.getCurrentSsid())) {
            dismissProgressDialog();
            showUrlDialog(url);
        } else {
            if (turnOnWifi) {
                getSoldeTraManager().disconnectCurrent();
            }
            getSoldeTraManager().connectAndRecordWithListener(MainActivity.this, ssid, null, type, security, 4, new WifiHelper.ConnectStatusListener() {
                @Override
                public void onConnectStatus(U9LocalWifi wifi, int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showUrlDialog(url);
                        }
                    });
                }
            });
        }
    }

    /**
     * Back is taken by the first open layer in this order: web login, full-screen map, guest-WiFi
     * details, drawer, then menu. With nothing open, the task moves to the background instead of
     * finishing, so this instance and its services stay alive.
     */
    @Override
    public void onBackPressed() {
        try {
            // WebLogin显示时，前置
            if (isWebLoginShown()) {
                hideWebLogin();
                return;
            }
            // 地图Fragment是否愿意处理Back消息
            if (wifiMapFragment != null && wifiMapFragment.isFullScreenVisible()) {
                wifiMapFragment.closeFullScreenMap();
                return;
            }
            // 游客wifi详情对话框
            if (authDialogShowing) {
                cancelAuth();
                return;
            }
            // 抽屉打开
            if (drawerLayout.isDrawerVisible(Gravity.LEFT)) {
                drawerLayout.closeDrawers();
                return;
            }
            // 菜单显示
            if (menuContainer != null && menuContainer.isShown()) {
                menuContainer.setVisibility(View.GONE);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        moveTaskToBack(true);
    }

    /**
     * Set just before a campus QR connection so showAuthDialog stays silent during it, and cleared
     * again only if that connection throws.
     */
    public void setSuppressAuthDialog(boolean suppressAuthDialog) {
        this.suppressAuthDialog = suppressAuthDialog;
    }

    public boolean isSuppressAuthDialog() {
        return suppressAuthDialog;
    }

    /**
     * Request codes used here: 1 scanner, 103 write settings, 105 and 106 avatar changes, 120
     * network management. Unknown codes go to the base class. The whole switch sits in a try
     * block, so a null data intent or bundle is printed and ignored.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case 1:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = data.getExtras();
                        String useData = bundle.getString("result");
                        if (useData == null) {
                            ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_not_support);
                            return;
                        }
                        // Results starting with "{" are parsed as a WifiMessage. Codes 1, 2 and 3
                        // go to the campus, guest and self-AP connect flows, each recording its
                        // own anchor, and any other code goes back to handleQrResult with the raw
                        // text.
                        if (useData.startsWith("{")) {// JSON
                            WifiMessage message = WifiMessage.parse(useData);
                            switch (message.getCode()) {
                                case 1:
                                    AnchorStatistic.getInstance().record(502, 0L);
                                    try {
                                        setSuppressAuthDialog(true);
                                        CampusWifiMessage message2 = new CampusWifiMessage(message);
                                        GuestWifiController.connectPku(this, getWebAuthEngine(), message2);
                                    } catch (Exception e) {
                                        ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_not_support);
                                        setSuppressAuthDialog(false);
                                    }
                                    break;
                                case 2:
                                    AnchorStatistic.getInstance().record(501, 0L);
                                    try {
                                        GuestWifiController.connectWithQrCode(this, new GuestWifiMessage(message));
                                    } catch (Exception e) {
                                        ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_not_support);
                                    }
                                    break;
                                case 3:
                                    AnchorStatistic.getInstance().record(503, 0L);
                                    try {
                                        SelfApManager.connectFromQr(this, new ApWifiMessage(message));
                                    } catch (Exception e) {
                                        ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_not_support);
                                    }
                                    break;
                                default:
                                    handleQrResult(useData);
                            }
                        } else {// 字符串
                            handleQrResult(useData);
                        }
                    }
                    break;
                case 103:
                    // The permission is checked again rather than trusting resultCode. On API 23
                    // or later with write permission, the self AP starts; on older devices or
                    // without permission, a toast explains why.
                    if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
                        startSelfAp();
                        break;
                    }
                    ToastUtils.getInstance().showToastRes(R.string.toast_permission_error_no_permission_to_open_self_ap);
                    break;
                case 105:
                    if (resultCode == RESULT_OK) {
                        meFragment.reloadAvatar();
                    }
                    break;
                case 106:
                    if (resultCode == RESULT_OK) {
                        meFragment.reloadAvatar();
                    }
                    break;
                case 108:
                    break;
                case 120:
                    // Acts only when still connected and data is present. Type one reports 140,
                    // starts the login and authenticates by type 0; other types load the returned
                    // URL in the engine and slide in the web login. A favourite change is applied
                    // separately and can come along with either.
                    if (getSoldeTraManager().isConnected() && data != null) {

                        if (ActivityNetworkManage.isSetWebLoginType(data)) {
                            if (ActivityNetworkManage.isTypeOne(data)) {
                                getPresenter().notifyNetworkStatus(140);
                                PkuAuthLauncher.startPkuLogin(this);
                                getWebAuthEngine().authByType(this, 0);
                            } else {
                                getPresenter().notifyNetworkStatus(140);
                                String url = ActivityNetworkManage.getUrl(data);
                                getWebAuthEngine().loadUrl(this, url);
                                showWebLogin();
                            }
                        }

                        if (ActivityNetworkManage.isChangeFavorite(data)) {
                            boolean isFavorite = ActivityNetworkManage.isFavorite(data);
                            getPresenter().setFavorite(isFavorite);
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting initialized makes onDestroy stop the services and shut down the native and WiFi
     * singletons, and makes any instance created while it stays true finish inside onCreate.
     */
    public void finishForRestart() {
        initialized = true;
        finish();
    }

    public void openLogin() {
        // Request 106 comes back to onActivityResult, which reloads the drawer avatar on
        // RESULT_OK.
        ActivityLogin.startForResult(this, 106);
    }

    @Override
    public void onDestroy() {
        // Cleanup runs in this order: save statistics, recycle the login dialog, detach from the
        // application, unregister receivers and close the password store. The full service and
        // native shutdown happens only after finishForRestart; otherwise the notifier is only
        // retargeted. super.onDestroy is called last.
        AnchorStatistic.getInstance().save(getApplicationContext());

        LoginDialog.recycle();

        try {
            if (myApplication != null) {
                myApplication.setMainActivity(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (initialized) {
            stopCoreService();
            stopRemoteService();
        }

        releaseResources();

        getSoldeTraManager().getPasswordStore().exit();

        try {
            // 释放通知
            if (initialized) {
                WifiNotifier.getInstance(this).cancelNotification();
                WifiNotifier.getInstance(this).cancelAllNotifications();
                try {
                    AuthManager.shutdown();
                    getNativeMethod().toDestroy();
                    WifiHelper.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                WifiNotifier.getInstance(this).resetTargetAndNotify();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    public void toggleWifi(final boolean turnOn) {
        // 防止过快点击WiFi开关
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }

        if (turnOn == getSoldeTraManager().isWifiEnabled()) {
            wifiToggle.setChecked(turnOn);
            return;
        }

        // Runs on the UI thread and always closes the progress dialog and re-enables the toggle.
        // On success the toggle follows the real radio state: if WiFi is on, a scan starts; if it
        // is off, scan results and lists are cleared, the state is reset and guest listening and
        // self-AP networking stop. On failure the toggle is flipped back.
        final MyGeneralBooleanCallBack callback = new MyGeneralBooleanCallBack() {
            @Override
            public void callBack(final boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        wifiToggle.setEnabled(true);
                        if (success) {
                            wifiToggle.setChecked(getSoldeTraManager().isWifiEnabled());
                            if (getSoldeTraManager().isWifiEnabled()) {
                                getSoldeTraManager().startScan();
                                getPresenter().notifyWifiOpened();
                            } else {
                                getSoldeTraManager().clearScanResults();
                                getSoldeTraManager().clearWifiList();
                                getPresenter().notifyWifiClosed();

                                resetWifiState();

                                // 游客
                                GuestWifiController.getInstance().stopListening();

                                // 自助AP
                                SelfApManager.getInstance().stopNetworking();

                            }
                            refreshStatus();
                        } else {
                            DialogUtils.showWifiScanDenied(MainActivity.this);
                            wifiToggle.setChecked(!wifiToggle.isChecked());
                        }
                    }
                });
            }
        };
        // While the hotspot is on, a confirmation dialog comes first. Its OK button runs the
        // enable path, and cancelling flips the toggle back. Without a hotspot, the requested
        // direction picks enable or disable directly.
        if (getSoldeTraManager().isWifiApEnabled()) {
            final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(MainActivity.this);
            builder.setTitle(R.string.btn_wifi_control_open).setMessage(R.string.label_wifi_control_need_close_ap)
                    .setOkButton(R.string.btn_common_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProgressMessage(R.string.toast_wifi_control_opening);
                            wifiToggle.setEnabled(false);
                            getSoldeTraManager().ensureWifiEnabled(callback);
                            builder.dismiss();
                        }
                    }).setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifiToggle.setChecked(!wifiToggle.isChecked());
                    builder.dismiss();
                }
            });
            builder.getDialog();
        } else {
            if (turnOn) {
                showProgressMessage(R.string.toast_wifi_control_opening);
                wifiToggle.setEnabled(false);
                getSoldeTraManager().ensureWifiEnabled(callback);
            } else {
                showProgressMessage(R.string.toast_wifi_control_closing);
                wifiToggle.setEnabled(false);
                getSoldeTraManager().ensureWifiDisabled(callback);
            }
        }
    }

    /**
     * currentTab is also set here because ViewPager does not call onPageSelected when the item is
     * already current. tabId must be 0 to 2, or fragments.get throws.
     */
    public void selectTab(int tabId) {
        viewPager.setCurrentItem(tabId);
        currentTab = tabId;

        fragments.get(tabId).onActivityReady();
    }

    public void startSelfAp() {
        // Without write-settings permission, a dialog sends the user to settings under request
        // 103, and onActivityResult starts the self AP on return.
        if (PermissionUtils.canWriteSettings(MainActivity.this)) {
            ActivitySelfAp.start(this);
        } else {
            DialogUtils.showWriteSettingsDialog(MainActivity.this, 103);
        }
    }

    /**
     * Always true below API 23. On newer devices, when permission is missing, it may show a
     * rationale toast, requests the camera under code 101 and returns false, so the caller waits
     * for onRequestPermissionsResult.
     */
    private boolean hasCameraPermission() {
        boolean hasCameraPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!hasCameraPermission) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_permission_need_camera);
                }
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
            }
        }
        return hasCameraPermission;
    }

    /**
     * CLEAR_TOP reuses any scanner already on the stack. The message extra may be null, and the
     * result comes back under request 1.
     */
    public void startScanner(String msg) {
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("Message", msg);

        startActivityForResult(intent, 1);
    }

    public void showAuthDialog(int type, ArrayList<U9InputParam> inputParams) {
        // The login dialog appears only when not suppressed, connected and the current SSID is
        // recognised by WifiPortalConfig. Type 1 selects the charge-range mode, and every other
        // type the normal mode.
        if (!isSuppressAuthDialog()) {
            if (getSoldeTraManager().isConnected() && WifiPortalConfig.isPkuWifi(getApplicationContext(), getSoldeTraManager().getCurrentSsid())) {
                LoginDialog dialog = LoginDialog.getInstance(this, inputParams);
                if (type == 1) {
                    dialog.showChargeRangeMode();
                } else {
                    dialog.showNormalMode();
                }
                dialog.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanner(null);
                } else {
                    ToastUtils.getInstance().showToastRes(R.string.toast_permission_error_no_permission_to_scan);
                }
                break;
            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkLocationPermission() {
        // Runs on every resume, so on API 23 and later the location prompt appears again each time
        // until permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final PermissionChecker checker = PermissionChecker.getInstance(this);
            if (!checker.hasLocationPermission()) {
                final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
                builder.setMessage(R.string.label_permission_request_location)
                        .setOkButton(R.string.btn_permission_access, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checker.requestLocationPermission();
                                builder.dismiss();
                            }
                        }).setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });
                builder.getDialog();
            }
        }
    }

    /**
     * Keeps the title, tab colours, currentTab, auto-join and presenter progress in step with the
     * pager, whether the page changed by swipe or through selectTab.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            currentTab = position;
            switch (currentTab) {
                case 0:
                    titleView.setText(R.string.title_main_select_wifi);
                    selectWifiTabIcon.setImageResource(R.drawable.icon_tab_select_wifi_selected);
                    selectWifiTabText.setTextColor(ResourceUtils.getColor(MainActivity.this, R.color.color_primary));
                    useWifiTabIcon.setImageResource(R.drawable.icon_tab_use_wifi_unselected);
                    useWifiTabText.setTextColor(ResourceUtils.getColor(MainActivity.this, R.color.text_main_dark));
                    break;
                case 1:
                    titleView.setText(R.string.title_main_use_wifi);
                    selectWifiTabIcon.setImageResource(R.drawable.icon_tab_select_wifi_unselected);
                    selectWifiTabText.setTextColor(ResourceUtils.getColor(MainActivity.this, R.color.text_main_dark));
                    useWifiTabIcon.setImageResource(R.drawable.icon_tab_use_wifi_selected);
                    useWifiTabText.setTextColor(ResourceUtils.getColor(MainActivity.this, R.color.color_primary));
                    break;
                case 2:
                    titleView.setText(R.string.title_main_wifi_map);
                    selectWifiTabIcon.setImageResource(R.drawable.icon_tab_select_wifi_unselected);
                    selectWifiTabText.setTextColor(ResourceUtils.getColor(MainActivity.this, R.color.text_main_dark));
                    useWifiTabIcon.setImageResource(R.drawable.icon_tab_use_wifi_unselected);
                    useWifiTabText.setTextColor(ResourceUtils.getColor(MainActivity.this, R.color.text_main_dark));
                    break;
                default:
                    break;
            }
            if (position == 0) {
                getSoldeTraManager().getConnectionLog().setNetworkAutoJoin(true);
            } else {
                getSoldeTraManager().getConnectionLog().setNetworkAutoJoin(false);
            }
            if (position == 1) {
                getPresenter().navigateByStatus();
            }
            if (position == 2) {
                wifiMapFragment.startLocation();
                getPresenter().showWifiMapGuide();
            }
        }

        /**
         * Any scroll hides the menu. Progress is the page offset times 100, truncated, and is
         * reported only while scrolling between pages 1 and 2 or resting on page 2.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (menuContainer != null && menuContainer.isShown()) {
                menuContainer.setVisibility(View.GONE);
            }
            // For example, position 1 with offset 0.374 gives 37. Position 2 with offset 0 means
            // the pager rests on the map, so it is raised to 100.
            int progress = (int) (100.0F * positionOffset);
            if (progress == 0 && position == 2) {
                progress = 100;
            }
            if (position == 2) {
                getPresenter().notifyProgress(progress, 100);
            } else if (position == 1) {
                getPresenter().notifyProgress(progress, 100);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops, progress snaps to 100 on the map page and to 0 on any other
            // page, clearing partial values left by the drag.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (currentTab == 2) {
                    getPresenter().notifyProgress(100, 100);
                } else {
                    getPresenter().notifyProgress(0, 100);
                }
            }
        }
    }

    /**
     * Serves the fragments built in initViews instead of creating them, so getItem must return the
     * same instances the activity keeps references to.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
