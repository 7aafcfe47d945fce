package jkiv.gui.strategywindow

import java.awt.{BorderLayout, Dimension}
import java.awt.event.{ActionEvent, KeyAdapter, KeyEvent, MouseAdapter, MouseEvent}
import javax.swing.{DefaultListModel, JPopupMenu, ListSelectionModel}
import javax.swing.event.{PopupMenuEvent, PopupMenuListener}

import jkiv.KIVSystem
import jkiv.communication.GUICommunication
import jkiv.database.Sequent
import jkiv.gui.util._
import kiv.communication._

/**
 * The proof window part of the unit window: the current goal, the rules applicable to it (a
 * double click or Return applies the selected rule) and the buttons of the proof (backtrack,
 * previous/next goal, heuristics, show tree, save, close proof). The search line filters the
 * rules.
 */
class StrategyPanel extends JKivPanel {

  val goalArea = new SequentArea
  goalArea.globalHighlightCallback = e => goalArea.applyGlobalHighlight(goalArea.lastGlobalHighlightExpr, e)
  private val goalScroll = new JKivScrollPane(goalArea)

  private val linkLabel = new JKivLabel(" ")
  GUICommunication.sequentLink += ((link: String) => linkLabel.setText(if (link.isEmpty) " " else "Position: " + link))

  private var allRules: List[String] = Nil
  private val ruleModel = new DefaultListModel[String]
  private val ruleList = new JKivList[String](ruleModel)
  ruleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
  ruleList.setFont("Rule")
  ruleList.setBackground("StrategyFrame.Rules.BG")
  ruleList.setForeground("StrategyFrame.Rules.FG")

  val searchPanel = new SearchPanel(_ => filterRules())

  private def filterRules(): Unit = {
    val text = searchPanel.getSearchText.toLowerCase
    ruleModel.clear()
    allRules.filter(r => text.isEmpty || r.toLowerCase.contains(text)).foreach(ruleModel.addElement)
  }

  private def applySelectedRule(): Unit = {
    val r = ruleList.getSelectedValue
    if (r != null) KIVSystem.sendKIV(ApplyRuleCommand(r))
  }

  ruleList.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit = if (e.getClickCount == 2) applySelectedRule()
  })
  ruleList.addKeyListener(new KeyAdapter {
    override def keyPressed(e: KeyEvent): Unit = if (e.getKeyCode == KeyEvent.VK_ENTER) applySelectedRule()
  })

  private def button(label: String, cmd: => Command): JKivButton = {
    val b = new JKivButton(label)
    b.addActionListener((_: ActionEvent) => KIVSystem.sendKIV(cmd))
    b
  }

  val backtrackButton = button("Backtrack", BacktrackCommand())
  val previousButton = button("Previous Goal", PreviousGoalCommand())
  val nextButton = button("Next Goal", NextGoalCommand())
  val treeButton = button("Show Tree", ShowCurrentTreeCommand(false))
  val saveButton = button("Save", SaveUnitCommand())
  val closeButton = button("Close Proof", CloseProofCommand())
  private var heuristicsActive = false
  val heuristicsButton = button("Heuristics On", EnableHeuristicsCommand(!heuristicsActive))
  private val heuristicsLabel = new JKivLabel(" ")

  /** Shows whether the heuristics are on, and which. */
  def setHeuristics(active: Boolean, description: String): Unit = {
    heuristicsActive = active
    heuristicsButton.setText(if (active) "Heuristics Off" else "Heuristics On")
    heuristicsLabel.setText(if (description == null || description.isEmpty) " " else description)
    heuristicsLabel.setToolTipText(description)
  }

  def enableButtons(save: Boolean, close: Boolean, backtrack: Boolean, previousNext: Boolean): Unit = {
    saveButton.setEnabled(save)
    closeButton.setEnabled(close)
    backtrackButton.setEnabled(backtrack)
    previousButton.setEnabled(previousNext)
    nextButton.setEnabled(previousNext)
  }

  /** The rules applicable to the current goal. */
  def setRules(rules: List[String]): Unit = {
    allRules = rules
    filterRules()
  }

  /** Shows the goal (or a text instead of a goal). */
  def setGoal(goal: Either[Goal, String]): Unit = goal match {
    case Left(g) =>
      // the printer recurses along the terms, and a deep one (e.g. after a long forward run) is
      // more than the Swing thread's stack holds: the goal is printed on a thread with a large stack
      var text = ""
      val printer = new Thread(null, () => text = kiv.printer.Prettyprint.xpp(g.sequent), "goal printer", 64L << 20)
      printer.start()
      printer.join()
      goalArea.setSequent(new Sequent(text, g.sequent, Nil, null))
    case Right(str) =>
      goalArea.setSequent(new Sequent(str, null, Nil, null))
  }

  /** Shows a popup menu with the names in the goal area; the choice (or cancel) is sent. */
  def goalPopup(names: List[String]): Unit = {
    val menu = new ExtJPopupMenu("Goals")
    names.zipWithIndex.foreach { case (n, i) =>
      val mi = new JKivMenuItem(n)
      mi.addActionListener((_: ActionEvent) => {
        menu.setAnswered()
        KIVSystem.sendKIV(new GoalPopupResult(i))
      })
      menu.add(mi)
    }
    menu.addPopupMenuListener(new PopupMenuListener {
      def popupMenuWillBecomeVisible(e: PopupMenuEvent): Unit = ()
      def popupMenuWillBecomeInvisible(e: PopupMenuEvent): Unit = ()
      def popupMenuCanceled(e: PopupMenuEvent): Unit =
        if (!menu.answered) { menu.setAnswered(); KIVSystem.sendKIV(new GoalPopupResult()) }
    })
    val p = goalArea.getMousePosition()
    if (goalArea.isShowing) menu.show(goalArea, if (p != null) p.x else 20, if (p != null) p.y else 20)
    else KIVSystem.sendKIV(new GoalPopupResult())
  }

  /** Switches the unit window to the tree of the current proof. */
  def showCurrentTree: Unit = jkiv.gui.unitwindow.UnitWindow.currentUnitWindow().showCurrentTree()

  // layout
  setLayout(new BorderLayout)
  private val goalPanel = new JKivPanel
  goalPanel.setLayout(new BorderLayout)
  goalPanel.add(goalScroll, BorderLayout.CENTER)
  goalPanel.add(linkLabel, BorderLayout.SOUTH)

  private val rulePanel = new JKivPanel
  rulePanel.setLayout(new BorderLayout)
  rulePanel.add(searchPanel, BorderLayout.NORTH)
  private val ruleScroll = new JKivScrollPane(ruleList)
  ruleScroll.setPreferredSize(new Dimension(260, 300))
  rulePanel.add(ruleScroll, BorderLayout.CENTER)

  private val split = new JKivSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT, true, goalPanel, rulePanel)
  split.setResizeWeight(0.75)
  add(split, BorderLayout.CENTER)

  private val buttons = new JKivPanel
  List(backtrackButton, previousButton, nextButton, treeButton, heuristicsButton, saveButton, closeButton).foreach(b => buttons.add(b))
  buttons.add(heuristicsLabel)
  add(buttons, BorderLayout.SOUTH)
}
