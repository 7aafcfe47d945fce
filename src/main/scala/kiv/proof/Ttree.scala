/*
 * A proof-tree node whose validation is itself another Tree. setComment copies every other field,
 * premno included, while equality and hashing skip the mutable premno, so changing it leaves the
 * hash unchanged.
 */
package kiv.proof

case class Ttree(concl:Seq,override val subtr:List[Tree],override val valttree:Tree,override val comment:Comment,var premno:Int)
  extends Tree
{
  override def ttreep = true
  override def setComment(com:Comment) : Tree = Ttree(concl,subtr,valttree,com,premno)
  // premno is not part of equality
  override def equals(other: Any): Boolean = other match {
    case o: Ttree =>
      (this eq o) ||
      (concl == o.concl && subtr == o.subtr && valttree == o.valttree && comment == o.comment)
    case _ => false
  }
  override def hashCode: Int = (concl, subtr, valttree, comment).hashCode
}
