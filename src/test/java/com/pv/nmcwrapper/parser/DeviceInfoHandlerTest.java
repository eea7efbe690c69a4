/*
 * Feeds DeviceInfoHandler a Servers document whose two device entries differ only in devicename.
 * Only the entry whose match fields all agree with the ImageCache2's friendlyName and manufacturer
 * may copy its info values into it. So ExtraInfo must end up "box", never "other".
 */
package com.pv.nmcwrapper.parser;

import static org.junit.Assert.assertEquals;

import com.pv.metadata.bitmap.ImageCache2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoHandlerTest {

    @Test
    public void anEntryMatchesOnlyWhenEveryMatchFieldHolds() throws Exception {
        ImageCache2 device = new ImageCache2();
        device.setValue("friendlyName", "Box");
        device.setValue("manufacturer", "Maker");
        String xml = "<Servers>"
                + "<device><match><devicename>Other</devicename><manufacturer>Maker</manufacturer></match>"
                + "<info><ExtraInfo>other</ExtraInfo></info></device>"
                + "<device><match><devicename>Box</devicename><manufacturer>Maker</manufacturer></match>"
                + "<info><ExtraInfo>box</ExtraInfo></info></device></Servers>";

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // The handler gets the device to match and fill, the root element name, and the
            // application's assets.
            reader.setContentHandler(new DeviceInfoHandler(device, "Servers", RuntimeEnvironment.getApplication().getAssets()));
            // The first entry agrees on manufacturer but not devicename; had one matching field
            // been enough, ExtraInfo would read "other".
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException done) {
            // the handler ends the parse once an entry matched
        }

        assertEquals("box", device.getString("ExtraInfo"));
    }
}
