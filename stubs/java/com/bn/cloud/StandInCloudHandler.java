/*
 * Stand-in for the cloud request service's handler: execute returns a request id at once (ids
 * start at 1) and the stand-in cloud answers on a worker thread after a short simulated round
 * trip; cancel drops a pending answer; shutdown drops every pending answer, and the handler is
 * then dead: a later execute or cancel throws ServiceUnavailableException.
 */
package com.bn.cloud;

import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

class StandInCloudHandler implements IBnCloudRequestHandler {

    private interface Reply {
        void deliver(BnCloudRequestStatus status, StandInCloud.Answer answer);
    }

    /** The simulated network round trip; a request cancelled within it is never served. */
    private static final long ROUND_TRIP_MS = 50;

    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final Executor sWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in cloud");
        t.setDaemon(true);
        return t;
    });

    private final Set<Long> mPending = ConcurrentHashMap.newKeySet();
    private volatile boolean mShutdown;

    @Override
    public long execute(BnCloudRequest request, final IBnCloudCallbackHandler callback)
            throws ServiceUnavailableException {
        return enqueue(request, (status, answer) -> callback.handle(status, answer.response, answer.error));
    }

    @Override
    public long execute(BnCloudRequest request, final IBnCloudStreamCallbackHandler callback)
            throws ServiceUnavailableException {
        return enqueue(request, (status, answer) -> callback.handle(status,
                new ByteArrayInputStream(answer.response == null ? new byte[0] : answer.response), answer.error));
    }

    private long enqueue(final BnCloudRequest request, final Reply reply)
            throws ServiceUnavailableException {
        if (mShutdown) {
            throw new ServiceUnavailableException("request handler shut down");
        }
        final long id = sNextId.getAndIncrement();
        mPending.add(id);
        sWorker.execute(() -> {
            try {
                Thread.sleep(ROUND_TRIP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!mPending.contains(id)) {
                return;
            }
            StandInCloud.Answer answer = StandInCloud.serve(request.mCommand, request.mVersion, request.mPayload);
            if (mPending.remove(id)) {
                reply.deliver(new BnCloudRequestStatus(id, answer.errorCode == 0, answer.errorCode), answer);
            }
        });
        return id;
    }

    @Override
    public void cancel(long requestId) throws ServiceUnavailableException {
        if (mShutdown) {
            throw new ServiceUnavailableException("request handler shut down");
        }
        mPending.remove(requestId);
    }

    @Override
    public void shutdown() {
        mShutdown = true;
        mPending.clear();
    }
}
