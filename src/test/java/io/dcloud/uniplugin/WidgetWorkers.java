package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class WidgetWorkers {
    private WidgetWorkers() {
    }

    /**
     * Delivers what the main looper holds (broadcasts), then waits until each provider's worker
     * thread has run what it was given.
     */
    static void settle(Class<?>... providers) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            for (Class<?> provider : providers) {
                Field executor = provider.getDeclaredField("EXECUTOR");
                executor.setAccessible(true);
                ((ExecutorService) executor.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException | TimeoutException e) {
            throw new AssertionError(e);
        }
    }
}
