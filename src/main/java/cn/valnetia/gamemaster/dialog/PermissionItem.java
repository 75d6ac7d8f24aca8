/*
 * Compound view row that inflates a layout holding an icon, a name and a state text, adds it as
 * its only child, and fills those views from XML attributes. Both constructors go through init.
 * init inflates and looks up the views first, so applyAttributes can write into them. A row
 * created from code without attributes keeps whatever the layout defines.
 */
package cn.valnetia.gamemaster.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * <p><b>文件描述：</b></p>
 * <p>权限项，可配置图标、权限名称与权限状态文字</p>
 *
 */
public class PermissionItem extends LinearLayout {

    private ImageView icon;
    private TextView nameView;
    private TextView stateView;

    public PermissionItem(Context context) {
        super(context, null);
        init(context, null);
    }

    public PermissionItem(Context context,@Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context,@Nullable AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout_ parameters on the root element are not applied;
        // addView then attaches it with default parameters.
        View root = inflater.inflate(R.layout.privacy_statement_permission_item_layout, null);
        icon = root.findViewById(R.id.permission_icon);
        nameView = root.findViewById(R.id.permission_name);
        stateView = root.findViewById(R.id.permission_state);
        this.addView(root);

        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, @Nullable AttributeSet attrs) {
        // This is the path for the one-argument constructor: nothing is styled and the inflated
        // defaults stay.
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PermissionItem);

        // 索引对应 R.styleable.PermissionItem 中属性的顺序
        int src = typedArray.getResourceId(1, R.drawable.permission_read_phone_state_icon);
        // When the icon attribute is absent, the read-phone-state drawable is used as the fallback
        // resource.
        icon.setImageResource(src);

        // getText returns null for an unset attribute, and TextView shows null as empty text.
        CharSequence name = typedArray.getText(2);
        nameView.setText(name);

        CharSequence state = typedArray.getText(0);
        stateView.setText(state);

        // The TypedArray must be recycled after its last read and not used afterwards.
        typedArray.recycle();
    }
}
