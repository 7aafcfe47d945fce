/*
 * Lists of ints locating a tree node, grown and cut at the end.
 */
package kiv.proof

import kiv.printer.{Prepobj, Prepenv}
import kiv.util.KivType

case class Treepath(thetreepath : List[Int]) extends KivType {
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_treepath(container, pos, this)
  def inc_treepath(no : Int) : Treepath = Treepath(thetreepath:::List(no))
  def notreepathp = Treepath.notreepath == this
  /**
   * init throws on an empty path.
   */
  def treepath_butlast : Treepath = Treepath(thetreepath.init)
}

/* global variables */

object Treepath {
  /**
   * List(-1) marks no path; notreepathp tests for it.
   */
  val notreepath : Treepath = Treepath(List(-1))
  val empty_treepath:Treepath = Treepath(List())
}
