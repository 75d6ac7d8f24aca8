/*
 * Pull-to-refresh layout that, after inflation, installs a MaterialHeader as its header when the
 * layout declared none. It registers that header as a UI handler so the header receives pull and
 * refresh events. defaultHeader remembers the installed header. setHeaderView unregisters it once
 * a different header replaces it, so the replaced header stops getting refresh callbacks.
 */
package cn.valnetia.gamemaster.ui.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.valnetia.gamemaster.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * 应用的下拉刷新布局（ultra-ptr 的 PtrFrameLayout）。布局中没有给出刷新头时，使用默认的
 * {@link MaterialHeader}；调用 setHeaderView 换上其他刷新头后，默认头不再接收刷新状态。
 */
public class PtrDalvolinFrameLayout extends PtrFrameLayout {

    /**
     * Non-null only while the header built by installDefaultHeader is still the header and still a
     * registered handler.
     */
    private MaterialHeader defaultHeader;

    public PtrDalvolinFrameLayout(Context context) {
        super(context);
    }

    public PtrDalvolinFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrDalvolinFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Checked only after the base class has finished its own inflation handling, so a header
        // declared in XML is seen here and kept.
        if (getHeaderView() == null) {
            installDefaultHeader();
        }
    }

    private void installDefaultHeader() {
        Context context = getContext();
        MaterialHeader header = new MaterialHeader(context);
        header.setRefreshColors(context, R.array.refresh_colors, R.color.color_game_9);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 15 dp of top padding and 10 dp of bottom padding, converted to pixels and truncated by
        // the int cast; at density 2.0 that is 30 px and 20 px.
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        header.setPadding(0, top, 0, bottom);
        super.setHeaderView(header);
        // Pull and refresh events reach only registered handlers; without this the default header
        // would never animate.
        addPtrUIHandler(header);
        defaultHeader = header;
    }

    @Override
    public void setHeaderView(View header) {
        // Passing the default header again keeps it registered; any other view, null included,
        // unregisters it and forgets it for good.
        if (defaultHeader != null && header != defaultHeader) {
            removePtrUIHandler(defaultHeader);
            defaultHeader = null;
        }
        super.setHeaderView(header);
    }
}
