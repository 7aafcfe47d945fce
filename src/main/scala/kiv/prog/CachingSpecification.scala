/*
 * Records optional syncing, syncing-condition and caching expressions and decides whether they may
 * be combined. The companion turns a loosely typed value into an optional expression.
 */
package kiv.prog

import kiv.expr.Expr
import kiv.signature.GlobalSig

//
// Caching specification.
//

case class
CachingSpecification(syncing : Option[Expr], syncingcond : Option[Expr], caching : Option[Expr]) {

   def isSyncing : Boolean = syncing.isDefined
   def isCaching : Boolean = caching.isDefined
   def isCondSyncing : Boolean = (isSyncing && syncingcond.isDefined && (syncingcond.get != GlobalSig.true_op))
   // Illegal only when syncing and caching are both set and syncingcond is either None or true_op.
   def isSyncingCachingLegal = !(isSyncing && isCaching && !isCondSyncing)
}
object CachingSpecification {
  def convertToExprOption(any: Any) : Option[Expr] = any match {
    case e: Expr => if (e != GlobalSig.true_op) Some(e) else None
    case Some(e: Expr) => Some(e)
    case None => None
  }
}
