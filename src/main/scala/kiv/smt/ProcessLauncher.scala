/*
 * Runs an external command, writes the given input to its stdin and closes it, then reads stdout
 * and stderr on two threads, line by line. The callback variant hands each line to a function and
 * returns the exit code, or None after killing a process that did not finish in time. The list
 * variant wraps it by appending lines under a shared lock and packs them with the exit code into a
 * ProcessResult.
 */
package kiv.smt

import kiv.util.Stoperror
import kiv.compat.CollectionConverters.scalaStringlistToJavaStringlist

import java.io._


case class ProcessResult(output : List[String], error : List[String], exitStatus : Option[Int]) {
  def toDebugOutput() : List[String] = {
    // With exit status Some(0), the first line reads "Exit Status: Some(0)", and output and error
    // lines are indented by two spaces.
    List("Exit Status: " + exitStatus.toString(), "Standard Output:") ++ output.map{"  " + _} ++ List("Standard Error:") ++ error.map{"  " + _}
  }
  /**
   * Drops leading stdout lines only, and a count beyond the line count leaves output empty.
   */
  def copyRemoveOutputLines(count: Int) : ProcessResult =
    copy(output = output.drop(count))
}

object ProcessLauncher {
  def apply(cmdline : List[String], input : String, timeout : Int): ProcessResult = {
    // The Boolean companion object serves as the lock for both lists, since the two reader threads
    // append concurrently.
    val mutex = Boolean
    var outputList : List[String] = Nil
    var errorList : List[String] = Nil
    def outputf(s : String) : Unit = mutex.synchronized { outputList = outputList :+ s }
    def errorf(s : String) : Unit = mutex.synchronized { errorList = errorList :+ s }
    val res = apply(cmdline, input, outputf, errorf, timeout)
    var resultOutput : List[String] = Nil
    var resultError : List[String] = Nil
    // Reading under the same lock makes the threads' last appends visible here.
    mutex.synchronized {
      resultOutput = outputList
      resultError = errorList
    }
    new ProcessResult(resultOutput, resultError, res)
  }

  def apply(cmdline : List[String], input : String, outputf : String => Unit, errorf : String => Unit, timeout : Int): Option[Int] = {
    val process = new ProcessBuilder(scalaStringlistToJavaStringlist(cmdline)).start()

    val processInput = process.getOutputStream()
    processInput.write(input.getBytes("UTF-8"))
    processInput.close()

    val outputReaderThread = new InputReaderThread(process.getInputStream(), outputf)
    val errorReaderThread = new InputReaderThread(process.getErrorStream(), errorf)

    outputReaderThread.start()
    errorReaderThread.start()

    try {
      // Only the stdout thread is bounded by the timeout, in milliseconds, and 0 waits without
      // limit. Once stdout has ended, stderr and the exit code are awaited without a limit.
      outputReaderThread.join(timeout)
      if (! outputReaderThread.isAlive()) {
        errorReaderThread.join()
        Some(process.waitFor())
      }
      else {
        process.destroy()
        None
      }
    } catch {
      // An interrupted waiting thread kills the process and turns the interruption into Stoperror.
      case _ : InterruptedException => {
        process.destroy()
        throw Stoperror
      }
    }
  }

  /**
   * Hands every line to fun until end of stream, and an IOException ends reading silently.
   */
  private class InputReaderThread(stream : InputStream, fun : String => Unit) extends Thread {
    override def run(): Unit = {
      try {
        val bufferedStream = new BufferedReader(new InputStreamReader(stream))
        var line = ""
        while (line != null) {
          line = bufferedStream.readLine()
          if (line != null)
            fun(line)
        }
      } catch {
        case _ : IOException =>
      }
    }
  }
}
