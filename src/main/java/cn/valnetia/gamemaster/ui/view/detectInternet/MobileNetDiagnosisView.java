package cn.valnetia.gamemaster.ui.view.detectInternet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import cn.valnetia.gamemaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动网络的诊断图：手机 → 基站 → 网络。路线与 WiFi 图相同，中间的路由器与宽带出口换成基站。
 */
public class MobileNetDiagnosisView extends WifiDiagnosisView {

    private DiagnosisIcon baseStationIcon;
    private DiagnosisLabel baseStationDelayLabel;
    private String baseStationDelayText;

    public MobileNetDiagnosisView(Context context) {
        super(context);
        isWifi = false;
    }

    public MobileNetDiagnosisView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Always the mobile layout, whatever the XML says.
        isWifi = false;
    }

    @Override
    protected void initShapes(Resources resources, float width, float height) {
        super.initShapes(resources, width, height);
        // The router and broadband icons sit on the top edge (y 0); the phone and network icons
        // below it are kept.
        List<DiagnosisIcon> kept = new ArrayList<>();
        for (DiagnosisIcon icon : icons) {
            if (icon.getPosition().getPointY() != 0) {
                kept.add(icon);
            }
        }
        icons = kept;
        Bitmap stationBitmap = loadBitmap(resources, available
                ? R.drawable.net_diagnosis_base_station_icon : R.drawable.net_diagnosis_base_station_invalid_icon);
        Point2 stationPoint = new Point2(width / 2f - iconWidth / 2, 0);
        baseStationIcon = new DiagnosisIcon(stationPoint, stationBitmap);
        if (stationBitmap != null) {
            icons.add(baseStationIcon);
        }

        labels.clear();
        Point2 stationTextPoint = new Point2(width / 2f, iconHeight + labelOffset);
        labels.add(new DiagnosisLabel(stationTextPoint,
                resources.getString(R.string.game_speed_diagnosis_base_station_text)));

        // The base station delay sits in the middle of the first segment (phone to top line).
        Point2 start = pathPoints.get(0);
        Point2 end = pathPoints.get(1);
        Point2 delayPoint = new Point2((start.getPointX() + end.getPointX()) / 2,
                (start.getPointY() + end.getPointY()) / 2 + resultTextHeight / 2);
        baseStationDelayLabel = new DiagnosisLabel(delayPoint, baseStationDelayText);
    }

    @Override
    protected void updateRouterIcons() {
        updateIcon(baseStationIcon, R.drawable.net_diagnosis_base_station_icon,
                R.drawable.net_diagnosis_base_station_invalid_icon);
    }

    @Override
    public void setBaseStationDelayResult(int delay) {
        baseStationDelayText = updateDelayLabel(baseStationDelayLabel, delay);
    }

    @Override
    protected void drawDelayLabels(@NonNull Canvas canvas, @NonNull Paint textPaint) {
        super.drawDelayLabels(canvas, textPaint);
        drawLabel(canvas, textPaint, baseStationDelayLabel, true);
    }
}
