/*
 * Turns a route calculation result, carried in a Bundle, into a dialog that shows a matching
 * message string. The Bundle's ROUTE_CALC_NOTIFICATION_TYPE entry says whether ROUTE_CALC_INFO
 * holds a Routing.CalcError or a Routing.CalcWarning. The matching lookup method then maps that
 * value to a string resource ID. A zero ID means there is no message, and then no dialog is
 * created.
 */
package com.melvera.ORV;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import com.melvera.ORV.Util.SimpleDialog;
import com.quanotra.EML.Navigation.Routing;

public final class RouteCalcNotification {
    public static final String ROUTE_CALC_NOTIFICATION_SOURCE = "RouteCalcActivity.ExtraInfo.NotificationSource";
    public static final String ROUTE_CALC_NOTIFICATION_TYPE = "RouteCalcActivity.ExtraInfo.RouteCalcNotificationType";
    public static final String ROUTE_CALC_INFO = "RouteCalcActivity.ExtraInfo.RouteCalcInfo";

    /**
     * The constructor is private because only static members are used.
     */
    private RouteCalcNotification() {
    }

    public static DialogFragment createDialog(final Context c, final Bundle routeCalcNotificationDetails) {
        // A Bundle without the type entry yields null, and the switch below then throws
        // NullPointerException.
        RouteCalcNotificationType routeCalcNotificationType = (RouteCalcNotificationType) routeCalcNotificationDetails.getSerializable(ROUTE_CALC_NOTIFICATION_TYPE);

        int messageResourceId;

        switch (routeCalcNotificationType) {
            case ERROR: {
                // The info entry must hold the enum type that matches the notification type, or
                // this cast throws ClassCastException.
                Routing.CalcError error = (Routing.CalcError) routeCalcNotificationDetails.getSerializable(ROUTE_CALC_INFO);
                messageResourceId = getErrorMessageStringID(error, true);
                break;
            }

            case WARNING: {
                Routing.CalcWarning warning = (Routing.CalcWarning) routeCalcNotificationDetails.getSerializable(ROUTE_CALC_INFO);
                messageResourceId = getWarningMessageStringID(warning);
                break;
            }

            default:
                messageResourceId = R.string.ID_ROUTE_CALC_NOTIFICATION_ERROR;
        }

        // Returns null when the lookup gave 0, for example an ERROR carrying CALC_ERROR_NOT_SET or
        // a WARNING not listed in getWarningMessageStringID. Callers therefore receive no dialog
        // in those cases.
        return messageResourceId != 0 ? SimpleDialog.newInstance(messageResourceId) : null;
    }

    /**
     * Only CALC_ERROR_PROHIBITED has two variants, a dialog message or a short text, chosen by
     * isForDialogMessage. NOT_SET gives 0, and every other error gives the generic notification
     * message.
     */
    public static int getErrorMessageStringID(final Routing.CalcError error, boolean isForDialogMessage) {
        switch (error) {
            case CALC_ERROR_NOT_SET:
                return 0;
            case CALC_ERROR_PROHIBITED:
                return isForDialogMessage ? R.string.ID_CALC_ERROR_PROHIBITED_MESSAGE : R.string.ID_CALC_ERROR_PROHIBITED;
            default:
                return R.string.ID_ROUTE_CALC_NOTIFICATION_ERROR;
        }
    }

    public static int getWarningMessageStringID(final Routing.CalcWarning warning) {
        // Several warnings share one message: both toll variants map to the toll string, and both
        // off-road waypoint warnings map to the off-road waypoint string. Any warning not listed
        // returns 0, which createDialog treats as no dialog.
        switch (warning) {
            case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL:
            case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE: {
                return R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_TOLL;
            }

            case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_FERRY: {
                return R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_FERRY;
            }

            case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_UNSEALED: {
                return R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_UNSEALED;
            }

            case CALC_WARNING_GUIDANCE_CONTAINS_U_TURN: {
                return R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_UTURN;
            }

            case CALC_WARNING_RESTRICTED_INT_DEST: {
                return R.string.ID_CALC_WARNING_RESTRICTED_WAYPOINT;
            }

            case CALC_WARNING_RESTRICTED_FINAL_DEST: {
                return R.string.ID_CALC_WARNING_RESTRICTED_DESTINATION;
            }

            case CALC_WARNING_PEDESTRIAN_INT_DEST:
                return R.string.ID_CALC_WARNING_PEDESTRIAN_WAYPOINT;
            case CALC_WARNING_PEDESTRIAN_FINAL_DEST:
                return R.string.ID_CALC_WARNING_PEDESTRIAN_DESTINATION;
            case CALC_WARNING_OFF_ROAD_FINAL_DEST:
                return R.string.ID_CALC_WARNING_OFF_ROAD_DESTINATION;

            case CALC_WARNING_OFF_ROAD_INT_DEST:
            case CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS:
                return R.string.ID_CALC_WARNING_OFF_ROAD_WAYPOINT;
            default:
                return 0;
        }
    }

    public enum RouteCalcNotificationType {
        ERROR, WARNING
    }

    public enum RouteCalcNotificationSource {
        GlobalNavigation, ImpendingRoute
    }
}
