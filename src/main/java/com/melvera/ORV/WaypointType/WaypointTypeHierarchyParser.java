/*
 * Turns an XML resource describing waypoint types into a tree of WaypointTypeAdapter.WaypointType
 * objects. readTypes walks the children of the root waypointType element. readWaypointType builds
 * one node per type element and recurses into nested type elements for its children, while skip
 * passes over any other element and its contents. readTypes closes the resource parser, so each
 * instance serves one read.
 */
package com.melvera.ORV.WaypointType;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.melvera.ORV.WaypointType.adapter.WaypointTypeAdapter;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaypointTypeHierarchyParser {
    /**
     * A null namespace makes require ignore the namespace and match on the tag name only.
     */
    private static final String ns = null;
    private XmlPullParser parser;

    public WaypointTypeHierarchyParser(Context context, int rawXMLRes) {
        parser = context.getResources().getXml(rawXMLRes);
    }

    public ArrayList<WaypointTypeAdapter.WaypointType> readTypes() {
        ArrayList<WaypointTypeAdapter.WaypointType> waypointTypes = new ArrayList<WaypointTypeAdapter.WaypointType>();

        try {
            // Two steps move from the document start to the root start tag; if another event lies
            // between them, require throws. On any parse error the stack trace is printed and the
            // types read so far are returned.
            parser.next();
            parser.next();

            parser.require(XmlPullParser.START_TAG, ns, "waypointType");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("type")) {
                    waypointTypes.add(readWaypointType(parser));
                } else {
                    skip(parser);
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
        }

        return waypointTypes;
    }

    private WaypointTypeAdapter.WaypointType readWaypointType(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "type");
        WaypointTypeAdapter.WaypointType waypointType = null;
        ArrayList<WaypointTypeAdapter.WaypointType> types = null;
        String title = readAttrib(parser, "name");
        String type = readAttrib(parser, "attr_type");
        // A missing or unparsable font_scale leaves scale at 0. All attributes are read before the
        // loop advances the parser, because readAttrib requires the parser to sit on the type
        // start tag.
        String fontScale = readAttrib(parser, "font_scale");
        float scale = 0;
        if (fontScale != null) {
            try {
                scale = Float.parseFloat(fontScale);
            } catch (NumberFormatException e) {
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("type")) {
                // The child list is created only when a nested type exists, so a leaf gets null
                // rather than an empty list. For example, A containing B yields A with children
                // [B] and B with null.
                if (types == null) {
                    types = new ArrayList<WaypointTypeAdapter.WaypointType>();
                }
                types.add(readWaypointType(parser));
            } else {
                skip(parser);
            }
        }
        waypointType = new WaypointTypeAdapter.WaypointType(title, type, types, scale);

        return waypointType;
    }


    private String readAttrib(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "type");
        return parser.getAttributeValue(null, name);
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting until the element's own end tag: for <x><y/></x> the depth goes 1, 2, 1,
        // 0, leaving the parser on </x> for the caller's next().
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
