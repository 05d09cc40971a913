package com.hyphenate.agora;

/**
 * One feature switch of the tenant (e.g. whiteBoard, shareDesktop).
 */
public class FunctionIconItem {
    private final String grayName;
    private String status;
    private String description;

    public FunctionIconItem(String grayName) {
        this.grayName = grayName;
    }

    public String getGrayName() {
        return grayName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** True when the status is "enable". */
    public boolean isEnable() {
        return "enable".equalsIgnoreCase(status);
    }
}
