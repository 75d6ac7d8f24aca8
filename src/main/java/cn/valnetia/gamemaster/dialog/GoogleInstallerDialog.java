/*
 * Fills AppDialog2's frame with the installer content: a title, a checkbox, a game icon, a name
 * and a size label. The constructor sets the base rootView as content, inflates the inner layout,
 * hides the base placeholderView and looks up the views once, which is why they are final.
 * loadIcon shows a local or fallback drawable, or loads a URL through Glide. A tap outside does
 * not dismiss the dialog.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.ImageGameIcon;
import cn.valnetia.gamemaster.ui.view.ImageGameIconTarget;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvolin.file.DensityUtils;

public class GoogleInstallerDialog extends AppDialog2 {

    private final TextView titleView;
    private final CheckBox checkBox;
    private final ImageGameIcon iconView;
    private final TextView nameView;
    private final TextView sizeLabelView;

    public GoogleInstallerDialog(Activity activity){
        this(activity, R.style.AppDialogTheme);
    }

    public GoogleInstallerDialog(Activity activity, int themeId){
        super(activity, themeId);
        setContentView(rootView);
        View innerView = inflateLayout(R.layout.dialog_google_installer);
        placeholderView.setVisibility(View.GONE);
        titleView = (TextView) innerView.findViewById(R.id.google_installer_title);
        checkBox = (CheckBox) innerView.findViewById(R.id.check_prompt);
        iconView = (ImageGameIcon) innerView.findViewById(R.id.google_installer_icon);
        nameView = (TextView) innerView.findViewById(R.id.google_installer_name);
        sizeLabelView = (TextView) innerView.findViewById(R.id.google_installer_size_label);
        // Replaces the checkbox's default button image with checkbox_selector.
        checkBox.setButtonDrawable(R.drawable.checkbox_selector);
        setCanceledOnTouchOutside(false);
    }

    public void setCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        // The listener runs on every change of the checkbox.
        checkBox.setOnCheckedChangeListener(listener);
    }

    public void setTitleText(CharSequence text){
        this.titleView.setText(text);
    }

    /**
     * Without a drawable, the fallback is the loading icon; with one, it is the drawable scaled to
     * 54 dp square, for example 162 px at 3x density. Without a URL, the fallback is shown
     * directly and any Glide target is cleared. With a URL, the loading icon shows while Glide
     * loads, and the fallback shows if the load fails.
     */
    public void loadIcon(Drawable drawable, String url){
        Context context = getContext();
        Drawable defaultIcon;
        if(drawable == null){
            defaultIcon = context.getResources().getDrawable(R.drawable.game_list_loading_icon);
        } else {
            final int ICON_SIZE = DensityUtils.dpToPx(context, 54.0F);
            defaultIcon = UiUtils.scaleDrawable(drawable, ICON_SIZE, ICON_SIZE);
        }
        if(TextUtils.isEmpty(url)){
            iconView.setImageDrawable(defaultIcon);
            iconView.setGlideTarget(null);
        } else {
            ImageGameIconTarget target = new ImageGameIconTarget(iconView);
            // A new target is stored on the view only when it is not equal to the one already
            // there.
            if(!target.equals(iconView.getGlideTarget())) {
                iconView.setGlideTarget(target);
            }
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.game_list_loading_icon)
                    .error(defaultIcon);
            // A RuntimeException from Glide is swallowed, so a failed start leaves the icon
            // showing whatever it had before.
            try {
                Glide.with(context)
                        .load(url)
                        .apply(options)
                        .into(target);
            } catch(RuntimeException e){/*DO NOTHING*/}
        }
    }

    public void setName(String name){
        this.nameView.setText(name);
    }

    public void setSizeLabel(String size){
        // An empty or null size leaves the label unchanged; otherwise the size is put into the
        // dialog_google_installer_size_label format string.
        if(!TextUtils.isEmpty(size)){
            sizeLabelView.setText(String.format(getContext().getString(R.string.dialog_google_installer_size_label), size));
        }
    }
}
