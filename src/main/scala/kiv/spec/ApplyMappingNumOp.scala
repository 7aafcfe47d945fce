package kiv.spec

import kiv.expr._
import kiv.lemmabase.{Lemmagoal, Noethgoal, Seqgoal}
import kiv.module.{Isexpr, Isproc}
import kiv.prog.{Apl, Asg, Parasg1}
import kiv.prog.ProgConstrs.mkcall
import kiv.prog.mkcompoundb1
import kiv.printer.Prettyprint.xpp
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * Mapping an operation with a signature map: an operation of the mapping becomes its images (an
 * operation mapped to a procedure becomes a call computing the values), any other operation
 * keeps its symbol and gets the mapped type.
 */
trait ApplyMappingNumOp { this: NumOp =>

  /** the operation with the mapped type (itself if the type does not change) */
  private def retyped(hmap: Sigmap): NumOp = this match {
    case op: Op =>
      val mty = Type.mktupty(op.typ.ap_hmap(hmap.sortmap))
      if (mty == op.typ) op
      else OpXovConstrs.mkcachedop(op.opsym, mty, op.prioint, op.optdomain.map(_.ap_hmap_domain(hmap, true)))
    case _ => this
  }

  def ap_hmap_op(hmap: Sigmap): (Option[PExpr], List[Expr]) = this match {
    case op: Op if hmap.opmap.contains(op) =>
      val images = hmap.opmap(op)
      if (images.forall(_.isexprp)) (None, images.map(_.expr))
      else images match {
        case List(Isproc(proc)) =>
          // a constant mapped to a procedure: the procedure is called and its results are the values
          val procty = proc.proctype
          val no_returnval = procty.resulttype == GlobalSig.unit_type
          val outtys = if (no_returnval) procty.moutparams else procty.resulttype :: procty.moutparams
          val newouts = hmap.gen_and_add_actvars_for_types(outtys)
          if (no_returnval) (Some(mkcall(proc, Apl(Nil, Nil, newouts))), newouts)
          else (Some(mkcompoundb1(None, Parasg1(List(Asg(newouts.head, mkcall(proc, Apl(Nil, Nil, newouts.tail))))))), newouts)
        case _ => throw Typeerror("Operation " + xpp(op) + " is mapped to procedures and expressions")
      }
    case _ => (None, List(retyped(hmap).toInstOp))
  }

  /** the operation the (simple) mapping maps this one to; it must be mapped to exactly one operation */
  def ap_hmap_op_simple(hmap: Sigmap): Op = ap_hmap_op(hmap) match {
    case (None, List(InstOp(op: Op, _))) => op
    case _ => throw Typeerror("Operation " + xpp(this) + " is not mapped to one operation")
  }

  /** the image of a partial operation (of an exception specification): one operation */
  def ap_hmap_partialop(hmap: Sigmap): NumOp = ap_hmap_op(hmap) match {
    case (None, List(InstOp(op, _))) => op
    case _ => throw Typeerror("Partial operation " + xpp(this) + " is not mapped to one operation")
  }

  /**
   * A noetherian (well-founded) predicate under a mapping: if it is mapped to one predicate, that
   * one must be noetherian; otherwise its noetherian induction principle, mapped, must hold.
   */
  def apply_mapping_prd(mappi: Mapping, gspec: Spec, avars: List[Xov]): Lemmagoal = {
    val spvars = gspec.specvars
    kiv.util.Basicfuns.orl(() => Noethgoal(MorphismFct.get_op_of_mapres(toInstOp.apply_mapping(mappi, spvars, avars))): Lemmagoal,
      () => {
        val ty = typ.typelist.head
        val boolty = GlobalSig.bool_type
        val List(p) = Variables.get_new_vars_for_types(List(Type.mkfuntype(List(ty), boolty)), List(false), spvars, spvars, false)
        val List(x, y) = Variables.get_new_vars_for_types(List(ty, ty), List(false, false), spvars, p :: spvars, false)
        val hyp = All(List(x), FormulaFct.mk_t_f_imp(All(List(y), FormulaFct.mk_t_f_imp(Ap(toInstOp, List(y, x)), Ap(p, List(y)))),
                                                     Ap(p, List(x))))
        val indax = kiv.proof.TreeConstrs.mkseq(List(hyp), List(All(List(x), Ap(p, List(x)))))
        Seqgoal(indax.apply_mapping_axiom(mappi, spvars, avars).head): Lemmagoal
      })
  }
}
