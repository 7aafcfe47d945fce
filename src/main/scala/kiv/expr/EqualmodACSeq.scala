/*
 * AC-equality for sequents: antecedent and succedent formulas are compared pairwise in order. The
 * test first checks list lengths, installs the null AC list and clears the used-rule state. The
 * no_swap variant runs that test with equation swapping off, so a = b no longer matches b = a.
 */
package kiv.expr
import kiv.util._
import kiv.rewrite._
import kiv.proof._

trait EqualmodACSeq {
  this: Seq =>
  def eql_mod_ac(cobj: Seq): Boolean =
    (Primitive.Forall2_h((phi1: Expr, phi2: Expr) => phi1.eql_mod_ac(phi2), this.ant, cobj.ant)
      && Primitive.Forall2_h((phi1: Expr, phi2: Expr) => phi1.eql_mod_ac(phi2), this.suc, cobj.suc))

  def equal_mod_ac_test(cobj: Seq): Boolean =
    if (this.ant.length != cobj.ant.length || this.suc.length != cobj.suc.length) false
    else {
      InstallCode.maybe_install_ac(Simpllist.null_acilist)
      Acmatch.init_acmatch(Nil, 0)
      eql_mod_ac(cobj)
    }

  def equal_mod_ac_test_no_swap(cobj: Seq): Boolean =
    EqualmodAC.without_swapeqs(equal_mod_ac_test(cobj))

  def equal_mod_renaming(obj2: Seq): Boolean =
    this.equal_mod_renaming_test(obj2)

  def equal_mod_renaming_no_swap(obj2: Seq): Boolean =
    this.equal_mod_renaming_no_swap_test(obj2)
}
