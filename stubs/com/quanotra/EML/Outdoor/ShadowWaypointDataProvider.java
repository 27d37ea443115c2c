package com.quanotra.EML.Outdoor;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the native engine's waypoint type table behind WaypointDataProvider (libEML, not in
 * this repository): the engine knows the mnemonics the app's type templates name (the name of each
 * type element in res/xml/waypoint_types, waypoint_types2, ...), in their order; a mnemonic's id
 * is its place in that list, from 1 (0: none). It draws no type icons: their bitmaps have no size.
 */
@Implements(WaypointDataProvider.class)
public class ShadowWaypointDataProvider {
    private static List<String> sMnemonics;

    private static List<String> mnemonics() {
        if (sMnemonics == null) try {
            List<String> mnemonics = new ArrayList<String>();
            Application app = ActivityThread.currentApplication();
            Resources resources = app.getResources();
            String pkg = app.getPackageName();
            for (int n = 1, id; (id = resources.getIdentifier("waypoint_types" + (n == 1 ? "" : n), "xml", pkg)) != 0; n++) {
                XmlResourceParser parser = resources.getXml(id);
                for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                    String name = event == XmlPullParser.START_TAG && parser.getName().equals("type")
                            ? parser.getAttributeValue(null, "name") : null;
                    if (name != null && !mnemonics.contains(name)) {
                        mnemonics.add(name);
                    }
                }
            }
            sMnemonics = mnemonics;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return sMnemonics;
    }

    @Implementation
    protected int GetMnemCount() {
        return mnemonics().size();
    }

    @Implementation
    protected int GetMnemIdByIdx(int pIdx) {
        return pIdx + 1;
    }

    @Implementation
    protected String GetMnemNameByIdx(int pIdx) {
        return mnemonics().get(pIdx);
    }

    @Implementation
    protected static int GetMnemIdByName(String pName, boolean pPOI) {
        return mnemonics().indexOf(pName) + 1;
    }

    @Implementation
    protected static String GetMnemNameById(int pID, boolean pPOI) {
        return pID < 1 || pID > mnemonics().size() ? null : mnemonics().get(pID - 1);
    }

    @Implementation
    protected static Point GetBitmapWidthHeight(int pBrandId, int pMnem, int pWidth, int pHeight, boolean pPOI) {
        return new Point();
    }
}
