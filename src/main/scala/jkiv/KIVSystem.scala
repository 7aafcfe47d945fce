package jkiv

import java.util.concurrent.LinkedBlockingQueue
import javax.swing.{JFrame, SwingUtilities}

import jkiv.communication.GUICommunication
import jkiv.gui.MainWindow
import kiv.communication.{Command, Event, ExitEvent, TheCommandQueue, TheEventQueue}

/**
 * The front end. It is made with the thread that runs the engine (kivThread, which the Stop
 * button interrupts); making it registers the queue that receives the engine's events, so no
 * event sent after that is lost. run opens the main window and applies the events to the windows
 * (GUICommunication, on the Swing thread, in the order they came) until the engine sends
 * ExitEvent; then run returns.
 */
class KIVSystem(kivThread: Thread) extends Runnable {

  private val events = new LinkedBlockingQueue[Event]()
  TheEventQueue += events
  KIVSystem.kivThread = kivThread

  def run(): Unit = {
    SwingUtilities.invokeAndWait(new Runnable {
      def run(): Unit = KIVSystem.openMainWindow()
    })
    var running = true
    while (running) {
      val ev = try events.take() catch { case _: InterruptedException => null }
      if (ev != null) {
        SwingUtilities.invokeLater(new Runnable {
          def run(): Unit = KIVSystem.applyEvent(ev)
        })
        if (ev == ExitEvent) running = false
      }
    }
    TheEventQueue -= events
    // Waits until the events before ExitEvent are applied.
    SwingUtilities.invokeAndWait(new Runnable { def run(): Unit = () })
  }
}

object KIVSystem {

  @volatile private[jkiv] var kivThread: Thread = null

  @volatile private var theMainWindow: MainWindow = null

  /** The main window (once run has opened it). */
  def mainWindow: Option[MainWindow] = Option(theMainWindow)

  def mainFrame: Option[JFrame] = Option(theMainWindow)

  private[jkiv] def openMainWindow(): Unit = {
    if (theMainWindow == null) {
      if (GlobalProperties.logoimg == null) GlobalProperties.initStatic(GlobalProperties.getExpertMode)
      theMainWindow = new MainWindow
    }
    theMainWindow.setVisible(true)
  }

  /** Applies an event to the windows; a failure is reported and does not stop the front end. */
  private[jkiv] def applyEvent(ev: Event): Unit =
    try ev.apply(GUICommunication)
    catch {
      case t: Throwable =>
        System.err.println("Error in the front end while showing " + ev.getClass.getSimpleName + ":")
        t.printStackTrace()
    }

  /** Sends a command to the engine. */
  def sendKIV(cmd: Command): Unit = TheCommandQueue.send(cmd)

  /** Interrupts the command the engine runs (the Stop button). */
  def stopKIV(): Unit = if (kivThread != null) kivThread.interrupt()

  /** Closes the main window (after ExitEvent). */
  private[jkiv] def closeMainWindow(): Unit =
    if (theMainWindow != null) {
      theMainWindow.setVisible(false)
      theMainWindow.dispose()
    }
}
