/*
 * Reads an HTML image-map document given as a string and exposes the floor image source and its
 * clickable areas. The constructor parses the text with the DOM parser, finds the body element
 * under the first html element, keeps it in mBody, and throws SAXException when either element is
 * absent. getImageLink and getShapes search only that body. Each computes its result once and
 * returns the stored value on later calls.
 */
package be.torlenix.congres.utils;

import android.text.TextUtils;

import be.torlenix.congres.models.mainmodels.LocationMapShape;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FloorMapParser {

    /**
     * Set only by the constructor, which throws rather than leaving it null, so both getters
     * search it without checks.
     */
    private Element mBody;
    private String cachedImageLink;
    private ArrayList<LocationMapShape> cachedShapes;
    public static final String POLY = "poly";
    public static final String RECT = "rect";
    public static final String CIRCLE = "circle";

    public FloorMapParser(String strMap) throws ParserConfigurationException, SAXException, IOException{
        // The text is parsed as XML, so a declaration is prepended when the text lacks one. Text
        // already starting with "<?xml" is passed through unchanged.
        if (!strMap.startsWith("<?xml")) {
            strMap = "<?xml version=\"1.0\"?>\n" + strMap;
        }
        Document xmlDoc =  DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(strMap.getBytes()));
        NodeList elHtmlList = xmlDoc.getElementsByTagName("html");
        if (elHtmlList.getLength() == 0)
            throw new SAXException("No html tag");
        NodeList elBodyAndHeadList =  elHtmlList.item(0).getChildNodes();
        if (elBodyAndHeadList.getLength() == 0)
            throw new SAXException("No body tag");
        // Only direct children of html are scanned, so a body nested deeper is not found. The
        // node-type test skips text and whitespace nodes.
        for (int i = 0; i < elBodyAndHeadList.getLength(); i++) {
            Node elBodyOrHead = elBodyAndHeadList.item(i);
            if (elBodyOrHead.getNodeType() == Node.ELEMENT_NODE && "body".equals(elBodyOrHead.getNodeName())) {
                mBody = (Element)elBodyOrHead;
                break;
            }
        }
        if (mBody == null)
            throw new SAXException("No body tag");
    }

    public String getImageLink() {
        // When the body has no img element the field stays null, so the search is repeated on each
        // call and null is returned.
        if (cachedImageLink == null) {
            NodeList elImageList = mBody.getElementsByTagName("img");
            if (elImageList.getLength() > 0 && elImageList.item(0).getNodeType() == Node.ELEMENT_NODE)
               cachedImageLink = ((Element)elImageList.item(0)).getAttribute("src");
        }
        return cachedImageLink;
    }

    public ArrayList<LocationMapShape> getShapes(int floorId) {
        // The list is built on the first call only. Later calls return the same list object, whose
        // shapes still carry the floorId from that first call, whatever floorId they pass.
        if (cachedShapes == null) {
            cachedShapes = new ArrayList<LocationMapShape>();
            NodeList elMapList = mBody.getElementsByTagName("map");
            // Only the first map element in the body is read; areas of any later map are ignored.
            if (elMapList.getLength() > 0 && elMapList.item(0).getNodeType() == Node.ELEMENT_NODE) {
                NodeList elAreaList = ((Element)elMapList.item(0)).getElementsByTagName("area");
                for(int i = 0; i < elAreaList.getLength(); i++) {
                    if (elAreaList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element elArea = (Element) elAreaList.item(i);
                        // Areas without a title attribute are skipped entirely.
                        if (elArea.hasAttribute("title")) {
                            try {
                                String strCoords = elArea.getAttribute("coords");
                                String strShape = elArea.getAttribute("shape");
                                // A missing id attribute gives an empty string from getAttribute,
                                // so parseInt throws. The catch below logs the error and drops
                                // only this area.
                                int id = Integer.parseInt(elArea.getAttribute("id"));
                                if (!TextUtils.isEmpty(strCoords) && !TextUtils.isEmpty(strShape)) {
                                    LocationMapShape ms = new LocationMapShape();
                                    ms.setCoordinates(strCoords);
                                    ms.setLocationId(id);
                                    // The shape keyword is matched case-sensitively against the
                                    // three constants. Any other value reaches continue, which
                                    // skips the area before it is added to the list.
                                    if (POLY.equals(strShape))
                                        ms.setType(20);
                                    else if (RECT.equals(strShape))
                                        ms.setType(10);
                                    else if (CIRCLE.equals(strShape))
                                        ms.setType(5);
                                    else
                                        continue;
                                    ms.setFloorId(floorId);
                                    cachedShapes.add(ms);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return cachedShapes;
    }
}
