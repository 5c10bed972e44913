package expo.modules.jjdouyin;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int file_paths = 2132148227;

        private xml() {
        }
    }
}
