/*
 * Restates an interface operation's contract by name with strengthened pre, guar, post and atomic
 * guards, and flags it as interface.
 */
package kiv.prog

import kiv.expr.Expr

case class
InterfaceContractRestatement0(override val declname : String, 
                              override val strengthenedPre : Expr, override val strengthenedGuar : Expr, 
                              override val atomicGuards : List[Expr],
                              override val strengthenedPost : Expr) extends ContractRestatement 
{
        override val isInterface = true
}
