/*
 * Logs in, opens the coupons module (home button type 74) and opens a coupon by clicking the list
 * row whose texts contain its title. A valid coupon shows its code "KOFFIE" only after tapping
 * show-code; a coupon the backend refuses shows the invalid notice and hides the show-code button.
 * The local texts helper, unlike the inherited textsIn, does not skip hidden views.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.CouponDetailsActivity;
import be.torlenix.congres.activities.CouponsActivity;
import be.torlenix.congres.activities.MainActivity;
import org.junit.Test;

/** A logged-in user lists the coupons, opens one and reveals its code; a coupon the backend refuses says so. */
public class CouponsTest extends AppTestBase {

    @Test
    public void revealsTheCodeOfAValidCoupon() {
        CouponDetailsActivity coupon = openCoupon("Free coffee");
        TextView code = coupon.findViewById(R.id.code);
        // Before the tap the invalid notice must be gone; the code view's visibility is checked
        // only after the tap.
        assertEquals(View.GONE, coupon.findViewById(R.id.code_invalid).getVisibility());
        coupon.findViewById(R.id.show_code).performClick();
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals("KOFFIE", code.getText().toString());
    }

    @Test
    public void saysWhenACouponIsNoLongerValid() {
        CouponDetailsActivity coupon = openCoupon("Last year's offer");
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.code_invalid).getVisibility());
        assertEquals(View.GONE, coupon.findViewById(R.id.show_code).getVisibility());
    }

    private CouponDetailsActivity openCoupon(String title) {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        CouponsActivity coupons = openModule(home, 74, CouponsActivity.class);
        ListView list = coupons.findViewById(R.id.list_view);
        // Only rows the ListView has created are searched, so the coupon must be among the
        // laid-out rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(title)) {
                // performItemClick calls the list's item click listener as a tap would, with the
                // row's position and id.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return next(CouponDetailsActivity.class);
            }
        }
        throw new AssertionError(title + " not listed: " + texts(coupons));
    }

    /**
     * Collects text from every TextView whatever its visibility; texts(row) resolves to this
     * overload, while texts(coupons) in the failure message resolves to the inherited Activity
     * version.
     */
    private static java.util.List<String> texts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
