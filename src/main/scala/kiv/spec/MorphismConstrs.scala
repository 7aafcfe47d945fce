package kiv.spec

import kiv.expr.{NumOp, Op, Type, Xov}
import kiv.printer.Prettyprint.lformat
import kiv.prog.Proc
import kiv.util.Typeerror

/**
 * Checked constructors of renamings and morphisms.
 */
object MorphismConstrs {

  /** renames the polymorphic sort polysort to the type rentype, which has no other type variables */
  def mksortren(polysort: Type, rentype: Type, comment: String): Sortren = {
    if (!polysort.polysortp())
      throw Typeerror(List(lformat("Renamed type ~A is not a polymorphic sort", polysort)))
    val extratyvars = rentype.typevars.filterNot(tv => polysort.typeargs.contains(tv))
    if (extratyvars.nonEmpty)
      throw Typeerror(List(lformat("Sort ~A is renamed to ~A with extra type variables ~{~A~^, ~}",
                                   polysort, rentype, extratyvars)))
    Sortren(polysort, rentype, comment)
  }

  def mkopren(op: Op, renop: NumOp, comment: String): Opren = Opren(op, renop, comment)

  def mkprocren(proc: Proc, renproc: Proc, comment: String): Procren = Procren(proc, renproc, comment)

  def mkvarren(vari: Xov, renvar: Xov, comment: String): Varren = Varren(vari, renvar, comment)

  /** the morphism of the renamings (symbols without a renaming stay as they are) */
  def mkmorphism(symrens: List[Symren]): Morphism = Morphism(symrens)
}
