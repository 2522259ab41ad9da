package be.torlenix.congres.jobs;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.SearchByTagsActivity;
import org.junit.Test;

/**
 * The home tags button searches the items of all modules by the tags the user ticks, and a found item opens on
 * its details; the ticked tags stay ticked when the search is opened again, until the user unticks them.
 */
public class SearchByTagsTest extends AppTestBase {

    @Test
    public void listsTheItemsOfEveryModuleWithATickedTagUntilItIsUnticked() {
        MainActivity home = home();
        assertTrue(home.findViewById(R.id.main_tags).isShown());
        home.findViewById(R.id.main_tags).performClick();
        SearchByTagsActivity search = next(SearchByTagsActivity.class);
        PhotoGalleryTest.tapRow(search.findViewById(R.id.search_by_tags_list), "Technology");
        run(500);
        String found = PhotoGalleryTest.rowTexts(search.findViewById(R.id.list_view));
        assertTrue(found, found.contains("Beta Bank") && found.contains("MediTech") && !found.contains("Alfa Insurance"));
        PhotoGalleryTest.tapRow(search.findViewById(R.id.list_view), "MediTech");
        ExhibitorDetailsActivity exhibitor = next(ExhibitorDetailsActivity.class);
        assertTrue(texts(exhibitor).toString(), texts(exhibitor).contains("MediTech"));

        home.findViewById(R.id.main_tags).performClick();
        SearchByTagsActivity again = next(SearchByTagsActivity.class);
        ListView list = again.findViewById(R.id.list_view);
        assertTrue(PhotoGalleryTest.rowTexts(list), PhotoGalleryTest.rowTexts(list).contains("MediTech"));
        PhotoGalleryTest.tapRow(again.findViewById(R.id.search_by_tags_list), "Technology");
        run(500);
        assertTrue(PhotoGalleryTest.rowTexts(list), list.getAdapter().isEmpty());
    }
}
