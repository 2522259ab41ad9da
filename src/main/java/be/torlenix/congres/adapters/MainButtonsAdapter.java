package be.torlenix.congres.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import be.torlenix.congres.fragments.MainButtonsFragment;

import java.util.Arrays;

public class MainButtonsAdapter extends FragmentStatePagerAdapter {

    private int[] mPagesModelIds;
    private int buttonType;
    private int buttonsCount;

    public MainButtonsAdapter(FragmentManager fm, int[] modelIds, int buttonType, int buttonsCount) {
        super(fm);
        this.mPagesModelIds = modelIds;
        this.buttonType = buttonType;
        this.buttonsCount = buttonsCount;
    }

    @Override
    public Fragment getItem(int position) {
        MainButtonsFragment f = new MainButtonsFragment();
        Bundle b = new Bundle();

        int start = position * buttonsCount;
        int end = mPagesModelIds.length - start;
        if (end >= buttonsCount) {
            end = start + buttonsCount;
        } else {
            end += start;
        }
        b.putIntArray("model_ids", Arrays.copyOfRange(mPagesModelIds, start, end));
        b.putInt("type", buttonType == 0 ? 1001 : 1002);
        f.setArguments(b);
        return f;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
