/*
 * Recenters a chart viewport on a data point. obtain() fills a pooled job with the handler,
 * coordinates, transformer and view; run() converts the point to pixels, centers the viewport on
 * it, then hands itself back to the pool through release().
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import android.view.View;

import com.github.mikephil.charting.jobs.ViewPortJob;
import com.github.mikephil.charting.utils.ObjectPool;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * 池化的视口移动任务：把给定的数值坐标转换为像素后，
 * 通过{@link ViewPortHandler#centerViewPort(float[], View)}居中视口。
 */
public class MyMoveViewJob extends ViewPortJob {

    private static ObjectPool<MyMoveViewJob> pool;

    static {
        // The pool starts with capacity 2 and uses this placeholder only as the prototype whose
        // instantiate() makes further jobs; when the pool runs dry it refills half its capacity.
        pool = ObjectPool.create(2, new MyMoveViewJob(null, 0, 0, null, null));
        pool.setReplenishPercentage(0.5f);
    }

    public static MyMoveViewJob obtain(ViewPortHandler viewPortHandler, float xValue, float yValue, Transformer trans,
                                       View v) {

        MyMoveViewJob result = pool.get();
        result.mViewPortHandler = viewPortHandler;
        result.xValue = xValue;
        result.yValue = yValue;
        result.mTrans = trans;
        result.view = v;

        return result;
    }

    public static void release(MyMoveViewJob instance) {
        instance.mViewPortHandler = null;
        instance.mTrans = null;
        instance.view = null;
        pool.recycle(instance);
    }

    public MyMoveViewJob(ViewPortHandler viewPortHandler, float xValue, float yValue, Transformer trans, View v) {
        super(viewPortHandler, xValue, yValue, trans, v);
    }

    @Override
    protected ObjectPool.Poolable instantiate() {
        return new MyMoveViewJob(mViewPortHandler, xValue, yValue, mTrans, view);
    }

    @Override
    public void run() {
        pts[0] = xValue;
        pts[1] = yValue;

        mTrans.pointValuesToPixel(pts);

        mViewPortHandler.centerViewPort(pts, view);

        // The job returns to the pool here, so it must not be run twice or used after run()
        // returns.
        release(this);
    }

}
