package kiv.signature

import scala.collection.mutable

import kiv.expr._
import kiv.prog.Proc

/**
 * The signature of an object: the sorts, operations, procedures, variables and metavariables that
 * occur in it, found by walking through its fields (case class fields, lists, options, tuples,
 * maps). The sorts of the types of operations, variables and procedures belong to it too.
 */
object CurrentsigFct {

  def currentsig_of(obj: Any): Currentsig = {
    val csig = Currentsig.empty_currentsig
    val visited = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap[AnyRef, java.lang.Boolean]())

    def addtype(ty: Type): Unit = for (so <- ty.sorts_of_type) Currentsig.cursig_adjoin(so.tycosym, so, csig)

    def walk(x: Any): Unit = x match {
      case null => ()
      case _: String | _: Symbol | _: Int | _: Boolean | _: BigInt | _: Long | _: Char => ()
      case ref: AnyRef if visited.contains(ref) => ()
      case ref: AnyRef =>
        visited.add(ref)
        ref match {
          case so: TyCo => Currentsig.cursig_adjoin(so.tycosym, so, csig)
          case ty: Type => addtype(ty)
          case op: Op =>
            Currentsig.cursig_adjoin(op.opsym, op, csig); addtype(op.typ); op.optdomain.foreach(walk)
          case _: NumOp => ()
          case v: Xov => Currentsig.cursig_adjoin(v.xovsym, v, csig); addtype(v.typ)
          case p: Proc =>
            Currentsig.cursig_adjoin(p.procsym, p, csig)
            for (so <- p.proctype.sorts_of_proctype) Currentsig.cursig_adjoin(so.tycosym, so, csig)
          case mv: MVentry => Currentsig.cursig_adjoin(mv.entrysym, mv, csig); walkfields(mv)
          case _: Currentsig => ()
          case it: Iterable[_] => it.foreach(walk)
          case arr: Array[_] => arr.foreach(walk)
          case opt: Option[_] => opt.foreach(walk)
          case p: Product => walkfields(p)
          case _ => ()
        }
    }
    def walkfields(x: Any): Unit = x match {
      case p: Product => p.productIterator.foreach(walk)
      case _ => ()
    }
    walk(obj)
    csig
  }

  /**
   * Whether every entry of the object's signature is in csig: entries that are predefined or
   * kept, operations on tuples and function modification, and variables whose prefix variable is
   * in csig count as contained.
   */
  def currentsig_over_csigp(objsig: Currentsig, csig: Currentsig): Boolean =
    objsig.allentries.forall(e => entry_in_csigp(e, csig))

  /** Whether the entry counts as contained in csig (see currentsig_over_csigp). */
  def entry_in_csigp(e: Any, csig: Currentsig): Boolean = e match {
    case _ if csig.contains(e) || GlobalSig.entry_has_keepflag(e) => true
    case op: Op => GlobalSig.is_predef_op(op)
    case x: Xov => csig.contains(GlobalSig.prefixvar(x))
    case so: TyCo => GlobalSig.predef_sorts.contains(so)
    case _ => false
  }
}
