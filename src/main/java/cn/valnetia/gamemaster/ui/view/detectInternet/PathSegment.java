package cn.valnetia.gamemaster.ui.view.detectInternet;

/**
 * 路线上的一段直线，从 start 到 end。
 */
public class PathSegment {

    private final Point2 start;
    private final Point2 end;
    private final float length;

    public PathSegment(Point2 start, Point2 end) {
        this.start = start;
        this.end = end;
        float dx = end.getPointX() - start.getPointX();
        float dy = end.getPointY() - start.getPointY();
        this.length = (float) Math.sqrt(dx * dx + dy * dy);
    }

    public Point2 getStart() {
        return start;
    }

    public Point2 getEnd() {
        return end;
    }

    public float getLength() {
        return length;
    }
}
