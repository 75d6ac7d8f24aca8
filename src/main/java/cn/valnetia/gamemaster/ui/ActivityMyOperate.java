/*
 * Lets the user choose a carrier for either Wi-Fi or mobile data and submits that choice. onCreate
 * sets the connection kind from the intent: MOBILE_4G when the "from.which" extra is missing, WIFI
 * otherwise. All five rows share one click listener. The first choice ever opens a confirmation
 * dialog, and confirming it stores the "popDialog" flag in the "user_isp" preferences so later
 * visits skip the dialog. A choice maps the row to a carrier code, sends "kind.code" to the
 * service, returns result code 2 with the carrier's label, reports a stats event and closes the
 * screen.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.ConnectionType;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的运营商设置界面
 */
public class ActivityMyOperate extends ActivityBase {
    /**
     * Set by start and read only by reportOperator, where it picks the stats event and parameter
     * key; operatorType is derived from the intent instead.
     */
    private static boolean fromWifi;

    /**
     * Reloaded from preferences in every onCreate, so it follows the persisted flag rather than
     * only what happened in this process.
     */
    private static boolean dialogShown = false; // 标记弹框是否已经显示过了

    /**
     * Launches with request code 1 and passes the "fromWifi" extra only for Wi-Fi; the screen
     * answers with result code 2 from applyOperator.
     */
    public static void start(Activity parent, boolean from_wifi) {
        fromWifi = from_wifi;
        String extra = from_wifi ? "fromWifi" : null;
        UiUtils.startActivityForResult(parent, ActivityMyOperate.class, extra, 1);
    }

    /**
     * Maps the carrier codes used by onOperatorSelected to labels: 10 telecom, 11 unicom, 12
     * mobile, 1 other and 0 auto. Any other value also falls back to the auto label.
     */
    public static String getOperatorText(int value) {
        switch (value) {
            case 0:
                return UiUtils.getStringRes(null, R.string.text_my_operate_auto);
            case 10:
                return UiUtils.getStringRes(null, R.string.text_my_operate_telecom);
            case 11:
                return UiUtils.getStringRes(null, R.string.text_my_operate_unicom);
            case 12:
                return UiUtils.getStringRes(null, R.string.text_my_operate_mobile);
            case 1:
                return UiUtils.getStringRes(null, R.string.text_my_operate_other);

        }
        return UiUtils.getStringRes(null, R.string.text_my_operate_auto);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_operate);
        // A missing extra means the mobile setting is being edited; any value at all, even an
        // empty one, means Wi-Fi.
        this.operatorType = (getIntent().getStringExtra("cn.valnetia.gamemaster.intent.from.which") == null)
                ? ConnectionType.ConnectionKind.MOBILE_4G : ConnectionType.ConnectionKind.WIFI;
        bindClickListeners();
        dialogShown = isDialogShown(this, "popDialog");
    }

    private void bindClickListeners() {
        // One listener instance serves every row; onOperatorSelected tells the rows apart by view
        // id.
        OperatorClickListener listener = new OperatorClickListener();
        this.findViewById(R.id.view_operate_auto).setOnClickListener(listener);
        this.findViewById(R.id.view_operate_mobile).setOnClickListener(listener);
        this.findViewById(R.id.view_operate_unicom).setOnClickListener(listener);
        this.findViewById(R.id.view_operate_telecom).setOnClickListener(listener);
        this.findViewById(R.id.view_operate_other).setOnClickListener(listener);
    }

    /**
     * 调用数据接口，修改运营商
     *
     * @param opCode 运营商编码
     */
    private void applyOperator(@NonNull ConnectionType.ConnectionKind opKind, int opCode) {
        // 拼接规则是 网络类型 + "." + 运营商编号
        String operator = opKind.value + "." + opCode;
        // For example, opCode 11 produces the kind's value followed by ".11".
        GameServiceClient.setUserOperator2(operator);
        Intent intent = new Intent();
        // The extra key is the enum constant's name, so the caller can tell which network kind
        // changed and read the label to show.
        intent.putExtra(opKind.name(), getOperatorText(opCode));
        this.setResult(2, intent);
        reportOperator(opCode);
    }

    private class OperatorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // While the flag is false every tap opens the dialog first; the choice is applied only
            // from the positive button.
            if (dialogShown) { // 如果弹框已经做过了，那直接调用修改运营商
                onOperatorSelected(operatorType, v.getId());
            } else { // 还没弹过框，先弹框，用户确定后再调用修改运营商
                showApplyDialog(v);
            }

        }
    }

    // 运营商类型
    private ConnectionType.ConnectionKind operatorType;

    /**
     * 弹框提示用户修改运营商申请，用户确定后修改运营商
     *
     * @param v 点击的view
     */
    private void showApplyDialog(final View v) {
        BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(R.string.dialog_apply_for_set_operator_title);
        dialog.setMessage(R.string.dialog_apply_for_set_operator_message);
        // The choice is applied before the flag is stored. finish() inside onOperatorSelected does
        // not stop this method, so the flag is still written.
        dialog.setPositiveButton(R.string.i_known,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOperatorSelected(operatorType, v.getId());
                        markDialogShown(ActivityMyOperate.this, "popDialog");
                    }
                });
        dialog.show();
    }

    /**
     * 在选择运营商类型的场景，选定后响应这个回调
     *
     * @param opKind   运营商种类
     * @param viewClid 被点击的view ID
     */
    private void onOperatorSelected(@NonNull ConnectionType.ConnectionKind opKind, int viewClid) {
        // Row ids map to the same codes that getOperatorText and reportOperator understand. An
        // unknown id applies nothing but still closes the screen.
        switch (viewClid) {
            case R.id.view_operate_mobile:
                applyOperator(opKind, 12);
                break;
            case R.id.view_operate_unicom:
                applyOperator(opKind, 11);
                break;
            case R.id.view_operate_telecom:
                applyOperator(opKind, 10);
                break;
            case R.id.view_operate_other:
                applyOperator(opKind, 1);
                break;
            case R.id.view_operate_auto:
                applyOperator(opKind, 0);
                break;
            default:
        }
        // Runs for every id, so the screen closes after any tap that reaches here.
        finish();
    }


    /**
     * apply() writes the preference in the background; isDialogShown reads the same file and key.
     */
    public static void markDialogShown(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences("user_isp",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(name, true);
        edit.apply();
    }

    /**
     * Returns false for any name that was never marked, so the dialog appears on first use.
     */
    public static boolean isDialogShown(Context context, String name) {
        return context.getSharedPreferences("user_isp", Context.MODE_PRIVATE)
                .getBoolean(name, false);
    }

    /**
     * 事件埋点
     * @param opType 运营商类型
     */
    private void reportOperator(int opType) {
        // The event depends on the static fromWifi set by start, not on operatorType.
        StatReporter.StatEvent event = fromWifi ? StatReporter.StatEvent.OTHERS_OPERATOR_SETTING_WIFI_BACK
                : StatReporter.StatEvent.OTHERS_OPERATOR_SETTING_4G_BACK;
        Map<String, String> params = new HashMap<>();
        // A code outside the five known values is reported as an empty string.
        String operator = "";
        switch (opType) {
            case 10:
                operator = "telecom"; //电信
                break;
            case 11:
                operator = "unicom"; //联通
                break;
            case 12:
                operator = "mobile"; //移动
                break;
            case 0:
                operator = "auto"; //自动识别
                break;
            case 1:
                operator = "others";
                break;
        }
        // The parameter key also follows fromWifi, so Wi-Fi and mobile choices are reported under
        // different keys.
        params.put(fromWifi ? "operator_setting_5g_status" : "operator_setting_6g_status", operator);
        StatReporter.reportEventWithMap(this, event, params);
    }
}
