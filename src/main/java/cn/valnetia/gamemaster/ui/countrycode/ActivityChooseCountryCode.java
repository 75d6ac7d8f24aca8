/*
 * Shows a plain ListView of region names with their dialing codes and returns the picked code
 * through the listener given to start. The start method parks that listener in a static weak
 * reference, and deliver hands it the chosen code, or null on back, at most once. The list is
 * built in onCreate from libphonenumber's regions, named in the default locale and sorted with a
 * Collator.
 */
package cn.valnetia.gamemaster.ui.countrycode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.valnetia.gamemaster.ui.ActivityBase;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 选择国家/地区的电话区号：列出 libphonenumber 支持的所有地区（按当前语言的名称排序），
 * 选中后把区号（不带 "+"）交给发起选择的监听器并关闭页面。
 */
public class ActivityChooseCountryCode extends ActivityBase {

    public interface OnCountryCodeSelectedListener {
        /**
         * @param code 区号，如 "86"；未选择时为 null
         */
        void onCountryCodeSelected(@Nullable String code);
    }

    /** 发起选择的监听器；页面不能携带对象，弱引用避免泄漏输入框 */
    private static WeakReference<OnCountryCodeSelectedListener> pendingListener;

    public static void start(@NonNull Context context, @NonNull OnCountryCodeSelectedListener listener) {
        // A second start before the first page answers replaces the earlier listener, which then
        // never hears back.
        pendingListener = new WeakReference<>(listener);
        Intent intent = new Intent(context, ActivityChooseCountryCode.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static final class CountryCode {
        final String name;
        final int code;

        CountryCode(String name, int code) {
            this.name = name;
            this.code = code;
        }

        @Override
        public String toString() {
            // Row text is the region name, two spaces, then the code with a plus sign, for example
            // a name followed by "  +86".
            return name + "  +" + code;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<CountryCode> codes = loadCodes(Locale.getDefault());
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, codes));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the number is delivered, without the "+" shown in the row.
                deliver(String.valueOf(codes.get(position).code));
                finish();
            }
        });
        setContentView(listView);
    }

    @Override
    public void onBackPressed() {
        deliver(null);
        super.onBackPressed();
    }

    private static void deliver(@Nullable String code) {
        // The reference is cleared before the call, so a listener is notified at most once.
        OnCountryCodeSelectedListener listener = pendingListener == null ? null : pendingListener.get();
        pendingListener = null;
        if (listener != null) {
            listener.onCountryCodeSelected(code);
        }
    }

    @NonNull
    private static List<CountryCode> loadCodes(@NonNull Locale locale) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<CountryCode> codes = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            int code = util.getCountryCodeForRegion(region);
            // libphonenumber returns 0 for a region without a code; such regions are left out.
            if (code != 0) {
                // The name comes from a country-only Locale, so it is written in the language of
                // the given locale.
                codes.add(new CountryCode(new Locale("", region).getDisplayCountry(locale), code));
            }
        }
        // A Collator orders names by the rules of the locale rather than by raw character values.
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(codes, new Comparator<CountryCode>() {
            @Override
            public int compare(CountryCode a, CountryCode b) {
                return collator.compare(a.name, b.name);
            }
        });
        return codes;
    }
}
