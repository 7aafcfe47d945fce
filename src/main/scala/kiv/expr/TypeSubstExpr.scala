package kiv.expr

import kiv.util._

/**
 * Recursive type substitution over expressions and formulas. It dispatches on the shape of the
 * node and delegates embedded parts to the Xov, Prog, Type and ExceptionSpecification versions.
 * Leaf-like nodes return this when their substituted piece is the same object, which keeps
 * unaffected subterms shared. Binder, temporal, WP and rely-guarantee formulas are instead rebuilt
 * through the node's own factory methods.
 */
trait TypeSubstExpr { self : Expr =>
  /**
   * Entry point that skips the whole traversal for an empty map. tysubst itself always walks the
   * expression.
   */
  def typesubst(tysub : Map[TyOv, Type]) : Expr =
    if(tysub.isEmpty) this else tysubst(tysub)
  def tysubst(tysub : Map[TyOv, Type]) : Expr = this match {
    case InstOp(a, ty) =>
      val rty = ty.tysubst(tysub)
      InstOp(a, rty)
    // Variables go through tysubst_xov, so a changed type yields a variable registered in the
    // global signature cache.
    case xov  : Xov => xov.tysubst_xov(tysub)
    case OldXov(xov) => {
      val rxov = xov.tysubst_xov(tysub)
      if(xov eq rxov) this else OldXov(rxov)
    }
    case Ap(_, _) =>
      // function and arguments are substituted together
      val exprli = apexprs
      // The substituted list is split back with its head as function and its tail as arguments. A
      // reference-equal list keeps the original node.
      val rexprli = Primitive.smapcar(((x : Expr) => x.tysubst(tysub)), exprli)
      if(exprli eq rexprli) this else Ap(rexprli.head, rexprli.tail)
    case bi : Binder =>
      // Bound variables are substituted along with the body, so the binder's variables keep
      // matching the types of their occurrences.
      val rvl = TypeSubst.tysubst_xovlist(bi.vl, tysub)
      val rfm = bi.body.tysubst(tysub)
      bi.Binder(rvl, rfm)
    case wp : WPFma =>
      val rprg = wp.prog.tysubst(tysub)
      val rfm = wp.fma.tysubst(tysub)
      val rex = Primitive.smapcar(((x : ExceptionSpecification) => x.tysubst(tysub)), exceptions)
      wp.WPFma(rprg, rfm, rex)
    case rg : RGFma =>
      val rvl = TypeSubst.tysubst_xovlist(rg.vl, tysub)
      val rrely = rg.rely.tysubst(tysub)
      val rguar = rg.guar.tysubst(tysub)
      val rinv = rg.inv.tysubst(tysub)
      val optrrun = rg.optrun.map((_.tysubst(tysub)))
      val rprg = rg.prog.tysubst(tysub)
      val rfm = rg.fma.tysubst(tysub)
      val rex = rg.exceptions.map(_.tysubst(tysub))
      rg.RGFma(rvl,rrely,rguar,rinv,optrrun,rprg,rfm,rex)
    // Laststep and LastExc contain no types, so they are returned as they are.
    case Laststep => this
    case LastExc(_) => this
    case Prime(x) => {
      val rx = x.tysubst_xov(tysub)
      if(x eq rx) this else Prime(rx)
    }
    case Dprime(x) => {
      val rx = x.tysubst_xov(tysub)
      if(x eq rx) this else Dprime(rx)
    }
    case tl : UnaryTLFma =>
      val rfm = tl.fma.tysubst(tysub)
      tl.UnaryTLFma(rfm)
    case tl : BinaryTLFma =>
      val rfm1 = tl.fma1.tysubst(tysub)
      val rfm2 = tl.fma2.tysubst(tysub)
      tl.BinaryTLFma(rfm1,rfm2)

    /* Integer arithmetic */
    case Numexpr(numexpr) => {
      val re = numexpr.tysubst(tysub)
      if(numexpr eq re) this else Numexpr(re)
    }
    case Blocked => this
    case Varprogexpr(vl, prg) => {
      val rvl = TypeSubst.tysubst_xovlist(vl, tysub)
      val rprg = prg.tysubst(tysub)
      // Returns this only if both the variable list and the program come back as the very same
      // objects.
      if ((vl eq rvl) && (prg eq rprg)) this else Varprogexpr(rvl, rprg)
    }
  }
}
