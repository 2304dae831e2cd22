/*
 * Inflates the horizontal-line layout as a divider with no data or click handling.
 */
package com.lorrator.miomix.uicomponent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrator.miomix.R;

public class HorizontalLine extends Component {
    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.partial_horizontalline, parent, false);
    }
}
