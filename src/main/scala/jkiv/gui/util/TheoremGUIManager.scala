/*
 * Keeps TheoremGUI entries, each holding a label, a component and visible and empty flags, and
 * lays the visible ones out in nested split panes on one panel. The entries live in a single
 * Vector on the companion object, so every manager instance reads and changes the same list. add
 * triggers the first layout when the list reaches six entries. After that, the label-based setters
 * and the show methods change flags and rebuild the panel, optionally repainting the current unit
 * window. updateGUI places at most six visible components, in rows of up to three.
 */
package jkiv.gui.util

import jkiv.gui.unitwindow._
import java.awt._
import java.util.Vector
import javax.swing._

object TheoremGUIManager {
  /**
   * Shared across instances: a flag change made through one manager also changes what any other
   * manager lays out on its own panel.
   */
  private var theoremList = new Vector[TheoremGUI]()
}

class TheoremGUIManager(private val theoremBasePanel : JPanel) {
  /**
   * Linear scan; returns the first entry whose label equals the argument, or null when none
   * matches.
   */
  private def getTheoremGUI(label : String) : TheoremGUI = {
    for (i <- 0 until TheoremGUIManager.theoremList.size()) {
      val tg = TheoremGUIManager.theoremList.elementAt(i)
      if (tg.label == label) {
        return tg
      }
    }
    return null
  }
  
  def add(elem : Object, label : String) {
    TheoremGUIManager.theoremList.add(new TheoremGUI(elem, label))
    // Equality with 6 fires exactly once; earlier adds are not shown until then, and a seventh add
    // does not trigger a relayout.
    if (TheoremGUIManager.theoremList.size() == 6) { // lay out once the sixth GUI has been added
      updateGUI()
    }
  }
  
  def isVisible(label : String) : Boolean = {
    val theoremGUI = getTheoremGUI(label)
    return theoremGUI.isVisible
  }
  
  def setVisible(label : String, isVisible : Boolean, repaintUnitWindow : Boolean) {
    val theoremgui = getTheoremGUI(label)
    theoremgui.isVisible = isVisible
    updateGUI(repaintUnitWindow);
  }
  
  def setVisible(label : String, isVisible : Boolean) {
    setVisible(label, isVisible, true);
  }
  
  /**
   * Marking an entry empty also hides it, and clearing the mark shows it again, overriding any
   * earlier setVisible choice.
   */
  def setEmpty(label : String, isEmpty : Boolean) {
    val theoremgui = getTheoremGUI(label)
    theoremgui.isEmpty = isEmpty
    theoremgui.isVisible = !isEmpty
    updateGUI()
  }
  
  def showAll() {
    for (i <- 0 until TheoremGUIManager.theoremList.size()) {
      val current = TheoremGUIManager.theoremList.elementAt(i)
      current.isVisible = true
    }
    updateGUI(true);
  }

  def showNonEmptyOnly() {
    for (i <- 0 until TheoremGUIManager.theoremList.size()) {
      val current = TheoremGUIManager.theoremList.elementAt(i)
      current.isVisible = !current.isEmpty
    }
    updateGUI(true);
  }
  
  /**
   * Rebuilds the panel, arranging all visible theorem GUIs in split panes.
   */
  private def updateGUI() {
    // Starts from an empty panel on every call, so with zero visible entries the panel is simply
    // left blank.
    theoremBasePanel.removeAll()

    // find all visible theorem guis
    val visibleTheoremLists : Vector[TheoremGUI] = new Vector[TheoremGUI]()
    for (i <- 0 until TheoremGUIManager.theoremList.size()) {
      val current = TheoremGUIManager.theoremList.elementAt(i)
      if (current.isVisible) {
        visibleTheoremLists.add(current)  
      }
    }
    val visiblelistsnum = visibleTheoremLists.size()
    if (visiblelistsnum == 0) {
      return
    }
    // A single visible entry fills the centre with no split pane; this is the only branch that
    // repaints the panel itself.
    if (visiblelistsnum == 1) {
      val comp = visibleTheoremLists.elementAt(0).theoremList.asInstanceOf[Component]
      theoremBasePanel.add(comp, BorderLayout.CENTER)
      theoremBasePanel.repaint()
      return
    }
    
    // The first two visible entries always form the left part of the top row. The divider sits at
    // 300 when they are the whole layout, otherwise at 170 to leave room for a third column.
    var firstComp = visibleTheoremLists.elementAt(0).theoremList.asInstanceOf[Component]
    var secondComp = visibleTheoremLists.elementAt(1).theoremList.asInstanceOf[Component]
    var split = new JKivSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, firstComp, secondComp)
    if (visiblelistsnum == 2) {
      split.setDividerLocation(300)
    } else {
      split.setDividerLocation(170)
    }
    
    if (visiblelistsnum == 3) {
      secondComp = visibleTheoremLists.elementAt(2).theoremList.asInstanceOf[Component]
      split = new JKivSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, split, secondComp)
      split.setDividerLocation(400)
    }
      
    // Four visible: the pair 0|1 goes on top and the pair 2|3 below, joined by a vertical split.
    if (visiblelistsnum == 4) {
      val tempsplit = split
      firstComp = visibleTheoremLists.elementAt(2).theoremList.asInstanceOf[Component]
      secondComp = visibleTheoremLists.elementAt(3).theoremList.asInstanceOf[Component]
      split = new JKivSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, firstComp, secondComp)
      split.setDividerLocation(170)
      split = new JKivSplitPane(JSplitPane.VERTICAL_SPLIT, true, tempsplit, split)
    }

    // Five or more: the top row is 0|1|2, as in the three-entry case, and the bottom row starts
    // with 3|4. With five the bottom divider is at 300; with six, 5 is appended as a third column.
    // Visible entries past index 5 are not placed.
    if (visiblelistsnum > 4) {
      
      secondComp = visibleTheoremLists.elementAt(2).theoremList.asInstanceOf[Component]
      split = new JKivSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, split, secondComp)
      split.setDividerLocation(400)
      
      val tempsplit = split
      firstComp = visibleTheoremLists.elementAt(3).theoremList.asInstanceOf[Component]
      secondComp = visibleTheoremLists.elementAt(4).theoremList.asInstanceOf[Component]
      split = new JKivSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, firstComp, secondComp)
      if (visiblelistsnum == 5) {
        split.setDividerLocation(300)
      } else {
        split.setDividerLocation(170)
      }
      
      if (visiblelistsnum == 6) {
        secondComp = visibleTheoremLists.elementAt(5).theoremList.asInstanceOf[Component]
        split = new JKivSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, split, secondComp)
        split.setDividerLocation(400)
      }
        
      split = new JKivSplitPane(JSplitPane.VERTICAL_SPLIT, true, tempsplit, split)
    }
    theoremBasePanel.add(split, BorderLayout.CENTER)
  }
  
  /**
   * Same layout, then repaints UnitWindow.currentUnitWindow() only when the flag is set.
   */
  private def updateGUI(repaint : Boolean) {
    updateGUI()
    if (repaint) {
      UnitWindow.currentUnitWindow().repaint()
    }
  }
  
}
