// Stand-in for the PAG renderer (libpag, org.libpag): the animation view. It draws nothing; it keeps
// what it is given and tells its listeners when a run starts, repeats, ends or is cancelled. A play
// runs through the composition at once on the main thread: a repeat count of n plays it n times, one
// of 0 or less plays it until stopped. toString() shows the state (for the example host).
package org.libpag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class PAGView extends View {
    public interface PAGViewListener {
        void onAnimationStart(PAGView view);

        void onAnimationEnd(PAGView view);

        void onAnimationCancel(PAGView view);

        void onAnimationRepeat(PAGView view);

        void onAnimationUpdate(PAGView view);
    }

    private final List<PAGViewListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PAGFile composition;
    private int repeatCount = 1;
    private int scaleMode = PAGScaleMode.LetterBox;
    private double progress;
    private boolean playing;
    private boolean cached;

    public PAGView(Context context) {
        super(context);
    }

    public void addListener(PAGViewListener listener) {
        listeners.add(listener);
    }

    public void setComposition(PAGFile file) {
        composition = file;
        progress = 0;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void setProgress(double value) {
        progress = value;
    }

    public void play() {
        if (composition == null || playing) return;
        playing = true;
        cached = true;
        for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationStart(this);
        if (repeatCount > 0) handler.post(() -> run(repeatCount));
    }

    private void run(int left) {
        if (!playing) return;
        progress = 1;
        if (left > 1) {
            progress = 0;
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationRepeat(this);
            handler.post(() -> run(left - 1));
        } else {
            playing = false;
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
        }
    }

    public void pause() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void stop() {
        boolean was = playing;
        pause();
        progress = 0;
        if (was) for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationCancel(this);
    }

    public void freeCache() {
        cached = false;
    }

    @Override
    public String toString() {
        return "composition=" + composition + " repeatCount=" + repeatCount + " scaleMode=" + PAGScaleMode.NAMES[scaleMode]
            + " progress=" + progress + " playing=" + playing + " cache=" + (cached ? "kept" : "free");
    }
}
