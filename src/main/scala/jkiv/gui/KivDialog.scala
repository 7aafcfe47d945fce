package jkiv.gui

import java.awt.{BorderLayout, Dimension, Toolkit}
import java.awt.event.{ActionEvent, ActionListener, WindowAdapter, WindowEvent}
import javax.swing.{JDialog, JFrame, WindowConstants}

import jkiv.{GlobalProperties, KIVSystem}
import jkiv.gui.util.{CenterWindow, JKivButton, JKivPanel, KivLabel}
import kiv.communication.Command

/**
 * Base of the dialogs of the front end: an optional description (labelString, may be null) on
 * top, the content of the subclass in the centre of the content pane and the buttons made by
 * addButtons below. The buttons "Okay"/"OK", "Apply" and "Cancel" call okay, apply and cancel;
 * any other button calls buttonPressed. Closing the window cancels.
 */
class KivDialog(title: String, labelString: String)
    extends JDialog(KIVSystem.mainFrame.orNull: JFrame, title) with CenterWindow {

  getContentPane.setLayout(new BorderLayout)

  if (labelString != null && labelString.nonEmpty)
    getContentPane.add(new KivLabel(labelString), BorderLayout.NORTH)

  setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
  addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent): Unit = cancel()
  })

  private var buttonPanel: JKivPanel = null

  /** The label of the button pressed last (set before okay, apply, cancel or buttonPressed run). */
  protected var lastButton: String = null

  /**
   * Adds a row of buttons with the labels names below the content. defaultButton (may be null) is
   * the label of the button that Return presses.
   */
  def addButtons(names: List[String], defaultButton: String): Unit = {
    if (buttonPanel != null) getContentPane.remove(buttonPanel)
    buttonPanel = new JKivPanel
    buttonPanel.setBackground("Input.Choice.BG")
    names.foreach { name =>
      val b = new JKivButton(name)
      b.addActionListener(new ActionListener {
        def actionPerformed(e: ActionEvent): Unit = { lastButton = name; name match {
          case "Okay" | "OK" | "Ok" => okay()
          case "Apply" => apply()
          case "Cancel" => cancel()
          case other => buttonPressed(other)
        } }
      })
      buttonPanel.add(b)
      if (name == defaultButton) getRootPane.setDefaultButton(b)
    }
    getContentPane.add(buttonPanel, BorderLayout.SOUTH)
  }

  /**
   * The buttons of a choice dialog: the given ones with Cancel last; the first one is the one
   * Return presses.
   */
  protected def addChoiceButtons(buttons: List[String]): Unit =
    addButtons(buttons.filterNot(_ == "Cancel") :+ "Cancel", buttons.headOption.orNull)

  private var answered = false

  /** Sends the answer cmd to the engine (only the first answer of the dialog) and closes the dialog. */
  protected def answer(cmd: Command): Unit = {
    if (!answered) { answered = true; KIVSystem.sendKIV(cmd) }
    close()
  }

  /** Makes the dialog at most 80% of the screen. */
  def limitWindowSize(): Unit = {
    val screen = Toolkit.getDefaultToolkit.getScreenSize
    val size = getSize
    val w = math.min(size.width, screen.width * 4 / 5)
    val h = math.min(size.height, screen.height * 4 / 5)
    if (w != size.width || h != size.height) setSize(new Dimension(w, h))
  }

  /** Centres the dialog on the main window. */
  def setCenteredLocation(): Unit = {
    val size = getSize
    val g = GlobalProperties.WindowGeometry
    setLocation(math.max(0, g.x + (g.width - size.width) / 2), math.max(0, g.y + (g.height - size.height) / 2))
  }

  /** Closes the dialog for good. */
  def close(): Unit = {
    setVisible(false)
    dispose()
  }

  def okay(): Unit = close()

  def apply(): Unit = ()

  def cancel(): Unit = close()

  /** Called for buttons other than Okay, Apply and Cancel. */
  def buttonPressed(name: String): Unit = ()
}
