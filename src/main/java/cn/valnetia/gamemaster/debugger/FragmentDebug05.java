/*
 * Binds the fifth debug page. One pair of buttons starts and stops NetCheckHelper's network check,
 * and another button opens ActivityGuider in the registered or unregistered variant chosen in a
 * radio group.
 */
package cn.valnetia.gamemaster.debugger;

import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.network2.NetCheckHelper;
import cn.valnetia.gamemaster.ui.ActivityGuider;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 测试页面（五）：网络诊断、引导页
 *
 */
public class FragmentDebug05 extends BaseDebugFragment {

    private RadioGroup guidePageGroup;

    @Override
    protected void setupViews(View parent) {

        bindNetCheckButtons(parent);
        bindGuideButton(parent);
    }

    private void bindGuideButton(View root) {
        // Kept in a field so the click listener reads the selection at click time rather than at
        // binding time.
        guidePageGroup = root.findViewById(R.id.debug_radio_group_guide_page);
        root.findViewById(R.id.debug_button_guide_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no radio button checked, getCheckedRadioButtonId returns -1, so isRegister
                // is false.
                boolean isRegister = guidePageGroup.getCheckedRadioButtonId()
                        == R.id.debug_radio_guide_registered;
                ActivityGuider.start(getActivity(), isRegister, true);
            }
        });

    }

    private void bindNetCheckButtons(View view) {
        view.findViewById(R.id.debug_button_start_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requireContext throws IllegalStateException if the fragment is no longer
                // attached to a context.
                NetCheckHelper.startCheck(
                        requireContext(),
                        new NetCheckHelper.NetworkCheckCallback() {
                            @Override
                            public void onStatus(NetCheckHelper.NetworkCheckResult.NetworkStatus status) {
                                // Each status the callback reports is appended to the label text,
                                // logged under the NetworkCheck tag and shown as a toast.
                                String str = getString(R.string.debugger_net_check_result) + status;
                                Log.d("NetworkCheck", str);
                                UiUtils.showToastWithGravity(str, 0);
                            }
                        }
                );
            }
        });
        view.findViewById(R.id.debug_button_stop_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetCheckHelper.stopCheck();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_debug_05;
    }
}
