/*
 * Reorders video frames and sends them over one of two transports. run() takes frames from the
 * shared producer queue, and sendVideoFrame places each one at the front or back of pendingFrames.
 * consumerTask, started by the constructor on its own single-thread executor, takes frames from
 * the front of pendingFrames and sends them either as binary packages through pipeStreaming or as
 * Base64 frames over the WebSocket client. Once setLastFrameRequested(true) is called, the
 * consumer reports saving progress to the service while it drains, flags the frame that empties
 * the deque as the last one, and then stops its executor.
 */
package eu.wellevex.sdklite.video.control;

import android.util.Base64;

import eu.wellevex.sdklite.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdklite.video.contract.control.FrameType;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.VideoFrame;
import eu.wellevex.sdklite.video.domain.model.StreamPackage;
import eu.wellevex.sdklite.video.domain.model.StreamPackageType;
import eu.wellevex.sdklite.video.domain.streaming.IPipeStreaming;
import eu.wellevex.sdklite.video.network.WebSocketClient;
import eu.wellevex.sdklite.video.service.VideoIDBaseService;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

public class Consumer implements Runnable {

    private static final int QUALITY_THRESHOLD = 7;
    private static final int QUALITY_REDUCTION = 5;
    private static final int QUALITY_INCREASE = 2;
    private static final int QUALITY_MIN = 60;
    private static final int QUALITY_MAX = 90;
    private static final int DETECTION_TIME = 300;
    private final WebSocketClient wsClient;
    private final boolean isSendBinary;
    private final IPipeStreaming pipeStreaming;
    private final BlockingQueue<Frame> queue;
    private final VideoIDBaseService service;
    private int savedFrames = 0;
    private int totalPendingFrames = 0;
    private boolean consumerSavingNotified = false;
    /**
     * Starts at the minimum, so while the deque stays short getQuality climbs by 2 per call and
     * reaches 90 after 15 calls.
     */
    private int adhocQuality = QUALITY_MIN;
    /**
     * Zero at start, so the first time check exceeds 300 ms and the first frame seen while
     * processing is promoted.
     */
    private long lastDetectionFrame = 0;
    private final BlockingDeque<Frame> pendingFrames = new LinkedBlockingDeque<>();
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future<?> consumerFuture;
    private boolean processing = false;
    /**
     * Volatile because setLastFrameRequested writes it from the caller's thread while the
     * consumerTask loop reads it on the executor thread.
     */
    private volatile boolean lastFrameRequested = false;
    /**
     * Holds the most recent Base64 frame sent over the WebSocket, which is resent as the final
     * frame when the deque is already empty at the end.
     */
    private String lastImage = "";
    private CompositeDisposable disposable = new CompositeDisposable();

    public Consumer(WebSocketClient wsClient,
             BlockingQueue<Frame> queue,
             VideoIDBaseService service,
             IPipeStreaming pipeStreaming,
             boolean isSendBinary) {
        this.wsClient = wsClient;
        this.queue = queue;
        this.service = service;
        this.isSendBinary = isSendBinary;
        this.pipeStreaming = pipeStreaming;
        // Sending starts here, before any frames arrive, and consumerTask blocks on pendingFrames
        // until run() feeds it.
        consumerFuture = executor.submit(this::consumerTask);
    }

    /**
     * Must run on its own thread to move frames from the producer queue into pendingFrames. When
     * interrupted, it also cancels consumerTask and disposes pending binary sends.
     */
    public void run() {
        try {
            while (!Thread.interrupted()) {
                // Obtain video frame from producer
                Frame frame = queue.take();
                if (frame == null) return;

                sendVideoFrame(frame);
            }
            interrupt();
        } catch (InterruptedException ignore) {
            interrupt();
        }
    }

    private void sendVideoFrame(Frame frame) {
        // peek reads the head of the deque, where promoted frames are placed, so this is the next
        // frame consumerTask will send.
        Frame secondToLastInQueue = pendingFrames.peek();
        boolean isSecondToLastInQueue = secondToLastInQueue != null
                && secondToLastInQueue.getFrameType() == FrameType.DETECTION;
        boolean is300msDiff = (System.currentTimeMillis() - lastDetectionFrame) > DETECTION_TIME;
        boolean isReadyToDetection = processing && frame.getFrameType() == FrameType.SCANNING;
        // Example: with processing on, a NONE frame that arrives 400 ms after the last promotion
        // is retyped DETECTION and jumps ahead. At 200 ms, with a head that is not DETECTION, it
        // goes to the back.
        boolean canSendDetection = processing && (isSecondToLastInQueue || is300msDiff);

        if (isReadyToDetection || canSendDetection) {
            if (!isReadyToDetection) {
                frame.setFrameType(FrameType.DETECTION);
            }

            // Only one DETECTION frame is kept at the front: the previous head is downgraded to
            // NONE and stays in place behind the new frame.
            if (isSecondToLastInQueue) {
                // Remove the minor priority element
                secondToLastInQueue.setFrameType(FrameType.NONE);
            }

            lastDetectionFrame = System.currentTimeMillis();
            pendingFrames.addFirst(frame);
        } else {
            pendingFrames.addLast(frame);
        }
    }

    /**
     * Picks a quality from the backlog. Above 7 pending frames it drops by 5 per call down to 60,
     * and below 7 it rises by 2 up to 90; at exactly 7 it is unchanged. Starting from 90, six
     * calls with a long deque reach 60.
     */
    public int getQuality() {
        if (pendingFrames.size() > QUALITY_THRESHOLD && adhocQuality != QUALITY_MIN) {
            adhocQuality -= QUALITY_REDUCTION;
            if (adhocQuality < QUALITY_MIN) {
                adhocQuality = QUALITY_MIN;
            }
        } else if (pendingFrames.size() < QUALITY_THRESHOLD && adhocQuality != QUALITY_MAX) {
            adhocQuality += QUALITY_INCREASE;
            if (adhocQuality > QUALITY_MAX) {
                adhocQuality = QUALITY_MAX;
            }
        }
        return adhocQuality;
    }

    private void interrupt() {
        if (executor != null) {
            consumerFuture.cancel(true);
            executor.shutdown();
        }

        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * If nothing is pending, consumerTask will never see a last frame, so an end marker is sent
     * here: either an empty binary package flagged as last, or lastImage again with index
     * Integer.MAX_VALUE and type NONE.
     */
    public void setLastFrameRequested(boolean lastFrameRequested) {
        this.lastFrameRequested = lastFrameRequested;
        if (pendingFrames.isEmpty()) {
            if (isSendBinary) {
                disposable.add(
                        pipeStreaming.send(
                                new StreamPackage(new byte[]{}, StreamPackageType.IMAGE, true))
                                .subscribe());
            } else {
                wsClient.blockingSend(VideoDestination.VIDEO_ADD_FRAME,
                        new VideoFrame(Integer.MAX_VALUE, lastImage, FrameType.NONE, true));
            }
        }
    }

    private void consumerTask() {
        try {
            while (!Thread.interrupted()) {
                Frame frame = pendingFrames.take();
                if (frame == null) return;

                // Calculate saving percentage
                int queueSize = pendingFrames.size();
                // Progress is counted only after the end was requested, and the backlog size at
                // that first moment becomes the total.
                if (queueSize != 0 && lastFrameRequested) {
                    if (!consumerSavingNotified) {
                        totalPendingFrames = queueSize;
                        consumerSavingNotified = true;
                    }

                    // The post-increment makes the first report 0. With a total of 4 the reports
                    // are 0, 25, 50 and 75, then 100 once the deque is empty.
                    int savedPercentage = (int) (savedFrames++ / (float) totalPendingFrames * 100);
                    service.consumerSaving(savedPercentage);
                }

                // The last frame is the one whose take leaves the deque empty after the end was
                // requested.
                boolean isLastFrame = pendingFrames.isEmpty() && lastFrameRequested;
                if (isSendBinary) {
                    disposable.add(
                            pipeStreaming.send(new StreamPackage(frame.getData(), StreamPackageType.IMAGE, isLastFrame))
                                    .subscribe());
                } else {
                    lastImage = Base64.encodeToString(frame.getData(), Base64.DEFAULT);
                    wsClient.blockingSend(VideoDestination.VIDEO_ADD_FRAME,
                            new VideoFrame(frame.getIndex(), lastImage, frame.getFrameType(), isLastFrame));
                }

                // Notify saving 100%
                if (queueSize == 0 && consumerSavingNotified) {
                    service.consumerSaving(100);
                }

                // Cancelling its own future interrupts this thread, so the next loop check ends
                // the task, and the executor accepts no further work.
                if (isLastFrame && executor != null) {
                    consumerFuture.cancel(true);
                    executor.shutdown();
                }
            }
        } catch (InterruptedException ignore) {
        }
    }
}
