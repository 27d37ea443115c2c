package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapViewport;

import java.util.Objects;

/**
 * An icon added to the map through MapController.addIcon. Two icons are equal when they stand at
 * the same position with the same type, z index, reminder index and title; the attached object
 * does not take part.
 */
public final class MapIcon {

    private final GeographicCoord mPosition;
    private final MapIconTypeInfo mTypeInfo;
    private final int mZIndex;
    private final int mReminderIndex;
    private final String mTitle;
    private final Object mObject;

    /**
     * An icon with the engine's default z order and nothing attached.
     */
    public MapIcon(final GeographicCoord position, final MapIconTypeInfo typeInfo) {
        this(position, typeInfo, -1, -1, null, null);
    }

    /**
     * @param position where the icon stands
     * @param typeInfo the icon's type; not used for a reminder icon
     * @param zIndex the drawing order passed to the engine, -1 for its default
     * @param reminderIndex the index of the reminder alert the icon stands for, or -1 when it is
     *        not a reminder icon
     * @param title the icon's title, or null
     * @param object the object the icon stands for (for example a data point), handed back by
     *        getObject; the icon takes no reference on it
     */
    public MapIcon(final GeographicCoord position, final MapIconTypeInfo typeInfo, final int zIndex,
                   final int reminderIndex, final String title, final Object object) {
        mPosition = position;
        mTypeInfo = typeInfo;
        mZIndex = zIndex;
        mReminderIndex = reminderIndex;
        mTitle = title;
        mObject = object;
    }

    public GeographicCoord getPosition() {
        return mPosition;
    }

    public Object getObject() {
        return mObject;
    }

    /**
     * Adds the icon to the viewport.
     *
     * @return the viewport's id of the icon
     */
    int addToViewport(final MapViewport viewport) {
        if (mReminderIndex >= 0) {
            return viewport.addReminderIcon(mPosition, mReminderIndex);
        }
        return mTypeInfo.addToViewport(viewport, mPosition, mZIndex);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof MapIcon)) {
            return false;
        }
        final MapIcon other = (MapIcon) o;
        return mZIndex == other.mZIndex && mReminderIndex == other.mReminderIndex
                && Objects.equals(mPosition, other.mPosition) && Objects.equals(mTypeInfo, other.mTypeInfo)
                && Objects.equals(mTitle, other.mTitle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPosition, mTypeInfo, mZIndex, mReminderIndex, mTitle);
    }
}
