/*
 * Posts JSON requests to an editor HTTP endpoint on localhost. sendRequest runs a fixed sequence:
 * openConnection stores a new HttpURLConnection in activeHttpConnection, sendJsonRequest writes
 * the body and checks the status, and closeConnection disconnects and clears the field.
 */
package kiv.editor

import com.google.gson.JsonObject

import java.net.{HttpURLConnection, URI}
import scala.util.Using

class LocalhostHttpConnection(displayfun: (String, String) => Unit) {
  val LOCAL_HOST_EDITOR_PORT: Int = 10978
  val LOCAL_HOST_EDITOR_ROUTE = "kiv/editor"
  val LOCAL_HOST_EDITOR_URL = "http://localhost:" + LOCAL_HOST_EDITOR_PORT + "/" + LOCAL_HOST_EDITOR_ROUTE

  private var activeHttpConnection: Option[HttpURLConnection] = None

  /**
   * The finally block disconnects even when connect throws. Such an exception still reaches the
   * caller, because only sendJsonRequest turns failures into messages.
   */
  def sendRequest(jsonReq: JsonObject): Unit = {
    try {
      openConnection()
      sendJsonRequest(jsonReq)
    } finally {
      closeConnection()
    }
  }

  private def openConnection(): Unit = {
    val url = new URI(LOCAL_HOST_EDITOR_URL).toURL
    val connection = url.openConnection().asInstanceOf[HttpURLConnection]
    activeHttpConnection = Some(connection)
    connection.setRequestMethod("POST")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setDoOutput(true)

    connection.connect()
  }

  private def sendJsonRequest(jsonReq: JsonObject): Unit = {
    if (activeHttpConnection.nonEmpty) {
      val theConnection = activeHttpConnection.get
      // Using takes its resource by name, so a failure in getOutputStream, in the write or in
      // getResponseCode ends up as a Failure that is shown via displayfun.
      Using(theConnection.getOutputStream) { out =>{
        val requestData = jsonReq.toString
        out.write((requestData.getBytes))
        out.flush()
        out.close()

        val statusCode = theConnection.getResponseCode
        // Codes 200 and 204 are accepted; any other code, for example 500, produces an error
        // dialog.
        if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
          displayfun("Error", "Unexpected status code returned when trying to send request to IDE via HTTP: " + statusCode)
        }
      }}.failed.foreach(e => displayfun("Error", "Could not send request to IDE via HTTP: " + e.getMessage))
    }
  }

  private def closeConnection(): Unit = {
    if (activeHttpConnection.nonEmpty) {
      activeHttpConnection.get.disconnect()
      activeHttpConnection = None
    }
  }

}
