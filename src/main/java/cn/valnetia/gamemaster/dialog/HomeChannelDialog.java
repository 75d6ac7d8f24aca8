/*
 * Offers the official build for download, with texts from SundryConfig's home download guide. The
 * positive button first checks the network: when offline it shows a toast, otherwise it starts
 * DownloadHelper.download for this app's channel. Because AppDialog2 dismisses after every button,
 * the dialog closes either way.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.portal.HomeChannelAPKBean;
import cn.valnetia.gamemaster.data.SundryConfig;
import cn.valnetia.gamemaster.ui.DownloadHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import com.dalvolin.common.channel.ChannelHelper;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.versions.VersionConfig;

/**
 * Offers the official ("home channel") build of the app, with the texts of the portal's download
 * guide.
 */
public class HomeChannelDialog extends BaseDialog {

    public HomeChannelDialog(@NonNull final Activity activity) {
        super(activity);
        HomeChannelAPKBean guide = SundryConfig.sundryValues.getHomeDownloadGuide();
        // Without a guide title the title bar keeps what the layout gives it.
        if (!TextUtils.isEmpty(guide.getTitle())) {
            setTitle(guide.getTitle());
        }
        // The message is set even when the guide content is empty, which leaves an empty but
        // visible message view.
        setMessage(guide.getContent());
        String button = guide.getBtMsg();
        DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!NetworkInfoProvider.getInstance().isConnected()) {
                    UiUtils.showToastRes(R.string.toast_download_guide_internet_error);
                    // Returning here only skips the download; the dialog is still dismissed after
                    // this listener.
                    return;
                }
                DownloadHelper.download(activity, ChannelHelper.getChannelName(activity), 1,
                        VersionConfig.current, false, true);
            }
        };
        // An empty button text from the guide falls back to the built-in "download now" label.
        if (TextUtils.isEmpty(button)) {
            setPositiveButton(R.string.text_update_download_immediately, download);
        } else {
            setPositiveButton(button, download);
        }
        setNegativeButton(R.string.cancel, null);
        setCanceledOnTouchOutside(false);
    }
}
