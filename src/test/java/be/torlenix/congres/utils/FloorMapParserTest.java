/*
 * Feeds FloorMapParser a hand-written XHTML map and checks what it keeps. The img source becomes
 * the image link, and a shape is made for each area that has a title and a rect, poly or circle
 * shape, in document order, each tagged with the floor id passed to getShapes. A document without
 * a body must be refused with a SAXException from the constructor.
 */
package be.torlenix.congres.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import be.torlenix.congres.models.mainmodels.LocationMapShape;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.SAXException;

/** The floor map is read from the backend's XHTML: its background image and one shape per titled area. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloorMapParserTest {

    /**
     * Of five areas, two must be dropped: Odd has the unknown shape star and id 11 has no title,
     * so three shapes remain.
     */
    private static final String MAP = "<html><body><img src=\"http://host/floor.png\"/><map>"
            + "<area id=\"7\" title=\"Booth A\" shape=\"rect\" coords=\"0,0,10,10\"/>"
            + "<area id=\"8\" title=\"Booth B\" shape=\"poly\" coords=\"0,0,10,0,5,8\"/>"
            + "<area id=\"9\" title=\"Stage\" shape=\"circle\" coords=\"50,50,5\"/>"
            + "<area id=\"10\" title=\"Odd\" shape=\"star\" coords=\"1,1\"/>"
            + "<area id=\"11\" shape=\"rect\" coords=\"1,1,2,2\"/>"
            + "</map></body></html>";

    @Test
    public void readsImageAndTitledShapesOfKnownKinds() throws Exception {
        FloorMapParser parser = new FloorMapParser(MAP);
        assertEquals("http://host/floor.png", parser.getImageLink());
        // 3 is the floor id, which must come back from getFloorId of the shapes.
        List<LocationMapShape> shapes = parser.getShapes(3);
        assertEquals(3, shapes.size());
        assertEquals(7, shapes.get(0).getLocationId());
        assertEquals(LocationMapShape.RECTANGLE, shapes.get(0).getType());
        assertEquals(LocationMapShape.POLYGON, shapes.get(1).getType());
        assertEquals(LocationMapShape.CIRCLE, shapes.get(2).getType());
        assertEquals(3, shapes.get(2).getFloorId());
        // Coordinates are kept as the raw comma-separated string.
        assertEquals("50,50,5", shapes.get(2).getCoordinates());
    }

    @Test(expected = SAXException.class)
    public void refusesAMapWithoutBody() throws Exception {
        // A head-only document must throw while the parser is being constructed, before any getter
        // is called.
        new FloorMapParser("<html><head/></html>");
    }
}
