package expo.modules.jjpag;

public final class R {
    private R() {
    }
}
