/*
 * Runs a Consumer on its own thread over two queued frames, with a pipe that records each
 * StreamPackage and holds the first send open on a latch. Once both frames have left the queue,
 * the test sets setLastFrameRequested(true), releases the send and checks that the second package
 * is marked as the last stream.
 */
package eu.wellevex.sdklite.video.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.wellevex.sdklite.video.contract.control.FrameType;
import eu.wellevex.sdklite.video.domain.model.StreamPackage;
import eu.wellevex.sdklite.video.domain.streaming.IPipeStreaming;

import io.reactivex.Completable;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The adhoc stream's frames as the Consumer hands them on.
 */
public class VideoStreamRulesTest {

    @Test
    public void inBinaryModeTheLastPendingFrameEndsTheStream() throws Exception {
        // Thread-safe list, since the pipe adds to it from the consumer thread while this thread
        // reads it.
        List<StreamPackage> sent = new CopyOnWriteArrayList<>();
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first frame is held on the wire until the last one is requested.
        IPipeStreaming pipe = streamPackage -> {
            sent.add(streamPackage);
            sending.countDown();
            return Completable.fromAction(release::await);
        };
        BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        frames.add(new Frame(0, new byte[]{1}, 1, 1, FrameType.NONE));
        frames.add(new Frame(1, new byte[]{2}, 1, 1, FrameType.NONE));
        Consumer consumer = new Consumer(null, frames, null, pipe, true);
        Thread producer = new Thread(consumer);
        producer.start();
        sending.await();
        // The sending latch only shows that the first package reached the pipe; this loop also
        // waits for an empty queue and a parked consumer thread.
        while (!frames.isEmpty() || producer.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }

        consumer.setLastFrameRequested(true);
        release.countDown();
        // A five-second cap, so a missing second package fails the assert rather than hanging the
        // test.
        long end = System.currentTimeMillis() + 5_000;
        while (sent.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        producer.interrupt();
        assertEquals(2, sent.size());
        assertTrue(sent.get(1).getLastStream());
    }
}
