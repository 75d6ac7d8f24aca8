/*
 * Draws a network diagnosis diagram as a custom View: a fixed outline through eight vertices,
 * device icons, description texts, delay texts and, while the animator runs, a moving spot with a
 * colour-graded trail along a three-segment route. The constructor reads attributes, builds paints
 * and prepares the animator. onSizeChanged then calls initShapes, which rebuilds every point,
 * segment, icon and label from the view size. Availability drives line colour, icon bitmaps and
 * whether the spot is drawn. DelayResultListener callbacks store their text so that labels created
 * by a later layout pick it up. The network icon bitmap can arrive later, either as a placeholder
 * or as a Glide result.
 */
package cn.valnetia.gamemaster.ui.view.detectInternet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalvolin.file.DensityUtils;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于显示网络诊断的View
 */
@SuppressWarnings({"deprecation", "UnusedReturnValue", "SameParameterValue"})
public class WifiDiagnosisView extends View implements DelayResultListener {
    // Set to 6 px in initPaints; used as the width of both stroke paints and, in Wi-Fi mode, to
    // lift the broadband delay text above the top line.
    protected int strokeWidth;
    // Read once in initAttributes; lineStartColor and lineEndColor are the two ends of the trail
    // colour blend.
    private int availableColor, backgroundColor, lineStartColor, lineEndColor;
    private Paint linePaint, movingSpotPaint, textPaint, labelPaint, labelBackgroundPaint;
    // Comes from the first styled attribute (default true) only when attrs are given; otherwise it
    // stays false. It selects the delay-label layout, "--" for negative delays, and whether delay
    // texts get a background box.
    protected boolean isWifi;
    //动画补间部分，当前值
    protected float animationProgress = 0.0f;

    //动画
    private ValueAnimator animator;

    /**
     * 监听器
     */
    private CustomTarget<Bitmap> imageTarget;

    /*== 资源 ==*/
    private Resources resources;
    // Scaled to moveSpotSize and drawn centred on the moving point; when null, a small circle is
    // drawn instead.
    private Bitmap moveSpotBitmap;
    // Scaled copy of the placeholder given to loadNetworkImage; initShapes prefers it over the
    // default loading drawable.
    private Bitmap loadingBitmap;
    // Current network icon bitmap; it survives re-layout because initShapes replaces it only while
    // it is null.
    private Bitmap networkBitmap;

    private float moveSpotSize;

    //总的路径长度
    protected float totalPathLength;

    //路线分段
    protected List<PathSegment> segments;
    // icons holds every DiagnosisIcon drawn in onDraw; labels holds only the two fixed description
    // texts.
    protected List<DiagnosisIcon> icons;
    protected List<DiagnosisLabel> labels;

    //静态唯一的边缘折线点位
    protected List<Point2> outlinePoints;

    /**
     * 移动路线点列表（精确单位，即像素）
     */
    protected List<Point2> pathPoints;

    //线路是否可用
    protected boolean available;

    /*== 资源 ==*/
    protected int labelOffset = 35;
    // Tight bounds of "999ms" in labelPaint; they size every delay background box and shift the
    // Wi-Fi router delay text.
    protected float resultTextWidth, resultTextHeight;
    protected float iconWidth, iconHeight;
    protected String networkDelayText;
    // Created only in non-Wi-Fi mode, so in Wi-Fi mode setNetworkDelayResult only stores text.
    protected DiagnosisLabel networkDelayLabel;

    //底部偏移量
    protected static float bottomMargin = 10f;


    // Passes null attrs, so isWifi stays false and labelOffset keeps 35.
    public WifiDiagnosisView(Context context) {
        this(context, null);
    }

    // Order matters: initPaints reads resources and the colours set by initAttributes, and its
    // final text measurement needs labelPaint.
    public WifiDiagnosisView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
        initPaints();
        initAnimator();
    }


    private void initAttributes(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            // Values are read by index, so they depend on the attribute order inside the
            // WifiDiagnosisView styleable array.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WifiDiagnosisView);
            isWifi = typedArray.getBoolean(0, true);
            labelOffset  = typedArray.getInt(1,35);
            // Recycling returns the TypedArray to the framework pool; no reads may follow.
            typedArray.recycle();
        }
        resources = getResources();
        availableColor = resources.getColor(R.color.game_network_structure_available_info_color);

        backgroundColor = resources.getColor(R.color.game_network_structure_bg_color);
        lineStartColor = resources.getColor(R.color.game_network_structure_move_line_start_color);
        lineEndColor = resources.getColor(R.color.game_network_structure_move_line_end_color);

        moveSpotSize = DensityUtils.dpToPx(getContext(), 20);

        moveSpotBitmap = UiUtils.loadScaledBitmap(resources, R.drawable.net_diagnosis_move_spot, (int) moveSpotSize, (int) moveSpotSize);
        // Icons are a 40 dp square; this must be set before createImageTarget, because the target
        // captures the size when it is constructed.
        iconWidth = DensityUtils.dpToPx(getContext(), 40) * 1.0f;
        iconHeight = iconWidth;
        imageTarget = createImageTarget();
    }

    @NonNull
    private CustomTarget<Bitmap> createImageTarget() {
        // Asks Glide to deliver a bitmap at icon size.
        return new CustomTarget<Bitmap>((int) iconWidth, (int) iconHeight) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource,
                                        @Nullable Transition<? super Bitmap> transition) {
                Log.d("testuser", "onResourceReady");
                // Rounds with radius 30 before swapping it in; the view redraws only if the
                // network icon already exists.
                updateNetworkBitmap(UiUtils.toRoundedBitmap(resource, 30f));
            }

            // Nothing is released here; networkBitmap keeps the last delivered image.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        };
    }

// Null is ignored. The bitmap is stored even before layout so the next initShapes uses it;
// invalidate is called only when the icon is already built.
private void updateNetworkBitmap(Bitmap bitmap){
        if(bitmap == null){
            return;
        }
        networkBitmap = bitmap;
        if(networkIcon != null){
            networkIcon.setBitmap(networkBitmap);
            invalidate();
        }
}

    // Builds five paints sharing a 12 dp text size and ends by measuring the result text with
    // labelPaint.
    private void initPaints() {
        //画线画笔
        linePaint = new Paint();
        linePaint.setColor(availableColor);      // 设置颜色
        linePaint.setStyle(Paint.Style.STROKE); // 设置空心
        // Plain pixels, not dp, so line thickness varies with screen density.
        strokeWidth = 6;
        linePaint.setStrokeWidth(strokeWidth);   // 设置线宽
        linePaint.setAntiAlias(true);           // 抗锯齿
        // Overrides the colour just set with the available or unavailable colour; available is
        // false at construction, so lines start in the unavailable colour.
        updateLinePaint();
        //移动点画笔
        movingSpotPaint = new Paint();
        // Red only shows until applyGradient installs a shader on this paint; from then on the
        // shader replaces the colour.
        movingSpotPaint.setColor(Color.RED);
        movingSpotPaint.setStyle(Paint.Style.STROKE); // 设置空心
        movingSpotPaint.setStrokeWidth(strokeWidth);   // 设置线宽
        movingSpotPaint.setAntiAlias(true);           // 抗锯齿
        //文字画笔
        float textSize = DensityUtils.dpToPx(getContext(), 12);
        textPaint = new Paint();
        textPaint.setColor(resources.getColor(R.color.game_network_structure_description_text_color));  // 设置颜色
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(12);   // 设置线宽
        textPaint.setTextSize(textSize);
        // CENTER alignment makes every label position the horizontal centre of its text; y is the
        // baseline.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);           // 抗锯齿
        //Label画笔
        labelPaint = new Paint();
        labelPaint.setColor(availableColor);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(12);   // 设置线宽
        labelPaint.setTextSize(textSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true);           // 抗锯齿

        labelBackgroundPaint = new Paint();
        // Boxes use the view background colour, so in non-Wi-Fi mode they hide the outline behind
        // each delay text.
        labelBackgroundPaint.setColor(backgroundColor);
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        labelBackgroundPaint.setAntiAlias(true);           // 抗锯齿

        float[] size = getResultTextSize();
        resultTextWidth = size[0];
        resultTextHeight = size[1];
    }

    /**
     * 刷新显示数据
     */
    private void refresh() {
        updateLinePaint();
        updateRouterIcons();
    }

    private void updateLinePaint() {
        if (linePaint != null) {
            linePaint.setColor(resources.getColor(available ? R.color.game_network_structure_available_info_color : R.color.game_network_structure_unavailabel_line_color));
        }
    }

    // Only these two icons depend on availability; the phone and network icons keep their bitmaps.
    protected void updateRouterIcons() {
        updateIcon(routerIcon, R.drawable.net_diagnosis_router_icon, R.drawable.net_diagnosis_router_invalid_icon);
        updateIcon(broadbandIcon, R.drawable.net_diagnosis_broadband_export_icon, R.drawable.net_diagnosis_broadband_export_invalid_icon);
    }

    // A null icon (before the first layout) is skipped, and a failed load keeps the old bitmap.
    protected void updateIcon(DiagnosisIcon icon, int availableRes, int unavailableRes) {
        if (icon != null) {
            Bitmap iconBitmap = loadBitmap(resources, available ? availableRes : unavailableRes);
            if (iconBitmap != null) {
                icon.setBitmap(iconBitmap);
            }
        }
    }

    /**
     * 设置结构是否可用
     * @param available true:可用，false：不可用，不可用时会隐藏点动画效果
     */
    public void setAvailable(boolean available) {
        if(this.available != available){
            this.available = available;
            refresh();
            invalidate();
        }
    }

    // Builds a new LinearGradient for each piece on every frame; MIRROR tiling reflects the
    // colours past the piece's ends.
    private void applyGradient(Paint paint, Point2 start, Point2 end, int startColor, int endColor){
        if(paint != null && start != null && end != null){

            Shader shader=new LinearGradient(start.getPointX(), start.getPointY(), end.getPointX(), end.getPointY(),
                    new int[]{startColor, endColor},
                    null, Shader.TileMode.MIRROR);
            paint.setShader(shader);

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initShapes(getResources(), w * 1.0f, h * 1.0f);
    }

    protected void initShapes(Resources resources, float width, float height) {
        Log.d("testuser", "initShapeList");
        outlinePoints = new ArrayList<>();
        pathPoints = new ArrayList<>();
        segments = new ArrayList<>();
        //图标
        icons = new ArrayList<>();
        //文本描述
        labels = new ArrayList<>();
        totalPathLength = 0;
        // Example with width 1000, height 300 and iconWidth 120: p1=(60,180), p2=(200,60),
        // p3=(273.3,60), p4=(393.3,60), p5=(606.7,60), p6=(726.7,60), p7=(800,60), p8=(940,170).
        // All top points sit at y = iconHeight/2.
        Point2 p1 = new Point2(iconWidth / 2, height - iconHeight);
        Point2 p2 = new Point2(width / 5f, iconHeight / 2);
        Point2 p3 = new Point2(width / 3f - iconWidth / 2, iconHeight / 2);
        Point2 p4 = new Point2(width / 3f + iconWidth / 2, iconHeight / 2);
        Point2 p5 = new Point2(width * 2f / 3 - iconWidth / 2, iconHeight / 2);
        Point2 p6 = new Point2(width * 2f / 3 + iconWidth / 2, iconHeight / 2);
        Point2 p7 = new Point2(width *4f/ 5, iconHeight / 2);
        Point2 p8 = new Point2(width - iconWidth / 2, height - iconHeight - bottomMargin);

        // p2 through p7 share one y, so the outline's top edge is a single straight run.
        outlinePoints.add(p1);
        outlinePoints.add(p2);
        outlinePoints.add(p3);
        outlinePoints.add(p4);
        outlinePoints.add(p5);
        outlinePoints.add(p6);
        outlinePoints.add(p7);
        outlinePoints.add(p8);


        // The route skips p3–p6 because they lie on the straight p2–p7 line.
        pathPoints.add(p1);
        pathPoints.add(p2);
        pathPoints.add(p7);
        pathPoints.add(p8);
        PathSegment pathSegment1 = new PathSegment(p1, p2);
        PathSegment pathSegment2 = new PathSegment(p2, p7);
        PathSegment pathSegment3 = new PathSegment(p7, p8);
        segments.add(pathSegment1);
        segments.add(pathSegment2);
        segments.add(pathSegment3);
        for (PathSegment segment : segments) {
            totalPathLength += segment.getLength();
        }

        //延迟结果
        Point2 routerDelayPoint,broadbandDelayPoint, networkDelayPoint = null;

        if(isWifi) {
                 // The text centre sits half a text width plus 10 px left of the p1–p2 midpoint.
                 // With the example points the midpoint x is 130, so the text's right edge is at
                 // 120. The broadband text sits strokeWidth + 10 px above the top line.
                 routerDelayPoint = new Point2((p1.getPointX() + p2.getPointX() - resultTextWidth) / 2-10f, (p1.getPointY() + p2.getPointY()) / 2);
             broadbandDelayPoint = new Point2((p4.getPointX() + p5.getPointX()) / 2, p4.getPointY()-(strokeWidth )-10);

        }else{


             // Each text is centred on its line's midpoint, with the baseline moved down by half
             // the text height so the text straddles the line over its background box.
             routerDelayPoint = new Point2((p1.getPointX() + p2.getPointX()) / 2, (p1.getPointY() + p2.getPointY()) / 2 + resultTextHeight / 2);
             broadbandDelayPoint = new Point2((p4.getPointX() + p5.getPointX()) / 2, p4.getPointY() + resultTextHeight / 2);
            networkDelayPoint = new Point2((p7.getPointX() + p8.getPointX()) / 2, (p7.getPointY() + p8.getPointY()) / 2 + resultTextHeight / 2);
        }
        // Built from the stored texts, so delay results delivered before layout appear once layout
        // happens.
        routerDelayLabel = new DiagnosisLabel(routerDelayPoint, routerDelayText);
        broadbandExportLabel = new DiagnosisLabel(broadbandDelayPoint, broadbandExportText);
        if (networkDelayPoint != null) {
            networkDelayLabel = new DiagnosisLabel(networkDelayPoint, networkDelayText);
        }


        Bitmap phoneBitmap = loadBitmap(resources, R.drawable.net_diagnosis_phone_icon);
        Bitmap routerBitmap = loadBitmap(resources, available ? R.drawable.net_diagnosis_router_icon : R.drawable.net_diagnosis_router_invalid_icon);
        Bitmap broadbandBitmap = loadBitmap(resources, available ? R.drawable.net_diagnosis_broadband_export_icon : R.drawable.net_diagnosis_broadband_export_invalid_icon);
        // Uses the placeholder from loadNetworkImage if one was given, otherwise the loading
        // drawable.
        Bitmap temBitmap = loadingBitmap == null? loadBitmap(resources, R.drawable.game_list_loading_icon) : loadingBitmap;
        if(phoneBitmap != null) {
            // The phone icon sits at the left edge at p1's height.
            Point2 phonePoint = new Point2(0, p1.getPointY());
            DiagnosisIcon phoneIcon = new DiagnosisIcon(phonePoint, phoneBitmap);
            icons.add(phoneIcon);
        }
        if(routerBitmap != null) {
            // p3 and p5 are each half an icon width left of width/3 and 2·width/3, so these icons
            // sit centred on those lines.
            Point2 routerPoint = new Point2(p3.getPointX(), 0);
            routerIcon = new DiagnosisIcon(routerPoint, routerBitmap);
            icons.add(routerIcon);
        }
        if(broadbandBitmap != null) {
            Point2 broadbandPoint = new Point2(p5.getPointX(), 0);
            broadbandIcon = new DiagnosisIcon(broadbandPoint, broadbandBitmap);
            icons.add(broadbandIcon);
        }
        // Rounds the fallback only when no network bitmap exists yet, so a Glide result already
        // received is not replaced on re-layout.
        if(temBitmap != null && networkBitmap == null){
            //如果有临时Bitmap
            networkBitmap =  UiUtils.toRoundedBitmap(temBitmap, 30f);
        }
        if(networkBitmap != null) {
            // x = p8.x - iconWidth/2 = width - iconWidth, which puts the icon against the right
            // edge.
            Point2 networkPoint = new Point2(p8.getPointX() -iconWidth/2,  p8.getPointY()+bottomMargin);
            networkIcon = new DiagnosisIcon(networkPoint, networkBitmap);
            icons.add(networkIcon);
        }
        //添加描述文字
        Point2 routerTextPoint = new Point2(p3.getPointX() + iconWidth / 2, p3.getPointY() + iconHeight / 2+labelOffset);
        DiagnosisLabel routerLabel = new DiagnosisLabel(routerTextPoint,resources.getString(R.string.game_speed_diagnosis_router_text));

        Point2 broadbandTextPoint = new Point2(p5.getPointX() + iconWidth / 2, p5.getPointY() + iconHeight / 2+labelOffset);
        DiagnosisLabel broadbandLabel = new DiagnosisLabel(broadbandTextPoint, resources.getString(R.string.game_speed_diagnosis_broadband_export_text));
        labels.add(routerLabel);
        labels.add(broadbandLabel);
    }

    // "999ms" is used as the widest expected delay text; the result is returned as {width,
    // height}.
    protected float[] getResultTextSize() {
        Rect bounds = new Rect();
        labelPaint.getTextBounds("999ms", 0, 5, bounds);
        return new float[]{bounds.width(), bounds.height()};
    }

    /**
     * 加载网络图片
     *
     * @param imageUrl    Url地址
     * @param placeHolder 尚未加载成功之前，使用的占位图
     */
    public void loadNetworkImage(String imageUrl, final Bitmap placeHolder) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        if (placeHolder != null) {
            loadingBitmap = UiUtils.scaleBitmap(placeHolder, (int)iconWidth, (int)iconHeight);
            updateNetworkBitmap(UiUtils.toRoundedBitmap(loadingBitmap, 30f));
        }

        if (!(TextUtils.isEmpty(imageUrl) || imageTarget == null)) {
            try {
                Glide.with(context).asBitmap().load(imageUrl.trim())
                        .into(imageTarget);
            } catch (RuntimeException ignored) {

            }
        }
    }

    // Scales the drawable to icon size; callers check for a null result.
    protected Bitmap loadBitmap(Resources resources, int drawableId) {
        return UiUtils.loadScaledBitmap(resources, drawableId, (int) iconWidth, (int) iconHeight);
    }

    /**
     * 绘制动画
     *
     * @param canvas      画布
     * @param movingPaint 画笔
     */
    private void drawMovingSpot(Canvas canvas, Paint movingPaint) {
        if (canvas == null || movingPaint == null) {
            return;
        }
        List<Point2> pointList = this.pathPoints;
        if (pointList == null || pointList.isEmpty()) {
            return;
        }
        Point2 movingPoint = findPointAt(this.segments, this.totalPathLength, this.animationProgress);
        Point2 startMovingPoint = this.animationProgress - 0.2f < 0 ? pointList.get(0) : findPointAt(this.segments, this.totalPathLength, this.animationProgress - 0.2f);
        if (movingPoint != null) {
            if(moveSpotBitmap == null) {
                canvas.drawCircle(movingPoint.getPointX(), movingPoint.getPointY(), 4, movingPaint);
            }else{
                // Offsets by half the spot size so the bitmap is centred on the moving point.
                canvas.drawBitmap(moveSpotBitmap, movingPoint.getPointX() - moveSpotSize / 2, movingPoint.getPointY() - moveSpotSize / 2, linePaint);
            }
            if (startMovingPoint != null) {
                drawSegmentPath(canvas, movingPaint, pointList, startMovingPoint, movingPoint);
            }
        }
    }

    /**
     * @param canvas      画布
     * @param movingPaint 画笔
     * @param points      路径点列表
     * @param start       开始点
     * @param end         结束点
     */
    private void drawSegmentPath(Canvas canvas, Paint movingPaint, List<Point2> points, Point2 start, Point2 end) {
        if (canvas == null || movingPaint == null || points == null || points.isEmpty() || start == null || end == null) {
            return;
        }
        List<Point2> segmentPoints = new ArrayList<>();
        segmentPoints.add(start);
        for (Point2 point : points) {
            float pointX = point.getPointX();
            if (pointX > start.getPointX() && pointX < end.getPointX()) {
                segmentPoints.add(point);
            }
        }
        segmentPoints.add(end);
        drawGradientPath(canvas, movingPaint, segmentPoints);
    }

    /**
     * 画出带有渐变的路径
     *
     * @param canvas 画布
     * @param paint  画笔
     * @param points 路径点列表
     */
    private void drawGradientPath(@NonNull Canvas canvas, @NonNull Paint paint, List<Point2> points) {
        if(points == null || points.size() <2){
            return;
        }
        Path path = new Path();
        int pointCount = points.size();
        Point2 prePoint = points.get(0);
        path.moveTo(prePoint.getPointX(), prePoint.getPointY());
        int preColor = lineStartColor;
        int currentColor = lineEndColor;
        float pathLength = getPathLength(points);
        float pathLengthOffset = 0f;
        for (int i = 1; i < pointCount; i++) {
            Point2 point = points.get(i);
            PathSegment segment = new PathSegment(prePoint, point);
            pathLengthOffset += segment.getLength();
            //计算新颜色
            if(pathLength >0) {
                // With zero total length the colour stays lineEndColor.
                currentColor = interpolateColor(pathLengthOffset / pathLength);
            }
            applyGradient(paint, prePoint, point, preColor, currentColor);
            canvas.drawLine(prePoint.getPointX(), prePoint.getPointY(), point.getPointX(), point.getPointY(), paint);
            prePoint = point;
            preColor = currentColor;
        }
    }

    private int interpolateColor(float progress) {
        return UiUtils.blendColor(lineStartColor, lineEndColor, 1.0f, progress);
    }


    /**
     * 获取路径总长
     *
     * @param list 路径点列表
     * @return 总长，如果点列表点数小于2，则返回0
     */
    public float getPathLength(List<Point2> list) {
        if (list == null || list.size() < 2) {
            return 0;
        }
        float result = 0;
        Point2 preview = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            Point2 next = list.get(i);
            PathSegment segment = new PathSegment(preview, next);
            result += segment.getLength();
            preview = next;
        }
        return result;
    }





    // Walks the segments, adding up length until the target distance falls inside one, then turns
    // the remainder into a fraction of that segment. Example: lengths 200, 600, 200 at progress
    // 0.5 give a target of 500 and a fraction of (500-200)/600 = 0.5, the middle of p2–p7.
    private Point2 findPointAt(List<PathSegment> segmentList, float totalLength, float progress) {
        if (segmentList == null || segmentList.isEmpty() || totalLength < 0 || progress < 0 || progress > 1) {
            return null;
        }

        float targetDistance = totalLength * progress;
        float accumulatedDistance = 0f;
        PathSegment targetSegment = null;

        for (PathSegment segment : segmentList) {
            // With <=, a distance exactly on a boundary resolves to the end of the earlier
            // segment.
            if (targetDistance <= accumulatedDistance + segment.getLength()) {
                targetSegment = segment;
                break;
            }
            accumulatedDistance += segment.getLength();
        }

        // Returns null for a zero-length segment; drawMovingSpot then draws nothing that frame.
        if (targetSegment == null || targetSegment.getLength() <= 0) {
            return null;
        }

        float segmentProgress = (targetDistance - accumulatedDistance) / targetSegment.getLength();
        return getPointOnSegment(targetSegment, segmentProgress);
    }

    private Point2 getPointOnSegment(PathSegment segment, float progress) {
        if (segment == null || progress < 0 || progress > 1) {
            return null;
        }

        Point2 start = segment.getStart();
        Point2 end = segment.getEnd();

        float x = lerp(start.getPointX(), end.getPointX(), progress);
        float y = lerp(start.getPointY(), end.getPointY(), progress);

        return new Point2(x, y);
    }

    // 线性插值辅助方法
    private float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    // Runs 0→1 linearly over 5 s and restarts forever, so progress 0.5 is reached 2.5 s into each
    // cycle; each update stores the value and redraws.
    private void initAnimator() {
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(5000); // 设置时长为5秒
        animator.setRepeatCount(ValueAnimator.INFINITE); // 无限循环
        animator.setRepeatMode(ValueAnimator.RESTART); // 重新开始
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animationProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * 动画是否正在播放
     * @return true：正在播放，false：未播放
     */
    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * 开始播放动画
     */
    public void startAnimation() {
        if(available) {
            if (animator != null && !animator.isRunning()) {
                animator.start();
            }
        }
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void setBaseStationDelayResult(int delay) {

    }

    @Override
    public void setRouterDelayResult(int delay) {
        routerDelayText = updateDelayLabel(routerDelayLabel, delay);
    }
    // The text fields hold the last delay text (null when nothing should show) for reuse on
    // re-layout; the label and icon fields are rebuilt by initShapes.
    private String broadbandExportText;
    private DiagnosisIcon broadbandIcon;
    private DiagnosisIcon routerIcon;
    private DiagnosisIcon networkIcon;
    private String routerDelayText;
    private DiagnosisLabel routerDelayLabel;
    private DiagnosisLabel broadbandExportLabel;

    @Override
    public void setBroadbandExportResult(int delay) {
        broadbandExportText = updateDelayLabel(broadbandExportLabel, delay);
    }

    @Override
    public void setNetworkDelayResult(int delay) {
        networkDelayText = updateDelayLabel(networkDelayLabel, delay);
     }

     // A negative delay becomes "--" in Wi-Fi mode and empty otherwise; 42 becomes "42ms". Empty
     // text blanks the label and returns null. Without a label, the text is returned but nothing
     // is redrawn.
     protected String updateDelayLabel(DiagnosisLabel delayLabel, int delay){
         String text = delay < 0 ?(isWifi ? "--" : "") : (delay + "ms");
         if (delayLabel != null) {
             if(TextUtils.isEmpty(text)){
                 delayLabel.setText(text);
                 invalidate();
                 return null;
             }else {
                 delayLabel.setText(text);
                 invalidate();
             }
         }
         return text;
     }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画背景
        canvas.drawColor(backgroundColor);
        //画边缘
        drawPolyline(canvas, linePaint, outlinePoints);
        //画描述
        drawLabels(canvas, textPaint, labels);
        // Delay values use labelPaint in the available colour; descriptions use textPaint.
        drawDelayLabels(canvas, labelPaint);
        //画路线
        if (available  && isAnimating()) {
            drawMovingSpot(canvas, movingSpotPaint);
        }
        drawIcons(canvas, linePaint, icons);
    }

    /**
     * 画折线
     * @param canvas 画布
     * @param paint 画笔
     * @param pointList 点位列表
     */
    private static void drawPolyline(@NonNull Canvas canvas, @NonNull Paint paint, List<Point2> pointList) {
        if (pointList == null || pointList.size() < 2) {
            return;
        }

        Path path = new Path();
        int pointCount = pointList.size();

        Point2 prePoint = pointList.get(0);
        path.moveTo(prePoint.getPointX(), prePoint.getPointY());

        for (int i = 1; i < pointCount; i++) {
            Point2 point = pointList.get(i);
            path.lineTo(point.getPointX(), point.getPointY());
        }
        canvas.drawPath(path, paint);
    }

    /**
     * 画描述
     * @param canvas 画布
     * @param labelPaint 画笔
     * @param labelList 标签列表
     */
    private void drawLabels(@NonNull Canvas canvas, @NonNull Paint labelPaint, List<DiagnosisLabel> labelList) {
        if (labelList != null && !labelList.isEmpty()) {
            for (DiagnosisLabel label : labelList) {
                drawLabel (canvas, labelPaint, label,false);
            }
        }
    }

    /**
     * 画描述下面的延迟
     * @param canvas 画布
     * @param textPaint 画笔
     */
    protected void drawDelayLabels(@NonNull Canvas canvas, @NonNull Paint textPaint) {
        //如果是wifi，就不画延迟的背景框
        drawLabel(canvas, textPaint, this.routerDelayLabel, !this.isWifi);
        drawLabel(canvas, textPaint, this.broadbandExportLabel,!this.isWifi);
        drawLabel(canvas, textPaint, this.networkDelayLabel, !this.isWifi);
     }

    /**
     * 画延迟标签，以及其背景
     * @param canvas 画布
     * @param textPaint 画笔
     * @param label 标签
     * @param hasBackground 是否需要画背景框
     */
    protected void drawLabel(@NonNull Canvas canvas, @NonNull Paint textPaint, DiagnosisLabel label, boolean hasBackground) {
        if(label == null){
            return;
         }
        String text = label.getText();
        Point2 point = label.getPosition();
        if (!TextUtils.isEmpty(text)) {
            if(hasBackground) {
                Rect rect = new Rect((int) (point.getPointX() - resultTextWidth / 2), (int) (point.getPointY() - resultTextHeight - 5), (int) (point.getPointX() + resultTextWidth / 2), (int) (point.getPointY() + 5));
                canvas.drawRect(rect, labelBackgroundPaint);
            }
            canvas.drawText(text, point.getPointX(), point.getPointY(), textPaint);
        }
    }

    // Each icon draws itself with the paint passed in, which onDraw supplies as linePaint.
    private static void drawIcons(@NonNull Canvas canvas, @NonNull Paint iconPaint, List<DiagnosisIcon> iconList) {
        if (iconList != null && !iconList.isEmpty()) {
            for (DiagnosisIcon icon : iconList) {
                icon.draw(canvas, iconPaint);
            }
        }
    }
}
