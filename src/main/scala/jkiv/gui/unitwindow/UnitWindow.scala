package jkiv.gui.unitwindow

import java.awt.{BorderLayout, Component, Dimension}
import java.awt.event.{ActionEvent, MouseAdapter, MouseEvent}
import javax.swing.{JTabbedPane, JTree, SwingUtilities}
import javax.swing.tree.TreeSelectionModel

import jkiv.KIVSystem
import jkiv.database.{Theorem, TheoremBase}
import jkiv.gui.strategywindow.{LemmaTreeNode, StrategyPanel}
import jkiv.gui.tree.ProofTreePanPanel
import jkiv.gui.util._
import kiv.communication._
import kiv.lemmabase.Lemmainfo0
import kiv.project.{Devunit, Unitname}

/**
 * The unit window: what the front end shows while a unit (specification or module) is worked on,
 * with or without a proof. There is one unit window; it is part of the main window.
 */
class UnitWindow extends JKivPanel {

  val innerpanel = new UnitInnerPanel

  private val titleLabel = new LabelGUI("")
  titleLabel.setFont("Title")

  /** The unit shown, and its theorem base. */
  var unitname: Option[Unitname] = None
  var devunit: Option[Devunit] = None
  var theoremBase: TheoremBase = new TheoremBase(Unitname.nounitname, Nil)
  var hasProof: Boolean = false

  /** The proof trees shown as tabs, by tree id. */
  val trees = scala.collection.mutable.LinkedHashMap[Int, ProofTreePanPanel]()

  setLayout(new BorderLayout)
  add(titleLabel, BorderLayout.NORTH)
  add(innerpanel, BorderLayout.CENTER)

  /** The unit whose theorems the lemma tree shows (its states are kept under this unit). */
  private var lemmaTreeUnit: Option[Unitname] = None

  LemmaTreeNode.register(innerpanel.lemmaTree, () => lemmaTreeUnit.map(_.pp_unitname).orNull)

  /** Where the theorem popup was asked for (the engine answers with showTheoremPopup). */
  var pendingTheoremPopup: Option[(String, Component, Int, Int)] = None

  private def theoremAt(e: MouseEvent): Option[Theorem] = {
    val path = innerpanel.lemmaTree.getPathForLocation(e.getX, e.getY)
    if (path == null) None
    else {
      innerpanel.lemmaTree.setSelectionPath(path)
      path.getLastPathComponent match {
        case n: LemmaTreeNode => n.theorem
        case _ => None
      }
    }
  }

  innerpanel.lemmaTree.addMouseListener(new MouseAdapter {
    private def popup(e: MouseEvent): Boolean =
      if (e.isPopupTrigger) {
        theoremAt(e).foreach { t =>
          pendingTheoremPopup = Some((t.name, innerpanel.lemmaTree, e.getX, e.getY))
          KIVSystem.sendKIV(ShowTheoremPopupCommand(t.name))
        }
        true
      } else false
    override def mousePressed(e: MouseEvent): Unit =
      if (!popup(e) && e.getClickCount == 2 && SwingUtilities.isLeftMouseButton(e))
        theoremAt(e).foreach { t =>
          if (t.isAxiom) KIVSystem.sendKIV(ViewTheoremCommand(Some(t.name)))
          else if (t.info.proofexistsp) KIVSystem.sendKIV(ContinueProofCommand(t.name))
          else KIVSystem.sendKIV(BeginProofCommand(t.name))
        }
    override def mouseReleased(e: MouseEvent): Unit = popup(e)
  })

  /** Shows the unit (after SwitchUnitEvent). */
  def switchUnit(unit: Devunit, hasProof: Boolean, directory: java.io.File, specText: String,
                 sigentry: List[SigData], used: List[Unitname], users: List[Unitname]): Unit = {
    unitname = Some(unit.unitname)
    devunit = Some(unit)
    this.hasProof = hasProof
    titleLabel.setText(unit.unitname.pp_unitname)
    innerpanel.specText.setDocument(if (specText == null) "" else specText)
    innerpanel.specText.setCaretPosition(0)
    innerpanel.summaryLabel.setDocument(
      "Directory: " + directory + "\nUses: " + used.map(_.name).mkString(", ") + "\nUsed by: " + users.map(_.name).mkString(", "))
    innerpanel.signaturePanel.setSignature(sigentry)
    ProofTreeManager.showHideProofTrees(unit.unitname)
    revalidate()
    repaint()
  }

  /** Shows the theorem base of the unit. */
  def setTheorems(u: Unitname, lemmas: List[Lemmainfo0]): Unit = {
    if (unitname.isEmpty || unitname.contains(u)) {
      LemmaTreeNode.saveState(innerpanel.lemmaTree)
      lemmaTreeUnit = Some(u)
      theoremBase = new TheoremBase(u, lemmas)
      innerpanel.lemmaTree.setModel(LemmaTreeNode.buildModel(theoremBase.getTheorems))
      LemmaTreeNode.restoreState(innerpanel.lemmaTree)
    }
  }

  /** Shows the proof part (strategy) or the unit part of the window. */
  def setProofMode(proof: Boolean): Unit = {
    innerpanel.strategyPanel.setVisible(true)
    if (proof) innerpanel.tabbedPane.setSelectedComponent(innerpanel.strategyPanel)
    else if (innerpanel.tabbedPane.getSelectedComponent == innerpanel.strategyPanel)
      innerpanel.tabbedPane.setSelectedIndex(1)
  }

  /** Adds (or shows again) the tab of a proof tree. */
  def showTree(p: ProofTreePanPanel, select: Boolean): Unit = {
    val tp = innerpanel.tabbedPane
    if (tp.indexOfComponent(p) < 0) tp.addTab(p.title, null, p, p.title)
    else tp.setTitleAt(tp.indexOfComponent(p), p.title)
    if (select) tp.setSelectedComponent(p)
  }

  /** Removes the tab of a proof tree (the tree is kept if hide). */
  def removeTree(p: ProofTreePanPanel): Unit = innerpanel.tabbedPane.remove(p)

  /** Selects the tab of the tree of the current proof (if there is one). */
  def showCurrentTree(): Unit =
    trees.values.find(t => t.current && !t.hidden).foreach(t => showTree(t, select = true))
}

object UnitWindow {
  private var theWindow: UnitWindow = null

  /** The unit window (made on first use, on the Swing thread). */
  def currentUnitWindow(): UnitWindow = {
    if (theWindow == null) theWindow = new UnitWindow
    theWindow
  }

  /** Whether the unit window was made and is shown. */
  def isShowing: Boolean = theWindow != null && theWindow.isShowing
}
