package expo.modules.youmeng;

public final class R {
    private R() {}
}
