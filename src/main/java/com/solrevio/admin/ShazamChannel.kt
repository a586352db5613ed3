/*
 * Records a short mono clip from the microphone on a worker thread, wraps it in a WAV file, posts
 * it as a signed multipart request to the ACRCloud identify endpoint and replies to Dart with a
 * flat string map. The channel handler dispatches start and stop calls. startRecognition's worker
 * runs recordPcm, then pcmToWav, then identifyWithAcr, which signs with buildSignature and parses
 * with parseAcrResponse, and the temp WAV is deleted afterwards. The volatile recording flag is
 * shared by the channel thread and the worker: it rejects a second start, and clearing it ends
 * capture early.
 */
package com.solrevio.admin

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Plugin sottile che fa da ponte fra Dart e l'API ACRCloud Identify.
// Nessuna dipendenza dal SDK ACRCloud: usa AudioRecord + WAV +
// HttpURLConnection con firma HMAC-SHA1.
//
// Channel: `com.gplus/shazam`
//   - method `startRecognition` -> registra ~10s di PCM, lo manda ad
//     ACRCloud, risposta async {title, artist, artworkURL, isrc} oppure
//     {"error": "already_recording" | "no_credentials" | "record_failed" |
//      "no_match" | "http_NN" | "parse_error" | <messaggio eccezione>}.
//   - method `stopRecognition` -> interrompe una registrazione in corso.
//
// Con le credenziali vuote startRecognition() risponde sempre
// {"error":"no_credentials"}.
// ---------------------------------------------------------------------------

object ShazamChannel {
    private const val CHANNEL_NAME = "com.gplus/shazam"

    /**
     * Sent as the access_key form field and also placed in the signed string, so both uses must
     * carry the same value; a blank key, secret or host makes startRecognition reply before any
     * network call.
     */
    private val ACR_ACCESS_KEY = ""
    private val ACR_ACCESS_SECRET = ""
    /**
     * identifyWithAcr appends /v1/identify to this host, and buildSignature signs that same path,
     * so the two strings must stay in sync.
     */
    private val ACR_HOST = "identify-eu-west-1.acrcloud.com"

    private const val SAMPLE_RATE = 44100
    /**
     * One capture is capped at 44100 * 10 = 441000 samples, which is 882000 bytes of 16-bit PCM.
     */
    private const val RECORD_SEC = 10

    /**
     * Written by the channel thread and by the worker, which clears it when capture ends or fails;
     * volatile so the capture loop sees a stop on its next check.
     */
    @Volatile
    private var recording = false

    @Volatile
    private var recordThread: Thread? = null

    fun register(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_NAME
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "startRecognition" -> startRecognition(result)
                "stopRecognition" -> {
                    // Clearing the flag ends the capture loop after its current read; the pending
                    // start result still arrives later, because whatever was captured so far is
                    // still converted and uploaded.
                    recording = false
                    recordThread?.interrupt()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    // Avvia un singolo "shazam": registra ~10s di audio dal microfono, lo
    // trasforma in un file WAV temporaneo, lo spedisce ad ACRCloud e
    // rimanda il risultato sul main thread (MethodChannel.Result deve essere
    // chiamato da li').
    private fun startRecognition(flutterResult: MethodChannel.Result) {
        if (recording) {
            deliverMain(flutterResult, mapOf("error" to "already_recording"))
            return
        }
        if (ACR_ACCESS_KEY.isBlank() || ACR_ACCESS_SECRET.isBlank() || ACR_HOST.isBlank()) {
            // Credenziali mancanti: lo segnaliamo subito al chiamante,
            // senza chiamate di rete.
            deliverMain(flutterResult, mapOf("error" to "no_credentials"))
            return
        }

        // All blocking work (microphone, file I/O, network) happens here, off the main thread, and
        // each path ends in a single deliverMain call.
        val thread = Thread {
            try {
                val pcm = recordPcm() ?: run {
                    deliverMain(flutterResult, mapOf("error" to "record_failed"))
                    return@Thread
                }
                val wav = pcmToWav(pcm)
                // The finally block deletes the temp file whether identification returns or
                // throws; a thrown exception then reaches the outer catch.
                val result = try { identifyWithAcr(wav) } finally { wav.delete() }
                deliverMain(flutterResult, result)
            } catch (e: Exception) {
                // Exceptions from any step, including recording and WAV writing, become an error
                // map carrying the exception message.
                deliverMain(flutterResult, mapOf("error" to (e.message ?: "recognition_error")))
            }
        }
        // Set before start so the worker's loop condition already holds when it first checks it.
        recording = true
        thread.start()
        recordThread = thread
    }

    // Registra PCM 16-bit mono a SAMPLE_RATE, finche' non si raggiungono
    // RECORD_SEC secondi o l'utente chiama stopRecognition(). Ritorna null
    // se AudioRecord non riesce a inizializzarsi (es. permesso negato).
    private fun recordPcm(): ByteArray? {
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize can return a negative error code, and maxOf then falls back to 4096; a
        // minimum of 3584 would also give 4096.
        val bufferSize = maxOf(minBuffer, 4096)
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )
        // The failed recorder is released and the flag cleared so a later start is not rejected as
        // already_recording.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            recording = false
            return null
        }

        val output = ByteArrayOutputStream()
        // Each read fills up to bufferSize / 2 shorts, for example 4096 bytes gives 2048 samples
        // per read.
        val shortBuffer = ShortArray(bufferSize / 2)
        val maxSamples = SAMPLE_RATE * RECORD_SEC
        var totalSamples = 0

        audioRecord.startRecording()
        // The cap is checked before each read, so the last read can overshoot it: 215 reads of
        // 2048 give 440320 samples, and the 216th brings the total to 442368. A read of zero or a
        // negative error code also ends the loop.
        while (recording && totalSamples < maxSamples) {
            val read = audioRecord.read(shortBuffer, 0, shortBuffer.size)
            if (read <= 0) break
            val bytes = ByteArray(read * 2)
            // Turns the shorts into little-endian bytes, the byte order the WAV data chunk uses.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().put(shortBuffer, 0, read)
            output.write(bytes)
            totalSamples += read
        }
        audioRecord.stop()
        audioRecord.release()
        // Cleared here, after capture and before upload, so a new startRecognition is accepted
        // while this worker is still uploading.
        recording = false

        return output.toByteArray()
    }

    // Incorpora il PCM grezzo in un file WAV temporaneo con intestazione
    // minima (44 byte).
    private fun pcmToWav(pcm: ByteArray): File {
        // Created in the default temp directory; the caller deletes it once identification returns
        // or throws.
        val wav = File.createTempFile("gplus_acr", ".wav")
        val channels = 1
        val bitsPerSample = 16
        // byteRate = 44100 * 1 * 16 / 8 = 88200 bytes per second, and blockAlign = 2 bytes per
        // sample frame.
        val byteRate = SAMPLE_RATE * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8

        // DataOutputStream writes big-endian, so the helpers reverse the bytes to store each
        // number little-endian as RIFF requires.
        DataOutputStream(BufferedOutputStream(FileOutputStream(wav))).use { out ->
            fun writeInt(value: Int) = out.writeInt(Integer.reverseBytes(value))
            fun writeShort(value: Int) = out.writeShort(java.lang.Short.reverseBytes(value.toShort()).toInt())

            out.writeBytes("RIFF")
            // Counts every byte after this field: the remaining 36 header bytes plus the data, so
            // 882000 bytes of PCM gives 882036.
            writeInt(36 + pcm.size)
            out.writeBytes("WAVE")
            out.writeBytes("fmt ")
            writeInt(16)                         // sub-chunk size PCM
            writeShort(1)                        // PCM
            writeShort(channels)
            writeInt(SAMPLE_RATE)
            writeInt(byteRate)
            writeShort(blockAlign)
            writeShort(bitsPerSample)
            out.writeBytes("data")
            writeInt(pcm.size)
            out.write(pcm)
        }
        return wav
    }

    // ACRCloud Identify auth: signature = base64(
    //   HMAC-SHA1("POST\n/v1/identify\n<access_key>\naudio\n<version>\n<ts>", access_secret))
    private fun buildSignature(timestamp: Long): String {
        val method = "POST"
        val uri = "/v1/identify"
        val dataType = "audio"
        val signatureVersion = "1"

        // The key, data type, version and timestamp signed here must match the form fields
        // identifyWithAcr sends, and must appear in this order with these newline separators.
        val stringToSign = "$method\n$uri\n$ACR_ACCESS_KEY\n$dataType\n$signatureVersion\n$timestamp"
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(ACR_ACCESS_SECRET.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val raw = mac.doFinal(stringToSign.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the Base64 output on one line, so it fits in a single form field value.
        return Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    /**
     * Writes the multipart body by hand, sends it and reads the reply. Any response body is passed
     * to parseAcrResponse, including the error stream of a non-200 reply; only a missing stream
     * yields an http_ code, for example http_500.
     */
    private fun identifyWithAcr(wav: File): Map<String, String> {
        // Seconds since the epoch; the same value is signed and sent as the timestamp field.
        val timestamp = System.currentTimeMillis() / 1000L
        val signature = buildSignature(timestamp)
        val boundary = "----ACRCloudBoundary"

        val url = URL("https://$ACR_HOST/v1/identify")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15000
            readTimeout = 25000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        // Closing the request stream here ends the body before responseCode is read below.
        DataOutputStream(conn.outputStream).use { out ->
            fun field(name: String, value: String) {
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                out.writeBytes("$value\r\n")
            }
            field("access_key", ACR_ACCESS_KEY)
            field("data_type", "audio")
            field("signature_version", "1")
            field("signature", signature)
            field("timestamp", timestamp.toString())
            // Reports the size of the whole WAV file, including its 44-byte header.
            field("sample_bytes", wav.length().toString())

            out.writeBytes("--$boundary\r\n")
            out.writeBytes("Content-Disposition: form-data; name=\"sample\"; filename=\"audio.wav\"\r\n")
            out.writeBytes("Content-Type: audio/wav\r\n\r\n")
            wav.inputStream().use { it.copyTo(out) }
            // The leading CRLF ends the file part, and the trailing double dash marks the closing
            // boundary.
            out.writeBytes("\r\n--$boundary--\r\n")
        }

        val responseCode = conn.responseCode
        val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: return mapOf("error" to "http_$responseCode")

        return parseAcrResponse(body)
    }

    private fun parseAcrResponse(json: String): Map<String, String> {
        return try {
            val root = JSONObject(json)
            // The opt getters return null or a default for missing keys, so a missing status gives
            // no_match; parse_error arises only when an exception is thrown, such as on invalid
            // JSON.
            val status = root.optJSONObject("status") ?: return mapOf("error" to "no_match")
            val code = status.optInt("code", -1)
            if (code != 0) {
                // Qualsiasi codice di stato diverso da 0 viene riportato
                // alla UI Dart come "no_match".
                return mapOf("error" to "no_match")
            }

            val metadata = root.optJSONObject("metadata") ?: return mapOf("error" to "no_match")
            val music = metadata.optJSONArray("music") ?: return mapOf("error" to "no_match")
            // Only the first music match is used, and later entries are ignored.
            val first = music.optJSONObject(0) ?: return mapOf("error" to "no_match")

            val title = first.optString("title", "")
            val artistsArr = first.optJSONArray("artists")
            // Takes the name of the first artist only; a missing array or entry gives an empty
            // string.
            val artist = artistsArr?.optJSONObject(0)?.optString("name", "") ?: ""
            val externalIds = first.optJSONObject("external_ids")
            val isrc = externalIds?.optString("isrc", "") ?: ""
            // La copertina non viene letta dalla risposta: resta sempre vuota.
            val artworkURL = ""

            // One non-blank field is enough, so an empty title with artist "X" still returns a
            // match.
            if (title.isBlank() && artist.isBlank()) {
                mapOf("error" to "no_match")
            } else {
                mapOf(
                    "title" to title,
                    "artist" to artist,
                    "artworkURL" to artworkURL,
                    "isrc" to isrc
                )
            }
        } catch (e: Exception) {
            mapOf("error" to "parse_error")
        }
    }

    private fun deliverMain(result: MethodChannel.Result, data: Map<String, String>) {
        // Posts to the main looper because the Flutter result must be answered on the main thread,
        // even when the caller is already there.
        Handler(Looper.getMainLooper()).post { result.success(data) }
    }
}
