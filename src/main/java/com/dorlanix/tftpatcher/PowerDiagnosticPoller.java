/*
 * Runs one read at a time in a loop through an injected Scheduler and hands each result to a
 * Listener. Every completion is posted back through the scheduler, so the callbacks and state
 * changes run on the scheduler's thread. epoch goes up on every start and pause, and a result from
 * an older epoch is dropped. The next read follows 500 ms after a success and 1 s per consecutive
 * failure after an error, up to 3 s.
 */
package com.dorlanix.tftpatcher;

import java.util.concurrent.CompletableFuture;

final class PowerDiagnosticPoller<T> {
    interface Ticket { void cancel(); }
    interface Scheduler { Ticket post(Runnable action, long delayMs); }
    interface Reader<T> { CompletableFuture<T> read(); }
    interface Listener<T> { void onSample(T sample); void onError(Throwable error); void onRunningChanged(boolean running); }

    private final Scheduler scheduler; private final Reader<T> reader; private final Listener<T> listener;
    private boolean running, inFlight, closed; private int failures; private long epoch;
    private Ticket next; private CompletableFuture<Void> idle = CompletableFuture.completedFuture(null);

    PowerDiagnosticPoller(Scheduler scheduler, Reader<T> reader, Listener<T> listener) {
        this.scheduler = scheduler; this.reader = reader; this.listener = listener;
    }
    boolean isRunning() { return running; }
    boolean isInFlight() { return inFlight; }
    /**
     * Completes once the current read, if there is one, has finished; each request swaps in a
     * fresh future.
     */
    CompletableFuture<Void> whenIdle() { return idle; }
    void start() {
        // While a read is still in flight, no new one is scheduled. Its completion sees the
        // changed epoch and schedules the next read with zero delay.
        if (closed || running) return; running = true; epoch++; failures = 0; listener.onRunningChanged(true);
        if (!inFlight) schedule(0);
    }
    void pause() {
        if (closed) return; running = false; epoch++; cancelNext(); listener.onRunningChanged(false);
    }
    void close() { if (closed) return; pause(); closed = true; cancelNext(); }
    private void cancelNext() { if (next != null) { next.cancel(); next = null; } }
    private void schedule(long delay) { cancelNext(); if (running && !closed) next = scheduler.post(this::request, delay); }
    private void request() {
        next = null; if (!running || closed || inFlight) return; inFlight = true; idle = new CompletableFuture<>();
        long requestEpoch = epoch; CompletableFuture<T> request;
        // A reader that throws, or one that returns a null future, becomes a failed future, so it
        // goes through the same error and backoff path.
        try { request = reader.read(); if (request == null) throw new IllegalStateException("功率读取未创建请求"); }
        catch (Throwable error) { request = new CompletableFuture<>(); request.completeExceptionally(error); }
        request.whenComplete((sample, error) -> scheduler.post(() -> complete(requestEpoch, sample, error), 0));
    }
    private void complete(long requestEpoch, T sample, Throwable error) {
        inFlight = false;
        // After close(), nothing is delivered or scheduled; only idle is released.
        if (closed) { idle.complete(null); return; }
        if (running && requestEpoch == epoch) {
            if (error == null) { failures = 0; listener.onSample(sample); }
            else { failures++; listener.onError(error); }
        }
        // For example, failure counts 1, 2, 3 and 4 give delays of 1000, 2000, 3000 and 3000 ms.
        if (running) schedule(requestEpoch != epoch ? 0 : error == null ? 500 : Math.min(3000, failures * 1000L));
        idle.complete(null);
    }
}
