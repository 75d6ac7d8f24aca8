/*
 * Runs the VIP purchase tab: an account card, a pager of VIP and SVIP products, a privilege grid
 * and a buy button that starts payment. A pull-to-refresh fires two independent results, member
 * status through LoginStateCallback and the product list through ProductListCallback, and each
 * writes a result state into fields of the fragment. finishRefreshIfReady stops the spinner and
 * shows one toast only once both states are set. Fetched products go through ProductManager and a
 * Google price lookup, are re-read into productDetails and pushed to the pager adapter.
 * BuyButtonClickListener checks login, network and phone binding, then hands the chosen product to
 * PaymentFlow, which picks a PayProcessor per channel.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.MemberRightDetail;
import cn.valnetia.gamemaster.constants.AccelerateStatistics;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.OrderDetailHolder;
import cn.valnetia.gamemaster.data.ProductManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.LoadingDialog;
import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.dialog.PrivilegeView;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.pay.PayProcessor;
import cn.valnetia.gamemaster.pay.VipPayHelper;
import cn.valnetia.gamemaster.pay.google.GooglePay;
import cn.valnetia.gamemaster.pay.model.AppClientParas;
import cn.valnetia.gamemaster.pay.model.ProductDetail;
import cn.valnetia.gamemaster.pay.model.Products;
import cn.valnetia.gamemaster.popup.MemberRightsProvider;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.config.AppSetup;
import cn.valnetia.gamemaster.ui.adapter.VipPrivilegeAdapter;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.ui.store.ActivityHistoryOrders;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;
import cn.valnetia.gamemaster.ui.view.PagerTab;
import cn.valnetia.gamemaster.ui.view.UserInfoViewNew;
import cn.valnetia.gamemaster.ui.view.Web;

import com.dalvolin.common.Logger;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.text.ByteFormatter;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * VIP Fragment (TAB)
 */
@SuppressWarnings("WeakerAccess")
public class FragmentVip extends Fragment {

    public static void startVipActivity(Context context) {
        UiUtils.startActivity(context, ActivityVip.class);
    }

    /**
     * Reports the tab as available unconditionally.
     */
    public static boolean isEnabled() {
        return true;
    }

    private View rootView;

    /**
     * Mirrors the flag last passed to updatePrivilegeMode (true for the VIP rights list), so the
     * detail popup shows the same list as the grid.
     */
    private boolean mobileMode;

    private PagerTab pagerTab;
    private TextView productCardHead;

    /**
     * Static, so it is shared by every instance of this fragment and outlives any one of them;
     * PageChangeListener sets it from the pager position (0 is VIP, anything else SVIP), and the
     * buy flow, VipTabListener and setupPageListener read it.
     */
    private static AppClientParas.UserType currentUserType = AppClientParas.UserType.VIP;
    private ImageView pagerTabBackground;
    private View pagerTabBottom;
    private Drawable vipTabBackground;
    private Drawable svipTabBackground;

    // 下拉PtrFrame
    private PtrDalvolinFrameLayout refreshLayout;

    private TextView privilegeModeText;

    private VipPrivilegeAdapter privilegeAdapter;

    private ViewPager productViewPager;

    private View noProductWarning;

    // 产品列表pageView
    private ProductPagerAdapter productAdapter;

    private View huaweiAutoBuyView;

    private UserInfoViewNew userInfoView;

    private PrivilegeView privilegeView;

    /**
     * False until the first refresh begins; the first refresh marks the member-status half as done
     * without asking, and every later refresh posts a real status update through startLoginFlow.
     */
    private boolean hasRefreshed;

    /**
     * Set on the first refresh that runs with the Google pay feature on, so consumePurchases is
     * started at most once per fragment instance.
     */
    private boolean googlePayConsumed;

    // 华为自动续订是否勾选
    private boolean huaweiAutoBuyChecked;

    /**
     * Replaced wholesale by loadProducts with whatever list ProductManager returns;
     * refreshProductView only pushes it to the adapter when it is non-null and non-empty.
     */
    private List<ProductDetail> productDetails = new ArrayList<>(3);

    /**
     * Refresh result codes: -1 pending, 0 success, 1 and 2 failures. The vip slot is written by
     * LoginStateCallback and the svip slot by ProductListCallback, which uses 1 with code 400 for
     * no network and 2 with code 500 for any other failure.
     */
    private int vipResultState = -1;
    private int svipResultState = -1;
    /**
     * Formatted into the server error message by getErrorMessage; reset to 0 together with the
     * states after each finished refresh.
     */
    private int vipErrorCode;
    private int svipErrorCode;

    // 购买、登录等流程，正在进行的PayProcessor
    @Nullable
    private PayProcessor currentPayTask = null;

    /**
     * Only attached to PagerTab when SVIP is enabled; keeps the tab background, card header,
     * privilege grid and currentUserType in step with page 0 (VIP) or page 1 (SVIP).
     */
    private class PageChangeListener implements  ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (pagerTab != null) {
                // The select type separates a tap from a swipe; an initial selection is not
                // reported. It is cleared to null after each change, and a null type counts as a
                // slide on the next change.
                if (pagerTab.getTabSelectType() == PagerTab.TabSelectType.CLICK_SELECT && getContext() != null) {
                    StatReporter.reportEventWithLabel(getContext(), StatReporter.StatEvent.PAGE_VIPCENTER_SWITCHTAB, "click");
                } else if (pagerTab.getTabSelectType() != PagerTab.TabSelectType.INIT_SELECT && getContext() != null) {
                    StatReporter.reportEventWithLabel(getContext(), StatReporter.StatEvent.PAGE_VIPCENTER_SWITCHTAB, "slid");
                }
                pagerTab.setTabSelectType(null);
            }

            if (position == 0) {
                pagerTabBackground.setImageDrawable(vipTabBackground);
                productCardHead.setText(getString(R.string.product_card_head_vip));
                updatePrivilegeMode(true);
            } else {
                pagerTabBackground.setImageDrawable(svipTabBackground);
                productCardHead.setText(getString(R.string.product_card_head_svip));
                updatePrivilegeMode(false);
            }

            currentUserType = position == 0 ? AppClientParas.UserType.VIP : AppClientParas.UserType.SVIP;
            // The flag depends on both the current product and the auto-buy check box; the buy row
            // is requested only under feature one, on page 0, with flag 10 or 1.
            int productFlag = ProductPagerAdapter.getProductFlag(productAdapter.getCurrentProduct(), huaweiAutoBuyChecked);
            setBuyButtonVisible(UiUtils.isFeatureOneOn()
                    && position == 0
                    && (productFlag == 10 || productFlag == 1));
            // When the selected page has no products the pager is hidden and the no-product
            // warning shown instead.
            setProductVisible(productAdapter.getCurrentProductCount() > 0);

            // Pages can differ in height, so the pager is resized to the newly selected page.
            adjustPagerHeight();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    // 关闭PTR刷新
    void finishRefreshIfReady() {
        // Each of the two refresh callbacks calls this, and the first one to arrive returns here
        // without effect. Example: products succeed first (svip 0, vip -1), nothing happens; when
        // LoginStateCallback sets vip to 0 the success toast shows, the spinner stops and both
        // states go back to -1 for the next pull.
        if (vipResultState != -1 && svipResultState != -1) {
            showRefreshToast();
            refreshLayout.refreshComplete();
            resetResultStates();
        }
    }

    private void showRefreshToast() {
        // No toast while the tab is not visible to the user, though the spinner still stops in the
        // caller.
        if (!getUserVisibleHint()) {
            return;
        }

        // Checks run in order and show at most one toast: both succeeded, both network failures,
        // then a vip code-2 failure before an svip one. A mixed result such as vip 0 and svip 1
        // matches no branch and shows nothing.
        if (vipResultState == 0 && svipResultState == 0) {  // 刷新成功
            UiUtils.showToastRes(R.string.toast_text_refresh_succeed);
        } else if (vipResultState == 1 && svipResultState == 1
                && !TextUtils.isEmpty(getErrorMessage(true, 0))) {    // 刷新失败：网络异常
            UiUtils.showToast(getErrorMessage(true, 0));
        } else if (vipResultState == 2 && !TextUtils.isEmpty(getErrorMessage(false, vipErrorCode))) {      // 某一个失败
            UiUtils.showToast(getErrorMessage(false, vipErrorCode));
        } else if (svipResultState == 2 && !TextUtils.isEmpty(getErrorMessage(false, svipErrorCode))) {  // 某一个失败
            UiUtils.showToast(getErrorMessage(false, svipErrorCode));
        }
    }

    private void resetResultStates() {
        vipResultState = -1;
        svipResultState = -1;
        vipErrorCode = 0;
        svipErrorCode = 0;
    }

    /**
     * Registered while the tab is visible; an account change restarts the refresh and rebinds the
     * user card from the given profile, where null shows the logged-out card.
     */
    @NonNull
    private final AccountManager.AccountListener loginListener = new AccountManager.AccountListener() {

        @Override
        public void onUserChanged(@Nullable UserProfile user) {
            startRefresh();
            onUserInfoLoaded(user);
        }
    };

    /**
     * A member status change restarts the refresh and re-reads the session from AccountManager
     * rather than using the passed status.
     */
    @NonNull
    private final UserIdentifier.StatusListener memberListener = new UserIdentifier.StatusListener() {

        @Override
        public void onStatusChanged(@NonNull UserIdentifier.VipStatus status) {
            startRefresh();
            loadUserInfo();
        }
    };

    /**
     * Exposed so callers outside the fragment can register or remove the same listener instance
     * that setUserVisibleHint and onDestroy use.
     */
    @NonNull
    public AccountManager.AccountListener getLoginListener() {
        return loginListener;
    }

    @NonNull
    public UserIdentifier.StatusListener getMemberListener() {
        return memberListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_vip, container, false);
        // initViews must run first: startRefresh and loadProducts' consumers use refreshLayout,
        // productAdapter and the other views it assigns.
        initViews();
        startRefresh();
        vipTabBackground = getResources().getDrawable(R.mipmap.vip_tab_bg);
        svipTabBackground = getResources().getDrawable(R.mipmap.svip_tab_bg);

        // Fills productDetails from ProductManager's current list; onStart later pushes it to the
        // adapter through refreshProductView.
        loadProducts();

        // The helper only receives a weak reference, so it does not keep this fragment reachable.
        FragmentUserCenter.showPayPrompt(new WeakReference<>(this));
        FragmentUserCenter.refreshPayState();
        return rootView;
    }

    /**
     * Under the Google pay feature only the partner product list is used; otherwise every product
     * detail ProductManager holds.
     */
    private void loadProducts() {
        if (GooglePay.isFeatureTwoOn()) {
            productDetails = ProductManager.getInstance().getPartnerProductDetails();
        } else {
            productDetails = ProductManager.getInstance().getAllProductDetails();
        }
    }

    // 更新产品视图
    public void refreshProductView() {
        // An empty or null list leaves the adapter's previous products in place, so a blank cache
        // does not clear the pager.
        if (productDetails != null && !productDetails.isEmpty()) {
            productAdapter.setProducts(productDetails);
        }

        setProductVisible(productAdapter.getCurrentProductCount() > 0);

        adjustPagerHeight();
    }

    private void setProductVisible(boolean visible) {
        // Exactly one of the pager and the no-product warning is visible after this call.
        UiUtils.setVisibilityIfChanged(productViewPager, visible ? View.VISIBLE : View.GONE);
        UiUtils.setVisibilityIfChanged(noProductWarning, visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {

        super.onStart();

        // User card first, then products, so the product view also reflects a freshly read
        // session.
        checkLoginAndLoad();

        refreshProductView();
    }

    private void checkLoginAndLoad() {
        // Even when logged in, a null session still ends in the logged-out card through
        // onUserInfoLoaded.
        if (AccountManager.isLoggedIn()) {
            loadUserInfo(); // 读取用户登录信息
        } else {
            showUserLoggedOut();
        }
    }

    private void showUserLoggedOut() {
        userInfoView.setUserUnLogin(getActivity());
    }

    private void loadUserInfo() {
        AccountManager am = AccountManager.getInstance();
        onUserInfoLoaded(am.getUserSession());
    }

    /**
     * A non-null profile binds the card and re-pushes products; null falls back to the logged-out
     * card.
     */
    private void onUserInfoLoaded(@Nullable UserProfile profile) {
        if (profile != null) {
            showUserInfo(profile);
            refreshProductView();
        } else {
            showUserLoggedOut();
        }
    }

    private void showUserInfo(UserProfile profile) {
        userInfoView.bindUserInfo(profile, getActivity());
    }

    /**
     * 初始化界面控件
     */
    @SuppressWarnings("UnnecessaryLambda")
    private void initViews() {

        // Needs rootView, which onCreateView assigns before calling initViews.
        setupBuyButton();

        RelativeLayout vipActionBar = rootView.findViewById(R.id.fragment_vip_action_bar);
        // The action bar is shown only when the host is ActivityMain and hidden in any other host.
        if (getActivity() != null && getActivity() instanceof ActivityMain) {
            vipActionBar.setVisibility(View.VISIBLE);
        } else {
            vipActionBar.setVisibility(View.GONE);
        }

        TextView orders = rootView.findViewById(R.id.text_orders);
        // Order history needs a login; otherwise a login dialog with the order-history text is
        // shown.
        orders.setOnClickListener(view -> {
            if (AccountManager.isLoggedIn()) {
                UiUtils.startActivity(getActivity(), ActivityHistoryOrders.class);
            } else {
                UiUtils.showLoginDialogWithText(getActivity(), getString(R.string.order_history_login), null);
            }
        });

        userInfoView = rootView.findViewById(R.id.view_user_info);

        refreshLayout = (PtrDalvolinFrameLayout) rootView.findViewById(R.id.swipeRefresher);
        pagerTabBottom = rootView.findViewById(R.id.pager_tab_bottom);
        setupRefreshColors();

        // 无产品提示
        noProductWarning = rootView.findViewById(R.id.no_product_warning);

        // 产品TAB背景
        pagerTabBackground = rootView.findViewById(R.id.pager_tab_bg);

        // With the pull-to-refresh library, pulling 0.8 of the header height is enough to trigger
        // a refresh.
        refreshLayout.setRatioOfHeaderHeightToRefresh(0.8f);

        View pagerTabLayout = rootView.findViewById(R.id.layout_title_pager_tab);
        View titleTextLayout = rootView.findViewById(R.id.layout_title_text_view);

        // 产品列表ViewPager
        productViewPager = rootView.findViewById(R.id.product_view_pager);
        // The adapter gets a VipTabListener so product changes inside a page can recompute the
        // buy-row visibility.
        if (getContext() != null) {
            productAdapter = new ProductPagerAdapter(getContext(), new VipTabListener());
        }
        setupPageListener(productAdapter);
        productViewPager.setAdapter(productAdapter);

        productCardHead = rootView.findViewById(R.id.product_card_head);


        // Three layouts: feature two hides both title rows and fixes the header to VIP; SVIP
        // enabled binds a PagerTab to the pager; otherwise a plain title whose SVIP label only
        // shows a coming-soon toast. pagerTab stays null in the first and third cases.
        if (UiUtils.isFeatureTwoOn()) {
            pagerTabLayout.setVisibility(View.GONE);
            titleTextLayout.setVisibility(View.GONE);
            productCardHead.setText(getString(R.string.product_card_head_vip));
        } else if (GameServiceClient.isSvipEnabled("ActivityVip")) { // SVIP开启
            pagerTabLayout.setVisibility(View.VISIBLE);
            titleTextLayout.setVisibility(View.GONE);
            pagerTab = rootView.findViewById(R.id.product_pager_tab);
            pagerTab.setViewPager(productViewPager);
            pagerTab.setOnPageChangeListener(new PageChangeListener());

        } else {  // SVIP关闭
            pagerTabLayout.setVisibility(View.GONE);
            titleTextLayout.setVisibility(View.VISIBLE);
            TextView svipProductsTextView = rootView.findViewById(R.id.text_view_svip_products);
            svipProductsTextView.setOnClickListener(new ComingSoonClickListener());
        }

        huaweiAutoBuyView = rootView.findViewById(R.id.view_huawei_auto_buy);
        View autoRenewProtocolView = rootView.findViewById(R.id.view__xunyou_vip_service_protocol);

        // The auto-buy row and the renew-protocol row start hidden.
        setBuyButtonVisible(UiUtils.isFeatureOneOn());
        autoRenewProtocolView.setVisibility(View.GONE);

        CheckBox autoBuyButton = rootView.findViewById(R.id.check_huawei_auto_buy);
        autoBuyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state feeds getProductFlag for the buy row and purchase statistics,
                // and enables or disables the current adapter page.
                huaweiAutoBuyChecked = isChecked;
                productAdapter.setCurrentPageEnabled(isChecked);
            }
        });

        // 移动VIP特权
        privilegeModeText = rootView.findViewById(R.id.view_mobile_vip_privilege);

        // 移动VIP特权列表
        RecyclerView privilegeList = rootView.findViewById(R.id.rv_right_list_item_vip_privilege);
        // Privileges are laid out four per row.
        privilegeList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        privilegeAdapter = new VipPrivilegeAdapter(0);
        privilegeList.setAdapter(privilegeAdapter);
        privilegeList.setHasFixedSize(false);

        // Starts in VIP mode to match page 0.
        updatePrivilegeMode(true);

        // Built once and reused for every detail click.
        privilegeView = new PrivilegeView(getActivity());

        View privilegeDetail = rootView.findViewById(R.id.tv_privilege_detail);
        privilegeDetail.setOnClickListener(v -> onPrivilegeDetailClick(v));

        TextView vipServiceProtocol = rootView.findViewById(R.id.text_xunyou_vip_service_protocol);
        vipServiceProtocol.setOnClickListener(new VipServiceProtocolClickListener());
    }

    private void setupBuyButton() {
        Button buyButton = rootView.findViewById(R.id.btn_vip_buy_product);
        buyButton.setVisibility(View.VISIBLE);
        buyButton.setOnClickListener(new BuyButtonClickListener());
        if (UiUtils.isFeatureOneOn()) {
            buyButton.setText(R.string.btn_vip_buy_product_huawei);
        }
    }

    /**
     * Uses mobileMode so the popup lists the same rights, VIP or SVIP, as the grid currently
     * shows.
     */
    private void onPrivilegeDetailClick(View v) {
        StatReporter.reportEvent(UiUtils.getNonNullContext(getContext()), StatReporter.StatEvent.PRIVILEGE_DETAILS);

        List<MemberRightDetail> rights = getPrivilegeList(mobileMode);

        privilegeView.show(rights);
    }

    /**
     * The header colours come from resources, with the action bar colour as the background.
     */
    private void setupRefreshColors() {
        int[] colors = getResources().getIntArray(R.array.material_header_colors);
        int color = getResources().getColor(R.color.activity_vip_action_bar_color);
        UiUtils.setupRefreshHeader(getContext(), refreshLayout, colors, color);
    }

    // 内部类：刷新的callback
    private static class LoginStateCallback extends VipStatusUpdater.FailureHandlingUpdater {

        private final WeakReference<FragmentVip> vipRef;

        private LoginStateCallback(Activity activity, FragmentVip vip, Handler handler) {
            super(activity, handler);
            vipRef = new WeakReference<>(vip);
        }

        @Override
        protected void notifySuccess() {
            super.notifySuccess();
            FragmentVip vip = vipRef.get();
            if (vip != null) {
                vip.vipResultState = 0;
                vip.finishRefreshIfReady();
            }
        }

        @Override
        protected void reportError(boolean isNetworkAvailable, int errorCode) {
            FragmentVip vip = vipRef.get();
            if (vip != null) {
                if (isNetworkAvailable) {
                    vip.vipResultState = 1;
                } else {
                    vip.vipResultState = 2;
                }

                vip.vipErrorCode = errorCode;
                vip.finishRefreshIfReady();
            }
        }
    }

    /**
     * Handles the product list response: HTTP 200 with a non-empty parsed list goes on to the
     * Google price lookup; an empty body counts as success; any other status, an unparsable body
     * or an empty list sets svip state 2 with code 500; no network sets 1 with code 400.
     */
    private static class ProductListCallback extends HttpCallback {

        private final WeakReference<FragmentVip> vipRef;

        ProductListCallback(FragmentVip vip) {
            vipRef = new WeakReference<>(vip);
        }

        @Override
        protected void onSuccess(@NonNull HttpResponse response) {
            // Only a 200 body is parsed; every other status is treated as a failure and the code
            // is logged when debug logging is on.
            if (HttpURLConnection.HTTP_OK == response.code) {
                parseProducts(response.body);
            } else {
                onFailure();
                if (Logger.isDebugLoggable("DalvolinNet")) {
                    Logger.logInfo("DalvolinNet", String.format("ActivityVip , ProductResponse code = %d", response.code));
                }
            }
        }

        @Override
        protected void onFailure() {
            FragmentVip vip = vipRef.get();
            if (vip != null) {
                vip.svipResultState = 2;
                vip.svipErrorCode = 500;
            }
            finishRefresh();
        }

        void finishRefresh() {
            FragmentVip vip = vipRef.get();
            if (vip != null) {
                vip.finishRefreshIfReady();
            }
        }

        @Override
        public void onNetworkUnavailable() {
            FragmentVip vip = vipRef.get();
            if (vip != null) {
                vip.svipResultState = 1;
                vip.svipErrorCode = 400;
            }
            finishRefresh();
        }

        private void parseProducts(byte[] payload) {
            // An empty payload ends the refresh as a success without touching the product view.
            if (payload == null || payload.length == 0) {
                finishEmpty();
            } else {
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                Products products = Products.deSerialer(new String(payload));
                if (products != null) {
                    List<ProductDetail> productList = products.getProductList();
                    if (productList != null && !productList.isEmpty()) {
                        FragmentVip vip  = vipRef.get();
                        // If the fragment has been collected, nothing further happens for this
                        // response.
                        if (vip != null) {
                            requestGooglePrices(vip, productList);
                        }
                    } else {
                        onFailure();
                    }
                } else {
                    onFailure();
                }
            }

        }

        /**
         * 设置产品列表，完成后更新产品视图并结束刷新
         */
        private void requestGooglePrices(@NonNull  final FragmentVip vip,
                List<ProductDetail> list) {

            Log.d("googlepay", "ActivityVip requestGoogleProducts");
            if (GooglePay.isFeatureTwoOn()) {
                LoadingDialog.show(getActivity());
            }
            GooglePay.GooglePayCallback callback = new GooglePay.GooglePayCallback() {
                @Override
                public void onSuccess() {

                    Log.d("googlepay", "ActivityVip requestGoogleProducts success");
                    applyProducts(vip);
                }

                @Override
                public void onFail(int errorCode) {

                    Log.d("googlepay", "ActivityVip requestGoogleProducts fail errorCode " + errorCode);
                    applyProducts(vip);

                    // Error code -1 reopens the loading dialog right after applyProducts closed
                    // it.
                    if (-1 == errorCode) {
                        LoadingDialog.show(ProductListCallback.this.getActivity());
                    }
                }
            };
            ProductManager.getInstance().setProductDetails(list, callback);
        }

        /**
         * Order matters: close the loading dialog, re-read productDetails from ProductManager so
         * it reflects the list just stored, push it to the pager, and only then mark the product
         * half of the refresh as done.
         */
        private void applyProducts(@NonNull FragmentVip vip) {
            LoadingDialog.dismiss();
            vip.loadProducts();
            vip.refreshProductView();
            finishEmpty();
        }

        // 刷新成功，结束刷新
        private void finishEmpty() {
            FragmentVip vip = vipRef.get();
            if (vip != null) {
                vip.svipResultState = 0;
            }
            finishRefresh();
        }
    }

    /**
     * Returns an empty string when the fragment is not added, because its resources cannot be
     * reached then. The server variant formats the code into the message, e.g. 500 from a failed
     * product response.
     */
    protected String getErrorMessage(boolean clientError, int errorCode) {
        if (!isAdded()) {
            return "";
        }
        Resources res = getResources();
        if (clientError) {
            return res.getString(R.string.text_vip_info_update_client_error);
        } else {
            return String.format(res.getString(R.string.text_vip_info_update_server_error), errorCode);
        }
    }

    /**
     * Reinstalls the refresh handler, then posts autoRefresh on the layout's queue 100 ms later
     * instead of calling it immediately.
     */
    private void startRefresh() {
        setupRefreshHandler();
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    private void setupRefreshHandler() {
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (getContext() != null) {
                    StatReporter.reportEvent(getContext(), StatReporter.StatEvent.PAGE_VIPCENTER_PULLDOWN);
                }

                // The first refresh marks the member half as succeeded without a request; later
                // refreshes request member status, and every refresh requests the product list.
                if (hasRefreshed) {
                    startLoginFlow();
                } else {
                    vipResultState = 0;
                    hasRefreshed = true;
                }

                ProductListCallback productCallback = new ProductListCallback(FragmentVip.this);
                AccountApi.fetchProducts(ProductManager.getPlatform(), productCallback);

                // Leftover Google purchases are processed once per fragment, on the first refresh
                // with the Google pay feature on.
                if (!googlePayConsumed && GooglePay.isFeatureTwoOn()) {
                    googlePayConsumed = true;
                    consumePurchases(getActivity());
                }
            }
        });
    }

    /**
     * 消耗所有GP消耗型商品
     */
    private static void consumePurchases(final Activity activity) {
        Log.d("googlepay", "ActivityVip consumePurchase");

        if (UiUtils.isActivityGone(activity)) {
            Log.d("googlepay", "ActivityVip consumePurchase isActivityDestroyed");
            return;
        }

        final Queue<String> pending = GooglePay.getInstance().getPurchasedSkus();
        if (pending == null || pending.isEmpty()) {
            Log.d("googlepay", "ActivityVip consumePurchase do not have ConsumePurchasesResult");
            return;
        }

        if (!AccountManager.isLoggedIn() || TextUtils.isEmpty(UserIdentifier.getAccelToken())) {
            Log.d("googlepay", "ActivityVip consumePurchase login error");
            return;
        }

        LoadingDialog.show(activity);
        LoadingDialog.setMessage(activity.getString(R.string.consume_purchase_message));

        GooglePay.getInstance().checkUnConsumePurchase(new GooglePay.GooglePayCallback() {
            @Override
            public void onSuccess() {
                Log.d("googlepay", "ActivityVip consumePurchase onSuccess");
                handlePurchaseResult(ProductManager.getInstance().getPartnerProduct(pending.poll()),
                        pending.isEmpty(), true);
            }

            @Override
            public void onFail(int errorCode) {
                Log.d("googlepay", "ActivityVip consumePurchase onFail errorCode " + errorCode);
                handlePurchaseResult(ProductManager.getInstance().getPartnerProduct(pending.poll()),
                        pending.isEmpty(), false);
            }
        });
    }

    /**
     * Only the last result matters; it closes the loading dialog, and with a known product resumes
     * payment: startPay when the purchase was consumed, startPayFlow otherwise.
     */
    private static void handlePurchaseResult(ProductDetail product, boolean isLastOne, boolean isConsumed) {
        if (!isLastOne) {
            return;
        }

        dismissLoading();

        if (product == null) {
            return;
        }

        VipPayHelper.setSelectedProduct(product);
        if (isConsumed) {
            VipPayHelper.startPay(true, false, 0);
        } else {
            VipPayHelper.startPayFlow(false, false, true, 0);
        }
    }

    /**
     * Clears the message set by consumePurchases before closing the shared loading dialog.
     */
    private static void dismissLoading() {
        LoadingDialog.setMessage(null);
        LoadingDialog.dismiss();
    }

    // 购买按钮监听器
    private class BuyButtonClickListener implements View.OnClickListener {

        BuyButtonClickListener() {
        }

        @Override
        public void onClick(View view) {

            // When not logged in, feature two off routes straight to the login prompt via
            // AccountGate, while feature two on asks first through a confirm dialog.
            if (!AccountManager.isLoggedIn() && !UiUtils.isFeatureTwoOn()) {     // 未登录，跳转登录
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AccountGate.resetPrompt(activity);
                    StatReporter.reportEventWithKeyValue(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_IN_ROUTE, "login_path", "vip_buy_login");
                }
                return;
            }
            if (!AccountManager.isLoggedIn()) {
                showVipLoginDialog();
                return;
            }

            // The purchase click is reported before the null and network checks, so attempts that
            // stop there are counted too.
            ProductDetail product = productAdapter.getCurrentProduct();
            int productFlag = ProductPagerAdapter.getProductFlag(product, huaweiAutoBuyChecked);
            AccelerateStatistics.reportPurchase(getContext(), product, currentUserType,
                    productFlag, StatReporter.StatEvent.SERVICE_PACKAGE_PAY_CLICK);

            if (product == null || !NetworkInfoProvider.getInstance().isConnected()) {
                UiUtils.showToastRes(R.string.toast_message_net_error_when_buy);
                return;
            }

            UserProfile userSession = AccountManager.getInstance().getUserSession();
            // An SVIP purchase from a third-party account with no phone number is sent to the
            // binding dialog instead of paying.
            if (currentUserType == AppClientParas.UserType.SVIP
                    && userSession.hasThirdPartNickName()
                    && TextUtils.isEmpty(userSession.getPhoneNumber())) { // 第三方登录且没绑定手机号，都需要手机绑定才可购买
                showSvipBindingDialog();
            } else {
                if (getActivity() != null) {
                    new PaymentFlow(getActivity(), product).start();
                }
            }
        }
    }

    // 华为自动续订框处理
    public void setBuyButtonVisible(boolean isVisible) {
        huaweiAutoBuyView.setVisibility(View.GONE);
    }

    private class ComingSoonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            UiUtils.showToastRes(R.string.text_coming_soon);
        }
    }

    // 绑定逻辑
    private void showSvipBindingDialog() {

        showConfirmDialog(getString(R.string.svip_purchase_tips_title), getString(R.string.svip_purchase_tips_message),
                getString(R.string.svip_purchase_tips_go_binding), getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUserAccount.launchFragmentStacked(getActivity(), 4, true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    // 未登录提示
    private void showVipLoginDialog() {
        showConfirmDialog(getString(R.string.vip_login_title), getString(R.string.vip_login_pay),
                getString(R.string.vip_login_positive), getString(R.string.vip_login_negative),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null) {
                            AccountGate.resetPrompt(getActivity());
                            StatReporter.reportEventWithKeyValue(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_IN_ROUTE, "login_path", "vip_buy_login");
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Builds and shows a two-button BaseDialog; the callers pass an empty negative listener, so
     * cancel adds no behaviour of its own.
     */
    private void showConfirmDialog(String title, String message, String positiveText, String negativeText,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        BaseDialog d = new BaseDialog(getActivity());
        d.setTitle(title);
        d.setMessage(message);
        d.setPositiveButton(positiveText, positiveListener);
        d.setNegativeButton(negativeText, negativeListener);
        d.show();
    }

    /**
     * The adapter reports page changes; the pager is resized only when the reported page matches
     * currentUserType (0 with VIP, 1 with SVIP), so changes on the page not on screen are ignored.
     */
    private void setupPageListener(@NonNull ProductPagerAdapter adapter) {
        adapter.setPageChangeListener(new ProductPagerAdapter.PageChangeListener() {
            @Override
            public void onPageChanged(int pos) {
                if ((pos == 0 && currentUserType == AppClientParas.UserType.VIP)
                        || (pos == 1 && currentUserType == AppClientParas.UserType.SVIP)) {
                    adjustPagerHeight();
                }
            }
        });
    }

    // 动态调整PageView高度
    public void adjustPagerHeight() {
        if (productViewPager != null  && productAdapter != null) {
            int height = productAdapter.getCurrentPageHeight();
            if (height >= 0) {
                ViewGroup.LayoutParams params = productViewPager.getLayoutParams();
                params.height = height;
                productViewPager.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The listeners are also removed when the tab is hidden; the shared loading dialog is closed
     * so it does not outlast the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountManager.getInstance().removeListener(loginListener);
        UserIdentifier.getInstance().removeListener(memberListener);
        LoadingDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hides the payment waiting view whenever state is saved.
        PayWaiting.hide();
    }

    /**
     * 是否属于VIP产品
     */
    private static boolean isVipProduct(@NonNull ProductDetail product) {
        return (product.getFlag() == 1
                && AppClientParas.UserType.VIP.name().equalsIgnoreCase(product.getUserType()));
    }

    // 更新移动VIP特权和PC移动VIP特权
    private void updatePrivilegeMode(boolean isVip) {
        mobileMode = isVip;
        privilegeAdapter.setDetails(getPrivilegeList(isVip));
        privilegeModeText.setText(isVip ? getString(R.string.text_mobile_vip_privilege)
                : getString(R.string.text_pc_vip_privilege));
        pagerTabBottom.setBackgroundResource(isVip ? R.drawable.shape_white_background_top_right_corner
                : R.drawable.shape_white_background_top_left_corner);
    }

    // 获取VIP和SVIP特权列表
    @NonNull
    private List<MemberRightDetail> getPrivilegeList(boolean isVip) {
        return isVip ? MemberRightsProvider.getInstance().getVipRights(getContext())
                : MemberRightsProvider.getInstance().getSvipRights(getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 triggers a member status update.
        if (requestCode == 100) {
            startLoginFlow();
        }
    }

    /**
     * Posts a status update on the main handler; its LoginStateCallback fills the vip half of the
     * refresh result.
     */
    private void startLoginFlow() {
        MainHandler mainHandler = MainHandler.getInstance();
        VipStatusUpdater.postUpdate(new LoginStateCallback(getActivity(), this, mainHandler), mainHandler);
    }

    /**
     * One purchase attempt for one product: feature one pays directly with its own PayProcessor,
     * the Google pay feature goes through startGooglePay, and anything else shows the pay-mode
     * dialog.
     */
    private class PaymentFlow {

        private final Activity activity;
        private final ProductDetail product;
        private PayModeDialog payDialog;

        private PaymentFlow(@NonNull Activity activity, ProductDetail product) {
            this.activity = activity;
            this.product = product;
        }

        private void start() {
            startPayment();
        }

        private void startPayment() {


            if (UiUtils.isFeatureOneOn()) {

                PayProcessor payTask = null;
                // An auto-renew product with contract status 3 shows the duplicate_subscribe toast
                // and no payment starts; any other status pays with the auto-renew processor.
                if (product.isHuaweiAutoRenew()) {          // 自动续费
                    int contractStatus = UserIdentifier.getContractStatus();
                    if (contractStatus != 3) {
                        payTask =  new PayProcessor(activity, 14, 2);
                    } else {
                        UiUtils.showToastRes(R.string.duplicate_subscribe);
                    }
                } else {        // 默认续费
                    payTask =  new PayProcessor(activity, 13, -1);
                }

                if (payTask != null) {
                    VipPayHelper.setSelectedProduct(product);
                    // The discount flag is passed only when the product is discounted and the user
                    // cannot accelerate; this path passes a null partner id and does not touch
                    // currentPayTask.
                    payTask.pay(product.getProductId(), 1,
                            product.isDiscount() && !UserIdentifier.canAccelerate(), null);

                    PayWaiting.show(activity, PayWaiting.WaitingMode.ACTION_MODE_PAYING);
                }

            } else {

                if (GooglePay.isFeatureTwoOn()) {
                    startGooglePay();
                } else {
                    showPayDialog();
                }
            }
        }

        private void startGooglePay() {

            // VIP products still go through the dialog, which under this feature offers only
            // Google pay and possibly the exchange center; every other product pays with Google
            // directly.
            if (isVipProduct(product)) {
                showPayDialog();
            } else {
                doGooglePay();
            }
        }

        private void doGooglePay() {
            Log.d("googlepay", "ActivityVip doGooglePay");
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.SERVICE_PAYMENT_CLICK, "google");
            VipPayHelper.setSelectedProduct(product);
            // The waiting view is shown before the pay call, and the product is recorded in
            // VipPayHelper first.
            PayWaiting.show(activity, PayWaiting.WaitingMode.ACTION_MODE_PAYING);
            currentPayTask = new PayProcessor(activity, 21, 0);
            currentPayTask.pay(product.getProductId(), 1,
                    product.isDiscount() && !UserIdentifier.canAccelerate(), product.getPartnerId());
        }

        private void showPayDialog() {
            // Kept in a field so the click listener can dismiss it.
            payDialog = new PayModeDialog(activity, payModeClickListener, product);

            payDialog.show();
        }

        /**
         * Each channel makes a PayProcessor with its own pay-way code. When Alipay or WeChat
         * cannot be opened the click returns and the dialog stays up. The exchange-center entry
         * closes the dialog and opens the exchange screen without paying. Every other path pays
         * with the current task, closes the dialog and shows the waiting view.
         */
        private final View.OnClickListener payModeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {

                    case R.id.layout_pay_Ali:     // 支付宝支付
                        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.SERVICE_PAYMENT_CLICK, "alipay");

                        if (!UiUtils.canShareTo(activity, UiUtils.ShareChannel.ALIPAY)) {
                            return;
                        }

                        currentPayTask = new PayProcessor(activity, 1, 0);
                        break;

                    case R.id.layout_pay_Weixin:      // 微信支付

                        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.SERVICE_PAYMENT_CLICK, "wechat");
                        if (!UiUtils.canShareTo(activity, UiUtils.ShareChannel.WEIXIN)) {
                            return;
                        }
                        // The WeChat pay-way code depends on feature two: 16 when on, 4 when off.
                        int payWay = UiUtils.isFeatureTwoOn() ? 16 : 4;
                        currentPayTask = new PayProcessor(activity, payWay, 0);
                        break;

                    case R.id.layout_pay_google:      // google支付
                        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.SERVICE_PAYMENT_CLICK, "google");

                        currentPayTask = new PayProcessor(activity, 21, 0);
                        break;

                    case R.id.layout_to_exchange_center:      // 跳到兑换中心
                        payDialog.dismiss();
                        UiUtils.startActivity(activity, ActivityExchangeCenter.class);

                        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.PAGE_INTEGRALEXCHANGE_IN, "pay");
                        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.SERVICE_PAYMENT_CLICK, "integral");
                        return;
                    default:
                }

                if (currentPayTask != null) {
                    VipPayHelper.setSelectedProduct(product);

                    currentPayTask.pay(product.getProductId(), 1,
                            product.isDiscount() && !UserIdentifier.canAccelerate(), product.getPartnerId());
                }
                payDialog.dismiss();
                PayWaiting.show(activity, PayWaiting.WaitingMode.ACTION_MODE_PAYING);
            }
        };
    }

    // 付费框
    private class PayModeDialog extends Dialog {

        private PayModeDialog(@NonNull Activity activity,
                View.OnClickListener payClickListener,
                ProductDetail product) {
            super(activity, R.style.ActionSheetDialogTheme);
            initPayModeViews(activity, payClickListener, product);
        }

        private void initPayModeViews(Activity activity, View.OnClickListener payClickListener,
                ProductDetail product) {
            View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_mode, null);

            // 支付宝
            View payAli = layout.findViewById(R.id.layout_pay_Ali);
            // 微信
            View payWeixin = layout.findViewById(R.id.layout_pay_Weixin);

            // google支付
            View payGoogle = layout.findViewById(R.id.layout_pay_google);

            if (GooglePay.isFeatureTwoOn()) { // 当前支付方式为google支付
                payAli.setVisibility(View.GONE);
                payWeixin.setVisibility(View.GONE);
                payGoogle.setOnClickListener(payClickListener);

            } else {
                payAli.setOnClickListener(payClickListener);
                payWeixin.setOnClickListener(payClickListener);
                payGoogle.setVisibility(View.GONE);
            }

            // VIP产品且功能开启时显示兑换中心
            if (isVipProduct(product) && UiUtils.isFeatureTwoOn()) {
                layout.findViewById(R.id.layout_other_pay_mode).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.layout_to_exchange_center)
                        .setOnClickListener(payClickListener);
            }

            setContentView(layout);

            if (getWindow() != null) {
                setDialogLayout(getWindow());
            }
        }

        /**
         * Width is the shorter screen side minus 50 px, so 1080x2340 in portrait or 2340x1080 in
         * landscape both give 1030. Height wraps the content, and with bottom gravity y sits the
         * dialog 20 px above the bottom edge.
         */
        private void setDialogLayout(Window dialogWindow) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

            int width;
            if (dm.widthPixels > dm.heightPixels) {
                width = dm.heightPixels;
            } else {
                width = dm.widthPixels;
            }

            width -= 50;
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = width;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.y = 20;

            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setAttributes(lp);
        }
    }



    /**
     * Called by the product adapter with the current product's flag; the requested visibility is
     * true only under feature one, on the VIP tab, with flag 10 or 1.
     */
    public class VipTabListener {
        public void updateBuyButton(int flag) {
            setBuyButtonVisible(UiUtils.isFeatureOneOn()
                    && AppClientParas.UserType.VIP == FragmentVip.currentUserType
                    && (flag == 10 || flag == 1));
        }
    }

    // 服务协议点击处理
    private class VipServiceProtocolClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens the renewal agreement page in ActivityWeb with the protocol title.
            if (getContext() != null) {
                ActivityWeb.startWeb(getContext(), Web.getRenewAgreementUrl(getContext()),
                        ActivityWeb.class, R.string.activity_label_vip_propotol);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (refreshLayout != null) {
                startRefresh();
            }
            AccountManager.getInstance().addListener(loginListener);
            UserIdentifier.getInstance().addListener(memberListener);
            AppSetup.init(getContext());
        } else {
            AccountManager.getInstance().removeListener(loginListener);
            UserIdentifier.getInstance().removeListener(memberListener);
        }
    }

    /**
     * resultCode is only logged; the method returns whether OrderDetailHolder produced an order
     * detail from the payload, and logs the payload in debug builds of the logger.
     */
    public static boolean checkPayOrderResult(int resultCode, byte[] payload) {
        boolean loggable = Logger.isDebugLoggable("DalvolinAuth");
        if (loggable) {
            Log.d("DalvolinAuth", String.format("payOrderResult(%d, %s)",
                    resultCode, ByteFormatter.format(payload)));
        }

        OrderDetailHolder holder = new OrderDetailHolder(payload);
        if (holder.getOrderDetail() == null) {
            if (loggable) {
                Log.d("DalvolinAuth", "OrderInfo is null");
            }
            return false;
        }
        return true;
    }
}
