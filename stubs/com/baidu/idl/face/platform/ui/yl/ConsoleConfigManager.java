package com.baidu.idl.face.platform.ui.yl;

import android.content.Context;

import com.baidu.idl.face.platform.ui.uimodule.ConsoleConfig;

/**
 * Stand-in for the Baidu face SDK's console config source: plain defaults (normal quality, risk
 * identification off, passing score 80).
 */
public class ConsoleConfigManager {
    private static final ConsoleConfigManager INSTANCE = new ConsoleConfigManager();

    private final ConsoleConfig config = new ConsoleConfig("NORMAL", "NORMAL", false, 80);

    public static ConsoleConfigManager getInstance(Context context) {
        return INSTANCE;
    }

    public ConsoleConfig getConfig() {
        return config;
    }
}
