/*
 * Assignments match when they are the same kind on the same variable by reference and their terms
 * are AC-equal; Rasg has no term.
 */
package kiv.expr

import kiv.prog._

trait EqualmodACAssign {
  this: Assign =>
  def eqlmod_ac(cobj: Assign): Boolean = this match {
    case Asg(_, term) => cobj.asgp && (this.vari eq cobj.vari) && term.eql_mod_ac(cobj.term)
    case Rasg(_) => cobj.rasgp && (this.vari eq cobj.vari)
    case Casg(_, term) => cobj.casgp && (this.vari eq cobj.vari) && term.eql_mod_ac(cobj.term)
  }
}
