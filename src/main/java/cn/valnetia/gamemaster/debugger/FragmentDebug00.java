/*
 * Fills the first debug page with label/value rows for the screen, the signed-in user, device and
 * app versions, and a smart DNS status. setupViews builds the rows once, hands them to InfoAdapter
 * for the ListView, and starts SmartDnsDetector with a StatusListener. A differing result is
 * posted as a StatusUpdateRunnable, which stores it in the status field and asks the adapter to
 * redraw. The "Smart DNS" row reads that field each time it is bound. A long press on any row
 * copies its value to the clipboard.
 */
package cn.valnetia.gamemaster.debugger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.msg.MessageUserId;
import com.dalvolin.common.Utils;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.SmartDnsDetector;
import com.dalvolin.common.utils.DebugInfoFormatter;
import com.dalvolin.common.util.VersionHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 调试界面的第一页Fragment，用于显示基础信息
 */
public class FragmentDebug00 extends BaseDebugFragment {

    /**
     * Carries one detector result to the list view's thread; it holds the fragment strongly only
     * until it runs.
     */
    private static class StatusUpdateRunnable implements Runnable {

        private final FragmentDebug00 debug;
        private final SmartDnsDetector.Result status;

        private StatusUpdateRunnable(FragmentDebug00 debug, SmartDnsDetector.Result status) {
            this.debug = debug;
            this.status = status;
        }

        @Override
        public void run() {
            // Written before notifyDataSetChanged so the rebinding rows read the new result
            // through the Smart DNS item.
            debug.status = status;
            debug.adapter.notifyDataSetChanged();
        }
    }

    private static class StatusListener implements SmartDnsDetector.Listener {

        /**
         * Weak so that handing this listener to the detector does not by itself keep the fragment
         * reachable; once the fragment is collected, callbacks are dropped.
         */
        private final WeakReference<FragmentDebug00> debugRef;

        StatusListener(FragmentDebug00 debug) {
            this.debugRef = new WeakReference<>(debug);
        }

        @Override
        public void onStatusChanged(Object thiz, SmartDnsDetector.Result status) {
            FragmentDebug00 debug = debugRef.get();
            if (debug == null) {
                return;
            }
            // Skips the post when the result equals the one already stored, avoiding redundant
            // list refreshes.
            if (Utils.safeEquals(debug.status, status)) {
                return;
            }
            // View.post runs the update on the UI thread, where the field and adapter are touched.
            debug.listView.post(new StatusUpdateRunnable(debug, status));
        }
    }

    private SmartDnsDetector.Result status;
    private ListView listView;
    private InfoAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_debug_00;
    }

    @Override
    protected void setupViews(View containerView) {
        List<InfoItem> infoItems = buildInfoList(containerView.getContext());
        this.listView = (ListView) containerView.findViewById(R.id.listview);
        this.adapter = new InfoAdapter(containerView.getContext(), infoItems);
        listView.setAdapter(adapter);
        // Started on every setupViews call; results arrive through StatusListener rather than
        // being returned here.
        SmartDnsDetector.start(containerView.getContext(), null, 2, new StatusListener(this), null,
                NetworkInfoProvider.getInstance().getConnectionKind());
    }

    /**
     * Most rows keep a fixed value, but getValue is overridable so a row can compute its text at
     * bind time.
     */
    private static class InfoItem {
        public final String name;
        private final String value;

        InfoItem(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private List<InfoItem> buildInfoList(Context appContext) {
        // Only an initial capacity; the method adds 15 rows.
        int capacity = 32;
        List<InfoItem> result = new ArrayList<>(capacity);
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        result.add(new InfoItem("pixels", String.format(Locale.getDefault(),"%d, %d", displayMetrics.widthPixels, displayMetrics.heightPixels)));
        result.add(new InfoItem("dpi", String.format(Locale.getDefault(),"%.2f, %.2f", displayMetrics.xdpi, displayMetrics.ydpi)));
        result.add(new InfoItem("Density", Float.toString(displayMetrics.density)));
        result.add(new InfoItem("DensityDPI", Integer.toString(displayMetrics.densityDpi)));
        //用户账号信息
        MessageUserId messageUserId = MessageUserId.getCurrent();
        result.add(new InfoItem("UserId",messageUserId.userId));
        result.add(new InfoItem("ServiceId",messageUserId.serviceId));
        result.add(new InfoItem("UserStatus",Integer.toString(messageUserId.userStatus)));
        //设备信息
        result.add(new InfoItem(appContext.getString(R.string.debugger_device_id),
                ""));
        result.add(new InfoItem(appContext.getString(R.string.debugger_android_version),
                Integer.toString(Build.VERSION.SDK_INT)));
        result.add(new InfoItem(appContext.getString(R.string.debugger_app_version),
                String.format("%s (%d)", VersionHelper.getVersionName(appContext),
                            VersionHelper.getVersionCode(appContext))));
        result.add(new InfoItem(appContext.getString(R.string.debugger_publish_channel),
                AppInfoUtil.getPublishChannel(appContext)));
        // A Miscellaneous info
        result.add(new InfoItem("APP", "a5e1265d2ca9d43e2f2a01bb7fbc34722ca36387"));
        result.add(new InfoItem("Build Time", "20210802_145656"));
            // The anonymous subclass is created inside an instance method, so it reads this
            // fragment's current status each time getValue is called; its fixed value is null and
            // unused.
            result.add(new InfoItem("Smart DNS", null) {
            @Override
            public String getValue() {
                return DebugInfoFormatter.format(status);
            }
        });
        result.add(new InfoItem("Info", AppInfoUtil.getInfo(appContext)));
        return result;
    }

    private static class InfoAdapter extends BaseAdapter {

        private static class ViewHolder {
            final TextView nameView;
            final TextView valueView;

            ViewHolder(TextView nameView, TextView valueView) {
                this.nameView = nameView;
                this.valueView = valueView;
            }
        }

        private final List<InfoItem> items;
        private final LayoutInflater inflater;
        private final Context appContext;
        private final int evenColor;
        private final int oddColor;

        InfoAdapter(Context context, List<InfoItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            // Kept for building the toast text in the long-click handler.
            this.appContext = context.getApplicationContext();
            Resources resources = context.getResources();
            this.evenColor = resources.getColor(R.color.list_view_background);
            this.oddColor = resources.getColor(R.color.light_page_background);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A fresh row is inflated only when no recycled view is offered; the ViewHolder goes
            // in the view's tag so later calls skip findViewById.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.fragment_debug_00_listitem, parent, false);
                TextView nameView = (TextView) convertView.findViewById(R.id.text_name);
                TextView valueView = (TextView) convertView.findViewById(R.id.text_value);
                viewHolder = new ViewHolder(nameView, valueView);
                convertView.setTag(viewHolder);
                // Attached once per inflated row; it reads the holder from the clicked view's tag,
                // so after recycling it copies whatever value that row currently shows.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        String text = viewHolder.valueView.getText().toString();
                        ClipboardManager clipboardManager = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // No copy and no toast when the clipboard service is unavailable; the long
                        // press is still consumed by returning true.
                        if (clipboardManager != null) {
                            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
                            UiUtils.showToast(String.format(appContext.getString(R.string.debugger_has_pasted_to_clipper), text));
                        }
                        return true;
                    }
                });
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            InfoItem item = items.get(position);
            viewHolder.nameView.setText(item.name);
            // getValue is called on every bind, which is what lets the Smart DNS row change after
            // notifyDataSetChanged.
            viewHolder.valueView.setText(item.getValue());
            // Alternates row colors by the lowest bit of position: rows 0, 2, 4 use evenColor,
            // rows 1, 3, 5 use oddColor.
            convertView.setBackgroundColor((position & 1) == 0 ? this.evenColor : this.oddColor);
            return convertView;
        }
    }

}
