/*
 * Captures camera previews at a fixed interval, maps each one to a Frame and adds it to a shared
 * queue; the call-signalling hooks do nothing. The resumed flag pauses capture ticks while a
 * camera switch runs. The composite disposable holds both capture and switch subscriptions, so
 * turning capture off also drops a pending switch.
 */
package eu.wellevex.sdklite.video.streaming

import android.widget.ImageView
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate
import eu.wellevex.sdklite.video.control.Frame
import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import eu.wellevex.sdklite.video.lite.IVideoManager
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoManagerImp(
    private val camera: ICamera,
    private val frequency: Long,
    private val timeUnit: TimeUnit,
    private val frameMapper: Mapper<PreviewImage, Frame>,
    private val framesQueue: BlockingQueue<Frame>,
    private val imageView: ImageView?,
) : IVideoManager {
    private val tag: String = this::class.java.name
    private val disposable = CompositeDisposable()
    /**
     * Starts true, so ticks pass as soon as capture is turned on.
     */
    private val resumed = AtomicBoolean(true)
    private val threadSubcribeOn: Scheduler = Schedulers.io()

    init {
        // The preview starts at construction, before any capture is enabled.
        camera.startPreview()
    }

    override fun startCall() {}

    override fun setCaptureRunning(status: Boolean) {
        if (status)
            disposable.add(
                Observable.interval(frequency, timeUnit)
                    .filter { resumed.get() }
                    .subscribeOn(threadSubcribeOn)
                    .flatMap {
                        // flatMap lets preview requests overlap when one takes longer than the
                        // interval, so frames may reach the queue out of tick order.
                        camera.takePreview()
                            .toObservable()
                    }
                    .map {
                        frameMapper.map(it)
                    }
                    // A failed frame starts the ticks again instead of ending the capture.
                    .retry()
                    .subscribe({
                        framesQueue.add(it)
                    }, {
                        // errors are ignored
                    })
            )
        else
            // Cleared, not disposed, so a later capture or camera switch can be added again.
            disposable.clear()
    }

    override fun onRemoteDescription(description: String) {}

    override fun onRemoteIceCandidate(candidate: IceCandidate) {}

    override fun switchCamera(runnable: Runnable) {
        // Pausing and then waiting one interval lets the next tick be filtered out before the
        // camera switches. The wait blocks the calling thread.
        resumed.set(false)
        Thread.sleep(timeUnit.toMillis(frequency))
        disposable.add(
            camera.switchCamera(CameraSide.FRONT).subscribeOn(threadSubcribeOn)
                // A failed switch ends the pause too: capture resumes and the caller goes on.
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Capture resumes first, then the caller's runnable runs on the main thread.
                    resumed.set(true)
                    runnable.run()
                }, {
                    // errors are ignored
                })
        )
    }
}
