/*
 * Lets the user pick one of two skins, shown as a left and a right image with labels. Once the
 * view exists, the stored skin number is read from SettingsPrefs and highlighted. A tap on either
 * image sets the field, redraws the highlight and saves the choice at once. refreshLabels and
 * updateSkinSelection use the views bound in onCreateView, so they must run after it.
 */
package com.peldavia.dashboard.skin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldavia.dashboard.R;
import com.peldavia.dashboard.data.SettingsPrefs;

public class SkinFragment extends Fragment {
    private ImageView leftSkinView, rightSkinView;
    private TextView leftTextView, rightTextView;
    private View rootView;
    // 1: left (simple) skin, 2: right (fashion) skin
    private int skinType = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_skin_layout, container, false);
        leftSkinView = rootView.findViewById(R.id.skin_left_iv);
        rightSkinView = rootView.findViewById(R.id.skin_right_iv);
        leftTextView = rootView.findViewById(R.id.skin_left_tv);
        rightTextView = rootView.findViewById(R.id.skin_right_tv);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        skinType = SettingsPrefs.getSkin(getContext());
        // The stored choice is drawn before the listeners are attached, so the first screen
        // matches what was saved.
        updateSkinSelection(skinType);
        leftSkinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skinType = 1;
                updateSkinSelection(skinType);
                // Saved with a synchronous commit, so the choice is already written by the time
                // the click handler returns.
                SettingsPrefs.setSkin(getContext(), skinType);
            }
        });
        rightSkinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skinType = 2;
                updateSkinSelection(skinType);
                SettingsPrefs.setSkin(getContext(), skinType);
            }
        });
    }

    /**
     * Fetches the strings again from the context's current resources, so a call after
     * LocaleHelper.setAppLanguage shows the labels in the new language.
     */
    public void refreshLabels() {
        leftTextView.setText(getContext().getString(R.string.simple));
        rightTextView.setText(getContext().getString(R.string.fashion));
    }

    /**
     * Only 1 selects the left side; any other value, such as 0 or 3, selects the right. The
     * selected image gets the skin_bg_1 background and its label turns white, while the other
     * image turns transparent and its label uses white4.
     */
    public void updateSkinSelection(int skin) {
        if (skin == 1) {
            leftSkinView.setBackgroundColor(getContext().getColor(R.color.skin_bg_1));
            rightSkinView.setBackgroundColor(getContext().getColor(R.color.transparent));
            leftTextView.setTextColor(getContext().getColor(R.color.white));
            rightTextView.setTextColor(getContext().getColor(R.color.white4));
        } else {
            leftSkinView.setBackgroundColor(getContext().getColor(R.color.transparent));
            rightSkinView.setBackgroundColor(getContext().getColor(R.color.skin_bg_1));
            leftTextView.setTextColor(getContext().getColor(R.color.white4));
            rightTextView.setTextColor(getContext().getColor(R.color.white));
        }
    }
}
