/*
 * Checks the news module for a signed-in user. Personal articles appear in the list and others are
 * left out. Keeping an article from its details screen adds it to the second page of the pager.
 * The test drives activities directly, so the details result is handed back by hand with
 * receiveResult before the favourites page is read. favourites reaches that page's list through
 * the pager's adapter.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NewsActivity;
import be.torlenix.congres.activities.NewsDetailsActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import java.util.List;
import org.junit.Test;

/** The news module lists the signed-in user's personal news; an article shows its PDF and video and can be kept. */
public class NewsTest extends InfoScreens {

    @Test
    public void listsThePersonalNewsAndAnArticleWithItsPdfAndVideoCanBeKept() {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        NewsActivity news = openModule(home, 5, NewsActivity.class);
        List<String> texts = texts(news);
        assertTrue(texts.toString(), texts.contains("Programme announced"));
        assertFalse(texts.toString(), texts.contains("Doors open at 8.30"));
        // The favourites page starts empty, so the later count of one can only come from the click
        // on the details screen.
        assertEquals(0, favourites(news).getCount());

        tapRow(news, "Programme announced");
        NewsDetailsActivity article = next(NewsDetailsActivity.class);
        assertTrue(texts(article).toString(), texts(article).contains("Persbericht"));
        assertNotNull(article.findViewById(R.id.youtube_preview));
        article.findViewById(R.id.favorite_add).performClick();
        article.onBackPressed();
        run(500);
        // The details screen's result code and intent are delivered to the list screen as if it
        // had started the details for a result, so the list can update its favourites without a
        // real activity stack.
        shadowOf(news).receiveResult(new Intent(news, NewsDetailsActivity.class), shadowOf(article).getResultCode(),
                shadowOf(article).getResultIntent());
        run(1000);
        ((ViewPager) news.findViewById(R.id.pager)).setCurrentItem(1);
        run(1000);
        assertEquals(1, favourites(news).getCount());
    }

    private static ListView favourites(NewsActivity news) {
        ViewPager pager = news.findViewById(R.id.pager);
        // Index 1 is the second pager page, the favourites page; getView is non-null only once
        // that page's fragment has built its view.
        return ((FragmentPageAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.list_view);
    }
}
