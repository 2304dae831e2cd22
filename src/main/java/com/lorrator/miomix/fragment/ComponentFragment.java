/*
 * Base for fragments that show a vertical list of Component objects. onResume starts loader 0,
 * which calls the subclass's loadData on a background thread and turns any exception into an error
 * list. onLoadFinished then posts the result to setData, which installs a fresh adapter. Component
 * state is saved into a held Bundle on pause and on save, taken from restored state, and loaded
 * back into each component when new data arrives; reload clears it and restarts the loader.
 */
package com.lorrator.miomix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrator.miomix.AppUtils;
import com.lorrator.miomix.MainActivity;
import com.lorrator.miomix.R;
import com.lorrator.miomix.uicomponent.Caption;
import com.lorrator.miomix.uicomponent.Component;

import java.util.LinkedList;
import java.util.List;

public abstract class ComponentFragment extends BaseFragment implements LoaderCallbacks<ComponentFragment.Data>, Component.OnClickListener {
    private List<Component> mData;
    private RecyclerView mRecyclerView;
    /**
     * State to apply to the next data set: filled by onPause, replaced by restored state and
     * cleared by reload.
     */
    private Bundle mSavedInstanceState;

    /**
     * Error list of two captions: a fixed string, then the given text in the small caption layout.
     */
    public static Data getNoData(final Context context, final String debugInfo) {
        final LinkedList<Component> list = new LinkedList<>();
        list.add(new Caption(context.getString(R.string.strengthen_frame), R.layout.caption));
        list.add(new Caption(debugInfo, R.layout.caption_small));
        return new Data(list);
    }

    public static class Data {
        public List<Component> componentList;
        /**
         * Shown after the list is set, unless it is null or empty.
         */
        public String afterMessage;

        public Data(final List<Component> componentList) {
            this.componentList = componentList;
            this.afterMessage = null;
        }

        public Data(final List<Component> componentList, final String afterMessage) {
            this.componentList = componentList;
            this.afterMessage = afterMessage;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(final View view) {
            super(view);
        }
    }

    public static class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private List<Component> mData;

        public Adapter(final List<Component> data) {
            mData = data;
        }


        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Because getItemViewType returns the position, viewType is the index of the
            // component, which builds its own view.
            final View view = mData.get(viewType).createView(inflater, parent);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            // Each view is filled when it is created.
        }

        @Override
        public int getItemViewType(final int position) {
            // Every position gets its own view type, so a view made for one component is never
            // reused for another; that is why binding can stay empty.
            return position;
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.size() : 0;
        }
    }

    public static class FragmentDataLoader extends AsyncTaskLoader<Data> {
        ComponentFragment fragment;
        Bundle args;

        public FragmentDataLoader(final Context context, final ComponentFragment fragment, final Bundle args) {
            super(context);
            this.fragment = fragment;
            this.args = args;
        }

        /**
         * Left empty, so loading starts only through the forceLoad calls in onResume and reload.
         */
        @Override
        public void onStartLoading() {
        }

        @Override
        public Data loadInBackground() {
            // Loading takes at least about 150 ms: if loadData took 40 ms, the thread sleeps 110
            // ms more. An interrupt only ends the sleep early.
            final long t0 = System.currentTimeMillis();
            final Context context = getContext();
            Data data;
            try {
                data = fragment.loadData(context, args);
            } catch (Exception e) {
                data = getNoData(context, AppUtils.getStackTraceString(e));
            }
            final long delay = 150 + (t0 - System.currentTimeMillis());
            if (delay > 0) {
                try { Thread.sleep(delay); } catch(InterruptedException ex) {}
            }
            return data;
        }

        @Override
        public void deliverResult(Data data) {
            super.deliverResult(data);
        }
    }

    /**
     * Runs on the loader's background thread. A null result leaves the list as it is, because
     * onLoadFinished ignores null.
     */
    public abstract Data loadData(final Context context, final Bundle args);

    // ----------------------
    // Fragment interface(UI)
    // ----------------------

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView)inflater.inflate(R.layout.component_fragment, container, false);
        return mRecyclerView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // An empty adapter is set so the list has one before data arrives.
        mRecyclerView.setAdapter(new Adapter(null));
    }

    @Override
    public void onResume() {
        super.onResume();
        final Bundle args = getArguments();
        // initLoader reuses loader 0 if it exists, and forceLoad reloads it on each resume.
        LoaderManager.getInstance(this).initLoader(0, args, this).forceLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSavedInstanceState == null) {
            mSavedInstanceState = new Bundle();
        }
        saveComponentState(mSavedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        saveComponentState(outState);
    }

    private void saveComponentState(final Bundle outState) {
        if (mData != null) {
            for (final Component component : mData) {
                component.save(outState);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
           mSavedInstanceState = savedInstanceState;
        }
    }

    @Override
    public void reload(final Bundle mioponStat) {
        super.reload(mioponStat);
        // Old component state is cleared first so it is not applied to the new data; restartLoader
        // then discards loader 0 and its result.
        mSavedInstanceState = null;
        final Bundle args = getArguments();
        LoaderManager.getInstance(this).restartLoader(0, args, this).forceLoad();
    }

    @Override
    public void onClickComponent(Component component) {
    }

    /**
     * Needs the view from onCreateView, because it sets a new adapter on mRecyclerView. The button
     * mode is applied after the data because a subclass may base it on values set in loadData.
     */
    public void setData(final List<Component> data, final String afterMessage) {
        mData = data;
        for (final Component sub : data) {
            sub.setOnClickListener(this);
            if (mSavedInstanceState != null) {
                sub.load(mSavedInstanceState);
            }
        }
        mRecyclerView.setAdapter(new Adapter(data));
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setActionButtonMode(getDefaultActionButtonMode());
        }
        if (!TextUtils.isEmpty(afterMessage)) {
            showMessage(afterMessage);
        }
    }

    // --------------------------------------------
    // LoaderCallbacks<Data> interface(Background)
    // --------------------------------------------

    @Override
    public Loader<Data> onCreateLoader(final int id, final Bundle args) {
        return new FragmentDataLoader(getContext(), this, args);
    }

    @Override
    public void onLoadFinished(@NonNull final Loader<Data> loader, final Data data) {
        if (data != null) {
            // Runs setData on a later pass of the calling thread's looper instead of inside the
            // loader callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    setData(data.componentList, data.afterMessage);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(@NonNull final Loader<Data> loader) {
    }
}
