/*
 * Declares, without implementing them, the operations a graphical front end must offer to the
 * prover. These cover drawing proof trees addressed by integer tree ids, showing sequents and
 * goals, refreshing unit, lemma and heuristic views, opening dialogs and windows, and editing
 * graphs whose nodes are keyed by a type parameter. Every method returns Unit, so a call only
 * pushes data or a request outward, and no dialog answer can come back through a return value. The
 * generic dialogs take a ClassTag for their value type.
 */
package kiv.communication

import java.io.File
import kiv.kivstate.{Devinfo, Booloption}
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.project.{Devgraph, Devunit, Unitname}
import kiv.proof.History

import scala.reflect.ClassTag

trait GUIinterface {
  def updateDevinfo(state: Devinfo): Unit
  def setSystemState(state: SystemState): Unit
  def treeClose(treeId: Int): Unit
  def treeHide(treeId: Int): Unit
  def treeOpen(treeId: Int): Unit
  def drawRectangle(treeId: Int, x: Int, y: Int, width: Int, height: Int): Unit
  def removeRectangle(treeId: Int): Unit
  def drawString(id: Int, x: Int, y: Int, textColor: String, str: String): Unit
  def showTreeSequent(label: String, treeId: Int, comment: String, seq: Sequent): Unit
  def showNewsequent(label: String, treeId: Int, textColorName: String, seq: Sequent, comment: String,
                      goalID: Int, goalIDx: Int, goalIDy: Int): Unit
  /**
   * opthistory may be None, so an implementation has to handle a tree node that has no history
   * attached.
   */
  def treeNodeInfo(treeId: Int, prune: Boolean, opthistory: Option[History], switch: Boolean, ginfo: Boolean,
                   valid: Boolean, collapsed: Boolean, collapseable: Boolean, hasComment: Boolean, isEditableComment: Boolean): Unit
  def showProofPopup(treeId: Int): Unit
  def setOpenUnits(units: List[Unitname]): Unit
  def switchUnit(unit: Devunit, hasProof: Boolean, directory: File, specText: String, sigentry: List[SigData], used: List[Unitname], users: List[Unitname]): Unit
  def updateLemmas(unitname: Unitname, directory: File, devgraph: Devgraph, base: Lemmabase, specbases: List[Speclemmabase]): Unit
  def updateTheorembase(unitname: Unitname, lemmas: List[Lemmainfo0]): Unit
  def changeHeuristics(active: Boolean, heuristicDescription: String): Unit
  def updateSuitableHeuristics(heus: List[(String, List[String])], heus_own_choice: List[String]): Unit
  def updateUnitOwnHeuristicSet(heunames: List[String]): Unit
  def writeStatus(status: String): Unit
  def enableTheorembaseSavebutton(enable: Boolean): Unit

  def writeDisplay(title: String, message: String): Unit
  /**
   * Each item pairs the text shown with the value it stands for. label receives an Option, so it
   * must also produce text when no value is given. The ClassTag keeps T available at run time.
   */
  def choiceDialog[T: ClassTag](items: List[(String, T)], label: Option[T] => String, title: String, validator: InputValidator[T], buttons: List[String], oneline: Boolean, defaultInput: Option[String]): Unit
  def MoreChoices(items: List[String], label: String, title: String, buttons: List[String], initiallyselected: List[Int]): Unit
  def OneChoice(items: List[String], label: String, title: String, buttons: List[String]): Unit
  def nodechoicelist(buttons: List[String], projectDevgraph: GraphListenable[Unitname]): Unit
  def readConfirm(text: String, flag: Boolean): Unit
  def writeError(errorMessage: String): Unit
  def selectOptions(options: List[Booloption]): Unit
  def writeHeuristic(label: String, heuristics: List[String], selected: List[String]): Unit
  /**
   * stringify renders initialValue as text for editing and parse turns the edited text back into
   * T, so a value survives an unedited round trip only if parse undoes stringify.
   */
  def editSequentWindow[T: ClassTag](title: String, message: String, initialValue: T, parse: String => T, stringify: T => String): Unit
  def renameTree(treeId: Int, newTitle: String): Unit
  def exportTree(treeId: Int, filename: String): Unit
  def exportDevgraph(file: File): Unit
  def proofTree(treeData: TreeData): Unit
  def focusTree(treeid: Int, curX: Int, curY: Int): Unit
  def enableStrategyButtons(save: Boolean, close: Boolean, backtrack: Boolean, previousNext: Boolean): Unit
  def writeCommand(commands: List[String]): Unit
  /**
   * Left carries a structured Goal, and Right carries a plain string.
   */
  def writeGoal(goal: Either[Goal,String]): Unit
  def goalPopupMenu(seqlist: List[String]): Unit
  def showTheoremPopup(sequentsPath: java.nio.file.Path, provedstate: Boolean, simp: Boolean, rewritesimp: Boolean, weaksimp: Boolean,
                       forward: Boolean, cut: Boolean, elim: Boolean, tl: Boolean): Unit

  def windowKIV(): Unit
  def windowUnit(projectname: String, projectDevgraph: GraphListenable[Unitname]): Unit
  def windowStrategy(projectname: String, specname: String, lemmaname: String): Unit
  def windowProject(projectname: String, projectDevgraph: GraphListenable[Unitname]): Unit
  def windowSubproof(projectname: String): Unit
  def close(): Unit
  def exit(): Unit

  /**
   * Added nodes arrive as full Node values, while removed nodes are named by their key alone. The
   * map sends an existing key to its replacement node, which covers renames.
   */
  def updateGraph[T](gl: GraphListener[T], addNodes: List[Node[T]], removeNodes: List[T],
      renameOrUpdateNodes: Map[T, Node[T]], addEdges: List[Edge[T]], removeEdges: List[Edge[T]]): Unit
  def hideNodesInGraph[T](gl: GraphListener[T], removeNodes: Set[Node[T]], file: Option[File]): Unit
  def viewAxiomDependencies(nodes: List[Node[String]], edges: List[Edge[String]], graph: GraphListenable[String]): Unit
}
