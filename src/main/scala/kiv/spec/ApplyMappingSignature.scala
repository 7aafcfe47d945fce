package kiv.spec

import kiv.expr._
import kiv.module.{Isexpr, Isproc}
import kiv.prog.Proc
import kiv.signature.{SigConstrs, Signature}
import kiv.util.Primitive.{detunionmap_eq, FlatMap}

/**
 * The image of a signature under a mapping: sorts become the sorts of the types they are mapped
 * to, operations the operations they are mapped to (the others keep their symbol and get their
 * mapped type), procedures their images, variables their images (a variable whose type changes
 * and that is not mapped explicitly becomes the actual variables avars of the mapped types).
 */
trait ApplyMappingSignature { this: Signature =>

  private def map_ops(ops: List[Op], mapping: Mapping, withexprops: Boolean): List[Op] =
    FlatMap((op: Op) => mapping.opmap.get(op) match {
      case Some(images) =>
        FlatMap((img: kiv.module.Exprorproc) => img match {
          case Isexpr(InstOp(o: Op, _)) => List(o)
          case Isexpr(e) if withexprops => e.currentsig.oplist
          case _ => Nil
        }, images)
      case None =>
        val mty = Type.mktupty(op.typ.ap_hmap(mapping.sortmap))
        if (mty == op.typ) List(op) else List(OpXovConstrs.mkcachedop(op.opsym, mty, op.prioint, None))
    }, ops).distinct

  private def map_signature(mapping: Mapping, avars: List[Xov], withexprops: Boolean): Signature = {
    val sorts = detunionmap_eq((so: TyCo) =>
      detunionmap_eq((t: Type) => t.sorts_of_type, so.toPolysort.ap_hmap(mapping.sortmap)), sortlist)
    val procs = proclist.map((p: Proc) => mapping.procmap.getOrElse(p, p)).distinct
    val vars = FlatMap((v: Xov) => mapping.varmap.get(v) match {
      case Some(vs) => vs
      case None =>
        val mtys = v.typ.ap_hmap(mapping.sortmap)
        if (mtys == List(v.typ)) List(v) else avars.filter(av => mtys.contains(av.typ))
    }, varlist).distinct
    SigConstrs.mksignature(sorts, map_ops(oplist, mapping, withexprops), procs, vars, map_ops(poplist, mapping, withexprops))
  }

  def apply_mapping(mapping: Mapping, avars: List[Xov]): Signature = map_signature(mapping, avars, false)

  /**
   * The image of the signature of a top specification: besides the operations the mapped
   * operations become, also those occurring in the expressions they are mapped to.
   */
  def apply_mapping_topsig(mapping: Mapping, avars: List[Xov]): Signature = map_signature(mapping, avars, true)
}
