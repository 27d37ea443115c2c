/*
 * Holds what one turn list row shows. One constructor reads an instruction's type, direction,
 * position, text and avoidable flag; the text-only constructor makes a placeholder row that keeps
 * every other field at its default.
 */
package com.melvera.ORV.TurnList;

import android.content.Context;

import com.melvera.ORV.ResourceProvider;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.GuidanceInstruction;

public class TurnListItemInfo {
    private com.quanotra.Common.GeographicCoord mPosition = null;
    /**
     * Defaults kept by a text-only row: destination type, index -1, distance 0, center direction
     * and no position, so the adapter formats a distance and looks up an icon from these values.
     */
    private GuidanceInstruction.Type mManeuverType = GuidanceInstruction.Type.TYPE_DESTINATION;
    private long mInstructionIndex = -1;
    private long mDistance = 0;
    private GuidanceInstruction.Direction mDirection = GuidanceInstruction.Direction.DIRECTION_CENTER;
    private String mName = null;
    private boolean mIsAvoidable = false;

    public TurnListItemInfo(GuidanceInstruction instruction, long instructionIndex, long time, long distance, Context context)
    {
        mManeuverType = instruction.getType();
        // The step from the previous row, worked out by the caller, not a cumulative figure.
        mDistance = distance;
        mDirection = instruction.getDirection();
        mInstructionIndex = instructionIndex;

        mName = ResourceProvider.getInstance().getTurnInstructionString(instruction);

        Location instructionDestination = null;
        // Waypoints take their position from the destination location, which is released once
        // read, and are never avoidable; other types use the instruction's own position and
        // avoidable flag.
        if(mManeuverType == GuidanceInstruction.Type.TYPE_WAYPOINT)
        {
            mIsAvoidable = false;
            instructionDestination = instruction.getDestination();
            try {
                mPosition = instructionDestination.getPosition();
            } finally {
                instructionDestination.release();
            }
        }
        else
        {
            mPosition = instruction.getLatLong();
            mIsAvoidable = instruction.isAvoidable();
        }
    }

    public TurnListItemInfo(String text, Context context)
    {
        mName = text;
    }

    public String getName()
    {
        return mName;
    }

    public GeographicCoord getPosition()
    {
        return mPosition;
    }

    public long getDistance()
    {
        return mDistance;
    }

    public GuidanceInstruction.Type getType()
    {
        return mManeuverType;
    }

    public long getInstructionIndex()
    {
        return mInstructionIndex;
    }

    public GuidanceInstruction.Direction getDirection()
    {
        return mDirection;
    }

    public boolean isAvoidable()
    {
        return mIsAvoidable;
    }
}
