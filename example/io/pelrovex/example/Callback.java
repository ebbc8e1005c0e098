/*
 * Collects the outcome of one SDK callback and holds the test thread until it arrives. onSuccess
 * or onFailure stores the result and then sets done. await polls done through waitFor, which keeps
 * draining the main looper so that results posted there get delivered.
 */
package io.pelrovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.pelrovex.sdk.interfaces.PelrovexDataCallback;
import io.pelrovex.sdk.model.BaseResponse;

import java.util.function.BooleanSupplier;

/**
 * Takes one SDK callback and waits for it, running the main looper meanwhile as Android would.
 */
public class Callback<T> implements PelrovexDataCallback<T> {
    private volatile boolean done;
    public volatile T data;
    public volatile BaseResponse error;

    @Override
    public void onSuccess(T data) {
        this.data = data;
        // done is set after data, and both fields are volatile, so a reader that sees done as true
        // also sees the stored value.
        done = true;
    }

    @Override
    public void onFailure(BaseResponse error) {
        this.error = error;
        done = true;
    }

    public Callback<T> await() {
        waitFor(() -> done);
        return this;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // Checks every 10 ms for up to 10,000 ms. Idling the main looper on each round runs
        // whatever the SDK has posted there.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public String toString() {
        // An error takes precedence over data, and a successful Callback<Void> prints "ok: null".
        return error != null ? "failed: " + error.getMessage() : "ok: " + data;
    }
}
