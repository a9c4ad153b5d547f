/*
 * A task is finished exactly once by finish(), reached through setResult, setError or
 * setCancelled. Continuations handed to whenDone before that are queued, and those handed over
 * afterwards run at once on the caller's thread. call() starts the work on an executor. then() and
 * continueWith() each create a new task that a whenDone continuation on this one completes, so a
 * chain is a line of tasks, each finished by the one before. Per-task state sits behind that
 * task's lock, while the ErrorListener and the executors are static and shared by every task.
 */
package com.q1.sdk.internal.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small task: a value computed on an executor, with steps chained after it. then() runs its step
 * only when the task succeeded (a failure or cancellation is passed on down the chain);
 * continueWith() runs its step whatever the outcome. A failure that no later step takes up is
 * told to the ErrorListener.
 */
public class RequestTask<T> {

    /** Runs work on the main (UI) thread. */
    public static final Executor mainExecutor = new Executor() {
        // Posting always queues the runnable, even when execute is called on the main thread, so
        // it runs after the current message.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    /**
     * The cached pool reuses idle threads and makes new ones as needed, so background calls do not
     * wait behind each other.
     */
    public static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    /**
     * Runs the runnable on the calling thread; whenDone uses it for tasks that have already
     * finished.
     */
    private static final Executor IMMEDIATE = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    public interface ErrorListener {
        void onError(RequestTask<?> request, RequestError error);
    }

    /**
     * One listener serves all tasks. The field is volatile so a listener set on one thread is seen
     * by whichever thread finishes a task.
     */
    private static volatile ErrorListener errorListener;

    public static void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /** Cancels the tasks and steps that were handed this token and have not run yet. */
    public static class CancellationToken {
        private volatile boolean cancelled;

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * completed, result, error, cancelled and continuations are read and written only while
     * holding this lock, and continuations becomes null once the task finishes.
     */
    private final Object lock = new Object();
    private boolean completed;
    private boolean cancelled;
    private T result;
    private RequestError error;
    private List<Runnable> continuations = new ArrayList<>();

    public static <T> RequestTask<T> call(Callable<T> callable, Executor executor) {
        return call(callable, executor, null);
    }

    public static <T> RequestTask<T> call(final Callable<T> callable, Executor executor,
                                       final CancellationToken token) {
        final RequestTask<T> task = new RequestTask<>();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The token is checked when the work starts, not when it is submitted, so a
                    // cancel after the callable has begun still lets it finish with its result.
                    if (token != null && token.isCancelled()) {
                        task.setCancelled();
                        return;
                    }
                    // Throwable, not only Exception, is caught, so even an Error finishes the task
                    // as faulted instead of leaving it pending.
                    try {
                        task.setResult(callable.call());
                    } catch (Throwable e) {
                        task.setError(e);
                    }
                }
            });
        } catch (Exception e) {
            // An executor that refuses the runnable, for example a shut-down pool throwing
            // RejectedExecutionException, faults the task at once.
            task.setError(e);
        }
        return task;
    }

    /** Runs the callable in the background. */
    public static <T> RequestTask<T> execute(Callable<T> callable) {
        return call(callable, backgroundExecutor, null);
    }

    public static <T> RequestTask<T> execute(Callable<T> callable, Executor executor) {
        return call(callable, executor, null);
    }

    public static <T> RequestTask<T> executeOn(Callable<T> callable, Executor executor, CancellationToken token) {
        return call(callable, executor, token);
    }

    public T getResult() {
        synchronized (lock) {
            return result;
        }
    }

    public RequestError getError() {
        synchronized (lock) {
            return error;
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    public boolean isFaulted() {
        synchronized (lock) {
            return error != null;
        }
    }

    public <R> RequestTask<R> then(TaskContinuation<T, R> continuation, Executor executor) {
        return then(continuation, executor, null);
    }

    /**
     * Runs the step on the executor once this task has succeeded.
     */
    public <R> RequestTask<R> then(final TaskContinuation<T, R> continuation, final Executor executor,
                                final CancellationToken token) {
        final RequestTask<R> next = new RequestTask<>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                if (isFaulted()) {
                    // The original cause is passed on, and setError wraps it once more. An
                    // IOException e in the first task therefore stays RequestError(e) at every
                    // step, never RequestError(RequestError(e)).
                    next.setError(getError().getCause());
                } else if (isCancelled()) {
                    next.setCancelled();
                } else {
                    // The step receives the finished source task and reads its value through
                    // getResult().
                    runStep(RequestTask.this, next, continuation, executor, token);
                }
            }
        });
        return next;
    }

    /**
     * Runs the step, whatever the outcome of this task, as soon as it has finished; the returned
     * task finishes with the task the step returns.
     */
    public <R> RequestTask<R> continueWith(final TaskContinuation<T, RequestTask<R>> continuation) {
        final RequestTask<R> next = new RequestTask<>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                // The step runs on whichever thread finishes this task, or on the caller's thread
                // if the task is already done, with no executor switch. The step itself must check
                // getError() or isCancelled().
                try {
                    RequestTask<R> inner = continuation.compute(RequestTask.this);
                    // A null inner task counts as success with a null result.
                    if (inner == null) {
                        next.setResult(null);
                    } else {
                        // next waits for the inner task and then copies its outcome.
                        inner.whenDone(new Runnable() {
                            @Override
                            public void run() {
                                next.copyFrom(inner);
                            }
                        });
                    }
                } catch (Throwable e) {
                    next.setError(e);
                }
            }
        });
        return next;
    }

    private static <T, R> void runStep(final RequestTask<T> source, final RequestTask<R> next,
                                       final TaskContinuation<T, R> continuation, Executor executor,
                                       final CancellationToken token) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The same start-time token check as in call(): a step that is already running
                    // is not stopped.
                    if (token != null && token.isCancelled()) {
                        next.setCancelled();
                        return;
                    }
                    try {
                        next.setResult(continuation.compute(source));
                    } catch (Throwable e) {
                        next.setError(e);
                    }
                }
            });
        } catch (Exception e) {
            next.setError(e);
        }
    }

    private void copyFrom(RequestTask<T> other) {
        // Unwraps the inner error's cause so the error is wrapped only once, as in then().
        if (other.isFaulted()) {
            setError(other.getError().getCause());
        } else if (other.isCancelled()) {
            setCancelled();
        } else {
            setResult(other.getResult());
        }
    }

    private void whenDone(Runnable runnable) {
        synchronized (lock) {
            // The check and the add share the lock with finish(), so a runnable is either queued
            // before completion or run here afterwards, and never lost.
            if (!completed) {
                continuations.add(runnable);
                return;
            }
        }
        IMMEDIATE.execute(runnable);
    }

    private void setResult(T value) {
        finish(value, null, false);
    }

    private void setCancelled() {
        finish(null, null, true);
    }

    private void setError(Throwable e) {
        finish(null, e instanceof RequestError ? (RequestError) e : new RequestError(e), false);
    }

    private void finish(T value, RequestError err, boolean cancel) {
        List<Runnable> toRun;
        synchronized (lock) {
            // Only the first completion counts; a later setResult, setError or setCancelled is
            // ignored.
            if (completed) {
                return;
            }
            completed = true;
            result = value;
            error = err;
            cancelled = cancel;
            // The list is taken and the field cleared inside the lock, so the steps run outside it
            // and other threads calling the getters are not blocked meanwhile.
            toRun = continuations;
            continuations = null;
        }
        // The listener hears only of failures that no step was waiting on at that moment. In
        // A.then(B), when A fails B's runnable is already queued, so A is not reported. When B
        // then fails with nothing after it, the listener is told about B. A step added after a
        // reported failure still runs.
        if (err != null && toRun.isEmpty()) {
            ErrorListener listener = errorListener;
            if (listener != null) {
                listener.onError(this, err);
            }
        }
        // Queued steps run in the order they were added, on the thread that finished the task.
        for (Runnable r : toRun) {
            r.run();
        }
    }
}
