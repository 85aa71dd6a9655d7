// Stand-in for the config server: answers a POST with the JSON registered for the body's casId
// in a folder of <id>.json, 404 for an unknown id. Listens on 127.0.0.1 at a free port.
package com.velvovik.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class ConfigServer(folder: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val id = JSONObject(exchange.requestBody.bufferedReader().readText()).getString("casId")
            val file = File(folder, "$id.json")
            val body = if (file.isFile) file.readBytes() else ByteArray(0)
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
