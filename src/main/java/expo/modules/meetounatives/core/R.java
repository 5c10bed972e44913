package expo.modules.meetounatives.core;

public final class R {
    private R() {}
}
