/*
 * Routes communication between the prover and a dialog front end through one interface with two
 * implementations. JKIVDialog offers events to TheEventQueue and takes commands from
 * TheCommandQueue, while noDialog accepts only status events and throws Ioerror for anything
 * interactive. DialogFactory keeps the active implementation in a mutable field, starting with
 * JKIVDialog, so enableNoDialog must run before callers fetch getInstance. JKIVDialog also formats
 * node and line data as text records.
 */
package kiv.gui

import kiv.communication.{Command, Event, LineData, NodeData, SystemStateEvent, TheCommandQueue, TheEventQueue, WaitableCommand, WriteStatusEvent}
import kiv.printer.Prettyprint
import kiv.util.Ioerror
import scala.reflect.ClassTag

trait JKIVDialogInterface {

  def jkiv_send_scala(ev: Event)

  def jkiv_wait_for_command[T >: Null <: WaitableCommand]()(implicit t: ClassTag[T]): T

  def jkiv_read_command(): Command

  /** Wait for a command from the queue but ignore interuption of the thread.*/
  @annotation.tailrec
  final def jkiv_wait_for_command_uninterrupted[T >: Null <: WaitableCommand]()(implicit t:ClassTag[T]): T = {
    // An InterruptedException is swallowed and the wait restarted by a tail call, so this returns
    // only with a command or another exception.
    try {
      jkiv_wait_for_command()
    }
    catch {
      case ie: InterruptedException => jkiv_wait_for_command_uninterrupted()
    }
  }
}

/** Use this factory to either get the JKIVDialog or the noDialog. */
object DialogFactory {
  /**
   * Shared mutable selection; setDialog replaces it for every later getInstance caller.
   */
  private var theDialog: JKIVDialogInterface = JKIVDialog

  def setDialog(dialog: JKIVDialogInterface) = {
    theDialog = dialog
  }

  def enableNoDialog() = setDialog(noDialog)
  
  def getInstance: JKIVDialogInterface = theDialog
}

/** an interface to put and receive messages into the java communication queues */

object JKIVDialog extends JKIVDialogInterface {

  def jkiv_send_scala(ev: Event) = TheEventQueue.offer(ev)

  def jkiv_wait_for_command[T <: WaitableCommand]()(implicit t: ClassTag[T]): T = TheCommandQueue.wait[T]()
    
  @annotation.tailrec
  def jkiv_read_command(): Command = {
    // As in the uninterrupted wait, an InterruptedException restarts the receive.
    try {
      TheCommandQueue.recv
    }
    catch {
      case ie: InterruptedException => jkiv_read_command()
    }
  }

  def ppnode(node : NodeData) : String =
    // Record fields: type directly followed by node number, then an empty field (hence a double
    // space), coordinates, size, colour and the comment in double quotes.
    Prettyprint.lformat("~A~A ~A ~A ~A ~A ~A ~A \"~A\"~%",node.typ,node.nodeno,
                        "",node.x,node.y,node.w,node.h,node.color,node.comment)

  def ppnodes(ar : java.util.List[NodeData]) : String = {
    // Concatenates the records in list order; an empty list gives the empty string.
    val len = ar.size
    var res = ""
    for ( i <- 0 until len ) res += ppnode (ar.get(i))
    res
  }

  def ppline(line : LineData) : String =
    // Same layout as a node record. The tag is L for an arrow and l otherwise, directly followed
    // by the source number, so an arrow from node 3 starts with L3. The quoted comment is always
    // empty.
    Prettyprint.lformat("~A~A ~A ~A ~A ~A ~A ~A \"~A\"~%",
          if (line.arrowp) "L" else "l",line.src_no,line.trg_no,line.src_x,
          line.src_y,line.trg_x,line.trg_y,line.color,"")

  def pplines(ar : java.util.List[LineData]) : String = {
    val len = ar.size
    var res = ""
    for (i <- 0 until len) res += ppline (ar.get(i))
    res
  }

}

/** Can be used instead of the JKIVDialog. */
object noDialog extends JKIVDialogInterface {

  def dialogLogSendError(s: String) = System.err.println("Attempted to send: \"" + s + "\" to the dialog while in noninteractive mode.")

  /**
   * System state and write status events are dropped silently; every other event is logged to
   * stderr and raises Ioerror.
   */
  override def jkiv_send_scala(ev: Event) = ev match {
    case _ : SystemStateEvent => 
    case _ : WriteStatusEvent =>
    case e => {
      dialogLogSendError(e.toString())
      throw new Ioerror("Attempted to send event " + e.toString() :: Nil)
     }
    }
  
  /**
   * Without a dialog, waiting or reading can never succeed, so both log and throw Ioerror.
   */
  override def jkiv_wait_for_command[T >: Null <: WaitableCommand]()(implicit t: ClassTag[T]): T = {
    System.err.println("Attempted to wait for input while in noninteractive mode.")
    throw new Ioerror("Attempted to wait for input while in noninteractive mode." :: Nil)
  }
  
  override def jkiv_read_command(): Command = {
    System.err.println("Attempted to read from the dialog while in noninteractive mode.")    
    throw new Ioerror("Attempted to wait for input while in noninteractive mode." :: Nil)    
  }
}
