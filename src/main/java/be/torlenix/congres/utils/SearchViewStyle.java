/*
 * Restyles a support SearchView through chained setters: SearchViewStyle.on(searchView)
 * .setTextColor(c).setHintTextColor(c).setCursorColor(c).setCloseBtnImageResource(r)
 * .setSearchHintDrawable(r). The views are found by the appcompat ids inside the SearchView.
 */
package be.torlenix.congres.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Wraps one SearchView. Each setter acts on its child views at once and returns this, so calls
 * chain in any order.
 */
public class SearchViewStyle {

	private final SearchView searchView;

	private SearchViewStyle(SearchView searchView) {
		this.searchView = searchView;
	}

	public static SearchViewStyle on(SearchView searchView) {
		return new SearchViewStyle(searchView);
	}

	private TextView getSearchText() {
		// The child is looked up again on every call, not cached. A SearchView without this
		// appcompat child makes the setters that use it fail.
		return (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
	}

	public SearchViewStyle setTextColor(int color) {
		getSearchText().setTextColor(color);
		return this;
	}

	public SearchViewStyle setHintTextColor(int color) {
		getSearchText().setHintTextColor(color);
		return this;
	}

	public SearchViewStyle setCursorColor(int color) {
		TextView text = getSearchText();
		// From API 29 on, the cursor is a solid drawable of the given color, 2 dp wide.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			GradientDrawable cursor = new GradientDrawable();
			cursor.setColor(color);
			cursor.setSize(LFUtils.getPixelsFromDp(searchView.getContext(), 2), 0);
			text.setTextCursorDrawable(cursor);
		} else {
			// Without a cursor drawable the platform draws the cursor in the text color.
			try {
				// Private field reached by reflection. Setting it to 0 removes the cursor
				// drawable. Any failure is only logged, and the cursor keeps its old look.
				Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
				field.setAccessible(true);
				field.set(text, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	public SearchViewStyle setCloseBtnImageResource(int resId) {
		ImageView close = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
		// AppCompatResources can load vector drawables on older platform versions too.
		close.setImageDrawable(AppCompatResources.getDrawable(searchView.getContext(), resId));
		return this;
	}

	/**
	 * Puts the icon in front of the query hint, sized to the text.
	 */
	public SearchViewStyle setSearchHintDrawable(int resId) {
		TextView text = getSearchText();
		Drawable icon = AppCompatResources.getDrawable(searchView.getContext(), resId);
		// Icon side is 1.25 times the text size; for example, 16 px text gives a 20 px icon.
		int size = (int) (text.getTextSize() * 1.25);
		icon.setBounds(0, 0, size, size);
		// Three spaces, and the span covers only the middle one, so there is one space on each
		// side of the icon.
		SpannableStringBuilder hint = new SpannableStringBuilder("   ");
		hint.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The current query hint is read here, so set it on the SearchView before calling this; a
		// null hint leaves only the icon.
		CharSequence queryHint = searchView.getQueryHint();
		if (queryHint != null) {
			hint.append(queryHint);
		}
		text.setHint(hint);
		return this;
	}
}
