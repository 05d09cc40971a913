/*
 * One shared instance, reached through get(), holds the feature list; setIconItems swaps the whole
 * list reference at once.
 */
package com.hyphenate.agora;

import java.util.List;

/**
 * Holds the tenant's current feature switches.
 */
public class FunctionUtils {
    private static final FunctionUtils sFunctionUtils = new FunctionUtils();
    /**
     * Volatile, so other threads see the newest list.
     */
    private volatile List<FunctionIconItem> iconItems;

    public static FunctionUtils get() {
        return sFunctionUtils;
    }

    public void setIconItems(List<FunctionIconItem> iconItems) {
        this.iconItems = iconItems;
    }
}
