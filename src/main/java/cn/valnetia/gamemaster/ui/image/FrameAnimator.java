/*
 * Plays a frame-by-frame animation from an XML resource of item elements on an ImageView, keeping
 * at most the shown frame and the next one decoded. start() parses the XML once into Frame objects
 * that hold raw image bytes and durations, then showFrame walks the list. For each frame it shows
 * the image, posts a timer for the frame's duration, preloads the next bitmap and recycles the
 * previous one. A per-frame ready flag is the handshake between timer and preload: whichever
 * finishes second advances. After the last frame the listener is told and playback restarts at
 * frame 0, until stop() or release() sets stopped.
 */
package cn.valnetia.gamemaster.ui.image;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.dalvolin.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FrameAnimator {

    /**
     * LOADED is also set after a parse or read error, with frames left null, so later start()
     * calls neither play nor retry.
     */
    private enum  LoadState {
        NOT_LOAD,
        LOADING,
        LOADED
    }

    private final int resId;
    /**
     * The timer and preload callbacks read this field when they run rather than capturing it; it
     * is set to -1 just before wrapping back to frame 0.
     */
    private int frameIndex;
    private FrameListener listener;
    private ImageView imageView;
    private ArrayList<Frame> frames;
    private LoadState state;
    /**
     * Playback counts as running only while started is true and stopped is false (see isReady);
     * stop() and release() clear started so the next start() replays from frame 0.
     */
    private boolean stopped = false;
    private boolean started;

    public interface FrameListener {

        void onFinished();
    }

    /**
     * data keeps the encoded bytes for the animator's whole life, while drawable exists only while
     * the frame is current or next; duration is in milliseconds, and ready is set by whichever of
     * timer or preload finishes first.
     */
    public static class Frame {
        Drawable drawable;
        byte[] data;
        int duration;
        boolean ready = false;
    }

    public FrameAnimator(int resId, @NonNull ImageView imageView) {
        this.resId = resId;
        this.imageView = imageView;
        this.state = LoadState.NOT_LOAD;
        this.stopped = false;
        this.started = false;
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * In the LOADING state this call does nothing; loading itself starts playback when parsing
     * succeeds.
     */
    public void start() {
        stopped = false;
        if (LoadState.LOADED == state) {
            playFrames(frames, imageView);
        } else if (LoadState.NOT_LOAD == state) {
            loadFrames(resId, imageView);
        }
    }

    private void loadFrames(final int resId, final ImageView imageView) {
        final Context context = imageView.getContext();
        Runnable ready = new Runnable() {
            @Override
            public void run() {
                state = LoadState.LOADING;
                frames = new ArrayList<Frame>();
                Resources resources = context.getResources();
                XmlResourceParser xmlResourceParser =  resources.getXml(resId);
                try {
                    int eventType = xmlResourceParser.getEventType();
                    while(eventType != XmlPullParser.END_DOCUMENT) {
                        switch(eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                // Every item element becomes a Frame, even without a drawable
                                // attribute, in which case its data stays null.
                                if(xmlResourceParser.getName().equals("item")) {
                                    byte[] data = null;
                                    // Used when the duration attribute is absent or not an
                                    // integer.
                                    int duration = 1000;
                                    for(int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                                        if(xmlResourceParser.getAttributeName(i).equals("drawable")){
                                            // Drops the first character of the attribute value,
                                            // parses the rest as a decimal resource id and reads
                                            // that resource's bytes whole.
                                            int id = Integer.parseInt(xmlResourceParser.getAttributeValue(i).substring(1));
                                            InputStream is = resources.openRawResource(id);
                                            data = readStream(is);
                                        } else if(xmlResourceParser.getAttributeName(i).equals("duration")){
                                            duration = xmlResourceParser.getAttributeIntValue(i, 1000);
                                        }
                                    }
                                    Frame frame = new Frame();
                                    frame.data = data;
                                    frame.duration = duration;
                                    frames.add(frame);
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        eventType = xmlResourceParser.next();
                    }
                    state = LoadState.LOADED;
                    playFrames(frames, imageView);
                    // The return keeps the failure cleanup below from running after a successful
                    // parse.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // Reached only after an exception; a null list makes playFrames ignore any later
                // start().
                frames = null;
                state = LoadState.LOADED;
            }
        };
        // Calling run() on the Thread object executes on the calling thread, so parsing and the
        // first frame's display finish before loadFrames returns.
        new Thread(ready).run();
    }

    /**
     * Copies in 1024-byte chunks and closes both streams on every path; a null stream or read
     * error yields null.
     */
    private byte[] readStream(InputStream is) {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream outStream = null;
        try {
            byte[] buffer = new byte[1024];
            int len = -1;
            outStream = new ByteArrayOutputStream();
            while ((len = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            byte[] data = outStream.toByteArray();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(is);
            Utils.closeQuietly(outStream);
        }
        return null;
    }

    private void playFrames(final List<Frame> frames, final ImageView view) {
        // The isReady() check means a repeated start() while playing does not begin a second chain
        // of timers.
        if(frames == null || frames.isEmpty() || isReady()) {
            return;
        }
        started = true;
        showFrame(frames, view, 0);
    }

    private void showFrame(final List<Frame> frames, final ImageView view, int index) {
        // A stop is honoured only when the next frame is due; the current image stays in the view.
        if( stopped ) {
            view.clearAnimation();
            return;
        } else {
            frameIndex = index;
            final Frame frame = frames.get(frameIndex);
            // Frame 0 is decoded here because no preload exists for it; every later frame was
            // decoded by the preceding call's preload.
            if (frameIndex == 0) {
                // Release the last frame of the previous loop and reset its handshake flag.
                Frame lastFrame = frames.get(frames.size() - 1);
                // With a single frame the first and last frame are the same object, so nothing is
                // released.
                if (lastFrame != frame) {
                    if (lastFrame.drawable != null) {
                        Bitmap lastBitmap = ((BitmapDrawable) lastFrame.drawable).getBitmap();
                        if (lastBitmap != null) {
                            lastBitmap.recycle();
                        }
                    }
                    lastFrame.drawable = null;
                    lastFrame.ready = false;
                }
                frame.drawable = new BitmapDrawable(view.getContext().getResources(), BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length));
            } else {
                // 先加载下一张(frameIndex + 1),再释放上一张(frameIndex - 1)
                Frame lastFrame = frames.get(frameIndex - 1);
                // Freeing only the previous frame keeps at most the current and the next frame
                // decoded.
                Bitmap lastBitmap = ((BitmapDrawable) lastFrame.drawable).getBitmap();
                if (lastBitmap != null) {
                    lastBitmap.recycle();
                }
                lastFrame.drawable = null;
                lastFrame.ready = false;
            }
            view.setImageDrawable(frame.drawable);
            // new Handler() binds to the calling thread's Looper, so that thread must have one;
            // the callback runs there after frame.duration milliseconds.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the view now shows another drawable, for example null after release(),
                    // the chain ends here.
                    if(view.getDrawable() == frame.drawable) {// 防止Handler 延时运行时
                        // Worked case at index 0 of 3 frames: the preload below completes first
                        // and sets frames[1].ready, so this timer sees it set and shows frame 1.
                        if (frameIndex + 1 < frames.size()) {
                            Frame nextFrame = frames.get(frameIndex + 1);
                            if (nextFrame.ready){// 如果下一帧已经加载完
                                showFrame(frames, view, frameIndex + 1);
                            } else {
                                nextFrame.ready = true;// 否则等待下一帧加载完成
                            }
                        } else {
                            if (listener != null) {
                                listener.onFinished();
                            }
                            // Setting -1 makes frameIndex + 1 equal 0, restarting the loop.
                            frameIndex = -1;
                            showFrame(frames, view, frameIndex + 1);
                        }
                    }
                }
            }, frame.duration);
            // The last frame gets no preload; the next loop's frame 0 is decoded in the index-0
            // branch.
            if (frameIndex + 1 < frames.size()) {
                // 预加载下一帧
                Runnable ready = new Runnable() {
                    @Override
                    public void run() {
                        Frame nextFrame = frames.get(frameIndex + 1);
                        Bitmap bitmap = null;
                        try{
                             // An OutOfMemoryError is swallowed, leaving a BitmapDrawable with a
                             // null bitmap; the null checks before recycle() tolerate that.
                             bitmap = BitmapFactory.decodeByteArray(nextFrame.data, 0, nextFrame.data.length);
                        }catch (OutOfMemoryError error){
                        }
                        nextFrame.drawable = new BitmapDrawable(view.getContext().getResources(), bitmap);
                        if (nextFrame.ready){// 如果当前帧已经显示完了
                            showFrame(frames, view, frameIndex + 1);
                        } else {
                            nextFrame.ready = true;// 否则等待当前帧播放完成
                        }
                    }
                };
                // As in loadFrames, run() executes synchronously, so this preload finishes before
                // showFrame returns.
                new Thread(ready).run();
            }
        }
    }

    public boolean isReady() {
        return !stopped && started;
    }

    /**
     * The pending timer still fires, but showFrame then sees stopped and ends the chain.
     */
    public void stop() {
        stopped = true;
        started = false;
    }

    /**
     * Clearing the view's drawable also makes the timer's identity check fail for any pending
     * advance.
     */
    public void release() {
        stopped = true;
        started = false;
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(null);
        imageView = null;
    }
}
