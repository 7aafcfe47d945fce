/*
 * Maps the actual parameter list of a call under a Sigmap. Each value parameter is mapped and
 * split by detuple into one argument per sort its type maps to, which may also produce fresh
 * variable declarations. Var and out parameters map to lists of variables that are concatenated.
 * ap_simplehmap returns the declarations and the new list; ap_hmap additionally returns the
 * program collected while mapping var and out parameters.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.spec.ApplyMapping._
import kiv.util.Primitive._

trait ApplyMappingApl { this: Apl =>

  def ap_simplehmap(hmap : Sigmap) : (List[Vardecl], Apl) = this match {
    case apl@Apl(valueparams, varparams, outparams) =>
      val svdvalpms = for(v <- valueparams)
        yield v.ap_simplehmap_pexpr(hmap).detuple(v.typ.ap_hmap(hmap.sortmap).length, hmap)
      val svds = svdvalpms.flatMap(_._1)
      val svalpms = svdvalpms.flatMap(_._2)
      val svarpms = FlatMapCopy((v:Expr)=>v.ap_simplehmap(hmap))(varparams)
      val soutpms = FlatMapCopy((v:Expr)=>v.ap_simplehmap(hmap))(outparams)
      // When nothing changed the original Apl is returned, so unchanged structure stays shared.
      if(svds.isEmpty && valueparams == svalpms && varparams == svarpms && outparams == soutpms) (Nil, apl)
      else (svds, Apl(svalpms, svarpms,soutpms))
  }
  def ap_hmap(hmap : Sigmap) : (Option[PExpr], List[Vardecl], Apl) = this match {
    case apl@Apl(valueparams, varparams, outparams) =>
      val svdvalpms = for(v <- valueparams)
        yield v.ap_hmap_pexpr(hmap).detuple(v.typ.ap_hmap(hmap.sortmap).length, hmap)
      val svds = svdvalpms.flatMap(_._1)
      val svalpms = svdvalpms.flatMap(_._2)
      val mapvarp = for(v <- varparams) yield v.ap_hmap(hmap)
      val svarpms = FlatMapCopy((x : (Option[PExpr], List[Expr])) => x._2)(mapvarp)
      // Programs from var parameters are composed first and those from out parameters after them,
      // following parameter order.
      val mapprg2 = mk_compound(fsts(mapvarp))
      val mapoutp = for(v <- outparams) yield v.ap_hmap(hmap)
      val mapprg3 = mk_compound(fsts(mapoutp))
      val soutpms = FlatMapCopy((x : (Option[PExpr], List[Expr])) => x._2)(mapoutp)
      (mkcompound(mapprg2, mapprg3), svds,
        if(valueparams == svalpms && varparams == svarpms && outparams == soutpms) apl
        else Apl(svalpms, svarpms, soutpms))
  }
}
