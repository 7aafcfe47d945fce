/*
 * Turns the engine's events into changes of the Swing windows: KIVSystem.applyEvent hands each
 * event this object on the Swing thread, and the called method updates Observables that windows
 * subscribe to, the main window (found through KIVSystem) or the current unit window. Dialogs the
 * engine waits on send their answer through KIVSystem.sendKIV once the user has closed them, as
 * writeError, readConfirm and writeHeuristic do. Proof trees live in the unit window's trees map,
 * keyed by tree id. Sequent windows and dependency dialogs are kept here, so close can dispose all
 * of them at once.
 */
package jkiv.communication

import java.awt.event.ActionEvent
import java.io.File
import java.nio.file.Path
import javax.swing.JOptionPane

import jkiv.KIVSystem
import jkiv.database.Sequent
import jkiv.gui._
import jkiv.gui.project.GraphPanel
import jkiv.gui.tree.ProofTreePanPanel
import jkiv.gui.unitwindow.UnitWindow
import jkiv.gui.util.{ExtJPopupMenu, JKivCheckBoxMenuItem, JKivMenuItem, JKivScrollPane, ProofTreeManager}
import kiv.communication._
import kiv.kivstate.{Booloption, Devinfo}
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.project.{Devgraph, Devunit, Unitname}
import kiv.proof.History

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * The front end's side of the communication with the engine: the engine's events are applied
 * to this object (on the Swing thread) and change the windows; the state the windows observe
 * (open units, status, ...) is kept in Observables. Dialogs whose answer the engine waits for
 * are modal and send the answer command when they are closed.
 */
object GUICommunication extends GUIinterface {

  /** The units that are open (for the File menus). */
  val openUnits = new Observable[List[Unitname]](Nil)
  /** The state of the engine. */
  val systemState = new Observable[SystemState](Idle)
  /** The last status message. */
  val status = new Observable[String]("")
  /** The engine's state (Devinfo) after the last command. */
  val devinfo = new Observable[Option[Devinfo]](None)
  /** The position (link) in the sequent of the part under the mouse. */
  val sequentLink = new Observable[String]("")
  /** Heuristics: on/off with a description; suitable heuristic sets; the unit's own set. */
  val heuristics = new Observable[(Boolean, String)]((false, ""))
  /**
   * Pairs of a heuristic set name and its heuristic names; writeHeuristic copies them, in this
   * order, into the presets of its dialog.
   */
  val suitableHeuristics = new Observable[List[(String, List[String])]](Nil)
  val ownHeuristics = new Observable[List[String]](Nil)

  /**
   * Empty until KIVSystem.run has opened the main window, so every use goes through foreach and
   * does nothing before that.
   */
  private def mainWindow: Option[MainWindow] = KIVSystem.mainWindow
  /**
   * Not optional: the methods below call into it directly, without the isShowing check that
   * WindowInterpreter.on makes.
   */
  private def unitWindow: UnitWindow = UnitWindow.currentUnitWindow()

  /**
   * One sequent window per proof tree id. sequentWindow creates it on first use; treeClose or
   * close disposes it.
   */
  private val sequentWindows = mutable.Map[Int, SequentWindow]()
  /**
   * Open dependency dialogs. Each one removes itself in its close override; close() closes
   * whatever is still here.
   */
  private val graphWindows = mutable.ListBuffer[KivDialog]()

  /* ------------------------------------------------------------------ state */

  def updateDevinfo(state: Devinfo): Unit = devinfo.setValue(Some(state))

  /**
   * Observers get the new state even before a main window exists; an open main window is also told
   * directly.
   */
  def setSystemState(state: SystemState): Unit = {
    systemState.setValue(state)
    mainWindow.foreach(_.setSystemState(state))
  }

  def writeStatus(s: String): Unit = {
    status.setValue(s)
    mainWindow.foreach(_.setStatus(s))
  }

  def setOpenUnits(units: List[Unitname]): Unit = openUnits.setValue(units)

  /**
   * Stored for observers and also pushed into the strategy panel of the current unit window.
   */
  def changeHeuristics(active: Boolean, heuristicDescription: String): Unit = {
    heuristics.setValue((active, heuristicDescription))
    unitWindow.innerpanel.strategyPanel.setHeuristics(active, heuristicDescription)
  }

  /**
   * Both lists are set in one call, so observers of suitableHeuristics fire before observers of
   * ownHeuristics.
   */
  def updateSuitableHeuristics(heus: List[(String, List[String])], heus_own_choice: List[String]): Unit = {
    suitableHeuristics.setValue(heus)
    ownHeuristics.setValue(heus_own_choice)
  }

  def updateUnitOwnHeuristicSet(heunames: List[String]): Unit = ownHeuristics.setValue(heunames)

  def enableTheorembaseSavebutton(enable: Boolean): Unit = unitWindow.innerpanel.saveBaseButton.setEnabled(enable)

  def enableStrategyButtons(save: Boolean, close: Boolean, backtrack: Boolean, previousNext: Boolean): Unit =
    unitWindow.innerpanel.strategyPanel.enableButtons(save, close, backtrack, previousNext)

  def writeCommand(commands: List[String]): Unit = unitWindow.innerpanel.strategyPanel.setRules(commands)

  def writeGoal(goal: Either[Goal, String]): Unit = unitWindow.innerpanel.strategyPanel.setGoal(goal)

  def goalPopupMenu(seqlist: List[String]): Unit = unitWindow.innerpanel.strategyPanel.goalPopup(seqlist)

  /* ------------------------------------------------------------------ units */

  def switchUnit(unit: Devunit, hasProof: Boolean, directory: File, specText: String, sigentry: List[SigData],
                 used: List[Unitname], users: List[Unitname]): Unit = {
    unitWindow.switchUnit(unit, hasProof, directory, specText, sigentry, used, users)
    mainWindow.foreach(_.refreshMenus())
  }

  def updateLemmas(unitname: Unitname, directory: File, devgraph: Devgraph, base: Lemmabase, specbases: List[Speclemmabase]): Unit =
    unitWindow.setTheorems(unitname, base.thelemmas)

  def updateTheorembase(unitname: Unitname, lemmas: List[Lemmainfo0]): Unit = unitWindow.setTheorems(unitname, lemmas)

  /**
   * The theorem popup (the answer to ShowTheoremPopupCommand): the proof commands for the
   * theorem and switches for its use as simplifier, forward and elimination rule.
   */
  def showTheoremPopup(sequentsPath: Path, provedstate: Boolean, simp: Boolean, rewritesimp: Boolean, weaksimp: Boolean,
                       forward: Boolean, cut: Boolean, elim: Boolean, tl: Boolean): Unit =
    // The pending request holds the theorem name, the component and the mouse position. It is
    // cleared first, so a second answer to the same request finds None and shows nothing.
    unitWindow.pendingTheoremPopup.foreach { case (name, comp, x, y) =>
      unitWindow.pendingTheoremPopup = None
      val menu = new ExtJPopupMenu(name)
      // Adds an entry that sends cmd when chosen. Entries that are not allowed are still added,
      // only disabled.
      def item(label: String, cmd: Command, enabled: Boolean = true): Unit = {
        val mi = new JKivMenuItem(label)
        mi.setEnabled(enabled)
        mi.addActionListener((_: ActionEvent) => KIVSystem.sendKIV(cmd))
        menu.add(mi)
      }
      // checked: the theorem is such a rule; it can become one when the engine found it good as one
      def toggle(label: String, on: Boolean, good: Boolean, add: Command, del: Command): Unit = {
        // For example, outside proved state with on false and forward false, "Forward Rule" is
        // disabled. With on true it stays enabled, and choosing it sends the delete command.
        val mi = new JKivCheckBoxMenuItem(label, on)
        mi.setEnabled(!provedstate && (on || good))
        mi.addActionListener((_: ActionEvent) => KIVSystem.sendKIV(if (on) del else add))
        menu.add(mi)
      }
      // Is None when the theorem base lacks the name. Then proofExists and isAxiom are false, so
      // every proof entry except Begin Proof is disabled.
      val thm = unitWindow.theoremBase.getTheorem(name)
      val proofExists = thm.exists(_.info.proofexistsp)
      item("View Theorem", ViewTheoremCommand(Some(name)))
      item("View Proof", ViewProofCommand(Some(name)), proofExists)
      item("Begin Proof", BeginProofCommand(name), !provedstate && !thm.exists(_.isAxiom))
      item("Continue Proof", ContinueProofCommand(name), !provedstate && proofExists)
      item("Load Proof", LoadProofCommand(Some(name)), proofExists)
      item("Reprove", ReproveCommand(Some(name)), !provedstate && proofExists)
      item("Proof Info", viewProofinfoCommand(Some(name)), proofExists)
      item("Dependency Graph", ViewDependencyGraphCommand(Some(name)))
      menu.addSeparator()
      val info = thm.map(_.info)
      // Any of the three simplifier flags makes both the global and the local simplifier toggles
      // switchable on.
      toggle("Simplifier Rule", info.exists(_.is_simprule), simp || rewritesimp || weaksimp,
        AddSimplifierRulesCommand(Some(List(name))), DeleteSimplifierRulesCommand(Some(List(name))))
      toggle("Local Simplifier Rule", info.exists(_.is_localsimprule), simp || rewritesimp || weaksimp,
        AddLocalSimplifierRulesCommand(Some(List(name))), DeleteLocalSimplifierRulesCommand(Some(List(name))))
      toggle("Forward Rule", info.exists(_.is_forwardrule), forward, AddForwardRulesCommand(Some(List(name))), DeleteForwardRulesCommand(Some(List(name))))
      // Membership as elimination rule is read from simpfeatures containing "elim", not from a
      // flag of its own.
      toggle("Elimination Rule", info.exists(_.simpfeatures.contains("elim")), elim, AddEliminationRulesCommand(List(name), false), DeleteEliminationRulesCommand(List(name), false))
      menu.addSeparator()
      item("Copy Theorem", CopyTheoremCommand(Some(name)), !provedstate)
      item("Delete Proof", DeleteProofCommand(name), !provedstate && proofExists)
      item("Delete Theorem", DeleteTheoremCommand(name), !provedstate)
      // If the component has left the screen by the time the answer arrives, the menu is built but
      // not shown.
      if (comp.isShowing) menu.show(comp, x, y)
    }

  /* ------------------------------------------------------------------ dialogs */

  def writeDisplay(title: String, message: String): Unit = new DisplayWindow(title, message)

  /**
   * showMessageDialog blocks until the user closes it, so ErrorOkCommand reaches the engine only
   * after the error was acknowledged. With no main frame, orNull passes a null parent.
   */
  def writeError(errorMessage: String): Unit = {
    JOptionPane.showMessageDialog(KIVSystem.mainFrame.orNull, messageComponent(errorMessage), "Error", JOptionPane.ERROR_MESSAGE)
    KIVSystem.sendKIV(ErrorOkCommand())
  }

  /** Long messages are shown in a scroll pane. */
  private def messageComponent(msg: String): AnyRef = {
    // Text of at most 20 lines, none longer than 120 characters, is passed as a plain String.
    // Longer text, such as 30 lines, goes into a non-editable label inside an 800x400 scroll pane.
    val lines = jkiv.util.StringUtilities.getLineCount(msg)
    if (lines <= 20 && jkiv.util.StringUtilities.getMaxLineLength(msg) <= 120) msg
    else {
      val area = new jkiv.gui.util.MultiLineLabel(msg)
      area.setEditable(false)
      val sp = new JKivScrollPane(area)
      sp.setPreferredSize(new java.awt.Dimension(800, 400))
      sp
    }
  }

  /** A yes/no question (with flag also cancel); the answer is sent. */
  def readConfirm(text: String, flag: Boolean): Unit = {
    // The returned index selects the answer. Index 2 exists only with flag.
    val options: Array[AnyRef] = if (flag) Array("Yes", "No", "Cancel") else Array("Yes", "No")
    val res = JOptionPane.showOptionDialog(KIVSystem.mainFrame.orNull, messageComponent(text), "Confirm",
      if (flag) JOptionPane.YES_NO_CANCEL_OPTION else JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
      null, options, options(0))
    // showOptionDialog returns -1 when the dialog is closed without a choice. That falls to the
    // last case: Cancel when flag is set, otherwise No.
    KIVSystem.sendKIV(res match {
      case 0 => ConfirmYesCommand()
      case 1 => ConfirmNoCommand()
      case _ => if (flag) ConfirmCancelCommand() else ConfirmNoCommand()
    })
  }

  /**
   * Only constructs the dialog; what it shows and what it answers is up to ChoiceDialog.
   */
  def choiceDialog[T: ClassTag](items: List[(String, T)], label: Option[T] => String, title: String, validator: InputValidator[T],
                                buttons: List[String], oneline: Boolean, defaultInput: Option[String]): Unit =
    new ChoiceDialog[T](items, label, title, validator, buttons, oneline, defaultInput)

  def MoreChoices(items: List[String], label: String, title: String, buttons: List[String], initiallyselected: List[Int]): Unit =
    new MoreChoicesDialog(items, label, title, buttons, initiallyselected)

  def OneChoice(items: List[String], label: String, title: String, buttons: List[String]): Unit =
    new OneChoiceDialog(items, label, title, buttons)

  def nodechoicelist(buttons: List[String], projectDevgraph: GraphListenable[Unitname]): Unit =
    new NodeChoiceDialog(buttons, projectDevgraph)

  def selectOptions(options: List[Booloption]): Unit = new OptionWindow("Select the options", options)

  def writeHeuristic(label: String, heuristics: List[String], selected: List[String]): Unit = {
    // A LinkedHashMap keeps the order in which the engine listed the suitable sets.
    val presets = scala.collection.mutable.LinkedHashMap[String, List[String]](suitableHeuristics.getValue: _*)
    val dialog = new HeuristicDialog(heuristics, selected, presets)
    // Sent as soon as getSelected returns. A None result becomes the argument-less
    // WriteHeuristicResult.
    KIVSystem.sendKIV(dialog.getSelected match {
      case Some(names) => new WriteHeuristicResult(names)
      case None => new WriteHeuristicResult()
    })
  }

  def editSequentWindow[T: ClassTag](title: String, message: String, initialValue: T, parse: String => T, stringify: T => String): Unit =
    new EditSequentDialog[T](title, message, initialValue, parse, stringify)

  /* ------------------------------------------------------------------ windows */

  def windowKIV(): Unit = mainWindow.foreach(_.showKIV())

  def windowProject(projectname: String, projectDevgraph: GraphListenable[Unitname]): Unit =
    mainWindow.foreach(_.showProject(projectname, projectDevgraph))

  def windowUnit(projectname: String, projectDevgraph: GraphListenable[Unitname]): Unit =
    mainWindow.foreach(_.showUnit(projectname))

  def windowStrategy(projectname: String, specname: String, lemmaname: String): Unit =
    mainWindow.foreach(_.showStrategy(projectname, specname, lemmaname))

  def windowSubproof(projectname: String): Unit = mainWindow.foreach(_.showSubproof(projectname))

  /** Closes the windows of the proof level (sequent and graph windows). */
  def close(): Unit = {
    // Each window is hidden and disposed before the map is cleared.
    sequentWindows.values.foreach(w => { w.setVisible(false); w.dispose() })
    sequentWindows.clear()
    // Iterates over a copy, because each dialog's close removes itself from graphWindows while the
    // loop runs.
    graphWindows.toList.foreach(_.close())
    graphWindows.clear()
  }

  def exit(): Unit = {
    // The proof-level windows are closed first, then the main window.
    close()
    KIVSystem.closeMainWindow()
  }

  /* ------------------------------------------------------------------ graphs */

  def updateGraph[T](gl: GraphListener[T], addNodes: List[Node[T]], removeNodes: List[T], renameOrUpdateNodes: Map[T, Node[T]],
                     addEdges: List[Edge[T]], removeEdges: List[Edge[T]]): Unit =
    // Forwarded unchanged; the listener applies additions, removals, renames and edge changes
    // itself.
    gl.update(addNodes, removeNodes, renameOrUpdateNodes, addEdges, removeEdges)

  def hideNodesInGraph[T](gl: GraphListener[T], removeNodes: Set[Node[T]], file: Option[File]): Unit =
    gl.hideNodes(removeNodes, file)

  /** Shows the dependencies of axioms and theorems in a window of its own. */
  def viewAxiomDependencies(nodes: List[Node[String]], edges: List[Edge[String]], graph: GraphListenable[String]): Unit = {
    // Node keys are the names themselves (identity). The panel is filled with the initial nodes
    // and edges before it is registered for further updates.
    val panel = new GraphPanel[String](identity)
    panel.update(nodes, Nil, Map(), edges, Nil)
    panel.onDoubleClick = name => KIVSystem.sendKIV(ViewTheoremCommand(Some(name)))
    val dialog = new KivDialog("Dependencies", null) {
      override def buttonPressed(name: String): Unit = close()
      override def close(): Unit = {
        graphWindows -= this
        // graph may be null; then the panel was never registered and shows only the initial data.
        if (graph != null) graph.unregister(panel)
        super.close()
      }
    }
    dialog.getContentPane.add(new JKivScrollPane(panel), java.awt.BorderLayout.CENTER)
    dialog.addButtons(List("Close"), "Close")
    // While the dialog is open, the graph sends its later updates to this panel as well.
    if (graph != null) graph.register(panel)
    dialog.setSize(900, 650)
    dialog.setCenteredLocation()
    dialog.setVisible(true)
    // Added after showing; the close override removes it again.
    graphWindows += dialog
  }

  /** Writes the development graph of the project as PNG image. */
  def exportDevgraph(file: File): Unit = mainWindow.foreach { w =>
    val p = w.projectPanel.graphPanel
    val d = p.getPreferredSize
    // Width and height are clamped to at least 1, since BufferedImage rejects a zero size, for
    // example for an empty graph.
    val img = new java.awt.image.BufferedImage(math.max(1, d.width), math.max(1, d.height), java.awt.image.BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    try {
      // Resizes the panel on screen to its preferred size before painting it into the image.
      p.setSize(d)
      p.paint(g)
    } finally g.dispose()
    // A failing write throws out of the event, and KIVSystem.applyEvent reports it.
    javax.imageio.ImageIO.write(img, "png", file)
  }

  /* ------------------------------------------------------------------ proof trees */

  private def tree(id: Int): Option[ProofTreePanPanel] = unitWindow.trees.get(id)

  def proofTree(treeData: TreeData): Unit = {
    val uw = unitWindow
    // Without a unit, the tree is tagged with Unitname.nounitname.
    val unit = uw.unitname.getOrElse(Unitname.nounitname)
    // The first data for a tree id creates the panel and registers it in trees and in
    // ProofTreeManager; later data reuses that panel.
    val p = uw.trees.get(treeData.treeid) match {
      case Some(p) => p
      case None =>
        val p = new ProofTreePanPanel(treeData.treeid, unit, treeData.name)
        uw.trees(treeData.treeid) = p
        ProofTreeManager.addProofTree(p)
        p
    }
    // Only one tree is the tree of the current proof.
    if (treeData.current) uw.trees.values.foreach(t => if (t ne p) t.current = false)
    // Other trees lose their current flag above; this panel gets its own state from the tree data.
    p.setTreeData(treeData)
    // Taken before showTree, so it tells whether the tab was open before this event.
    val open = uw.innerpanel.tabbedPane.indexOfComponent(p) >= 0
    // For example, TreeDataBegin with dontOpen false unhides the tree and selects its tab. With
    // dontOpen true, or any other data, only a tab that is already open is refreshed.
    treeData.data match {
      // A new drawing opens the tab (unless only an open window is to be updated) ...
      case TreeDataBegin(dontOpen, _) if !dontOpen =>
        p.hidden = false
        uw.showTree(p, select = true)
      // ... an update changes only a tab that is open (its title may have changed).
      case _ => if (open) uw.showTree(p, select = false)
    }
  }

  /**
   * Unknown tree ids are ignored here and in the tree methods below. The hidden flag follows
   * whether the tab is shown.
   */
  def treeOpen(treeId: Int): Unit = tree(treeId).foreach { p =>
    p.hidden = false
    unitWindow.showTree(p, select = true)
  }

  def treeHide(treeId: Int): Unit = tree(treeId).foreach { p =>
    p.hidden = true
    unitWindow.removeTree(p)
  }

  /**
   * Removes the tree from the tabs, the trees map and ProofTreeManager, and disposes its sequent
   * window, if any.
   */
  def treeClose(treeId: Int): Unit = tree(treeId).foreach { p =>
    unitWindow.removeTree(p)
    unitWindow.trees.remove(treeId)
    ProofTreeManager.removeProofTree(p)
    sequentWindows.remove(treeId).foreach(w => { w.setVisible(false); w.dispose() })
  }

  def renameTree(treeId: Int, newTitle: String): Unit = tree(treeId).foreach { p =>
    // The panel keeps the new title even when no tab shows it. indexOfComponent gives -1 in that
    // case, and only an open tab is retitled.
    p.title = newTitle
    val tp = unitWindow.innerpanel.tabbedPane
    val i = tp.indexOfComponent(p)
    if (i >= 0) tp.setTitleAt(i, newTitle)
  }

  def exportTree(treeId: Int, filename: String): Unit = tree(treeId).foreach(_.exportImage(new File(filename)))

  def focusTree(treeid: Int, curX: Int, curY: Int): Unit = tree(treeid).foreach { p =>
    // The tab is shown first, then the view is centred on the given point.
    unitWindow.showTree(p, select = true)
    p.centerOn(curX, curY)
  }

  def drawRectangle(treeId: Int, x: Int, y: Int, width: Int, height: Int): Unit =
    // A tree has at most one rectangle: a new one replaces the old, and None removes it.
    tree(treeId).foreach(_.setRectangle(Some(RectangleData(treeId, x, y, width, height))))

  def removeRectangle(treeId: Int): Unit = tree(treeId).foreach(_.setRectangle(None))

  def drawString(id: Int, x: Int, y: Int, textColor: String, str: String): Unit = tree(id).foreach(_.addString(x, y, textColor, str))

  private def sequentWindow(treeId: Int): SequentWindow =
    // Takes the tree's title when the window is created, or "Sequent" for an unknown tree. A later
    // renameTree does not retitle an existing window.
    sequentWindows.getOrElseUpdate(treeId, new SequentWindow(tree(treeId).map(_.title).getOrElse("Sequent")))

  def showTreeSequent(label: String, treeId: Int, comment: String, seq: kiv.communication.Sequent): Unit =
    // No text colour name is passed; null is given instead.
    sequentWindow(treeId).show(label, new Sequent(seq), comment, null)

  def showNewsequent(label: String, treeId: Int, textColorName: String, seq: kiv.communication.Sequent, comment: String,
                     goalID: Int, goalIDx: Int, goalIDy: Int): Unit = {
    sequentWindow(treeId).show(label, new Sequent(seq), comment, textColorName)
    // The coordinates (0,0) mean "do not centre". (0,35) still centres the tree.
    if (goalIDx != 0 || goalIDy != 0) tree(treeId).foreach(_.centerOn(goalIDx, goalIDy))
  }

  def treeNodeInfo(treeId: Int, prune: Boolean, opthistory: Option[History], switch: Boolean, ginfo: Boolean, valid: Boolean,
                   collapsed: Boolean, collapseable: Boolean, hasComment: Boolean, isEditableComment: Boolean): Unit =
    // Replaces any earlier node info of that tree with the values of this event.
    tree(treeId).foreach(_.nodeInfo = Some(TreeNodeInfoEvent(treeId, prune, opthistory, switch, ginfo, valid, collapsed,
      collapseable, hasComment, isEditableComment)))

  def showProofPopup(treeId: Int): Unit = tree(treeId).foreach(_.showPopup())
}
