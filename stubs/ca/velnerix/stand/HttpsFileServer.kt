/*
 * Stands in for the HTTPS servers the code downloads from at fixed hosts: the scan store's claims
 * (www.scans.example, ScanFiles) and the clinic's reports (clinic.example, ReportViewer). A JDK
 * HttpsServer on this machine's loopback address serves the files of a folder (request path = file
 * path under it) to one bearer token and answers 401 to any other, 404 for no file. The test run
 * (surefire argLine in pom.xml) points those host names here by jdk.net.hosts.file and gives this
 * server its key and the client its trust through javax.net.ssl.keyStore / trustStore (one keystore
 * that keytool makes at build time), so the server takes the JVM's default SSLContext.
 */
package ca.velnerix.stand

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

object HttpsFileServer {
  private var server: HttpsServer? = null

  fun start(folder: File, token: String, port: Int = 443) {
    stop()
    server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
      httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
      createContext("/") { exchange ->
        val file = File(folder, exchange.requestURI.path)
        val code = when {
          exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401
          file.isFile -> 200
          else -> 404
        }
        val body = if (code == 200) file.readBytes() else ByteArray(0)
        val pdf = body.size > 4 && String(body, 0, 5, Charsets.US_ASCII) == "%PDF-"
        exchange.responseHeaders.set("Content-Type", if (pdf) "application/pdf" else "application/octet-stream")
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
  }

  fun stop() {
    server?.stop(0)
    server = null
  }
}
