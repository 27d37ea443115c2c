package com.melvera.ORV.TurnList;

import android.content.res.Resources;

import com.melvera.ORV.R;
import com.melvera.ORV.ResourceProvider;
import com.melvera.ORV.Util.AddressParser;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.GuidanceInstruction;

/**
 * Helper functions providing the texts shown in the turn list.
 */
public class TurnPictorial {
    private TurnPictorial(){      /* Constructor must not be accessed */     }

    /**
     * This function returns the place where guided
     * navigation is run.
     *
     * @param destination If not null is used to generate the string.
     * @param res         Resources instance to load strings from.
     * @return Returns the place name,
     * if not valid will display ID_EMTY_VALUE.
     */
    public static String getDestinationName(Location destination, Resources res) {
        String retVal;

        if (destination == null) {
            retVal = res.getString(R.string.ID_EMTY_VALUE);
        } else {
            AddressParser parser = new AddressParser(destination);
            retVal = parser.getName();
            String tmpAddress = parser.getAllAddressInfo(false, true, ",");
            if (retVal == null || retVal.length() <= 0) {
                if (tmpAddress != null && tmpAddress.length() > 0) {
                    retVal = tmpAddress;
                } else {
                    retVal = res.getString(R.string.ID_EMTY_VALUE);
                }
            }
        }
        return retVal;
    }

    /**
     * Returns a general description of what how to perform the manoeuvre.
     * for example 'sharp turn left'.
     * @param instruction Where to get the description from.
     * @param res Where to fetch the string resources from.
     * @return  A general description of what how to perform the manoeuvre.
     */
    public static String getTurnInstructionString(GuidanceInstruction instruction, Resources res) {
        return ResourceProvider.getInstance().getTurnInstructionString(instruction);
    }

    /**
     * This function returns an enum-dependent string resource id.
     * Refers to the text for the driving action on the list and the next driving action on lower end.
     * @param eType enum value describing the nature of the manoeuvre.
     * @param direction enum value describing where to perform the manoeuvre, left/right
     * @return String resource id of the textual description for the driving action.
     */
    public static int getManoeuvreDescription(GuidanceInstruction.Type eType, GuidanceInstruction.Direction direction) {
        int retVal = R.string.ID_LEFT_TURN;
        switch (eType) {
            case TYPE_STRAIGHT:
                retVal = R.string.ID_MYROUTE_TURN_TEXT_STRAIGHT;
                break;
            case TYPE_SLIGHT_TURN:
                retVal = direction == GuidanceInstruction.Direction.DIRECTION_LEFT ? R.string.ID_LEFT_TURN : R.string.ID_RIGHT_TURN;
                break;
            case TYPE_TURN:
                retVal = direction == GuidanceInstruction.Direction.DIRECTION_LEFT ? R.string.ID_LEFT_TURN : R.string.ID_RIGHT_TURN;
                break;
            case TYPE_HARD_TURN:
                retVal = direction == GuidanceInstruction.Direction.DIRECTION_LEFT ? R.string.ID_LEFT_TURN : R.string.ID_RIGHT_TURN;
                break;
            case TYPE_U_TURN:
                retVal = direction == GuidanceInstruction.Direction.DIRECTION_LEFT ? R.string.ID_U_TURN : R.string.ID_U_TURN;
                break;
            case TYPE_MERGE:
                retVal = direction == GuidanceInstruction.Direction.DIRECTION_LEFT ? R.string.ID_MANEUVRE : R.string.ID_MANEUVRE;
                break;
            case TYPE_EXIT:
                retVal = direction == GuidanceInstruction.Direction.DIRECTION_LEFT ? R.string.ID_EXIT : R.string.ID_EXIT;
                break;
            case TYPE_ROUNDABOUT:
                retVal = direction == GuidanceInstruction.Direction.DIRECTION_LEFT ? R.string.ID_MANEUVRE : R.string.ID_MANEUVRE;
                break;
            default:
                retVal = R.string.ID_MANEUVRE;
                break;
        }
        return retVal;
    }
}
