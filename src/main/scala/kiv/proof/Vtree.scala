/*
 * A proof-tree node with only conclusion, subtrees and comment, and no validation part. Two nodes
 * that differ only in the mutable premno compare equal and hash alike.
 */
package kiv.proof

case class Vtree(concl:Seq,override val subtr:List[Tree],override val comment:Comment,var premno:Int)
  extends Tree
{
  override def vtreep = true
  override def setComment(com:Comment) : Tree = Vtree(concl,subtr,com,premno)
  // premno is not part of equality
  override def equals(other: Any): Boolean = other match {
    case o: Vtree =>
      (this eq o) ||
      (concl == o.concl && subtr == o.subtr && comment == o.comment)
    case _ => false
  }
  override def hashCode: Int = (concl, subtr, comment).hashCode
}
