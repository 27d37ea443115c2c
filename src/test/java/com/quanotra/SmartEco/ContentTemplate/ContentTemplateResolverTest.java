/*
 * Feeds a small XML set of two templates to the ContentTemplateManager singleton and checks how
 * ContentTemplateResolver maps a provider's data type to a template type. The second test parses
 * the same string with the platform DOM builder and reads it through CommonConfig directly. It
 * covers values from child elements and attributes, nested sections, defaults, and the
 * ConfigurationException thrown for bad or missing values.
 */
package com.quanotra.SmartEco.ContentTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Content templates are read into CommonConfigs, and the resolver finds a provider's template type
 * through them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTemplateResolverTest {

    /**
     * Each Template carries two Type elements: its own directly under it, and a data type under
     * Data. The resolver matches the inner one and answers with the outer one.
     */
    private static final String TEMPLATES =
            "<Templates>"
            + "<Template Id='gas'><Type>Gas</Type><Data><Type>Gas prices</Type></Data>"
            + "<View><FieldSquareBackground Image='square_gas'/></View></Template>"
            + "<Template Id='yelp'><Type>Poi</Type><Data><Type>Yelp</Type><Radius>two</Radius></Data></Template>"
            + "</Templates>";

    @Test
    public void providerTypeResolvesThroughTheTemplates() {
        ContentTemplateManager.getInstance().updateContent(TEMPLATES);

        // The match ignores case: "gas PRICES" finds the data type "Gas prices", which answers
        // "Gas".
        assertEquals("Gas", ContentTemplateResolver.findTemplateType("gas PRICES"));
        assertEquals("Poi", ContentTemplateResolver.findTemplateType("Yelp"));
        assertNull(ContentTemplateResolver.findTemplateType("Foursquare"));
        // A null provider type gives null rather than an exception.
        assertNull(ContentTemplateResolver.findTemplateType(null));
    }

    @Test
    public void configReadsValuesAttributesAndNestedSections() throws Exception {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(TEMPLATES)));
        final CommonConfig gas = new CommonConfig(doc.getElementsByTagName("Template").item(0));

        // Id is an attribute and Type is a child element, yet both are read with getString.
        assertEquals("gas", gas.getString("Id"));
        assertEquals("Gas", gas.getString("Type"));
        assertEquals("square_gas", gas.getConfig("View").getConfig("FieldSquareBackground").getRequiredString("Image"));
        assertNull(gas.getConfig("Missing"));
        // A missing key yields the given default, 7, and getConfig on a missing section yields
        // null.
        assertEquals(7, gas.getInt("Missing", 7));

        final CommonConfig yelpData = new CommonConfig(doc.getElementsByTagName("Template").item(1)).getConfig("Data");
        try {
            yelpData.getInt("Radius", 0);
            fail();
        } catch (CommonConfig.ConfigurationException expected) {
            // "two" is not a number
        }
        try {
            yelpData.getRequiredString("Keyword");
            fail();
        } catch (CommonConfig.ConfigurationException expected) {
            // mandatory and missing
        }
    }
}
