// Stand-in for the PAG renderer (libpag, org.libpag): the scale modes, numbered as JjPagView's
// comment gives them (0 None, 1 Stretch, 2 LetterBox, 3 Zoom).
package org.libpag;

public class PAGScaleMode {
    public static final int None = 0;
    public static final int Stretch = 1;
    public static final int LetterBox = 2;
    public static final int Zoom = 3;

    static final String[] NAMES = {"None", "Stretch", "LetterBox", "Zoom"};
}
