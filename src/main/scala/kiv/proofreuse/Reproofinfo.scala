/*
 * Holds proof-reuse state as an immutable record: a Tree, a current node number with its Nodeinfo,
 * a Goalinfo list, and a previous node number with its Nodeinfo. Setters return copies rather than
 * mutating.
 */
package kiv.proofreuse

import kiv.proof._
import kiv.util._

case class Reproofinfo(reprooftree: Tree,
                        recnode: Int,
                        renodeinfo: Nodeinfo,
                        regoalinfos: List[Goalinfo],
                        reprevnode: Int,
                        reprevnodeinfo: Nodeinfo) extends KivType {
  /**
   * Returns true for every instance, serving as this type's flag.
   */
  def reproofinfop = true
  /**
   * Like every setter here, builds a new Reproofinfo with one field replaced.
   */
  def setReprooftree(x: Tree): Reproofinfo =
   Reproofinfo(x, recnode, renodeinfo, regoalinfos, reprevnode, reprevnodeinfo)
  def setRecnode(x: Int): Reproofinfo =
   Reproofinfo(reprooftree, x, renodeinfo, regoalinfos, reprevnode, reprevnodeinfo)
  def setRenodeinfo(x: Nodeinfo): Reproofinfo =
   Reproofinfo(reprooftree, recnode, x, regoalinfos, reprevnode, reprevnodeinfo)
  def setRegoalinfos(x: List[Goalinfo]): Reproofinfo =
   Reproofinfo(reprooftree, recnode, renodeinfo, x, reprevnode, reprevnodeinfo)
  def setReprevnode(x: Int): Reproofinfo =
   Reproofinfo(reprooftree, recnode, renodeinfo, regoalinfos, x, reprevnodeinfo)
  def setReprevnodeinfo(x: Nodeinfo): Reproofinfo =
   Reproofinfo(reprooftree, recnode, renodeinfo, regoalinfos, reprevnode, x)
  /**
   * Always throws Fileerror, so this record can never be written out.
   */
  def convertSave : (String, List[Any]) = throw Fileerror(List("Cannot save Reproofinfo"))
}
