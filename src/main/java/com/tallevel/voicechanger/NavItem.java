/*
 * Holds the resources and flags for one navigation drawer row as read by NavAdapter; the setters
 * return the item so options can be chained after construction.
 */
package com.tallevel.voicechanger;

/**
 * Navigation drawer item
 */
public class NavItem {
    protected int titleRes;
    /**
     * Null means the row has no subtitle and NavAdapter hides that view.
     */
    protected Integer subtitleRes;
    protected int iconRes;
    protected boolean separator;
    protected boolean enabled;
    protected boolean newBadge;

    public NavItem(int titleRes, int iconRes) {
        this(titleRes, iconRes, false);
    }

    public NavItem(int titleRes, int iconRes, boolean separator) {
        this(titleRes, null, iconRes, separator);
    }

    /**
     * Every constructor ends here: items start enabled and without the new badge, and the shorter
     * forms pass no subtitle and, with two arguments, no separator.
     */
    public NavItem(int titleRes, Integer subtitleRes, int iconRes, boolean separator) {
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.iconRes = iconRes;
        this.separator = separator;
        this.enabled = true;
        this.newBadge = false;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public NavItem setSubtitleRes(Integer subtitleRes) {
        this.subtitleRes = subtitleRes;
        return this;
    }

    public NavItem setSeparator(boolean separator) {
        this.separator = separator;
        return this;
    }

    /**
     * A disabled item is drawn by NavAdapter as an empty placeholder view.
     */
    public NavItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Integer getSubtitleRes() {
        return subtitleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public NavItem setNewBadge(boolean newBadge) {
        this.newBadge = newBadge;
        return this;
    }

    public boolean isSeparator() {
        return separator;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNewBadge() {
        return newBadge;
    }
}
