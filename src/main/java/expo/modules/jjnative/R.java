package expo.modules.jjnative;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int jj_splash_full = 2131231180;

        private drawable() {
        }
    }
}
