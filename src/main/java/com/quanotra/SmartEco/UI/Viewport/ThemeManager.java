package com.quanotra.SmartEco.UI.Viewport;

import com.quanotra.EML.Theme;

/**
 * Knows which colour scheme the map is drawn with: a theme name in the themes folder, in its day or
 * night variant. Callers synchronize on the manager while they change it or create a theme.
 */
public final class ThemeManager {

    private final String mThemesPath;
    private String mThemeName;
    private boolean mDayMode = true;

    /**
     * @param themesPath the folder holding the colour schemes
     * @param themeName the scheme to use
     */
    public ThemeManager(final String themesPath, final String themeName) {
        mThemesPath = themesPath;
        mThemeName = themeName;
    }

    public String getThemeName() {
        return mThemeName;
    }

    public void setThemeName(final String themeName) {
        mThemeName = themeName;
    }

    public boolean getDayMode() {
        return mDayMode;
    }

    public void setDayMode(final boolean dayMode) {
        mDayMode = dayMode;
    }

    /**
     * Creates the engine theme for the current scheme and mode. The caller must release it.
     */
    public Theme createTheme() {
        return Theme.create(mThemesPath, mThemeName, mDayMode);
    }
}
