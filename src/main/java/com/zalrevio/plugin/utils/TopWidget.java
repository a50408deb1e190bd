package com.zalrevio.plugin.utils;

/**
 * 顶部状态栏提示: UtilsPlugin posts Params on EventBus to show (text) or hide the bar.
 */
public class TopWidget {

    public static class Params {
        public String text;
        public boolean show;
    }
}
