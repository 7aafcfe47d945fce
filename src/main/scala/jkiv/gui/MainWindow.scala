package jkiv.gui

import java.awt.{BorderLayout, CardLayout, Cursor}
import java.awt.event.{ActionEvent, ComponentAdapter, ComponentEvent, WindowAdapter, WindowEvent}
import javax.swing.{JMenuBar, WindowConstants}

import jkiv.{GlobalProperties, KIVSystem, KIVmenus}
import jkiv.gui.project.ProjectPanel
import jkiv.gui.unitwindow.UnitWindow
import jkiv.gui.util._
import kiv.communication._

/**
 * The main window of the front end. It shows one of: the logo (no project selected), the
 * development graph of the project, or the unit window (a unit, with or without a proof), each
 * with its menu bar from KIVmenus. Below is the status line: the state of the engine (busy, idle,
 * waiting for input), the last status message and the Stop button, which interrupts the engine.
 */
class MainWindow extends JKivFrame("Prover") {

  val logoPanel = new LogoPanel
  lazy val projectPanel = new ProjectPanel
  lazy val unitWindow: UnitWindow = UnitWindow.currentUnitWindow()

  private val cards = new CardLayout
  private val center = new JKivPanel
  center.setLayout(cards)
  center.add(logoPanel, "kiv")

  private var added = Set("kiv")
  private def showCard(name: String, comp: => java.awt.Component): Unit = {
    if (!added.contains(name)) {
      center.add(comp, name)
      added += name
    }
    cards.show(center, name)
  }

  val stateLabel = new JKivLabel(" Idle ")
  stateLabel.setFont("Label")
  stateLabel.setOpaque(true)
  val statusLabel = new JKivLabel(" ")
  val stopButton = new JKivButton("Stop")
  stopButton.setToolTipText("Interrupt the running command")
  stopButton.addActionListener((_: ActionEvent) => KIVSystem.stopKIV())
  stopButton.setEnabled(false)

  private val statusBar = new JKivPanel
  statusBar.setLayout(new BorderLayout(6, 0))
  statusBar.add(stateLabel, BorderLayout.WEST)
  statusBar.add(statusLabel, BorderLayout.CENTER)
  statusBar.add(stopButton, BorderLayout.EAST)

  getContentPane.setLayout(new BorderLayout)
  getContentPane.add(center, BorderLayout.CENTER)
  getContentPane.add(statusBar, BorderLayout.SOUTH)

  setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
  addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent): Unit = KIVSystem.sendKIV(ExitKIVCommand())
  })
  addComponentListener(new ComponentAdapter {
    override def componentMoved(e: ComponentEvent): Unit = GlobalProperties.WindowGeometry = getBounds
    override def componentResized(e: ComponentEvent): Unit = GlobalProperties.WindowGeometry = getBounds
  })

  setBounds(GlobalProperties.WindowGeometry)
  setJMenuBar(KIVmenus.MainMenuBar)

  private def setMenus(bar: JMenuBar): Unit = {
    if (getJMenuBar ne bar) {
      setJMenuBar(bar)
      bar.revalidate()
      bar.repaint()
    }
  }

  def setSystemState(state: SystemState): Unit = {
    val (text, color) = state match {
      case Busy => (" Busy ", "Status.Busy")
      case Input => (" Input ", "Status.Input")
      case _ => (" Idle ", "Status.Idle")
    }
    stateLabel.setText(text)
    stateLabel.setBackground(color)
    stopButton.setEnabled(state == Busy)
    setCursor(if (state == Busy) Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) else Cursor.getDefaultCursor)
  }

  def setStatus(status: String): Unit = statusLabel.setText(if (status == null || status.isEmpty) " " else status)

  /** No project: the logo and the project selection menu. */
  def showKIV(): Unit = {
    setTitle("Prover")
    mode = "kiv"
    setMenus(KIVmenus.MainMenuBar)
    showCard("kiv", logoPanel)
  }

  def showProject(projectname: String, graph: GraphListenable[kiv.project.Unitname]): Unit = {
    setTitle("Prover - Project " + projectname)
    mode = "project"
    setMenus(KIVmenus.ProjectMenuBar)
    projectPanel.setProject(projectname, graph)
    showCard("project", projectPanel)
  }

  private def isModule: Boolean = unitWindow.unitname.exists(_.modulenamep)

  /** What is shown: "kiv", "project", "unit", "strategy" or "subproof". */
  private var mode = "kiv"
  private var projectname = ""

  /**
   * Sets the menu bar again, and in a unit the title (the engine shows the unit window before it
   * sends the unit, which may have changed between specification and module).
   */
  def refreshMenus(): Unit = mode match {
    case "unit" =>
      setTitle("Prover - " + projectname + unitWindow.unitname.map(" - " + _.pp_unitname).getOrElse(""))
      setMenus(if (isModule) KIVmenus.ModuleMenuBar else KIVmenus.SpecMenuBar)
    case "strategy" => setMenus(if (isModule) KIVmenus.ModuleStratMenuBar else KIVmenus.SpecStratMenuBar)
    case _ =>
  }

  /** The proof (unit and theorem) whose goal the Proof tab shows. */
  private var proof: Option[(String, String)] = None

  /** Empties the Proof tab when it is to show another proof, or none. */
  private def showProof(p: Option[(String, String)]): Unit = if (p != proof) {
    proof = p
    unitWindow.innerpanel.strategyPanel.setGoal(Right(""))
    unitWindow.innerpanel.strategyPanel.setRules(Nil)
  }

  def showUnit(projectname: String): Unit = {
    this.projectname = projectname
    mode = "unit"
    refreshMenus()
    showProof(None)
    unitWindow.setProofMode(false)
    showCard("unit", unitWindow)
  }

  def showStrategy(projectname: String, specname: String, lemmaname: String): Unit = {
    setTitle("Prover - " + projectname + " - " + specname + " - " + lemmaname)
    showProof(Some((specname, lemmaname)))
    mode = "strategy"
    refreshMenus()
    unitWindow.setProofMode(true)
    showCard("unit", unitWindow)
  }

  def showSubproof(projectname: String): Unit = {
    setTitle("Prover - " + projectname + " - Subproof")
    mode = "subproof"
    setMenus(KIVmenus.SubproofMenuBar)
    unitWindow.setProofMode(true)
    showCard("unit", unitWindow)
  }
}
