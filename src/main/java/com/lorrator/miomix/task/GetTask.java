/*
 * Base for throttled reads from the service. A subclass names the response type, the API call and
 * the timestamp of its last access, and tryGet decides whether to call the API or reuse the stored
 * statement. Fetched responses are offered to the shared DatasetManager under its monitor, so the
 * store and the next throttle check see them. Each tryGet overwrites mExitStatus and may overwrite
 * mResult, which getAsync returns together as a pair, so read them right after the call.
 */
package com.lorrator.miomix.task;

import android.content.Context;
import android.util.Pair;

import com.google.gson.JsonSyntaxException;
import com.lorrator.miomix.R;
import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Statement;
import com.lorrator.utils.MioponAPI;

import java.io.IOException;

public abstract class GetTask<T extends MioponAPI.Response> {
    // Allow atleast this interval on auto mode.
    public static final int INTERVALS[] = {
        7200000 /* Regular update in 2 hours */,
        60001 /* Ad-hoc update: check status */,
        60001 /* Ad-hoc update: on acquiring an uninitialized statement */};

    private final Context mContext;
    private int mExitStatus;
    private T mResult;

    public GetTask(Context c) {
        mContext = c;
    }

    /**
     * Codes 1000 to 4000 are tryGet's own exit statuses, and 1000 yields null, so a null message
     * means no error. Unlike the CouponSwitchTask version, 500 has no case here and maps to the
     * unknown message.
     */
    public static String getErrorMessage(Context context, int responseCode) {
        switch (responseCode) {
            case MioponAPI.HS_INVALID_TOKEN:
                return context.getString(R.string.mio_error_403);
            case MioponAPI.HS_TOO_MANY_REQUESTS:
                return context.getString(R.string.mio_error_429);
            case MioponAPI.HS_UNDER_MAINTENANCE:
                return context.getString(R.string.mio_error_503);
            case 1000:
                // success, no errors.
                return null;
            case 2000:
                return context.getString(R.string.mio_error_network);
            case 3000:
                return context.getString(R.string.error_session_expired);
            case 4000:
                return context.getString(R.string.mio_error_unknown);
            default:
                return context.getString(R.string.mio_error_unknown);
        }
    }

    public abstract Class<T> getClassOfResponse();

    public Context getContext() {
        return mContext;
    }

    public int getExitStatus() {
        return mExitStatus;
    }

    public abstract MioponAPI.Response getResponse(MioponAPI api) throws IOException;

    public T getResult() {
        return mResult;
    }

    public abstract long getMillisSinceLastAccess(DatasetManager manager);

    public int[] getIntervals() {
        return INTERVALS;
    }

    public Pair<T, Integer> getAsync(boolean adhoc) {
        int[] intervals = getIntervals();
        // Ad-hoc calls use index 1 instead of index 0, and index 2 applies whenever the statement
        // is invalid. With the defaults, an ad-hoc call 90 s after the last access fetches; a
        // regular one fetches only if the statement is invalid.
        tryGet(intervals[adhoc ? 1 : 0], intervals[2]);
        return new Pair<>(getResult(), getExitStatus());
    }

    /**
     * Exit status is 1000 on success, 2000 on IOException, 4000 on bad JSON, or the HTTP code. It is
     * 3000 when no request is made for want of credentials, and 1000 when the interval throttles it.
     */
    public void tryGet(long interval, long intervalIfInvalid) {
        final Class<T> clazz = getClassOfResponse();
        DatasetManager manager = DatasetManager.getInstance(getContext());
        Credentials c = manager.pref.getCredentials();
        long millis = getMillisSinceLastAccess(manager);
        Statement statement = manager.getStatement(clazz);

        // The status starts at 3000 without credentials, else at 1000, and that value stands when
        // throttling skips the request.
        mExitStatus = c == null ? 3000 : 1000;

        // An invalid statement uses intervalIfInvalid, typically 60,001 ms instead of 2 h, so
        // missing data refreshes sooner.
        if ((statement.isValid() ? interval : intervalIfInvalid) < millis && c != null) {
            MioponAPI.Response response = null;
            synchronized (manager) {
                MioponAPI api = new MioponAPI(c.id, c.pass);

                try {
                    response = getResponse(api);
                    // Each response is offered to the store, failures included, before credentials
                    // or status are touched.
                    manager.offer(response);
                    if (response.responseCode == MioponAPI.HS_INVALID_TOKEN) {
                        manager.pref.renounceCredentials();
                    }
                    mExitStatus = response.isSuccess() ? 1000 : response.responseCode;
                } catch (IOException e) {
                    mExitStatus = 2000;
                    manager.offer(new DatasetManager.NetworkError(e));
                } catch (JsonSyntaxException e) {
                    // Bad JSON offers nothing, unlike a network error, which is offered as a
                    // NetworkError.
                    mExitStatus = 4000;
                }
            }

            // isInstance is false for null, so after an exception, or when the response has
            // another type, the stored statement is used instead.
            if (clazz.isInstance(response)) {
                mResult = clazz.cast(response);
                return;
            }
        }
        // If the statement is invalid and nothing usable was fetched, mResult keeps whatever value
        // it held before.
        if (statement.isValid()) {
            mResult = statement.getFact(clazz);
        }
    }

}
