/*
 * A proof-tree node carrying a conclusion, subtrees, a comment and a validation function over a
 * sequent and its premises; equality and hashing leave out the mutable premno.
 */
package kiv.proof

case class Btree(concl:Seq,override val subtr:List[Tree],override val valbtree: (Seq, List[Seq]) => Boolean,override val comment:Comment,var premno:Int)
  extends Tree
{
  override def btreep = true
  override def setComment(com:Comment) : Tree = Btree(concl,subtr,valbtree,com,premno)
  // premno is not part of equality
  override def equals(other: Any): Boolean = other match {
    case o: Btree =>
      (this eq o) ||
      (concl == o.concl && subtr == o.subtr && valbtree == o.valbtree && comment == o.comment)
    case _ => false
  }
  override def hashCode: Int = (concl, subtr, valbtree, comment).##
}
