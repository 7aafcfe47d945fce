package kiv.communication

import java.util.concurrent.LinkedBlockingQueue
import scala.annotation.tailrec
import scala.reflect._

object TheCommandQueue {
  private val queue = new LinkedBlockingQueue[Command]()

  def send(cmd : Command) {
    queue.offer(cmd)
  }

  def recv = {
    // Blocks until a command is queued.
    val cmd = queue.take
    cmd
  }

  // Takes commands until one of type T arrives; others are dropped
  @tailrec
  def wait[T <: WaitableCommand]()(implicit t : ClassTag[T]): T = {
    recv match {
      // ClassTag makes this runtime type test work despite erasure.
      case t : T => t
      case _ => wait[T]()
    }
  }

}
