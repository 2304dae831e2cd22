/*
 * Base type for building blocks that each inflate their own view. It keeps a tag and one click
 * listener, and passes a view click on to that listener with the component itself as the argument.
 * load and save do nothing here, so subclasses override them to keep their state in a Bundle.
 */
package com.lorrator.miomix.uicomponent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class Component implements View.OnClickListener {
    public interface OnClickListener {
        void onClickComponent(Component component);
    }

    private Object        mTag;
    private OnClickListener mOnClickListener;

    abstract public View createView(LayoutInflater inflater, ViewGroup parent);

    public OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public Object getTag() {
        return mTag;
    }

    public void load(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View view) {
        if (mOnClickListener != null)
            mOnClickListener.onClickComponent(this);
    }

    public void save(Bundle outState) {
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setTag(Object object) {
        mTag = object;
    }
}
