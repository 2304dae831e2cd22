/*
 * Fetches packet data through GetTask's throttled path, measuring elapsed time from the last
 * packet access.
 */
package com.lorrator.miomix.task;

import android.content.Context;

import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.utils.MioponAPI;
import com.lorrator.utils.MioponAPI.PacketResponse;

import java.io.IOException;

public class GetPacket extends GetTask<MioponAPI.PacketResponse> {
    /**
     * These hold the same values as GetTask.INTERVALS: index 0 is the regular 2 h gap, index 1 the
     * ad-hoc gap, and index 2 the gap used when the stored statement is invalid.
     */
    public static final int INTERVALS[] = {7200000 /* 2 hours */, 60001, 60001};

    public GetPacket(Context c) {
        super(c);
    }

    @Override
    public Class<PacketResponse> getClassOfResponse() {
        return PacketResponse.class;
    }

    @Override
    public MioponAPI.Response getResponse(MioponAPI api) throws IOException {
        return api.getPacket(getContext());
    }

    @Override
    public long getMillisSinceLastAccess(DatasetManager manager) {
        return manager.getMillisSince(DatasetManager.PACKET_ACCESS);
    }

    @Override
    public int[] getIntervals() {
        return INTERVALS;
    }
}
