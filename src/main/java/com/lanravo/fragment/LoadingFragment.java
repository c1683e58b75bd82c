/*
 * Inflates a single TextView and fills it with one entry of the skz_loading_tips string array,
 * chosen again each time the view is created.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.R;

import java.util.Random;

/**
 * Shows one of the loading tips, picked at random, while loading runs.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tip = (TextView) inflater.inflate(R.layout.fragment_loading_tip, container, false);
        String[] tips = getResources().getStringArray(R.array.skz_loading_tips);
        // nextInt(length) yields 0 to length - 1; for five tips that is 0 to 4. An empty array
        // would make nextInt throw.
        tip.setText(tips[new Random().nextInt(tips.length)]);
        return tip;
    }
}
