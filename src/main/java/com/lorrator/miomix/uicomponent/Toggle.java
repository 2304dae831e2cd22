/*
 * A component with an id and a checked state that follows a ToggleButton once one is attached, and
 * each instance adds itself to its Group on construction. The state lives in mChecked until
 * setToggleButton applies it. Clicks copy the button's state back, and save and load store the
 * state in a Bundle under "c:" plus the id.
 */
package com.lorrator.miomix.uicomponent;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public abstract class Toggle extends Component {
    public static class Group {
        List<Toggle> toggleList = new ArrayList<>();
    }

    private String  mId;
    private Boolean mChecked;
    private ToggleButton mToggleButton;
    private Group   mGroup;

    public Toggle(String id, boolean checked, Group group) {
        mId = id;
        mChecked = checked;
        mGroup = group;

        mGroup.toggleList.add(this);
    }

    public String getId() {
        return mId;
    }

    public boolean isChecked() {
        // Reads the button, so setToggleButton must have run first.
        return mToggleButton.isChecked();
    }

    @Override
    public void load(Bundle savedInstanceState) {
        super.load(savedInstanceState);
        // A missing key reads as false.
        mChecked = savedInstanceState.getBoolean("c:" + getId());
        if (mToggleButton != null)
            mToggleButton.setChecked(mChecked);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The listener runs before mChecked is updated. Calling isChecked still gives it the new
        // state, because isChecked reads the button.
        mChecked = ((ToggleButton) view).isChecked();
    }

    @Override
    public void save(Bundle outState) {
        super.save(outState);
        outState.putBoolean("c:" + getId(), mChecked);
    }

    public void setToggleButton(ToggleButton toggleButton) {
        mToggleButton = toggleButton;
        mToggleButton.setChecked(mChecked);
        mToggleButton.setOnClickListener(this);
    }
}
