package com.autocab.premiumapp3.utils

import android.os.AsyncTask
import app.feed.bus.Bus
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL

/** How the feed's requests run: in the background, then posted on the bus from the main thread. */
object Tasks {

    /**
     * States are plain Ints compared with these; FAILURE is also a request's state before it ends.
     */
    object State {
        const val SUCCESS = 0
        const val FAILURE = 1
        const val OFFLINE = 2
        const val UNAUTHORIZED = 3
    }

    /** A request's outcome, handed from the background to the main thread. */
    class Result<T>(val request: T, val state: Int)

    /** A feed request: its state once done, and its payload read from the JSON answer as [type]. */
    abstract class Request<P : Any>(private val type: Type) {
        var state = State.FAILURE
        /**
         * Set only by read, so reading it after any state but SUCCESS throws.
         */
        lateinit var payload: P

        /** A request whose payload is one part of the answer picks that part. */
        open fun read(answer: JsonElement) {
            payload = gson.fromJson(answer, type)
        }
    }

    val gson = Gson()

    /** Runs [work] on an AsyncTask and hands its result to [done] on the main thread. */
    fun <R> execute(work: () -> R?, done: (R?) -> Unit): AsyncTask<Void, Void, R> {
        // execute() uses AsyncTask's serial executor, so requests run one after another; it must
        // be called on the main thread.
        val task = object : AsyncTask<Void, Void, R>() {
            override fun doInBackground(vararg params: Void?): R? = work()
            override fun onPostExecute(result: R?) = done(result)
        }
        task.execute()
        return task
    }

    /** Asks [url] with a GET, reads the answer into the request, then posts the request on the bus. */
    fun <T : Request<*>> perform(request: T, url: String) = execute({ Result(request, call(request, url)) }) {
        // work never returns null, so it!! holds; the state reaches the request here, on the main
        // thread, before subscribers see it.
        request.state = it!!.state
        Bus.post(request)
    }

    private fun call(request: Request<*>, url: String): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Reading the response code performs the connection; an IOException here means no
            // connection, reported as OFFLINE.
            val code = try {
                connection.responseCode
            } catch (e: IOException) {
                return State.OFFLINE
            }
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
                return State.UNAUTHORIZED
            // Any other non-2xx code, including -1 for no valid answer, is FAILURE.
            if (code !in 200..299)
                return State.FAILURE

            request.read(JsonParser.parseString(connection.inputStream.bufferedReader().use { it.readText() }))
            return State.SUCCESS
        } catch (e: Exception) {
            return State.FAILURE
        } finally {
            // Runs on the early returns as well.
            connection.disconnect()
        }
    }
}
