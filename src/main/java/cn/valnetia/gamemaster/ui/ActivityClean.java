/*
 * Runs a cleanup check screen. On creation it shows a rotating scan animation, estimates a memory
 * figure from the time since the last memory clean, and two seconds later starts a package scan
 * through LocalPackageScanner. Both the memory count-up and the scan's progress callbacks feed
 * updateProgress, which turns each lower grade into a queued AnimationStep. runNextAnimation plays
 * those steps one at a time, chaining each from the previous step's end. When the scan reports
 * success or cancellation and no step remains, finishScan shows the final summary, stops the scan
 * animations and fades the scanner out, after which the clean buttons become usable.
 */
package cn.valnetia.gamemaster.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.LocalPackageScanner;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ActivityClean extends ActivityBase implements View.OnClickListener {
    private View upperHalfLayout;
    private View scanAnimationLayout;
    private ImageView scanPointer;
    private ImageView scanWave;
    private ImageView gridBackground;

    private TextView gradeText;
    private TextView filePathText;
    private TextView ramText;
    private TextView installPackageText;

    private Button cleanRamButton;
    private Button cleanInstallButton;

    /**
     * Root of external storage; toRelativePath removes its length from each absolute path before
     * the path is shown.
     */
    private String externalStoragePath;
    /**
     * Grade currently shown. It starts at 100 in initStoragePath and only moves down during the
     * scan, because enqueueAnimation drops any grade that is not below it; showSummary later sets
     * it directly.
     */
    private int progressValue;
    private AnimatorSet scanScanAnimationSet;
    /**
     * Set when the package scan starts; from then on the memory count-up stops pushing progress
     * and onProgress drives the steps instead.
     */
    private boolean scanStarted;
    /**
     * Set by either scan outcome; it tells the last step's end listener to call finishScan.
     */
    private boolean scanFinished;

    /**
     * Memory figure from computeGrade; values of 99 or less count as nothing to clean.
     */
    private int ramValue;
    private int installPackageSize;

    /**
     * Latest value of the memory count-up, passed by onProgress so scan steps carry the memory
     * value reached so far.
     */
    private int currentRamValue;
    /**
     * End values of the most recently queued step, used as the start values of the next one.
     */
    private int lastRamValue;
    private int lastInstallSize;
    private ValueAnimator ramAnimator;
    private AnimatorSet ramAnimatorSet;

    /**
     * Throttles count-up ticks to one progress update per 500 ms.
     */
    private long lastUpdateTime;
    /**
     * Entries of the download folder, shown one per throttled tick before the package scan begins.
     */
    private Queue<String> pendingPaths = new LinkedList<>();
    /**
     * Steps waiting to be played, in the order they were queued.
     */
    private Queue<AnimationStep> pendingAnimations = new LinkedList<>();
    /**
     * Paths reported while a step plays without lowering the grade; the next queued step takes all
     * of them for its path text.
     */
    private Queue<String> deferredPaths = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean);
        // Views are bound first because startScan immediately touches the buttons, the scan images
        // and the text views.
        initViews();
        // Sets progressValue to 100 and the storage root that toRelativePath needs, so it must run
        // before startScan begins producing paths.
        initStoragePath();
        startScan();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String data = intent.getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        // Only the refresh extra is handled; a missing or different value leaves the screen
        // unchanged.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        switch (data) {
            case "extra_refresh_package_size":
                // Recounts packages from the scanner's stored results and redraws the summary
                // without animation, enabling the install button only if packages remain.
                installPackageSize = LocalPackageScanner.getInstance().getResults().size();
                updateProgress(ramValue, installPackageSize, null, false);
                updateInstallButton(installPackageSize != 0);
                break;
        }
    }

    private void initViews() {
        findViewById(R.id.action_bar_layout).setOnClickListener(this);
        upperHalfLayout = findViewById(R.id.upper_half_layout);
        scanAnimationLayout = findViewById(R.id.scan_animation__layout);
        scanPointer = (ImageView) findViewById(R.id.scan_pointer);
        scanWave = (ImageView) findViewById(R.id.scan_wave);
        gridBackground = (ImageView) findViewById(R.id.scan_grid_bg);
        gradeText = (TextView) findViewById(R.id.scan_grade);
        filePathText = (TextView) findViewById(R.id.scan_file_path_text);
        ramText = (TextView) findViewById(R.id.clean_ram_text);
        installPackageText = (TextView) findViewById(R.id.clean_install_package_text);

        cleanRamButton = (Button) findViewById(R.id.btn_clean_ram);
        cleanInstallButton = (Button) findViewById(R.id.btn_clean_install_package);
        cleanRamButton.setOnClickListener(this);
        cleanInstallButton.setOnClickListener(this);

        StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.color_game_32), 0);
        resizeScanViews();
    }

    /**
     * 根据总布局的length，等比例的缩放 扫描的两个ImageView.
     */
    private void resizeScanViews() {
        // Posting defers the sizing until after layout, when width and height are known; an
        // unmeasured layout gives 0 and the method gives up.
        scanAnimationLayout.post(new Runnable() {
            @Override
            public void run() {
                // Example: a layout of 800 by 1000 gives 600; a 400 pixel pointer gives scale 1.5,
                // so the pointer becomes 600 and a 500 pixel grid becomes 750, keeping their
                // proportion.
                int scanAreaLength = (int) (Math.min(scanAnimationLayout.getWidth(),
                        scanAnimationLayout.getHeight()) * 0.75);
                if (scanAreaLength == 0) {
                    return;
                }

                // resize scan area
                int originScanAreaLength = scanPointer.getWidth();
                float scanAreaScale = scanAreaLength * 1.0f / originScanAreaLength;
                int originGridBgSize = gridBackground.getWidth();
                if (scanAreaScale == 0 || originGridBgSize == 0) {
                    return;
                }

                RelativeLayout.LayoutParams pointerParams =
                        (RelativeLayout.LayoutParams) scanPointer.getLayoutParams();
                pointerParams.width = pointerParams.height =
                        (int) (originScanAreaLength * scanAreaScale);
                scanPointer.setLayoutParams(pointerParams);

                RelativeLayout.LayoutParams gridBgParams =
                        (RelativeLayout.LayoutParams) gridBackground.getLayoutParams();
                gridBgParams.width = gridBgParams.height = (int) (originGridBgSize * scanAreaScale);
                gridBackground.setLayoutParams(gridBgParams);
            }
        });
    }

    private void initStoragePath() {
        progressValue = 100;
        externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        scanStorageFiles();
    }

    private void scanStorageFiles() {
        // Lists only the direct entries of the download folder; a missing folder or a failed
        // listing leaves pendingPaths empty.
        File storageDir = LocalPackageScanner.getDownloadDir();
        if (storageDir == null || !storageDir.exists() || !storageDir.isDirectory()) {
            return;
        }
        File downloadFiles[] = storageDir.listFiles();
        if (downloadFiles == null) {
            return;
        }
        for (File downloadFile : downloadFiles) {
            pendingPaths.offer(toRelativePath(downloadFile.getAbsolutePath()));
        }
    }

    private void updateCleanButtons(boolean enable) {
        updateRamButton(enable);
        updateInstallButton(enable);
    }

    private void updateRamButton(boolean enable) {
        // Values of 99 or less keep the button disabled and grey whatever enable says; above that
        // the button follows enable.
        if (ramValue <= 99) {
            cleanRamButton.setEnabled(false);
            cleanRamButton.setTextColor(getResources().getColor(R.color.color_light_gray));
        } else {
            cleanRamButton.setEnabled(enable);
            cleanRamButton.setTextColor(enable ? getResources()
                    .getColor(R.color.activity_clean_text_color) : getResources()
                    .getColor(R.color.color_light_gray));
        }
    }

    private void updateInstallButton(boolean enable) {
        // With no packages found the button stays disabled regardless of enable.
        if (installPackageSize == 0) {
            cleanInstallButton.setEnabled(false);
            cleanInstallButton.setTextColor(getResources().getColor(R.color.color_light_gray));
        } else {
            cleanInstallButton.setEnabled(enable);
            cleanInstallButton.setTextColor(enable ? getResources()
                    .getColor(R.color.activity_clean_text_color) : getResources()
                    .getColor(R.color.color_light_gray));
        }
    }

    private void startScan() {
        // The buttons stay disabled until the fade-out in fadeOutScanViews ends.
        updateCleanButtons(false);
        startRotateAnimation();
        initScanState();
        // Until the package scan starts two seconds later, only the memory count-up supplies
        // progress, using pendingPaths.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                startPackageScan();
            }
        }, 2000L);
    }

    private void finishScan() {
        // showSummary recomputes progressValue from the final figures, replacing whatever grade
        // the last step ended on.
        showSummary(ramValue, installPackageSize);
        cancelScanAnimation();
        cancelRamAnimation();
        fadeOutScanViews();
    }

    /**
     * 开始扫描安装包
     */
    private void startPackageScan() {
        // Set before the scan starts so the count-up's own progress updates stop and the two
        // sources don't both queue steps.
        scanStarted = true;
        LocalPackageScanner.ScanTask.ScanListener listener = new LocalPackageScanner.ScanTask.ScanListener() {
            @Override
            public void onProgress(@NonNull String currentFilePath, int scanPackageNum) {
                installPackageSize = scanPackageNum;
                // Passes the memory value the count-up has reached, so a step also animates any
                // memory change since the previous step.
                updateProgress(currentRamValue, installPackageSize, toRelativePath(currentFilePath),
                        true);
            }

            @Override
            public void onSuccess() {
                // Onward from here, onCancelled2() matches onSuccess(). If a step is still running
                // or queued, finishScan() is left to the last step's onAnimationEnd, so the
                // summary never overwrites a running animation.
                installPackageSize = LocalPackageScanner.getInstance().getResults().size();
                scanFinished = true;
                if (!isAnimating() && pendingAnimations.isEmpty()) {
                    finishScan();
                }
            }

            @Override
            public void onCancelled2() {
                installPackageSize = LocalPackageScanner.getInstance().getResults().size();
                scanFinished = true;
                if (!isAnimating() && pendingAnimations.isEmpty()) {
                    finishScan();
                }
            }
        };
        LocalPackageScanner.getInstance().startScan(getApplicationContext(), listener);
    }

    private String toRelativePath(@NonNull String absolutePath) {
        if (TextUtils.isEmpty(externalStoragePath)) {
            return absolutePath;
        }
        // Removes as many leading characters as the storage root has; with root
        // /storage/emulated/0 the file /storage/emulated/0/Download/a.apk becomes /Download/a.apk.
        return absolutePath.substring(externalStoragePath.length());
    }

    /**
     * @param ramMemoryValue    为当前运行内存的值
     * @param scanPackageNum    为当前扫描出来的安装包的个数
     * @param currentRelatePath 为当前扫描出来的安装包的相对路径
     */
    private void updateProgress(int ramMemoryValue, int scanPackageNum, String currentRelatePath,
                                boolean isUpdateProgress) {
        // With true the values become an animated step; with false the path and summary are shown
        // at once, and showSummary also resets progressValue.
        if (isUpdateProgress) {
            enqueueAnimation(ramMemoryValue, scanPackageNum, currentRelatePath);
        } else {
            setPathText(currentRelatePath);
            showSummary(ramMemoryValue, scanPackageNum);
        }
    }

    private void enqueueAnimation(int ramMemoryValue, int scanPackageNum,
                                  String currentRelatePath) {
        // Example: from 100 with memory 300 and no packages, computeDelay gives 39 + 50 = 89, so a
        // step from 100 to 89 is queued.
        int nextGrade = computeDelay(ramMemoryValue, scanPackageNum);
        // A grade that is not below the shown one queues nothing; its path is shown now, or kept
        // for the next step if a step is playing, so the path text never jumps ahead of a running
        // animation.
        if (progressValue <= nextGrade) {
            if (isAnimating()) {
                deferredPaths.offer(currentRelatePath);
            } else {
                setPathText(currentRelatePath);
            }
            return;
        }
        int currentColor = gradeColor(progressValue);
        int nextColor = gradeColor(nextGrade);

        // The step takes every deferred path, emptying that queue.
        AnimationStep data = new AnimationStep(lastRamValue, ramMemoryValue, lastInstallSize,
                scanPackageNum, progressValue, nextGrade, currentColor, nextColor,
                drainQueue(deferredPaths));
        pendingAnimations.offer(data);

        // The next step starts where this one ends, even before this one has played.
        progressValue = nextGrade;
        lastRamValue = ramMemoryValue;
        lastInstallSize = scanPackageNum;
        currentRamValue = ramMemoryValue;

        // Playback starts only when idle; otherwise the running step's end listener picks this
        // step up.
        if (!isAnimating()) {
            runNextAnimation();
        }
    }

    private boolean isAnimating() {
        if (ramAnimatorSet == null) {
            return false;
        }
        // isStarted also covers a set that was started but has not begun running, so a second step
        // is not started on top of it.
        return ramAnimatorSet.isRunning() || ramAnimatorSet.isStarted();
    }

    @NonNull
    private List<String> drainQueue(@NonNull Queue<String> queue) {
        List<String> list = new ArrayList<>();
        while (!queue.isEmpty()) {
            list.add(queue.poll());
        }
        return list;
    }

    private void showSummary(int ramMemoryValue, int packageFileNum) {
        setRamText(ramMemoryValue, false);
        setInstallText(packageFileNum);
        // 设置成绩数字
        progressValue = computeDelay(ramMemoryValue, packageFileNum);
        setGradeText(progressValue);
        updateBackgroundColor(progressValue);
    }

    private void setRamText(int ramMemoryValue, boolean isAnimate) {
        if (ramMemoryValue <= 99) {
            // Below 100 the final text is the good status string, while during an animation the
            // number itself is shown, e.g. "45M".
            if (isAnimate) {
                ramText.setText(ramMemoryValue + "M");
            } else {
                ramText.setText(R.string.activity_clean_status_good);
            }
        } else {
            ramText.setText(ramMemoryValue + "M");
        }
    }

    private void setInstallText(int packageFileNum) {
        installPackageText.setText(String.format(getString(R.string.activity_clean_install_package_num), packageFileNum));
    }

    private void setPathText(String path) {
        // Empty or null paths keep the previous text.
        if (!TextUtils.isEmpty(path)) {
            filePathText.setText(path);
        }
    }

    private void setGradeText(int grade) {
        gradeText.setText("" + grade);
    }

    private void updateBackgroundColor(int grade) {
        int color = gradeColor(grade);
        // gradeColor returns an RGB value without alpha bits; toHex plus "#" gives a six-digit
        // form that parseColor reads as fully opaque.
        int colorValue = Color.parseColor("#" + toHex(color));
        upperHalfLayout.setBackgroundColor(colorValue);
        StatusBarHelper.setStatusBarColor(this, colorValue, 0);
    }

    private void runNextAnimation() {
        if (pendingAnimations.isEmpty()) {
            return;
        }
        final AnimationStep data = pendingAnimations.poll();
        // Only the values that differ between the step's start and end are updated on each frame.
        final boolean needMemoryTextChange = data.ramTo != data.ramFrom;
        final boolean needPackageFileNumChange = data.installTo != data.installFrom;
        final boolean needPathTextChange = !data.paths.isEmpty();
        ValueAnimator gradeAnimator = ValueAnimator.ofInt(data.gradeFrom, data.gradeTo);
        gradeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setGradeText((int) animation.getAnimatedValue());
                float fraction = animation.getAnimatedFraction();
                if (needMemoryTextChange) {
                    float currentValue = (data.ramTo - data.ramFrom) * fraction + data.ramFrom;
                    setRamText(Math.round(currentValue), true);
                }
                if (needPackageFileNumChange) {
                    float currentValue = (data.installTo - data.installFrom) * fraction
                            + data.installFrom;
                    setInstallText(Math.round(currentValue));
                }
                if (needPathTextChange) {
                    // Spreads the step's paths over its length: with 5 paths, fraction 0.5 gives
                    // index round(2.0) = 2, and the last frame shows the last path; a single path
                    // is shown throughout.
                    float currentValueIndex = fraction * (data.paths.size() - 1);
                    int currentValue = Math.round(currentValueIndex);
                    setPathText(data.paths.get(currentValue));
                }
            }
        });
        gradeAnimator.setInterpolator(new LinearInterpolator());

        ValueAnimator colorAnimator = null;
        // Equal colours need no colour animation.
        if (data.colorFrom != data.colorTo) {
            colorAnimator = ValueAnimator.ofInt(data.colorFrom, data.colorTo);
            colorAnimator.setInterpolator(new LinearInterpolator());
            colorAnimator.setEvaluator(new ArgbGradientEvaluator());
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int color = (int) animation.getAnimatedValue();
                    int colorValue = Color.parseColor("#" + toHex(color));
                    upperHalfLayout.setBackgroundColor(colorValue);
                    StatusBarHelper.setStatusBarColor(ActivityClean.this, colorValue, 0);
                }
            });
        }
        ramAnimatorSet = new AnimatorSet();
        if (colorAnimator != null) {
            // The set's duration applies to every child, so ten grade points take 1000 ms when the
            // colour also changes and 500 ms when it does not.
            ramAnimatorSet.setDuration((data.gradeFrom - data.gradeTo) * 100);
            ramAnimatorSet.play(gradeAnimator).with(colorAnimator);
        } else {
            ramAnimatorSet.setDuration((data.gradeFrom - data.gradeTo) * 50);
            ramAnimatorSet.play(gradeAnimator);
        }
        ramAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Steps play strictly one after another; finishScan runs here only after the queue
                // empties and the scan has ended, which covers a scan that ends while steps are
                // still playing.
                if (pendingAnimations.isEmpty()) {
                    if (scanFinished) {
                        finishScan();
                    }
                } else {
                    runNextAnimation();
                }
            }
        });
        ramAnimatorSet.start();
    }

    private int computeDelay(int ramMemoryValue, int packageFileNum) {
        // Example: memory 599 and 3 packages give (500 * 50) / 1000 = 25 plus 50 - 15 = 35, a
        // grade of 60. Memory of 99 or less adds the full 50, no packages add 50 (so both give
        // 100), and 8 or more packages add only 10.
        int ramAddend = (ramMemoryValue) > 99 ? ((1099 - ramMemoryValue) * 50) / 1000
                : 50;
        int packageFileNumAddend = (packageFileNum) < 8 ? (50 - (packageFileNum) * 5) : 10;
        return ramAddend + packageFileNumAddend;
    }

    /**
     * @param grade 成绩
     * @return color number
     */
    private int gradeColor(int grade) {
        if (grade < 0) {
            return 0x4A81FF;
        }

        // 0 - 74 => FF584E
        if (grade <= 74) {
            return 0xFF584E;
        }
        // 74 - 82 => FFBE52 -> 4A81FF
        if (grade <= 82) {
            // Interpolates the packed integer as a whole rather than per channel; grade 82 gives
            // 0xFFBE52 - (0xFFBE52 - 0x4A81FF) = 0x4A81FF.
            return (0xFFBE52 - ((grade - 74) * (0xFFBE52 - 0x4A81FF)) / 8);
        }
        // 82 - 89 => FF584E -> FFBE52
        if (grade <= 89) {
            // Grade 89 gives 0xFF584E - (0xFF584E - 0xFFBE52) = 0xFFBE52, and grade 90 falls
            // through to 0x4A81FF.
            return (0xFF584E - ((grade - 82) * (0xFF584E - 0xFFBE52)) / 7);
        }

        // 89+ => 4A81FF
        return 0x4A81FF;
    }

    /**
     * color -> hex string
     *
     * @param color color
     * @return hex string without '#'
     */
    private static String toHex(int color) {
        StringBuffer sb = new StringBuffer();
        char[] hex = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        // Digits come out lowest first and are reversed at the end; 0xFF584E gives "FF584E".
        // Leading zero digits are not produced.
        for (; color != 0; color /= 16) {
            sb.append(hex[color % 16]);
        }
        return sb.reverse().toString();
    }

    private void startRotateAnimation() {
        // Scan pointer play rotating animation and scan wave play zooming animation,
        // they should be sync played.
        scanScanAnimationSet = new AnimatorSet();
        ObjectAnimator rotateAnim =
                ObjectAnimator.ofFloat(scanPointer, "rotation", 360f);
        rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator zoomHorizontalAnim =
                ObjectAnimator.ofFloat(scanWave, "scaleX", 0.0f, 2.0f);
        zoomHorizontalAnim.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator zoomVerticalAnim =
                ObjectAnimator.ofFloat(scanWave, "scaleY", 0.0f, 2.0f);
        zoomVerticalAnim.setRepeatCount(ValueAnimator.INFINITE);
        // The set's 2000 ms applies to all three animators, so a full turn and a wave pulse take
        // equally long and restart together.
        scanScanAnimationSet.setDuration(2000);
        scanScanAnimationSet.setInterpolator(new LinearInterpolator());
        scanScanAnimationSet.play(rotateAnim).with(zoomHorizontalAnim).with(zoomVerticalAnim);
        scanScanAnimationSet.start();
    }

    private void cancelScanAnimation() {
        if (scanScanAnimationSet != null) {
            scanScanAnimationSet.cancel();
        }
    }

    private void initScanState() {
        long currentTime = System.currentTimeMillis();
        long lastCleanTime = ConfigManager.getInstance().getLastCleanRamTime();
        // Whole minutes since the last memory clean.
        long elapsedTime = (currentTime - lastCleanTime) / 1000 / 60;
        // This local shadows the field of the same name; it holds the stored figure from the last
        // clean, not the last queued step's value.
        int lastRamValue = ConfigManager.getInstance().getLastCleanRamValue();
        ramValue = computeGrade(elapsedTime, lastRamValue);
        // The count-up starts from zero; with a figure of 99 or less it never runs, so scan steps
        // carry memory 0.
        currentRamValue = 0;
        animateRamValue(ramValue);
    }

    static int computeGrade(long elapsedMinutes, int lastRamValue) {
        // Negative time or 60 minutes and more gives a random figure between 899 and 1099; under
        // 10 minutes gives 0; 40 to 59 gives one between 599 and 899.
        if (elapsedMinutes < 0 || elapsedMinutes >= 60) {
            return UiUtils.randomInt(899, 1099);
        }

        if (elapsedMinutes < 10) {
            return 0;
        }

        if (elapsedMinutes >= 40) {
            return UiUtils.randomInt(599, 899);
        }

        // Between 10 and 39 minutes the last clean figure drops by 200, e.g. 700 gives 500, or 0
        // when the last figure was below 99.
        return lastRamValue < 99 ? 0 : (lastRamValue - 200);
    }

    private void animateRamValue(final int endValue) {
        // Figures of 99 or less are shown at once as the good status with no count-up, so before
        // the package scan no progress comes from here.
        if (!isHighRam(endValue)) {
            setRamText(endValue, false);
            return;
        }
        ramAnimator = ValueAnimator.ofInt(0, endValue);
        ramAnimator.setDuration(3000);
        ramAnimator.setRepeatCount(0);
        ramAnimator.setRepeatMode(ValueAnimator.RESTART);
        ramAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                currentRamValue = value;
                long currentTime = System.currentTimeMillis();
                // Before the package scan, at most one update every 500 ms, each taking the next
                // download path if one is left; lastUpdateTime starts at 0, so the first tick
                // always passes.
                if (!scanStarted && lastUpdateTime + 500L < currentTime) {
                    lastUpdateTime = currentTime;
                    String relatePath = pendingPaths.isEmpty() ? null : pendingPaths.poll();
                    updateProgress(currentRamValue, installPackageSize, relatePath, true);
                }
            }
        });
        ramAnimator.start();
    }

    private boolean isHighRam(int grade) {
        return grade > 99;
    }

    private void cancelRamAnimation() {
        if (ramAnimator != null) {
            ramAnimator.cancel();
        }
    }

    private void fadeOutScanViews() {
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(scanWave, "alpha", 1f, 0f);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updateCleanButtons(true);
            }
        });

        final AnimatorSet scanAnimatorSet = new AnimatorSet();
        // Below alpha 0.1 the views are hidden and the set is cancelled; a cancelled running
        // animator still delivers onAnimationEnd, so the buttons are enabled either way.
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (value < 0.1) {
                    scanWave.setVisibility(View.GONE);
                    scanPointer.setVisibility(View.GONE);
                    scanAnimatorSet.cancel();
                }
            }
        });
        final ObjectAnimator pointAlphaAnimator = ObjectAnimator.ofFloat(scanPointer, "alpha",
                1f, 0f);

        // Both scan images fade out over the same 1000 ms.
        scanAnimatorSet.setDuration(1000);
        scanAnimatorSet.play(alphaAnimator).with(pointAlphaAnimator);
        scanAnimatorSet.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        reportBackClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_layout:
                reportBackClick();
                finish();
                break;
            default:
                break;
            case R.id.btn_clean_ram:
                StatReporter.reportEvent(getApplicationContext(),
                        StatReporter.StatEvent.OTHERS_CLEARUP_CLICK_KEY);
                openCleanRam();
                break;
            case R.id.btn_clean_install_package:
                StatReporter.reportEvent(getApplicationContext(),
                        StatReporter.StatEvent.OTHERS_CLEARUP_CLICK_APK);
                openInstallPackages();
                break;
        }
    }

    private void reportBackClick() {
        StatReporter.reportEvent(getApplicationContext(),
                StatReporter.StatEvent.OTHERS_CLEARUP_CLICK_BACK);
    }

    private void openCleanRam() {
        Intent intent = new Intent(ActivityClean.this, ActivityCleanRam.class);
        // Passes the memory figure to the memory clean screen; request code 101 routes its return
        // to onActivityResult.
        intent.putExtra("memoryCleanNum", ramValue);
        startActivityForResult(intent, 101);
        overridePendingTransition(0, 0);
    }

    private void openInstallPackages() {
        UiUtils.startActivity(this, ActivityCleanInstallPackages.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case 101:
                // Any return from the memory clean screen, whatever its result code, counts as
                // cleaned: the figure becomes 0, the summary redraws without animation and the RAM
                // button stays disabled.
                ramValue = 0;
                updateProgress(ramValue, installPackageSize, null, false);
                updateRamButton(false);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the package scan when the screen is destroyed.
        LocalPackageScanner.getInstance().cancelScan();
    }

    /**
     * One queued animation: start and end values for memory, package count, grade and colour, plus
     * the paths to show while it plays.
     */
    private static class AnimationStep {
        private final int ramFrom;
        private final int ramTo;
        private final int installFrom;
        private final int installTo;
        private final int gradeFrom;
        private final int gradeTo;
        private final int colorFrom;
        private final int colorTo;
        @NonNull
        private List<String> paths;

        public AnimationStep(int ramFrom, int ramTo, int installFrom,
                             int installTo, int gradeFrom, int gradeTo,
                             int colorFrom, int colorTo, @NonNull List<String> paths) {
            this.ramFrom = ramFrom;
            this.ramTo = ramTo;
            this.installFrom = installFrom;
            this.installTo = installTo;
            this.gradeFrom = gradeFrom;
            this.gradeTo = gradeTo;
            this.colorFrom = colorFrom;
            this.colorTo = colorTo;
            this.paths = paths;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "ramMemoryValue=" + ramFrom +
                    ", nextRamMemoryValue=" + ramTo +
                    ", installPackageSize=" + installFrom +
                    ", nextInstallPackageSize=" + installTo +
                    ", currentGrade=" + gradeFrom +
                    ", nextGrade=" + gradeTo +
                    ", currentColor=" + colorFrom +
                    ", nextColor=" + colorTo +
                    ", pathList=" + paths +
                    '}';
        }
    }

    /**
     * Blends two ARGB colours in an approximate linear light space using gamma 2.2, instead of
     * blending the sRGB values directly.
     */
    private static class ArgbGradientEvaluator extends ArgbEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            int startInt = (Integer) startValue;
            float startA = ((startInt >> 24) & 0xff) / 255.0f;
            float startR = ((startInt >> 16) & 0xff) / 255.0f;
            float startG = ((startInt >> 8) & 0xff) / 255.0f;
            float startB = ((startInt) & 0xff) / 255.0f;

            int endInt = (Integer) endValue;
            float endA = ((endInt >> 24) & 0xff) / 255.0f;
            float endR = ((endInt >> 16) & 0xff) / 255.0f;
            float endG = ((endInt >> 8) & 0xff) / 255.0f;
            float endB = ((endInt) & 0xff) / 255.0f;

            // convert from sRGB to linear
            startR = (float) Math.pow(startR, 2.2);
            startG = (float) Math.pow(startG, 2.2);
            startB = (float) Math.pow(startB, 2.2);

            endR = (float) Math.pow(endR, 2.2);
            endG = (float) Math.pow(endG, 2.2);
            endB = (float) Math.pow(endB, 2.2);

            // compute the interpolated color in linear space
            float a = startA + fraction * (endA - startA);
            float r = startR + fraction * (endR - startR);
            float g = startG + fraction * (endG - startG);
            float b = startB + fraction * (endB - startB);

            // convert back to sRGB in the [0..255] range
            a = a * 255.0f;
            // Example: halfway between black and white each channel is 0.5 in linear space, and
            // 0.5 to the power 1/2.2 is about 0.73, giving 186 rather than 128.
            r = (float) Math.pow(r, 1.0 / 2.2) * 255.0f;
            g = (float) Math.pow(g, 1.0 / 2.2) * 255.0f;
            b = (float) Math.pow(b, 1.0 / 2.2) * 255.0f;

            // For gradeColor's values both alphas are 0, so the result keeps the same 24-bit form
            // that the colour listener turns into a six-digit string.
            return Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
        }
    }
}
