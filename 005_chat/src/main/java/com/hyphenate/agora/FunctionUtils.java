package com.hyphenate.agora;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tenant's current feature switches.
 */
public class FunctionUtils {
    private static final FunctionUtils sFunctionUtils = new FunctionUtils();
    private volatile List<FunctionIconItem> iconItems = new ArrayList<>();

    public static FunctionUtils get() {
        return sFunctionUtils;
    }

    public List<FunctionIconItem> getIconItems() {
        return iconItems;
    }

    public void setIconItems(List<FunctionIconItem> iconItems) {
        this.iconItems = iconItems;
    }
}
