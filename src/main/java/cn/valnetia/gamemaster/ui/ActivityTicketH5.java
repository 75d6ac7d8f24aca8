/*
 * Hosts the ticket web page and refreshes a token before each ticket load, showing an error layout
 * when the update goes wrong. loadTicket runs from the back key and from the refresh button; it
 * resets the error and content views, then starts TokenUpdater with TicketCallback. Retry and
 * network-loss outcomes show the error layout alongside the content, while a failed update stops
 * loading and replaces the content with the error layout.
 */
package cn.valnetia.gamemaster.ui;

import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.token.TokenUpdater;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class ActivityTicketH5 extends ActivityWebNoActionBar {

    private View layoutServerException;
    private final TicketCallback ticketCallback = new TicketCallback();

    @Override
    protected boolean handleBackPressed() {
        // Back reloads the ticket and returns true on every press.
        loadTicket();
        return true;
    }

    @Override
    protected void initViews() {

        // 异常界面
        layoutServerException = findViewById(R.id.layout_server_exception);
        // 异常界面刷新按钮
        View buttonRefresh = findViewById(R.id.button_refresh);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTicket();
            }
        });
    }

    @Override
    protected void loadTicket() {
        super.loadTicket();
        // Both views are reset first so an earlier error state does not stay on screen while the
        // token refreshes.
        UiUtils.setVisibilityIfChanged(layoutServerException, View.GONE);
        UiUtils.setVisibilityIfChanged(contentView, View.VISIBLE);
        TokenUpdater.updateToken(ticketCallback);
    }

    private void showServerException() {
        // The error layout is shown and showContent is still called, so the content view stays as
        // well.
        UiUtils.setVisibilityIfChanged(layoutServerException, View.VISIBLE);
        showContent();
    }

    @Override
    protected int getTitleRes() {
        return R.string.text_title_grab_ticket;
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_ticket_h5;
    }

    private final class TicketCallback extends TokenUpdater.TokenUpdateCallback {

        @Override
        protected void onRetry() {
            // Callbacks can arrive after the activity starts finishing; each of them then does
            // nothing.
            if (isActivityFinishing()) {
                return;
            }
            showServerException();
        }

        @Override
        protected void onNetworkLost() {
            if (isActivityFinishing()) {
                return;
            }
            showServerException();
        }

        @Override
        protected void onUpdateFailed() {
            if (isActivityFinishing()) {
                return;
            }
            // Unlike retry and network loss, a failed update stops loading and hides the content,
            // leaving only the error layout with its refresh button.
            stopLoading();
            UiUtils.setVisibilityIfChanged(contentView, View.GONE);
            UiUtils.setVisibilityIfChanged(layoutServerException, View.VISIBLE);
        }

        private boolean isActivityFinishing() {
            return isFinishing();
        }
    }
}
