/*
 * Records audio with MediaRecorder into a timestamped file in the external cache's "audio" folder
 * and streams that file's contents as byte chunks. listen() configures and starts the recorder,
 * then reads the file on each timer tick through one open stream. stop() must be called separately
 * to end recording. The stream completes after a tick that reads nothing, and that tick, like
 * disposal, closes the input and deletes the folder.
 */
package eu.wellevex.sdklite.video.simulatemodules.audio

import android.content.Context
import android.media.MediaRecorder
import eu.wellevex.sdklite.video.domain.audio.IAudioSource
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit

class AudioSourceImp(context: Context,
                     private val audioSource:Int,
                     private val audioBitRate:Int,
                     private val audioChannels:Int,
                     private val audioSampleRate:Int,
                     private val audioCodec:Int,
                     private val fileFormat:Int,
                     private val timeVideoSegment: Long,
                     private val timeUnit: TimeUnit
) :
    IAudioSource {

    private val audioFolderPath =
        context.externalCacheDir?.absolutePath + File.separator + "audio"
    private lateinit var mediaRecorder: MediaRecorder
    /**
     * The millisecond suffix is fixed when the object is built, so every listen() call on one
     * instance writes to the same path.
     */
    private val audioPath =
        audioFolderPath + File.separator + "audio_cache" + System.currentTimeMillis()
    private val audioFolder = File(audioFolderPath)
    private val audioFile = File(audioPath)

    init {
        //Create folder if not exist
        if (!audioFolder.exists()) audioFolder.mkdirs()
    }

    override fun listen(): Observable<ByteArray> {
        createMediaRecorder()
        mediaRecorder.prepare()
        mediaRecorder.start()

        val inputAudioFile = FileInputStream(audioFile)
        var isStopped = false

        // Because the input keeps its position, each tick emits only the bytes written since the
        // last read. With 2 and SECONDS, reads happen at 2 s, 4 s, 6 s and so on.
        return Observable.interval(timeVideoSegment, timeVideoSegment, timeUnit)
            .takeWhile { !isStopped }
            .flatMap {
                val bytes = inputAudioFile.readBytes()
                // The empty array is still emitted; takeWhile then completes the stream on the
                // next tick.
                if (bytes.isEmpty()) {
                    isStopped = true
                    inputAudioFile.close()
                    deleteCacheFile()
                }
                Observable.just(bytes)
            }
            .doOnDispose {
                inputAudioFile.close()
                deleteCacheFile()
            }
    }

    /**
     * listen() must have run first, or the lateinit recorder is unset. After release, a new
     * listen() builds a fresh recorder.
     */
    override fun stop() {
        mediaRecorder.stop()
        mediaRecorder.reset()
        mediaRecorder.release()
    }

    private fun deleteCacheFile() {
        if (audioFolder.exists()) {
            // This removes the whole folder, including any other cache files in it, not just this
            // instance's file.
            audioFolder.deleteRecursively()
        }
    }

    private fun createMediaRecorder() {
        mediaRecorder = MediaRecorder()
        // Setter order follows MediaRecorder's required sequence: source before output format, and
        // format before encoder and output file.
        mediaRecorder.apply {
            setAudioSource(audioSource)
            setOutputFormat(fileFormat)
            setAudioEncodingBitRate(audioBitRate)
            setAudioChannels(audioChannels)
            setAudioEncoder(audioCodec)
            setAudioSamplingRate(audioSampleRate)
            setOutputFile(audioPath)
        }
    }
}
