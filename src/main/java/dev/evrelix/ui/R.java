package dev.evrelix.ui;

public final class R {
    private R() {}
}
