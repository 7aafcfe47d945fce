/*
 * Holds a mutable node of a displayed tree, with its children in sub_t plus position, colour, text
 * and layout fields that callers update in place. Its collapse state is private and is read and
 * changed only through the predicate and setter methods.
 */
package kiv.gui

import kiv.util._

/**
 * Lists the four states a PTNode can be in, with Uninitialized as its starting value.
 */
object CollapsedState extends Enumeration {
  type Type = Value
  val Collapsed, Expanded, SymbolicExec, Uninitialized = Value
}

case class PTNode(var p_l : Int,
                  var p_goalno : Int,
                  var p_seqno : Int,
                  var y : Int,
                  var sub_t : List[PTNode],
                  var treepos : List[Int],
                  var real_tree : PTTree,
                  var ginfo : kiv.proof.Goalinfo,
                  var text : String,
                  var comment : String,
                  var premno : Int,
                  var closed : Boolean,
                  var nodeform : String,
                  var nodecolor : Int,
                  var edgecolors : List[Int],
                  var height : Int,
                  var arrowdata : PTArrow) extends KivType {

  var s_offset, f_offset = 0
  var l_m : List[Int] = Nil
  var r_m : List[Int] = Nil
  var x, abx, aby = 0
  var displayed = false
  var unchanged = false
  var relwidth = 0
  var has_unchanged_subtrees = false
  var displayed_data_changed = false
  var arrowsources : List[PTNode] = Nil
  /**
   * Starts Uninitialized, and no setter goes back to it, so noCollapsed holds only until the first
   * setter call.
   */
  private var collapsedstate : CollapsedState.Type = CollapsedState.Uninitialized

  /**
   * Each predicate tests the one field against a different value, so at most one is true at a
   * time.
   */
  def collapsed = collapsedstate == CollapsedState.Collapsed
  def expanded = collapsedstate == CollapsedState.Expanded
  def collapsedSymbolicExec = collapsedstate == CollapsedState.SymbolicExec
  def noCollapsed = collapsedstate == CollapsedState.Uninitialized
  def setCollapsed = collapsedstate = CollapsedState.Collapsed
  def setExpanded = collapsedstate = CollapsedState.Expanded
  def setCollapsedSymbolicExec = collapsedstate = CollapsedState.SymbolicExec
}
