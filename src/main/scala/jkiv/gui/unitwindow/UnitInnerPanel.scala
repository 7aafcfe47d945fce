/*
 * Builds the widgets of the unit view and lays them out without filling them. On the left are the
 * lemma tree and a save button; on the right are tabs, joined by a split pane. The fields are
 * public so that UnitWindow can fill the texts, signature and tree, and can add proof-tree tabs.
 */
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
 * The inner part of the unit window: the lemma tree (theorem base) on the left, the tabs on the
 * right: the proof (strategy panel), the specification text, the signature and the proof trees.
 */
class UnitInnerPanel extends JKivPanel {
  val strategyPanel = new StrategyPanel
  val signaturePanel = new SignaturePanel
  val specText = new MultiLineLabel("")
  specText.setEditable(false)
  val summaryLabel = new MultiLineLabel("")
  summaryLabel.setEditable(false)

  val tabbedPane = new JTabbedPane
  tabbedPane.setFont(jkiv.GlobalProperties.getFont("Label"))

  private val specPanel = new JKivPanel
  specPanel.setLayout(new BorderLayout)
  specPanel.add(summaryLabel, BorderLayout.NORTH)
  specPanel.add(new JKivScrollPane(specText), BorderLayout.CENTER)

  // The tab order matters: Proof is index 0 and Specification is 1. UnitWindow.setProofMode leaves
  // the proof with setSelectedIndex(1), and proof-tree tabs are added after Signature.
  tabbedPane.addTab("Proof", strategyPanel)
  tabbedPane.addTab("Specification", specPanel)
  tabbedPane.addTab("Signature", signaturePanel)

  val lemmaTree = new JTree(LemmaTreeNode.buildModel(Nil))
  lemmaTree.setFont(jkiv.GlobalProperties.getFont("Rule"))
  lemmaTree.getSelectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION)
  lemmaTree.setToolTipText("Double click: begin or continue the proof; right click: theorem menu")

  val saveBaseButton = new JKivButton("Save Theorem Base")
  saveBaseButton.setEnabled(false)
  // The click only sends SaveUnitCommand to the engine; the panel itself does not change.
  saveBaseButton.addActionListener((_: ActionEvent) => KIVSystem.sendKIV(SaveUnitCommand()))

  private val lemmaPanel = new JKivPanel
  lemmaPanel.setLayout(new BorderLayout)
  private val lemmaScroll = new JKivScrollPane(lemmaTree)
  lemmaScroll.setPreferredSize(new Dimension(260, 400))
  lemmaPanel.add(lemmaScroll, BorderLayout.CENTER)
  lemmaPanel.add(saveBaseButton, BorderLayout.SOUTH)

  setLayout(new BorderLayout)
  add(new JKivSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT, true, lemmaPanel, tabbedPane) {
    // This runs after JKivSplitPane's constructor, so 0.2 replaces its 0.5. The lemma side then
    // gets a fifth of any extra width.
    setResizeWeight(0.2)
  }, BorderLayout.CENTER)
}
