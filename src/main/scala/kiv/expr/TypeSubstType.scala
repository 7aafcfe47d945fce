package kiv.expr

import kiv.util._

trait TypeSubstType { self : Type =>
  def typesubst(tysub : Map[TyOv, Type]) : Type =
    // An empty substitution returns this without traversing the type.
    if(tysub.isEmpty) this else tysubst(tysub)
  // Replace the type variables in the type according to tysub
  def tysubst(tysub : Map[TyOv, Type]) : Type = this match {
    // Variables not in tysub are left as they are.
    case tyv : TyOv => tysub.getOrElse(tyv, tyv)
    case TyAp(tyco, tys) =>
      val stys = TypeSubst.tysubst_typelist(tys,tysub)
      // If no argument changed, the original node is kept, so callers can test for change with eq.
      if(stys eq tys) this else Type.mktyap(tyco, stys, None)
  }

  def typematch(ty : Type) : Option[(List[TyOv], List[Type])] = tymatch(ty, Nil, Nil)
  /*
   * See type unification (robinson75acm) type matching. This means that tyvs do not occur in the tyts.
   * Example: t1: (alpha, beta, alpha), t2: (beta, nat, beta)
   * Suppose that tymatch returns (List(TyOv("beta"), TyOv("alpha")), List(beta, nat))
   * Then (beta, nat) would be the most general type substitution to match t1 to t2 if "beta" were a constant.
   * In this way the positions of TyOvs in tyts represent the TyOvs in tyvs (which is a Set): The first TyOv in tyvs is
   * is replaced by the first in tyts, the second by the second, and so on.
   * In this example alpha is replaced by beta and beta by nat.
   * Note that this match would fail in tymatchlist, as the type list (alpha, beta, alpha) occurs in typesig.
    */
  def tymatch(ty : Type, tyvs : List[TyOv], tyts : List[Type]) : Option[(List[TyOv], List[Type])] = {
    this match {
      case tyv1 : TyOv =>
        val ix = Primitive.indexOf_eq(tyvs,tyv1)
        // The first occurrence binds the variable to ty, appended at the same position in both
        // lists so tyvs and tyts stay aligned.
        if(ix == -1) return Some(tyvs :+ tyv1, tyts :+ ty)
        // A repeated variable must meet the very same type object (eq). Structurally equal but
        // distinct types fail the match.
        if(ty eq tyts(ix)) Some(tyvs, tyts) else None
      case TyAp(tyco,tys) =>
        if (ty.tyapp && ty.tyco == tyco) {
          if(tys.length != ty.typeargs.length) {
            // Arity mismatch never matches. The error is printed only when the pattern is a
            // function type and ty is not.
            if(!ty.funtypep && self.funtypep)
              System.err.println("Internal error: Types " + pp_type +" and " + ty.pp_type +
                " with different argument numbers")
            return None
          }
          TypeSubst.tymatch_list(tys, ty.typeargs, tyvs, tyts)
        } else None
    }
  }

}
