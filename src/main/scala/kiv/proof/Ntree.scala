/*
 * Generic tree whose nodes hold a payload, a list of subtrees and a validation; seqp treats a node
 * without subtrees as a leaf.
 */
package kiv.proof

import kiv.util._
import kiv.gui.PTTree

case class Ntree [+T1](ntreenode : T1, ntreesubs : List[Ntree[T1]],
                      ntreeval : Validation [T1]) extends KivType with PTTree {
  def seqp = ntreesubs == Nil
  def subtr = ntreesubs
  def comment : Comment = Text("")
  def concl : Ntree[T1] = this
  def premno = 0
  def valtree : Tree = null
}

object Ntree {
  def null_ntree() : Ntree [Comment] =
    Ntree (Text(""), Nil, Novalidation)
}
