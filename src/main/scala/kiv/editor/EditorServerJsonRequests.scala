package kiv.editor

import com.google.gson.JsonObject

object EditorServerJsonRequests {

  /**
   * Build an Editor JSON-RPC open file request.
   * @param file The file to be opened.
   * @return A JSON object corresponding to an openEditor method call according to EditorServer.openEditor(file).
   */
  def openFileRequest(file: String): JsonObject = {
    val req = new JsonObject()

    // JSON-RPC 2.0 shape; no "id" member is set, so under JSON-RPC these are notifications that
    // expect no result.
    req.addProperty("jsonrpc", "2.0")
    req.addProperty("method", "openEditor")

    val paramsObject = new JsonObject()
    // Param keys match the EditorServer parameter names, e.g. openTheorem(f, n) gives params
    // {"file": f, "name": n}.
    paramsObject.addProperty("file", file)

    req.add("params", paramsObject)

    req
  }

  /**
   * Build an Editor JSON-RPC open theorem request.
   * @param file The file that the theorem belongs to.
   * @param name The name of the theorem to open.
   * @return A JSON object corresponding to an openTheorem method call according to EditorServer.openTheorem(file, name).
   */
  def openTheoremRequest(file: String, name: String): JsonObject = {
    val req = new JsonObject()

    req.addProperty("jsonrpc", "2.0")
    req.addProperty("method", "openTheorem")

    val paramsObject = new JsonObject()
    paramsObject.addProperty("file", file)
    paramsObject.addProperty("name", name)

    req.add("params", paramsObject)

    req
  }
}
