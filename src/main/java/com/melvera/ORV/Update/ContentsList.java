package com.melvera.ORV.Update;

import java.util.ArrayList;

/**
 * A list of the entries of the OTA update list
 */
public class ContentsList extends ArrayList<Contents> {
    private static final long serialVersionUID = -2455860555353971272L;
}
