package kiv.spec

import kiv.expr._
import kiv.expr.Exprfuns.{mkeq, mkite, mk_raw_con_equation}
import kiv.prog.{Asg, Assign}
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint.lformat
import kiv.util.Typeerror

/**
 * Helpers of applying a mapping (a Sigmap) to expressions: a mapped expression may become a list
 * of expressions (a sort mapped to several types) and, where operations are mapped to
 * procedures, a program computing them (MapResult: the optional program and the expressions).
 */
object ApplyMapping {

  type MapResult = (Option[PExpr], List[Expr])

  /**
   * A mapping is simple if no operation is mapped to a procedure (there are no program
   * operations) and no sort is mapped with a restriction or an equality of its own: then
   * mapping never produces a program nor restrictions.
   */
  def is_simple_mapping(symmaps: List[Symmap], progops: List[NumOp]): Boolean =
    progops.isEmpty && symmaps.forall {
      case s: Sortmap => s.restrexpr.truep && s.eqexpr.truep
      case o: Opmap => o.mapexprorproclist.forall(_.isexprp)
      case _ => true
    }

  /** as is_simple_mapping, for a signature map */
  def is_simple_hmap(hmap: Sigmap, progops: List[NumOp]): Boolean =
    progops.isEmpty && hmap.sortmap.values.forall(_.isSimple) && hmap.opmap.values.forall(_.forall(_.isexprp))

  /** the mapped sort of a sort type, with the substitution of its type variables by the (mapped) arguments */
  private def mappedsort(ty: Type, hmap: Sigmap): Option[(MappedSort, Map[TyOv, Type])] =
    if (ty.tyovp || ty.funtypep) None
    else hmap.get(ty.tyco).map(mso =>
      (mso, mso.typevars.zip(ty.typeargs.map(a => Type.mktupty(a.ap_hmap(hmap.sortmap)))).toMap))

  /** applies a predicate (normally a lambda) to arguments, beta-reducing a lambda */
  private def applypred(pred: Expr, args: List[Expr]): Expr =
    if (pred.lambdap) pred.lambdaexpr.subst_expr_reduce(pred.vl, args, true, false)
    else Ap(pred, args)

  /**
   * The restriction of the values of type ty under the mapping: for a variable mapped to the
   * variables xs (optvmap), the restriction of the mapped sort applied to xs; without a variable,
   * the restriction predicate itself. Types without restriction (type variables, unmapped sorts,
   * sorts mapped without restriction, function types) give true.
   */
  def restr_for_type(ty: Type, optvmap: Option[(Xov, List[Xov])], hmap: Sigmap): Expr =
    mappedsort(ty, hmap) match {
      case Some((mso, tysubst)) if !mso.restrexpr.truep =>
        val restr = mso.restrexpr.typesubst(tysubst)
        optvmap match {
          case Some((_, mvars)) => applypred(restr, mvars)
          case None => restr
        }
      case _ => GlobalSig.true_op
    }

  /**
   * Maps an if-then-else whose condition, then- and else-part were mapped to maptermlist (a
   * single condition, the same number of then- and else-terms): one if-then-else per term.
   */
  def ap_simplemapping_ite(maptermlist: List[List[Expr]]): List[Expr] = maptermlist match {
    case List(List(cond), thens, elses) if thens.length == elses.length =>
      thens.zip(elses).map { case (t, e) => mkite(cond, t, e) }
    case _ => throw Typeerror(List(lformat("Illegal mapped arguments ~A of if-then-else", maptermlist)))
  }

  /** as ap_simplemapping_ite, with the program that computes the arguments */
  def ap_hmap_ite(mapprgtermlist: List[MapResult], mapprg: Option[PExpr]): MapResult =
    (mapprg, ap_simplemapping_ite(mapprgtermlist.map(_._2)))

  /** a function modification whose arguments were mapped (with the program computing them) */
  def ap_hmap_modfun(fc: Expr, mapprgtermlist: List[MapResult], mapprg: Option[PExpr]): MapResult =
    (mapprg, fc.ap_simplemapping_modfun(mapprgtermlist.map(_._2)))

  /**
   * The equation of the mapped terms of a first-order sort tyco(typeargs): the sort's own equality
   * (beta-reduced with the terms) if it is mapped with one, else the conjunction of the equations
   * of the left and right components.
   */
  def ap_simplehmap_foleq(tyco: TyCo, typeargs: List[Type], stermlist: List[Expr], hmap: Sigmap): List[Expr] = {
    val ty = Type.mktyap(tyco, typeargs)
    mappedsort(ty, hmap) match {
      case Some((mso, tysubst)) if !mso.eqexpr.truep =>
        List(applypred(mso.eqexpr.typesubst(tysubst), stermlist))
      case _ =>
        val len = stermlist.length / 2
        if (len == 0 || stermlist.length != 2 * len)
          throw Typeerror(List(lformat("~A are not the right number of arguments in equation", stermlist)))
        if (len == 1) List(mkeq(stermlist.head, stermlist(1)))
        else List(mk_raw_con_equation(stermlist.take(len), stermlist.drop(len)))
    }
  }

  /** as ap_simplehmap_foleq, with the program computing the terms */
  def ap_hmap_foleq(tyco: TyCo, typeargs: List[Type], mapprg: Option[PExpr], maptermlist: List[Expr], hmap: Sigmap): MapResult =
    (mapprg, ap_simplehmap_foleq(tyco, typeargs, maptermlist, hmap))

  /** the equation of functions of type ty (the equation eq) under a simple mapping */
  def ap_simplehmap_holeq(eq: Expr, ty: Type, stermlist: List[Expr], hmap: Sigmap): List[Expr] =
    eq.ap_hmap_holeq(ty, None, stermlist, hmap)._2

  /**
   * The mapped var parameters of a call must be variables: each other term is replaced by a new
   * variable of the actual spec, which is assigned the term before the call (the assignments are
   * added to asgs).
   */
  def split_varparams_vars(varparams: List[Expr], asgs: List[Assign], hmap: Sigmap): (List[Expr], List[Assign]) =
    varparams.foldLeft((List[Expr](), asgs)) { case ((params, as), e) =>
      if (e.xovp) (params :+ e, as)
      else {
        val v = hmap.gen_and_add_actvars_for_types(List(e.typ)).head
        (params :+ v, as :+ (Asg(v, e): Assign))
      }
    }
}
