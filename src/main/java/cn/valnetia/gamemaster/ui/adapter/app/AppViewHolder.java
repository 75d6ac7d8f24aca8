/*
 * Binds one row of a list of pending-delete items (icon, name, size, version, download status and
 * check box) from a PendingDeleteInfo. Icons with a URL are loaded by Glide into a target tagged
 * with the bind position. The icon view keeps the latest target, and a finished load draws only if
 * its position matches that target, so a recycled row does not show another row's icon. User check
 * changes go, with the bound position, to an optional CheckListener.
 */
package cn.valnetia.gamemaster.ui.adapter.app;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.PendingDeleteInfo;
import cn.valnetia.gamemaster.ui.view.ImageGameIcon;
import cn.valnetia.gamemaster.ui.view.ImageGameIconTarget;
import cn.valnetia.gamemaster.ui.view.UnrepeatbaleClickCheckBox;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvolin.file.FileUtils;

public class AppViewHolder extends RecyclerView.ViewHolder {

    /**
     * 对{@link ImageGameIcon}的目标图加载
     */
    private static class IconLoadTarget extends ImageGameIconTarget {

        /**
         * Kept here so applyDrawable can ask this view which target it currently holds.
         */
        private ImageGameIcon icon;
        private int position;

        public IconLoadTarget(ImageGameIcon view, int position) {
            super(view);
            icon = view;
            this.position = position;
        }

        @Override
        protected void applyDrawable(Drawable drawable) {
            // A bind without an icon URL sets the target to null, so a load still pending for this
            // view is dropped here.
            if (!(icon.getGlideTarget() instanceof IconLoadTarget)) {
                return;
            }

            // Example: bound at position 3, then rebound at 7 before the load ends; the old target
            // compares 7 with its own 3 and discards the image.
            int previousPos = ((IconLoadTarget) icon.getGlideTarget()).getPosition();
            int currentPos = getPosition();
            if (previousPos == currentPos) {
                icon.setImageDrawable(drawable);
            }
        }

        public int getPosition() {
            return position;
        }
    }

    public interface CheckListener {
        void onItemChecked(boolean checked, int position);
    }

    private TextView name;
    private ImageGameIcon icon;
    private TextView size;
    private TextView version;
    private TextView status;
    private UnrepeatbaleClickCheckBox checkBox;
    private String versionFormat;
    @Nullable
    private CheckListener listener;

    public AppViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.app_icon);
        name = itemView.findViewById(R.id.app_name);
        size = itemView.findViewById(R.id.app_size);
        version = itemView.findViewById(R.id.app_version);
        status = itemView.findViewById(R.id.app_download_status);
        checkBox = itemView.findViewById(R.id.check_box);
        versionFormat = itemView.getResources().getString(
                R.string.activity_clean_packages_version_name);
    }

    /**
     * The check listener created below captures pos, so it reports the position given at this
     * bind. getDefaultIcon serves as placeholder, error image and fallback when there is neither a
     * URL nor a drawable.
     */
    public void bind(int pos, PendingDeleteInfo info, Drawable getDefaultIcon, boolean isChecked) {
        // app icon
        if (TextUtils.isEmpty(info.getIconUrl())) {
            // Clearing the target makes an earlier Glide load for this reused view skip drawing
            // over the local drawable.
            icon.setGlideTarget(null);
            if (info.getIconDrawable() != null) {
                icon.setImageDrawable(info.getIconDrawable());
            } else {
                icon.setImageDrawable(getDefaultIcon);
            }
        } else {
            RequestOptions options = new RequestOptions().placeholder(getDefaultIcon).
                    error(getDefaultIcon);
            IconLoadTarget target = new IconLoadTarget(icon, pos);
            icon.setGlideTarget(target);

            // A RuntimeException from starting the load is caught so the remaining fields are
            // still bound.
            try {
                Glide.with(icon.getContext()).load(info.getIconUrl().trim()).
                        apply(options).into(target);
            } catch (RuntimeException e) {
            }
        }
        // app name
        if (!TextUtils.isEmpty(info.getAppName())) {
            name.setText(info.getAppName());
        } else {
            name.setText(info.getPackageName());
        }
        // app size
        if (info.getSize() >= 0) {
            // Only sizes of zero or more are formatted; a negative size leaves the text as it was.
            size.setText(FileUtils.formatSize(info.getSize()));
        }
        // app version
        version.setVisibility(View.VISIBLE);
        // Incomplete downloads and other files show only the version code. Other types prefer the
        // version name and fall back to the code. Visibility was reset just above because an
        // earlier bind of this reused view may have hidden it.
        if (info.getType() == PendingDeleteInfo.FileType.DOWNLOAD_INCOMPLETE ||
                info.getType() == PendingDeleteInfo.FileType.OTHER) {
            if (info.getVersionCode() > 0) {
                version.setText(String.format(versionFormat, info.getVersionCode()));
            } else {
                version.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(info.getVersionName())) {
                version.setText(String.format(versionFormat, info.getVersionName()));
            } else if (info.getVersionCode() > 0) {
                version.setText(String.format(versionFormat, info.getVersionCode()));
            } else {
                version.setVisibility(View.GONE);
            }
        }
        // app download status
        if (info.getType() == PendingDeleteInfo.FileType.DOWNLOAD_INCOMPLETE) {
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
        // check
        checkBox.setOnCheckedChangeListener(null);
        // The listener was detached first so that restoring the state does not call onItemChecked.
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onItemChecked(isChecked, pos);
                }
            }
        });
    }

    /**
     * The listener is read on each check change, so it may be set before or after bind; null stops
     * reporting.
     */
    public void setListener(CheckListener listener) {
        this.listener = listener;
    }

}
