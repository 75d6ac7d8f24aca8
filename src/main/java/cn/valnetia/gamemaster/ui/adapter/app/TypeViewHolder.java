/*
 * Binds a section header row: it sets the section label and wires a select-all check box that
 * reports the section's inclusive position range to a CheckListener. The range is captured when
 * bind runs, so the header must be rebound whenever its section's bounds change.
 */
package cn.valnetia.gamemaster.ui.adapter.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.view.UnrepeatbaleClickCheckBox;

/**
 * 待清理包类型列表项ViewHolder
 */

public class TypeViewHolder extends RecyclerView.ViewHolder{
    private TextView typeText;
    private UnrepeatbaleClickCheckBox checkBox;


    /**
     * Receives the new check state together with the type and the range passed to the latest bind.
     */
    public interface CheckListener {
        /**
         * 选择状态改变
         *
         * @param checked    是否选中
         * @param type       显示类型
         * @param startIndex 起始下标
         * @param endIndex   终止下标
         */
        void onCheckedChanged2(boolean checked, String type, int startIndex, int endIndex);
    }

    /**
     * Null until setListener runs; check changes made before then are ignored.
     */
    @Nullable
    private CheckListener listener;

    /**
     * 设置选择监听
     * @param listener 选择监听
     */
    public void setListener(CheckListener listener) {
        this.listener = listener;
    }



    public TypeViewHolder(@NonNull View itemView) {
        super(itemView);
        typeText = itemView.findViewById(R.id.type);
        checkBox = itemView.findViewById(R.id.all_check_box);
    }



    public void bind(int startIndex, int endIndex, String type, boolean checked) {
        if ("install".equals(type)) {
            typeText.setText(R.string.package_type_instll);
        }

        if ("uninstall".equals(type)) {
            typeText.setText(R.string.package_type_uninstll);
        }

        // An empty section arrives as start greater than end, for example 1 to 0. The box is then
        // forced unchecked, with the listener detached first so no selection change is reported.
        if (startIndex > endIndex) {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
            checkBox.setEnabled(false); //决定能否点击
        } else {
            //之前设置过Listener 的项的checked也可能变化
            checkBox.setEnabled(true);
            checkBox.setOnCheckedChangeListener(null);
            // The state is set while no listener is attached, so a rebind cannot report a change
            // the user did not make.
            checkBox.setChecked(checked);
            // A new listener is created on each bind and captures this bind's type and range, so a
            // click reports the bounds currently shown.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (listener != null) {
                        listener.onCheckedChanged2(b, type, startIndex, endIndex);
                    }
                }
            });
        }

    }


}
