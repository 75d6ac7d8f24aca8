/*
 * Builds the share panel view and turns taps on its buttons into SharePlatform callbacks. create
 * inflates R.layout.layout_share, wraps six child views in ShareButton holders, sets which of them
 * are visible for the given ShareSource, and attaches one click listener that maps the tapped
 * view's id to a target. Only the inflated root view is returned to the caller. The panel object
 * stays reachable through the listener set on its buttons.
 */
package cn.valnetia.gamemaster.share.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.share.ShareListener;
import cn.valnetia.gamemaster.share.SharePlatform;
import cn.valnetia.gamemaster.share.ShareSource;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享面板的封装
 */
public class SharePanel {

    public interface OnShareListener {
        void onShare(@Nullable SharePlatform target);
    }

    private final OnShareListener listener;
    private final View rootView;
    private final List<ShareButton> shareButtons = new ArrayList<>(8);

    @SuppressLint("InflateParams")
    private SharePanel(Context context, OnShareListener listener, ShareSource shareSource) {
        // With a null parent, layout params declared on the layout's root element are ignored, and
        // the caller places the bare view itself.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.layout_share, null, false);
        this.listener = listener;
        bindViews(shareSource);
    }

    public static View create(Context context, OnShareListener listener, ShareSource shareSource) {
        return new SharePanel(context, listener, shareSource).rootView;
    }

    private void bindViews(ShareSource shareSource) {
        ShareButton button;
        button = new ShareButton(rootView.findViewById(R.id.share_penyouquan));
        shareButtons.add(button);

        View qqView = rootView.findViewById(R.id.share_qq);
        button = new ShareButton(qqView);
        shareButtons.add(button);

        button = new ShareButton(rootView.findViewById(R.id.share_qqzone));
        shareButtons.add(button);

        button = new ShareButton(rootView.findViewById(R.id.share_weixin));
        shareButtons.add(button);

        button = new ShareButton(rootView.findViewById(R.id.btn_cancel_share));
        shareButtons.add(button);

        View browserView = rootView.findViewById(R.id.share_browser);
        button = new ShareButton(browserView);
        shareButtons.add(button);

        // The QQ button is hidden when UiUtils.isFeatureTwoOn() is true, and the browser button
        // shows only for invite and H5-game sources. Hidden buttons keep the click listener.
        qqView.setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);
        browserView.setVisibility((shareSource == ShareSource.SHARE_FROM_INVITE || shareSource == ShareSource.SHARE_FROM_H5_GAME) ? View.VISIBLE : View.GONE);

        View.OnClickListener click = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a null listener, every tap does nothing.
                if (listener == null) {
                    return;
                }
                // Cancel also reaches the listener, as SHARE_CANCEL, and nothing in this class
                // closes the panel; ids with no mapping are dropped.
                SharePlatform target = toShareTarget(v.getId());
                if (target != null) {
                    listener.onShare(target);
                }
            }
        };
        for (ShareButton btn : shareButtons) {
            btn.setClickListener(click);
        }
    }

    /**
     * Maps each button id to its platform and returns null for any other id.
     */
    private SharePlatform toShareTarget(int id) {
        switch (id) {
            case R.id.share_penyouquan:
                return SharePlatform.SHARE_TO_FRIENDS;
            case R.id.share_weixin:
                return SharePlatform.SHARE_TO_WEIXIN;
            case R.id.share_qqzone:
                return SharePlatform.SHARE_TO_ZONE;
            case R.id.share_qq:
                return SharePlatform.SHARE_TO_QQ;
            case R.id.share_browser:
                return SharePlatform.SHARE_TO_BROWSER;
            case R.id.btn_cancel_share:
                return SharePlatform.SHARE_CANCEL;
        }
        return null;
    }

    /**
     * Holds one button view so the click listener can be attached to all buttons in a single loop.
     */
    private static class ShareButton {

        private final View view;

        public ShareButton(View view) {
            this.view = view;
        }

        public void setClickListener(View.OnClickListener click) {
            this.view.setOnClickListener(click);
        }
    }

    public static abstract class ShareChannelBase implements ShareListener {
    }
}
