/*
 * Opens the tourist info module and checks its pages: the category list on page 0, a favourites
 * list on page 1 and a map on page 2. It reads the map fragment's private map field by reflection
 * to get marker titles and the camera target. It also follows a place linked from another place's
 * details to its address, which opens the module again on the map page, centred on that place. The
 * second test stars a place and checks that it then shows on the favourites page.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.TouristInfoActivity;
import be.torlenix.congres.activities.TouristInfoDetailsActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Tourist info lists the places by category, shows a place's details and puts the places on the map. */
public class TouristInfoTest extends InfoScreens {

    @Test
    public void listsThePlacesByCategoryShowsOneAndPutsThemOnTheMap() throws Exception {
        TouristInfoActivity tourist = openModule(15, TouristInfoActivity.class);
        // Waits until the categories have loaded before their texts are read.
        waitFor(tourist, "Restaurants");
        assertTrue(texts(tourist).toString(), texts(tourist).containsAll(Arrays.asList("Sights", "Restaurants")));
        // Tapping a category shows its places. After Sights is tapped, the restaurant must no
        // longer be listed.
        tapRow(tourist, "Restaurants");
        assertTrue(texts(tourist).toString(), texts(tourist).contains("Restaurant De Haven"));
        tapRow(tourist, "Sights");
        List<String> texts = texts(tourist);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Belfry", "Graslei")));
        assertFalse(texts.toString(), texts.contains("Restaurant De Haven"));

        ViewPager pager = tourist.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        run(1000);
        // The field is looked up once on the map fragment's class and reused for the second module
        // instance below, which relies on both instances using that class.
        java.lang.reflect.Field field = ((FragmentPageAdapter) pager.getAdapter()).getItem(2).getClass().getDeclaredField("map");
        field.setAccessible(true);
        List<String> markers = new ArrayList<>();
        for (Marker marker : ((GoogleMap) field.get(((FragmentPageAdapter) pager.getAdapter()).getItem(2))).getMarkers()) {
            markers.add(marker.getTitle());
        }
        // Exactly three markers: with the size 3 and three distinct titles, the map shows each
        // place of both categories once.
        assertTrue(markers.toString(), markers.size() == 3 && markers.containsAll(Arrays.asList("Belfry", "Graslei", "Restaurant De Haven")));

        pager.setCurrentItem(0);
        run(500);
        tapRow(tourist, "Belfry");
        TouristInfoDetailsActivity belfry = next(TouristInfoDetailsActivity.class);
        assertTrue(texts(belfry).toString(), texts(belfry).contains("Sint-Baafsplein, Gent"));
        // Closes the first details screen before the next place is tapped.
        belfry.finish();
        tapRow(tourist, "Graslei");
        TouristInfoDetailsActivity graslei = next(TouristInfoDetailsActivity.class);
        assertTrue(texts(graslei).toString(), texts(graslei).containsAll(Arrays.asList("Graslei, Gent", "Belfry")));

        // the linked place, opened from another place, shows itself on the module's map
        tapText(graslei, "Belfry");
        TouristInfoDetailsActivity linked = next(TouristInfoDetailsActivity.class);
        linked.findViewById(R.id.address).performClick();
        TouristInfoActivity onMap = next(TouristInfoActivity.class);
        run(1500);
        ViewPager mapPager = onMap.findViewById(R.id.pager);
        // Index 2 is the map page, so the module opened from the address must start on the map.
        assertEquals(2, mapPager.getCurrentItem());
        com.google.android.gms.maps.model.LatLng target = ((GoogleMap) field.get(
                ((FragmentPageAdapter) mapPager.getAdapter()).getItem(2))).getCameraTarget();
        // The camera must be on the linked place's coordinates, within 1e-4 degrees.
        assertEquals(51.0536, target.latitude, 1e-4);
        assertEquals(3.7245, target.longitude, 1e-4);
    }

    @Test
    public void aStarredPlaceIsListedUnderFavourites() {
        TouristInfoActivity tourist = openModule(15, TouristInfoActivity.class);
        FragmentPageAdapter pages = (FragmentPageAdapter) ((ViewPager) tourist.findViewById(R.id.pager)).getAdapter();
        // Checked before the place is starred, so the later assertion shows the change.
        assertFalse(textsIn(pages.getItem(1).getView()).contains("Belfry"));
        waitFor(tourist, "Sights");
        tapRow(tourist, "Sights");

        // Clicks the view with id 701 in the list page. The favourites page must then list the
        // place.
        pages.getItem(0).getView().findViewById(701).performClick();
        run(1000);
        assertTrue(textsIn(pages.getItem(1).getView()).toString(), textsIn(pages.getItem(1).getView()).contains("Belfry"));
    }
}
