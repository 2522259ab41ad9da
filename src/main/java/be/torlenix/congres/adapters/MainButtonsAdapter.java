/*
 * Splits an array of model ids into pages of buttonsCount ids for a cyclic pager. Each page
 * becomes a new MainButtonsFragment that gets its own slice of ids and a type code as arguments.
 */
package be.torlenix.congres.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import be.torlenix.congres.adapters.cyclicadapter.CyclicViewPagerAdapter;

import be.torlenix.congres.fragments.MainButtonsFragment;

import java.util.Arrays;

public class MainButtonsAdapter extends CyclicViewPagerAdapter {

    private int[] mPagesModelIds;
    private int buttonType;
    private int buttonsCount;

    public MainButtonsAdapter(FragmentManager fm, int[] modelIds, int buttonType, int buttonsCount) {
        // The page count rounds up: 10 ids at 4 per page gives (10 + 3) / 4 = 3 pages. A
        // buttonsCount of zero divides by zero.
        super(fm, (modelIds.length + buttonsCount - 1) / buttonsCount);
        this.mPagesModelIds = modelIds;
        this.buttonType = buttonType;
        this.buttonsCount = buttonsCount;
    }

    @Override
    protected Fragment getFragmentForItem(int actualPosition) {
        // actualPosition is treated as 1-based, so position 1 maps to the slice that starts at
        // index 0.
        int position = actualPosition - 1;
        MainButtonsFragment f = new MainButtonsFragment();
        Bundle b = new Bundle();

        // With 10 ids at 4 per page, position index 2 gives start 8 and 2 remaining ids, which is
        // fewer than 4, so end is 10 and the last page holds ids [8, 10).
        int start = position * buttonsCount;
        int end = mPagesModelIds.length - start;
        if (end >= buttonsCount) {
            end = start + buttonsCount;
        } else {
            end += start;
        }
        b.putIntArray("model_ids", Arrays.copyOfRange(mPagesModelIds, start, end));
        // A buttonType of 0 maps to 1001, and any other value maps to 1002.
        b.putInt("type", buttonType == 0 ? 1001 : 1002);
        f.setArguments(b);
        return f;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
        // keeping the existing fragments.
        return POSITION_NONE;
    }
}
