/*
 * Shows membership privilege entries in one of two layouts, chosen by the type given to the
 * constructor. With TYPE_DIALOG every holder is a DialogViewHolder with icon, label and
 * description; with any other type every holder is a ListViewHolder with icon and label. The list
 * stays empty until setDetails supplies entries and triggers a full rebind. type is also passed
 * into each bind, where the list holder uses it to choose the text colour.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.MemberRightDetail;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.List;

public class VipPrivilegeAdapter extends RecyclerView.Adapter<VipPrivilegeAdapter.PrivilegeViewHolder> {

    private List<MemberRightDetail> details;
    /**
     * One display type per adapter: every row of an adapter uses the same layout.
     */
    private int type = 0;

    @NonNull
    @Override
    public PrivilegeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return VipPrivilegeAdapter.this.createPrivilegeHolder(
                parent, viewType);
    }

    public VipPrivilegeAdapter(int type) {
        this.type = type;
    }

    @NonNull
    public PrivilegeViewHolder createPrivilegeHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the value 1 selects the dialog layout; every other value, including the default 0,
        // gives the list layout.
        if(this.type == PrivilegeViewHolder.TYPE_DIALOG){
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_privilege_dialog, parent, false);
            return new DialogViewHolder(inflate);
        }else{
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_privilege_list, parent, false);
            return new ListViewHolder(inflate);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PrivilegeViewHolder holder, int position) {
        VipPrivilegeAdapter.this.bindPrivilegeHolder(
                holder, position);
    }

    @Override
    public int getItemCount() {
        // details is null until setDetails is called, and the count is then 0.
        return  details == null ? 0 : details.size();
    }

    public void setDetails(@NonNull List<MemberRightDetail> details) {
        // The list is kept by reference and every row is rebound.
        this.details = details;
        notifyDataSetChanged();
    }

    public void bindPrivilegeHolder(@NonNull PrivilegeViewHolder holder, int position) {
        holder.bind(details.get(position), type);
    }

    abstract static class PrivilegeViewHolder extends RecyclerView.ViewHolder {

        /**
         * The type value that selects the dialog row layout in createPrivilegeHolder.
         */
        final static int TYPE_DIALOG = 1;

        PrivilegeViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * 绑定项目数据
         * @param detail 特权详细数据
         * @param type 显示类型的数字
         */
        abstract void bind(@NonNull MemberRightDetail detail, int type);
    }


    private static class ListViewHolder extends PrivilegeViewHolder{

        private ImageView iconView;
        private TextView titleView;

        ListViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_item_vip_privilege_list);
            titleView = itemView.findViewById(R.id.tv_item_vip_privilege_list);
        }

        @Override
        void bind(@NonNull MemberRightDetail detail, int type) {
            // getImg is used as a drawable resource id, and getLabel supplies the title text.
            iconView.setImageResource(detail.getImg());
            titleView.setText(detail.getLabel());
            // Only type 2 sets this colour; because the type is fixed per adapter, every row
            // either gets it or keeps the colour from its layout.
            if(2 == type){
                // The colour is read through the context from UiUtils.getNonNullContext(null), not
                // from the row view's own context.
                titleView.setTextColor(UiUtils.getNonNullContext(null).getResources().getColor(R.color.color_FCDEB8));
            }
        }
    }

    private static class DialogViewHolder extends PrivilegeViewHolder{

        private ImageView iconView;
        private TextView titleView;
        private TextView descriptionView;

        DialogViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_item_vip_privilege_dialog);
            titleView = itemView.findViewById(R.id.tv_item_vip_privilege_dialog);
            descriptionView = itemView.findViewById(R.id.tv_item_description_vip_privilege_dialog);
        }

        @Override
        void bind(@NonNull MemberRightDetail detail, int type) {
            iconView.setImageResource(detail.getImg());
            titleView.setText(detail.getLabel());
            // The dialog row adds the description line, which the list row does not have.
            descriptionView.setText(detail.getDescription());
        }
    }
}
