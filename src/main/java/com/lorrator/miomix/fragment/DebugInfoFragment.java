/*
 * Debug information screen with its own navigation item and a fixed title; loadData returns null,
 * which onLoadFinished skips, so the list stays empty.
 */
package com.lorrator.miomix.fragment;

import android.content.Context;
import android.os.Bundle;

import com.lorrator.miomix.R;

public class DebugInfoFragment extends ComponentFragment {
    @Override
    public int getNavigationItemId() {
        return R.id.nav_debug_information;
    }

    @Override
    public String getFragmentTitle() {
        return "デバッグ情報";
    }

    @Override
    public ComponentFragment.Data loadData(final Context context, final Bundle args) {
        return null;
    }

}
