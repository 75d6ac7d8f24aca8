/*
 * Serves two fixed product pages to a ViewPager. Each page is a RecyclerView with its own
 * VipProductAdapter, built once in the constructor and reused whenever the pager adds or drops it.
 * setProducts splits a product list by user type onto the pages, tells the listener about each
 * page and refreshes the pager, whose count drops to one while the SVIP page is empty.
 * setPrimaryItem records the page on screen, and the current-page getters and getCurrentPageHeight
 * all act on that page.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.pay.model.AppClientParas;
import cn.valnetia.gamemaster.pay.model.ProductDetail;
import cn.valnetia.gamemaster.ui.adapter.VipProductAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员中心的产品页：第 0 页是 VIP（含普通）产品，第 1 页是 SVIP 产品（有 SVIP 产品时才有）。
 * 每页是一个产品列表（VipProductAdapter）。
 */
public class ProductPagerAdapter extends PagerAdapter {

    public interface PageChangeListener {
        /**
         * The products of page pos changed, so its height may have changed too.
         */
        void onPageChanged(int pos);
    }

    private static final int PAGE_VIP = 0;
    private static final int PAGE_SVIP = 1;

    private final Context context;
    private final FragmentVip.VipTabListener tabListener;
    /**
     * Indexed by page position; both pages exist for the adapter's whole life, even when only one
     * is counted.
     */
    private final Page[] pages = new Page[2];
    /**
     * Kept in step by setPrimaryItem; the current-page methods read it.
     */
    private int currentPosition = PAGE_VIP;
    @Nullable
    private PageChangeListener pageChangeListener;

    private final class Page {
        final int userType;
        final RecyclerView recyclerView;
        final VipProductAdapter adapter;
        /**
         * Replaced whole by setPageProducts and never appended to.
         */
        List<ProductDetail> products = new ArrayList<>();

        Page(int userType) {
            // The page index is what is handed to VipProductAdapter as the user type.
            this.userType = userType;
            recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Nested scrolling is off, so inside a scrolling parent the list does not scroll on
            // its own.
            recyclerView.setNestedScrollingEnabled(false);
            adapter = new VipProductAdapter(context, recyclerView, userType);
            adapter.setSelectListener(tabListener);
            recyclerView.setAdapter(adapter);
        }
    }

    public ProductPagerAdapter(@NonNull Context context, FragmentVip.VipTabListener tabListener) {
        this.context = context;
        this.tabListener = tabListener;
        pages[PAGE_VIP] = new Page(PAGE_VIP);
        pages[PAGE_SVIP] = new Page(PAGE_SVIP);
    }

    public void setPageChangeListener(@Nullable PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Sorts the products onto their pages by user type (VIP and NORMAL on page 0, SVIP on page 1).
     */
    public void setProducts(@NonNull List<ProductDetail> products) {
        List<ProductDetail> vip = new ArrayList<>();
        List<ProductDetail> svip = new ArrayList<>();
        for (ProductDetail product : products) {
            // A case-insensitive match on the enum name: "svip" goes to page 1, while NORMAL, VIP
            // or a null type go to page 0.
            if (AppClientParas.UserType.SVIP.name().equalsIgnoreCase(product.getUserType())) {
                svip.add(product);
            } else {
                vip.add(product);
            }
        }
        setPageProducts(PAGE_VIP, vip);
        setPageProducts(PAGE_SVIP, svip);
        // Called after both pages are set, so getCount and getItemPosition see the new lists
        // together.
        notifyDataSetChanged();
    }

    private void setPageProducts(int pos, @NonNull List<ProductDetail> products) {
        Page page = pages[pos];
        page.products = products;
        page.adapter.setProducts(products);
        // Fires for each page on every setProducts, empty pages included.
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(pos);
        }
    }

    /**
     * 当前页选中的产品；没有时为 null
     */
    @Nullable
    public ProductDetail getCurrentProduct() {
        return pages[currentPosition].adapter.getSelectedProduct();
    }

    public int getCurrentProductCount() {
        return pages[currentPosition].products.size();
    }

    /**
     * 当前页的华为自动续费开关
     */
    public void setCurrentPageEnabled(boolean enabled) {
        pages[currentPosition].adapter.setAutoRenewEnabled(enabled);
    }

    /**
     * The height the current page needs to show all its products, measured at the pager's width
     * (the screen width before the pager is laid out); -1 when there is no width at all.
     */
    public int getCurrentPageHeight() {
        RecyclerView view = pages[currentPosition].recyclerView;
        View parent = (View) view.getParent();
        // For example, with a parent 0 px wide, a list 0 px wide and a 1080 px screen, the list is
        // measured 1080 px wide.
        int width = parent != null ? parent.getWidth() : view.getWidth();
        if (width <= 0) {
            width = context.getResources().getDisplayMetrics().widthPixels;
        }
        if (width <= 0) {
            return -1;
        }
        // EXACTLY pins the width, and UNSPECIFIED lets the list take the full height its rows
        // need.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Computes the flag used for the buy button and statistics: 10 for a Huawei auto-renew
     * product while auto-renew is on, otherwise the product's own flag; -1 without a product.
     */
    public static int getProductFlag(@Nullable ProductDetail product, boolean autoRenew) {
        if (product == null) {
            return -1;
        }
        if (autoRenew && product.isHuaweiAutoRenew()) {
            return 10;
        }
        return product.getFlag();
    }

    @Override
    public int getCount() {
        // The SVIP page exists only when there are SVIP products, so with none the pager shows
        // just the VIP page.
        return pages[PAGE_SVIP].products.isEmpty() ? 1 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 gets the SVIP title.
        return context.getString(position == PAGE_VIP ? R.string.product_card_head_vip
                : R.string.product_card_head_svip);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        RecyclerView view = pages[position].recyclerView;
        // A view can have only one parent, and addView throws otherwise, so the kept list is taken
        // off any old container first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The view is only detached; the Page keeps it for the next instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        currentPosition = position;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Views are matched by identity within the current count, so once the SVIP products are
        // gone the SVIP list falls outside it and gets POSITION_NONE, which tells the pager to
        // drop it.
        for (int i = 0; i < getCount(); i++) {
            if (pages[i].recyclerView == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's object is its RecyclerView itself.
        return view == object;
    }
}
