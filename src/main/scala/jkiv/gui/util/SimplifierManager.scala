/*
 * Keeps a list of labelled rule panels with visible and empty flags and lays the visible ones out
 * in nested split panes inside the given panel. The list lives in the companion object, so every
 * SimplifierManager shares it. Changing a flag through setVisible or setEmpty rebuilds the layout
 * at once and by default repaints the current unit window.
 */
package jkiv.gui.util

import java.awt.{BorderLayout, Component}
import java.util.Vector

import javax.swing.SwingConstants
import jkiv.gui.unitwindow.UnitWindow
import javax.swing.JPanel

class SimplifierManager(private val theoremBasePanel : JPanel) {
  /**
   * Linear search by label returning the first match, or null when no entry has it.
   */
  private def getRuleGUI(label : String) : RuleGUI = {
    for (i <- 0 until SimplifierManager.ruleList.size) {
      val tg = SimplifierManager.ruleList.elementAt(i)
      if (tg.label == label)
        return tg
    }
    null
  }

  def add(elem : AnyRef, label : String) : Unit = {
    SimplifierManager.ruleList.add(new RuleGUI(elem, label))
  }

  def isVisible(label : String) : Boolean = {
    val ruleGUI = getRuleGUI(label)
    ruleGUI.isVisible
  }

  def setVisible(label : String, isVisible : Boolean, repaintUnitWindow : Boolean) : Unit = {
    val rulegui = getRuleGUI(label)
    rulegui.isVisible = isVisible
    updateGUI(repaintUnitWindow)
  }

  def setVisible(label : String, isVisible : Boolean) : Unit =
    setVisible(label, isVisible, true)

  /**
   * Marking a list empty also hides it, and clearing the flag shows it again.
   */
  def setEmpty(label : String, isEmpty : Boolean) : Unit = {
    val rulegui = getRuleGUI(label)
    rulegui.isEmpty = isEmpty
    rulegui.isVisible = !isEmpty
    updateGUI(true)
  }

  def showRules() : Unit = {
    updateGUI(true)
  }
 
  private def updateGUI() : Unit = {
    theoremBasePanel.removeAll()
    val theoremPanel : JPanel = new JPanel()
    val visibleRuleLists : Vector[RuleGUI] = new Vector[RuleGUI]()

    for (i <- 0 until SimplifierManager.ruleList.size) {
      val current : RuleGUI = SimplifierManager.ruleList.elementAt(i)
      // Empty lists are forced invisible, so setVisible(label, true) on an empty list is undone
      // here.
      current.isVisible = current.isVisible && !current.isEmpty
    }
    
    for (i <- 0 until SimplifierManager.ruleList.size) {
      val current : RuleGUI = SimplifierManager.ruleList.elementAt(i)
      if (current.isVisible) {
        visibleRuleLists.add(current)
      }
    }

    val visiblelistsnum = visibleRuleLists.size
    
    if(visiblelistsnum != 0) {
      val firstObject : Component = visibleRuleLists.elementAt(0).ruleList.asInstanceOf[Component]
      val secondObject : Component = visibleRuleLists.elementAt(1).ruleList.asInstanceOf[Component]
      val thirdObject : Component = visibleRuleLists.elementAt(2).ruleList.asInstanceOf[Component]
      val fourthObject : Component = visibleRuleLists.elementAt(3).ruleList.asInstanceOf[Component]
      // Each split pane is nested inside the next, with dividers at a quarter, half and three
      // quarters of the panel width, e.g. 200, 400 and 600 for a panel 800 pixels wide.
      var split : JKivSplitPane = new JKivSplitPane(SwingConstants.VERTICAL, true, firstObject, secondObject)
      split.setDividerLocation(theoremBasePanel.getWidth()/4)
      split = new JKivSplitPane(SwingConstants.VERTICAL, true, split, thirdObject)
      split.setDividerLocation(theoremBasePanel.getWidth()/2)
      split = new JKivSplitPane(SwingConstants.VERTICAL, true, split, fourthObject)
      split.setDividerLocation((3 * theoremBasePanel.getWidth())/4)
      theoremPanel.setLayout(new BorderLayout())
      theoremPanel.add(split)
      theoremBasePanel.add(theoremPanel, BorderLayout.CENTER)
      theoremBasePanel.repaint()
    } 
  }

  /**
   * Adds an optional repaint of the current unit window after rebuilding the panel.
   */
  private def updateGUI(repaint : Boolean) : Unit = {
    updateGUI()
    if (repaint) {
      UnitWindow.currentUnitWindow().repaint
    }
  }
}

object SimplifierManager {
  private var ruleList : Vector[RuleGUI] = new Vector[RuleGUI]()
}
