package com.zenvino.insyt.secugenfingerprint.db;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.lifecycle.LiveData;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Test set-up for the database: Room's queries, LiveData deliveries and AsyncTasks run at once on
 * the calling thread, and each test gets a fresh AppRoomDatabase for its own application.
 */
public final class TestDatabase {

    public static void reset() throws Exception {
        // isMainThread returns true, so LiveData's main-thread checks pass for calls made from the
        // test thread.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public boolean isMainThread() {
                return true;
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Relies on a static field named exactly INSTANCE; renaming it makes getDeclaredField
        // throw NoSuchFieldException.
        Field instance = AppRoomDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A Room LiveData computes only while observed; with the synchronous executor, getValue holds
     * the result on return, or null if nothing was set.
     */
    public static <T> T value(LiveData<T> data) {
        data.observeForever(value -> { });
        return data.getValue();
    }
}
