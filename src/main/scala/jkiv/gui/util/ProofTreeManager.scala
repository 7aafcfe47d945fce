/*
 * Keeps registries of proof tree tab panels and proof tree dialogs, each entry held at most once.
 * showHideProofTrees goes through the registered panels and, in the current unit window's tabbed
 * pane, removes the tabs of other units and adds tabs for the given unit.
 */
package jkiv.gui.util

import kiv.project.Unitname
import jkiv.gui.tree.{ProofTreePanPanel, TreePanPanel}
import java.util.Vector
import jkiv.gui.unitwindow.UnitWindow

object ProofTreeManager {
	private val proofTreeTabs = new Vector[ProofTreePanPanel]()
	private val proofTreeWindows = new Vector[FDialog]()
	
	def addProofTree(proofTree: ProofTreePanPanel) {
		if (!proofTreeTabs.contains(proofTree))
			proofTreeTabs.add(proofTree)
	}

	def addProofTree(proofTree: FDialog) {
		if (!proofTreeWindows.contains(proofTree))
			proofTreeWindows.add(proofTree)
	}
	
	def removeProofTree(proofTree: TreePanPanel) {
		if (proofTreeTabs.contains(proofTree))
			proofTreeTabs.remove(proofTree)
	}

	def removeProofTree(proofTree: FDialog) {
		if (proofTreeWindows.contains(proofTree))
			proofTreeWindows.remove(proofTree)
	}
	
	/**
	 * Each panel's title serves as both its tab label and its tooltip. The pane used is the one in
	 * whichever unit window is current at call time.
	 */
	def showHideProofTrees(unitname: Unitname) {
		for (i <- 0 until proofTreeTabs.size) {
			val current = proofTreeTabs.elementAt(i)
			if (current.current && current.unitname == unitname)
				UnitWindow.currentUnitWindow.innerpanel.tabbedPane.addTab(current.title, null, current, current.title)
			
			if (current.unitname != unitname)
				UnitWindow.currentUnitWindow.innerpanel.tabbedPane.remove(current)
			else
				UnitWindow.currentUnitWindow.innerpanel.tabbedPane.addTab(current.title, null, current, current.title)
		}
	}
}
