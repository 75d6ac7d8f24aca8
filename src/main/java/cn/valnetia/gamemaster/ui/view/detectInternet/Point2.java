/*
 * Holds one pixel position as a pair of float coordinates that are set only in the constructor and
 * read through getters; toString shows both values for logging.
 */
package cn.valnetia.gamemaster.ui.view.detectInternet;

public class Point2 {
    private float pointX;
    private float pointY;

    public Point2(float x, float y) {
        this.pointX = x;
        this.pointY = y;
    }

    public float getPointX() {
        return pointX;
    }

    public float getPointY() {
        return pointY;
    }

    @Override
    public String toString() {
        return "Point{" +
                "pointX=" + pointX +
                ", pointY=" + pointY +
                '}';
    }
}
