package expo.modules.meetounatives;

public final class R {
    private R() {}
}
