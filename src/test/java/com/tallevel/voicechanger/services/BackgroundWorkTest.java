/*
 * Exercises the app's background work: the job and the older service that delete stale temporary
 * files, and the handling of the install referrer broadcast. The file tests create empty files
 * with back-dated modification times, run the job or the service, and check which files survive
 * depending on their age, their name and whether storage permission was granted. The service test
 * also follows its watching of the files it keeps, and checks that it stops itself at the end.
 */
package com.tallevel.voicechanger.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.events.InstallEvent;
import com.tallevel.voicechanger.receivers.DeleteTempFilesReceiver;
import com.tallevel.voicechanger.util.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    private static final long MINUTE = 60 * 1000L;
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.destroyServices();
    }

    /**
     * Creates an empty file, making parent folders as needed, and sets its modification time
     * ageMillis into the past. For example, 20 * MINUTE makes it twenty minutes old.
     */
    private static File file(String dir, String name, long ageMillis) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    @Test
    public void cleanupJobDeletesOldMatchingTempFilesAndTheOldFolderOnlyWithPermission() throws Exception {
        File old = file(StoragePaths.tempDir, "voice-changer-old.mp3", 20 * MINUTE);
        File young = file(StoragePaths.tempDir, "voice-changer-young.mp3", MINUTE);
        File other = file(StoragePaths.tempDir, "record.wav", 20 * MINUTE);
        File oldFolderFile = file(StoragePaths.oldTempDir, "voice-changer-x.mp3", 20 * MINUTE);

        // The alarm's receiver enqueues the job, which the system then runs
        new DeleteTempFilesReceiver().onReceive(AppDriver.app(), new Intent());
        JobScheduler scheduler = (JobScheduler) AppDriver.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver must leave a pending job with id 1000 in the scheduler.
        assertTrue(scheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 1000));
        // Robolectric's scheduler does not run jobs, so the service is built and its work is
        // called directly: once before the permission grant and once after it.
        DeleteTempFilesJobIntentService job = Robolectric.buildService(DeleteTempFilesJobIntentService.class).create().get();
        job.onHandleWork(new Intent());

        assertFalse(old.exists());
        // These are kept: the one-minute file is too young, and record.wav lacks the
        // voice-changer- prefix of the deleted files.
        assertTrue(young.exists() && other.exists());
        assertTrue("kept without the storage permission", oldFolderFile.exists());

        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        job.onHandleWork(new Intent());
        assertFalse(oldFolderFile.exists());
        // With permission, the file in the old folder is deleted, and so is the emptied folder
        // itself.
        assertFalse(new File(StoragePaths.oldTempDir).exists());
    }

    @Test
    public void oldServiceDeletesDayOldFilesAndWatchedUnreadOnesAfterAMinute() throws Exception {
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ages are 25 hours, past a day; 30 minutes; and 5 minutes. record.wav is old but has
        // another name.
        File dayOld = file(StoragePaths.tempDir, "voice-changer-day.mp3", 25 * 60 * MINUTE);
        File idle = file(StoragePaths.tempDir, "voice-changer-idle.mp3", 30 * MINUTE);
        File young = file(StoragePaths.tempDir, "voice-changer-young.mp3", 5 * MINUTE);
        File other = file(StoragePaths.tempDir, "record.wav", 25 * 60 * MINUTE);
        File oldFolderFile = file(StoragePaths.oldTempDir, "voice-changer-x.mp3", 25 * 60 * MINUTE);

        ServiceController<DeleteTempFilesService> service = Robolectric.buildService(DeleteTempFilesService.class).create().startCommand(0, 1);
        // Waiting for exactly one observer marks the end of the first sweep.
        AppDriver.waitFor(() -> service.get().observers.size() == 1, 5000);
        assertFalse(dayOld.exists() || oldFolderFile.exists());
        assertTrue(idle.exists() && young.exists() && other.exists());

        // A sweep that can't list the folder leaves the watch as it is
        File folder = new File(StoragePaths.tempDir), away = new File(folder.getPath() + ".away");
        // Renaming the folder away means the second start's sweep cannot list it. The folder is
        // put back before the observer count is checked, and the count must still be one.
        assertTrue(folder.renameTo(away));
        service.startCommand(0, 2);
        AppDriver.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(away.renameTo(folder));
        assertEquals(1, service.get().observers.size());

        // Unread for a minute, the watched file goes too, and the service stops
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        AppDriver.waitFor(() -> !idle.exists(), 5000);
        AppDriver.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5000);
        assertTrue(young.exists() && other.exists());
    }

    @Test
    public void oldServiceLeavesTheOldFolderWithoutPermission() throws Exception {
        File oldFolderFile = file(StoragePaths.oldTempDir, "voice-changer-x.mp3", 25 * 60 * MINUTE);
        // Without the storage grant the service still finishes and stops itself, but the file in
        // the old folder stays.
        ServiceController<DeleteTempFilesService> service = Robolectric.buildService(DeleteTempFilesService.class).create().startCommand(0, 1);
        AppDriver.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5000);
        assertTrue(oldFolderFile.exists());
    }

    public static class InstallSubscriber {
        /**
         * volatile because EventBus may deliver on a different thread from the one polling in
         * waitFor.
         */
        volatile InstallEvent received;

        @Subscribe
        public void onInstall(InstallEvent event) {
            received = event;
        }
    }

    @Test
    public void installReferrerBroadcastIsStoredAndPosted() throws Exception {
        InstallSubscriber subscriber = new InstallSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            AppDriver.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
            // Idling the looper delivers the broadcast, and pumping lets any service work it
            // starts run.
            ShadowLooper.idleMainLooper();
            driver.pumpServices();
            AppDriver.waitFor(() -> subscriber.received != null, 5000);
            assertEquals("utm_source=friend", PreferenceHelper.getStringPref(AppDriver.app(), "referrer", null));
        } finally {
            // Unregistering in finally keeps the default EventBus, which every test in the process
            // shares, from holding this subscriber after a failure.
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
