/*
 * Inflates a TextView from a layout resource and sets the caption text on it. The layout defaults
 * to partial_title01, and the two-argument constructor replaces it with another layout.
 */
package com.lorrator.miomix.uicomponent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrator.miomix.R;

public class Caption extends Component {
    private String mText;
    private int    mLevel = R.layout.partial_title01;

    public Caption(String text) {
        mText = text;
    }

    public Caption(String text, int level) {
        mText = text;
        mLevel = level;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // The cast requires the root of the chosen layout to be a TextView.
        TextView view = (TextView) inflater.inflate(mLevel, parent, false);
        view.setText(mText);
        return view;
    }
}
