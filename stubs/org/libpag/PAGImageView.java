// Stand-in for the PAG renderer (libpag, org.libpag): the image-sequence animation view. It draws
// nothing; it keeps what it is given. toString() shows the state (for the example host).
package org.libpag;

import android.content.Context;
import android.view.View;

public class PAGImageView extends View {
    private PAGFile composition;
    private int repeatCount = 1;
    private int scaleMode = PAGScaleMode.LetterBox;
    private float renderScale = 1;
    private boolean cacheAllFramesInMemory;
    private boolean playing;

    public PAGImageView(Context context) {
        super(context);
    }

    public void setComposition(PAGFile file) {
        composition = file;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void setRenderScale(float scale) {
        renderScale = scale;
    }

    public void setCacheAllFramesInMemory(boolean value) {
        cacheAllFramesInMemory = value;
    }

    public void play() {
        if (composition != null) playing = true;
    }

    @Override
    public String toString() {
        return "composition=" + composition + " repeatCount=" + repeatCount + " scaleMode=" + PAGScaleMode.NAMES[scaleMode]
            + " renderScale=" + renderScale + " cacheAllFramesInMemory=" + cacheAllFramesInMemory + " playing=" + playing;
    }
}
