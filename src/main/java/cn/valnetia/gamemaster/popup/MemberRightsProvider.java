/*
 * Stateless singleton that builds fresh lists of member privileges, VIP or SVIP, from paired label
 * and description string arrays and a fixed icon table. Both getters delegate to build, which
 * reads the arrays again on each call.
 */
package cn.valnetia.gamemaster.popup;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.MemberRightDetail;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * VIP 和 SVIP 的特权列表，来自字符串数组资源
 */
public class MemberRightsProvider {

    /**
     * Icons are matched to labels by index modulo this length, so the order here sets which icon
     * each label gets.
     */
    private static final int[] RIGHT_ICONS = new int[]{
            R.mipmap.purchase_global_line,
            R.mipmap.purchase_extreme_sports,
            R.mipmap.purchase_google_account_accel,
            R.mipmap.purchase_overseas_accel
    };

    private static final MemberRightsProvider INSTANCE = new MemberRightsProvider();

    public static MemberRightsProvider getInstance() {
        return INSTANCE;
    }

    private MemberRightsProvider() {
    }

    @NonNull
    public List<MemberRightDetail> getVipRights(Context context) {
        return build(context, R.array.free_vip_privilege_label, R.array.free_vip_privilege_description);
    }

    @NonNull
    public List<MemberRightDetail> getSvipRights(Context context) {
        return build(context, R.array.svip_privilege_label, R.array.svip_privilege_description);
    }

    /**
     * One entry per label; the description and icon at the same index go with it (the icons repeat
     * when there are more labels than icons).
     */
    @NonNull
    private static List<MemberRightDetail> build(Context context, int labelsRes, int descriptionsRes) {
        context = UiUtils.getNonNullContext(context);
        String[] labels = context.getResources().getStringArray(labelsRes);
        String[] descriptions = context.getResources().getStringArray(descriptionsRes);
        List<MemberRightDetail> rights = new ArrayList<>(labels.length);
        // Labels drive the count; with six labels, indices 4 and 5 take icons 0 and 1 again, and
        // any descriptions beyond the last label are ignored.
        for (int i = 0; i < labels.length; i++) {
            MemberRightDetail detail = new MemberRightDetail();
            detail.setImg(RIGHT_ICONS[i % RIGHT_ICONS.length]);
            detail.setLabel(labels[i]);
            // A description array shorter than the labels gives an empty description instead of an
            // index error.
            detail.setDescription(i < descriptions.length ? descriptions[i] : "");
            rights.add(detail);
        }
        return rights;
    }
}
