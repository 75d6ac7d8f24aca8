/*
 * Shows a three-page swipeable welcome guide with a bottom panel chosen by whether the launching
 * intent marks the user as registered. onCreate reads the intent flags, and setup picks a
 * GuideStrategy and inflates its layout into the stub before wiring the ViewPager, whose page
 * listener forwards scroll and selection events to that strategy. The strategy drives a three-dot
 * indicator whose alphas follow the swipe offset, and fades a target view in only on the last
 * page; tapping that view opens ActivityMain and finishes the guide. The debug flag decides
 * whether Back leaves normally or just sends the task to the background.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class ActivityGuider extends Activity {

    /**
     * 引导页底部控件的策略，按用户是否已注册区分
     */
    private abstract class GuideStrategy {

        private DotIndicator indicator;
        private int currentPage;

        /**
         * Must run before any page event, since onScrolled and onPageSelected2 use the indicator
         * created here. It swaps the stub for the subclass layout, looks up the three dot views in
         * guide_dot_list, then lets the subclass find its views before asking for the target view.
         * A null target means this variant has no end-of-guide button, so no listener is set;
         * otherwise the target starts hidden and only onPageSelected2 reveals it.
         */
        final void inflate(ViewStub stub) {
            currentPage = 0;
            stub.setLayoutResource(getLayoutRes());
            View layout = stub.inflate();
            View dotList = layout.findViewById(R.id.guide_dot_list);
            // The dot count must match the three pages built in GuidePagerAdapter, because
            // onPageSelected2 treats dot count minus one as the last page.
            indicator = new DotIndicator(new ImageView[]{
                    (ImageView) dotList.findViewById(R.id.guide_dot_1),
                    (ImageView) dotList.findViewById(R.id.guide_dot_2),
                    (ImageView) dotList.findViewById(R.id.guide_dot_3)});
            bindViews(layout);
            View view = getTargetView();
            if (view == null) {
                return;
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the main screen and finishes this activity, so the guide is removed
                    // rather than left in the back stack.
                    UiUtils.startActivity(ActivityGuider.this, ActivityMain.class);
                    ActivityGuider.this.finish();
                }
            };
            view.setOnClickListener(onClickListener);
            view.setVisibility(View.GONE);
        }

        /**
         * Receives the pager's page index and its 0..1 offset so the dots cross-fade while the
         * user drags.
         */
        final void onScrolled(int position, float offset) {
            indicator.updateDots(position, offset);
        }

        /**
         * Shows the target only on the last page and hides it on any other. Comparing with the
         * current visibility first means a fade plays only on a real change: selecting page 1
         * after page 0 leaves the hidden view untouched, while reaching page 2 fades it in. The
         * new visibility is set right after the fade starts, so later calls compare against it.
         */
        final void onPageSelected2(int position) {
            currentPage = position;
            View view = getTargetView();
            if (view == null) {
                return;
            }
            int visibility = view.getVisibility();
            int expect = (position == indicator.getDotCount() - 1) ? View.VISIBLE : View.GONE;
            if (visibility == expect) {
                return;
            }
            Animation anim;
            if (expect == View.VISIBLE) {
                anim = AnimationUtils.loadAnimation(ActivityGuider.this, android.R.anim.fade_in);
            } else {
                anim = AnimationUtils.loadAnimation(ActivityGuider.this, android.R.anim.fade_out);
            }
            view.startAnimation(anim);
            view.setVisibility(expect);
        }

        protected abstract int getLayoutRes();

        /**
         * Called by inflate after the layout exists and before getTargetView, so subclasses cache
         * their views here.
         */
        protected abstract void bindViews(View parent);

        /**
         * May return null when the variant has no button to reveal; inflate and onPageSelected2
         * then skip all target handling.
         */
        protected abstract View getTargetView();
    }

    /**
     * 未注册用户的引导
     */
    private class UnregisteredGuide extends GuideStrategy {

        private TextView enterMainPageText;

        @Override
        protected void bindViews(View parent) {
            ImageView imgGuideGotoRegister =
                    (ImageView) parent.findViewById(R.id.img_guide_goto_register);
            enterMainPageText = (TextView) parent.findViewById(R.id.text_enter_main_page);

            // With feature two off, the panel offers a register button plus an underlined link
            // that becomes the fade-in target. With it on, the link is hidden and the button
            // itself opens the main screen, which is why getTargetView returns null in that mode.
            if(!UiUtils.isFeatureTwoOn()){
                enterMainPageText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                imgGuideGotoRegister.setImageResource(R.drawable.welcome_page_btn_activity);
                imgGuideGotoRegister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatReporter.reportEventWithLabel(ActivityGuider.this,
                                StatReporter.StatEvent.ACCOUNT_REGISTER_IN, "from welcomepage");
                        // The entry point is logged before the account prompt opens; the guide
                        // itself is not finished here.
                        AccountGate.showAccountPrompt(ActivityGuider.this, 1);
                    }
                });
            }else{
                enterMainPageText.setVisibility(View.GONE);
                imgGuideGotoRegister.setImageResource(
                        R.drawable.welcome_page_btn_activity_now_enter);
                imgGuideGotoRegister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.startActivity(ActivityGuider.this, ActivityMain.class);
                        finish();
                    }
                });
            }

        }

        @Override
        protected View getTargetView() {
            // Must agree with the branch in bindViews: null in feature-two mode, where the link is
            // hidden and the button already leads on.
            return UiUtils.isFeatureTwoOn() ? null : enterMainPageText;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.activity_guide_not_register;
        }
    }

    private class RegisteredGuide extends GuideStrategy {

        private View mainPageButton;

        @Override
        protected void bindViews(View parent) {
            mainPageButton = parent.findViewById(R.id.img_guide_goto_main_page);
            // Starts hidden; it appears only when the last page is selected.
            mainPageButton.setVisibility(View.GONE);
        }

        @Override
        protected View getTargetView() {
            return mainPageButton;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.activity_guide_registered;
        }
    }

    private GuideStrategy guide;
    private boolean fromDebug;// 是否是测试入口的启动

    /**
     * Flags are added only when true; onCreate reads missing extras as false, so omitting them
     * means an unregistered, non-debug launch.
     */
    public static void start(Context context, boolean registered, boolean fromDebug) {
        Intent intent = new Intent(context, ActivityGuider.class);
        if (registered) {
            intent.putExtra("cn.valnetia.gamemaster.guide.is.user.registered", true);
        }
        if (fromDebug) {
            intent.putExtra("cn.valnetia.gamemaster.guide.from.debug", true);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_guide);
        Intent intent = getIntent();
        fromDebug = intent.getBooleanExtra("cn.valnetia.gamemaster.guide.from.debug", false);
        boolean registered = intent.getBooleanExtra("cn.valnetia.gamemaster.guide.is.user.registered", false);
        setup(registered);
    }

    /**
     * Outside the debug entry, Back moves the whole task to the background instead of finishing,
     * so pressing Back does not close the guide.
     */
    @Override
    public void onBackPressed() {
        if (fromDebug) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    private static class DotIndicator {

        private final ImageView[] dots;

        /**
         * Applies the page-0 state at construction, so dot 0 is fully opaque before any scroll
         * event.
         */
        DotIndicator(ImageView[] dots) {
            this.dots = dots;
            updateDots(0, 0);
        }

        /**
         * Alphas range from 0.2 to 1.0: with f = 0.8 × (1 − offset), the current dot gets 0.2 + f,
         * the next gets 1.0 − f and all others 0.2. For position 0 and offset 0.25, f is 0.6, so
         * dot 0 is 0.8, dot 1 is 0.4 and dot 2 is 0.2. On the last position, maxPosition is past
         * the array, so no dot matches it.
         */
        void updateDots(int position, float offset) {
            float offset2 = 1 - offset;
            int maxPosition = position + 1;
            float f = offset2 * 0.8F;
            for (int i = 0; i < this.dots.length; ++i) {
                float alpha = 0.2F;
                if (i == position) {
                    alpha = 0.2F + f;
                } else if (i == maxPosition) {
                    alpha = 1.0F - f;
                }
                this.dots[i].setAlpha(alpha);
            }
        }

        int getDotCount() {
            return dots.length;
        }
    }

    /**
     * The strategy is built and inflated before the pager gets its listener, because page events
     * call straight into guide and its indicator.
     */
    private void setup(boolean registered) {
        if (registered) {
            guide = new RegisteredGuide();
        } else {
            guide = new UnregisteredGuide();
        }
        guide.inflate((ViewStub) findViewById(R.id.guide_stub));

        ViewPager viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        viewPager.setAdapter(new GuidePagerAdapter(getLayoutInflater(), viewPager));
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    /**
     * All three page views are built up front and reused; the pager only attaches and detaches
     * these same instances.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        private final View[] pages;

        GuidePagerAdapter(LayoutInflater inflater, ViewGroup parent) {
            final int[] picut_array = {R.drawable.welcome_page_1_pic_1,
                    R.drawable.welcome_page_2_pic_1,
                    R.drawable.welcome_page_3_pic_1};


            pages = new View[picut_array.length];

            for (int i = 0, count = picut_array.length; i < count; ++i) {
                // parent supplies layout params only; the view is attached later by
                // instantiateItem.
                View v = inflater.inflate(R.layout.activity_guide_page, parent, false);
                ImageView imageView = (ImageView) v.findViewById(R.id.img_pic);
                imageView.setImageResource(picut_array[i]);
                pages[i] = v;
            }

        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching is required because instantiateItem re-adds the same view object, and a
            // view that still has a parent cannot be added again.
            container.removeView(pages[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = pages[position];
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the page view itself as the key.
            return view == object;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            guide.onScrolled(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            guide.onPageSelected2(position);
        }

        /**
         * Nothing to do here; the dots follow onPageScrolled alone.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
