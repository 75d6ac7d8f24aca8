/*
 * Shows area names in a two-column grid, built once in the constructor and anchored near the
 * bottom of the screen. The title, the items and this dialog are all passed to AreaAdapter. The
 * listener given to setOnItemSelected only reaches the adapter inside show(), so it must be set
 * before show() to take effect for that showing. onStart resizes the window each time the dialog
 * starts: 94% of the display width, a fixed height and a bottom offset. Both the close button and
 * a tap outside dismiss the dialog.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.app.SpaceItemDecoration;
import cn.valnetia.gamemaster.int_.select.AreaAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.List;

/**
 * 地区选择弹窗
 */
public class AreaSelectDialog extends Dialog  {

    private String title;

    private List<String> items;

    private Context context;


    private GridLayoutManager layoutManager;

    private SpaceItemDecoration spaceDecoration;

    private AreaAdapter adapter;

    /**
     * Stored here and handed to the adapter in show(); it may still be null then, and that null is
     * passed on as it is.
     */
    private AreaAdapter.OnAreaSelectedListener selectedItem;



    public AreaSelectDialog(@NonNull Activity context, @NonNull String title, @NonNull List<String> items) {
        super(context, R.style.AppDialogTheme);
        this.context = context;
        this.title = title;
        this.items = items;

        // The two columns set the grid layout; SpaceItemDecoration adds the space_size_8 gap
        // between cells.
        layoutManager = new GridLayoutManager(context, 2);
        spaceDecoration = new SpaceItemDecoration(context, R.dimen.space_size_8);
        initViews();
    }

    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_area_select, null);
        setContentView(rootView);

        RelativeLayout closeButton = (RelativeLayout) rootView.findViewById(R.id.area_select_dialog_close_button);
        closeButton.setOnClickListener(closeListener);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.area_select_rv);
        // The adapter receives this dialog together with the title and the items.
        adapter = new AreaAdapter(context, title, items, this);

        recyclerView.addItemDecoration(spaceDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not change its own size, so it skips a full
        // relayout when they happen.
        recyclerView.setHasFixedSize(true);
        // With nested scrolling off, the grid scrolls on its own instead of passing scroll
        // distance to scrolling parents.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        setCanceledOnTouchOutside(true);
    }

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    public void setOnItemSelected(AreaAdapter.OnAreaSelectedListener selectedItem){
        this.selectedItem = selectedItem;
    }


    @Override
    public void onStart() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager windowManager = window.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Runs on every start, so the size follows the current display; for example, a width of
        // 1080 px gives (int) 1015.2, which is 1015 px.
        UiUtils.setWindowLayout(window, (int) (dm.widthPixels * 0.94),
                context.getResources().getDimensionPixelOffset(R.dimen.space_size_260),
                Gravity.BOTTOM,
                context.getResources().getDimensionPixelOffset(R.dimen.space_size_10));
    }


    @Override
    public void show() {
        super.show();
        // The adapter gets the listener after super.show(). A listener set while the dialog is
        // already showing waits until the next show() call.
        adapter.setAreaListener(selectedItem);
    }
}
