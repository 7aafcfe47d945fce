package kiv.prog

import kiv.expr.{PAp, PExpr}
import kiv.util.Primitive

trait EqualmodAssertionsPAp { self: PAp =>
  /**
   * Equal modulo assertions to another application: function and arguments pairwise, ignoring
   * the annotations and labels in their programs.
   */
  def equal_mod_assertions(cobj: PExpr): Boolean =
    cobj.papp && cobj.papexprs.length == papexprs.length &&
      Primitive.Forall2((x: PExpr, y: PExpr) => x.equal_mod_assertions(y), papexprs, cobj.papexprs)
}
