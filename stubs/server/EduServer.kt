// Stand-in for the school's achievement server, which can't be reached from here: it answers the
// app's POST /app/data/appdata from tab-separated records of usrcode, role, kind and text.
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

object EduServer {

    fun start(records: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app/data/appdata") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val rows = records.readLines().map { it.split("\t") }.filter { it[0] == form["usrcode"] && it[1] == form["role"] }
            val answer = JSONObject().put("status", rows.isNotEmpty().toString()).put("body", rows.joinToString("\\n") { it[3] })
            for (kind in listOf("score", "absence", "news")) answer.put("num_$kind", rows.count { it[2] == kind }.toString())
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }
}
