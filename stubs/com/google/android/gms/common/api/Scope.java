package com.google.android.gms.common.api;

/**
 * Stand-in for a Play services sign-in scope, named by its uri (Games.SCOPE_GAMES).
 */
public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
