package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.lorrator.miomix.dataset.Pref;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The periodic update schedule that settings and MainService keep through WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class MioponUpdateWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WorkManagerImpl workManager;

    @Before
    public void setUp() {
        // work-testing is not served: WorkManager on the app's own configuration, run inline on an
        // in-memory database, as that library would set it up.
        Configuration config = new Configuration.Builder(((Configuration.Provider) app).getWorkManagerConfiguration())
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        workManager = new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true);
        WorkManagerImpl.setDelegate(workManager);
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    private WorkSpec scheduled(WorkInfo.State state) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(MioponUpdateWorker.WORK_NAME).get();
        assertEquals(1, infos.size());
        assertEquals(state, infos.get(0).getState());
        return workManager.getWorkDatabase().workSpecDao().getWorkSpec(infos.get(0).getId().toString());
    }

    @Test
    public void makeRequestSchedulesOnePeriodicUpdate() throws Exception {
        Pref pref = new Pref(app);
        pref.put("pref_update_interval", "10");
        MioponUpdateWorker.makeRequest(app);
        WorkSpec spec = scheduled(WorkInfo.State.ENQUEUED);
        // 10 minutes is raised to the 15-minute minimum; the flex keeps the 10 minutes.
        assertEquals(900000L, spec.intervalDuration);
        assertEquals(600000L, spec.flexDuration);
        assertEquals(NetworkType.UNMETERED, spec.constraints.getRequiredNetworkType());
        assertTrue(spec.constraints.requiresBatteryNotLow());

        // A new interval reschedules the same work rather than adding a second one.
        pref.put("pref_update_interval", "60");
        MioponUpdateWorker.makeRequest(app);
        assertEquals(3600000L, scheduled(WorkInfo.State.ENQUEUED).intervalDuration);
    }

    @Test
    public void zeroIntervalCancelsTheSchedule() throws Exception {
        Pref pref = new Pref(app);
        pref.put("pref_update_interval", "30");
        MioponUpdateWorker.makeRequest(app);
        pref.put("pref_update_interval", "0");
        MioponUpdateWorker.makeRequest(app);
        scheduled(WorkInfo.State.CANCELLED);
    }
}
