/*
 * Rebuilds a program assertion with its formulas, bounds, exception specifications and contract
 * instantiations converted for the element name elemna. Scopes and names are carried over
 * unchanged.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.instantiation._
import kiv.prog._
import MakePolymorphic._

/* Conversion of program assertions into polymorphic assertions. */

trait MakePolymorphicAssertion {
  self: Assertion =>

 def mk_polymorphic(elemna:String): Assertion =  
    this match {
      case InvariantAssertion(scope, invariant, exceptions,optwfbound) => InvariantAssertion(scope, invariant.mk_polymorphic(elemna), mk_polymorphic_excs(exceptions,elemna), optwfbound.map(_.mk_polymorphic(elemna)))
      case AssumeInvariantAssertion(scope, invariant, exceptions,optwfbound) => AssumeInvariantAssertion(scope, invariant.mk_polymorphic(elemna), mk_polymorphic_excs(exceptions,elemna), optwfbound.map(_.mk_polymorphic(elemna)))
      case WfAssertion(scope,wfbound) => WfAssertion(scope, wfbound.mk_polymorphic(elemna))
      case StructAssertion(scope,structbound) => StructAssertion(scope, structbound.mk_polymorphic(elemna))
      // The cut assertion is rebuilt through the matched value's own constructor, so the concrete
      // cut kind is kept.
      case ac: AnyCutAssertion => ac.AnyCutAssertion(ac.scope,ac.cutfma.mk_polymorphic(elemna))
      case CallAssertion(scope) => CallAssertion(scope)
      case SkipCallAssertion(scope) => SkipCallAssertion(scope)
      case ContractAssertion(name, specname, instname, lemmaname, instlist, followupAssert) =>
        // Both the term substitution and the type substitution are converted; substituted
        // variables are cast back to Xov because mk_polymorphic returns a general Expr, and type
        // variables on the left stay as they are.
        ContractAssertion(name, specname, instname, lemmaname, 
                          Instlist(instlist.subst.map { case (ov, ter) => (ov.mk_polymorphic(elemna).asInstanceOf[Xov], ter.mk_polymorphic(elemna)) },
                                   instlist.tysubst.map { case (tyov, ty) => (tyov, ty.mk_polymorphic(elemna)) }), 
                          followupAssert.map(_.mk_polymorphic(elemna)))
    }
}
// MakePolymorphicAssertion
