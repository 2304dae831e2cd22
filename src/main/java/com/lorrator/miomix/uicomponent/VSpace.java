/*
 * Creates an empty, full-width FrameLayout 48dp high as vertical spacing, built in code without a
 * layout resource.
 */
package com.lorrator.miomix.uicomponent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VSpace extends Component {
    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();

        View view = new FrameLayout(context);

        float density = context.getResources()
                               .getDisplayMetrics().density;
        // Converts dp to px, so density 2.0 gives 96 px, which the int cast then truncates.
        float _48dp = 48 * density;

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) _48dp));

        return view;
    }
}
