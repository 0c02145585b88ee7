package nl.raltalin.sbs6.plus;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
