package com.zallelin.blesdkx3;

public final class R {
    private R() {
    }
}
