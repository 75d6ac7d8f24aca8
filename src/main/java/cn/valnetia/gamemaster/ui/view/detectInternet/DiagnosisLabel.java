package cn.valnetia.gamemaster.ui.view.detectInternet;

/**
 * 诊断图上的文字，position 为文字基线上的绘制点。
 */
public class DiagnosisLabel {

    private final Point2 position;
    private String text;

    public DiagnosisLabel(Point2 position, String text) {
        this.position = position;
        this.text = text;
    }

    public Point2 getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
