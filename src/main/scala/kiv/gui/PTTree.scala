/*
 * Declares a tree whose node count treats any seqp node as one leaf.
 */
package kiv.gui

import kiv.proof.Comment

import scala.collection.immutable.List

trait PTTree {
  def seqp : Boolean
  def subtr : List[PTTree]
  def premno : Int
  def comment : Comment
  def concl : PTTree
  def valtree : PTTree
  /**
   * Example: a non-seqp root over two seqp subtrees counts 1+1+1 = 3.
   */
  def ptnodecount : Int = if (seqp) 1 else subtr.foldLeft(1)((x,tr)=>x + tr.ptnodecount)
}
