/*
 * Groups child components into one container. add appends children in order and returns the frame
 * for chaining. createView inflates the frame layout and appends each child's view to it. load and
 * save are passed down to every child in the same order.
 */
package com.lorrator.miomix.uicomponent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrator.miomix.R;

import java.util.LinkedList;
import java.util.List;

public class Frame extends Component {
    private List<Component> mComponentList = new LinkedList<>();

    public Frame add(Component component) {
        mComponentList.add(component);
        return this;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.partial_frame, parent, false);
        view.setOnClickListener(this);

        Component.OnClickListener listener = getOnClickListener();
        for (Component comp : mComponentList) {
            // Each child receives the frame's listener as it stands when createView runs. A
            // listener set on the frame afterwards does not reach children that were already
            // built.
            comp.setOnClickListener(listener);
            view.addView(comp.createView(inflater, view));
        }
        return view;
    }

    @Override
    public void load(Bundle savedInstanceState) {
        super.load(savedInstanceState);
        for (Component component : mComponentList)
            component.load(savedInstanceState);
    }

    @Override
    public void save(Bundle outState) {
        super.save(outState);
        for (Component component : mComponentList)
            component.save(outState);
    }
}
