/*
 * Shows a bottom-anchored dialog with a four-column grid of avatar ids and a close button. The
 * constructor inflates the layout and prepares the grid manager and spacing. onCreate connects
 * them to an AvatarAdapter that also receives this dialog and the current avatarId. onStart then
 * sizes the window to the bottom third of the screen.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.os.Bundle;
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
import cn.valnetia.gamemaster.int_.select.AvatarAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.List;

public class AvatarSelectDialog extends AppDialog {

    private RelativeLayout closeButton;
    private List<String> avatars;
    private RecyclerView avatarList;
    private GridLayoutManager layoutManager;
    private SpaceItemDecoration itemDecoration;
    private AvatarAdapter.OnAvatarSelectedListener listener;
    private AvatarAdapter adapter;
    private Activity activity;
    private String avatarId;

    public AvatarSelectDialog(@NonNull Activity activity, @NonNull List<String> avatars, @NonNull String avatarId) {
        super(activity,R.style.AppBottomDialogTheme);
        this.activity = activity;
        this.avatarId = avatarId;
        // initView runs in the constructor so that closeButton and avatarList exist before
        // onCreate uses them.
        initView();
        this.avatars = avatars;
        itemDecoration = new SpaceItemDecoration(activity, R.dimen.space_size_14);
        // A span count of 4 puts four avatars in each row.
        layoutManager = new GridLayoutManager(activity, 4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside closes the dialog, in addition to the close button wired in
        // setCloseListener.
        setCanceledOnTouchOutside(true);
        avatarList.setLayoutManager(layoutManager);
        avatarList.addItemDecoration(itemDecoration);
        adapter = new AvatarAdapter(this.getContext(), activity, avatars, this,avatarId);
        // The adapter only gets the listener here, at first creation, so setListener must be
        // called before the dialog is first shown. A listener set later never reaches the adapter.
        adapter.setAvatarListener(listener);
        avatarList.setAdapter(adapter);
        setCloseListener();
    }

    private void initView() {
        View rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_select_avatars,null);
        setContentView(rootView);
        closeButton = rootView.findViewById(R.id.dialog_avatars_select_close_button);
        avatarList = rootView.findViewById(R.id.avatar_list_show);
    }

    private void setCloseListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    /**
     * Only stores the listener. It takes effect through onCreate, as described there.
     */
    public void setListener(@NonNull AvatarAdapter.OnAvatarSelectedListener avarListener) {
        listener = avarListener;
    }

    @Override
    public void onStart() {
        Window window = getWindow();
        // Without a window there is nothing to size, so the layout is left unchanged.
        if (null == window) {
            return;
        }
        WindowManager windowManager = window.getWindowManager();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The window spans the full screen width and a third of its height. On a 1080x1920 display
        // that is 1080 by 633 pixels, because 1920*0.33 = 633.6 is truncated.
        int h = (int) (displayMetrics.heightPixels * 0.33);
        UiUtils.setWindowLayout(window, displayMetrics.widthPixels, h, Gravity.BOTTOM, 0);
    }

}
