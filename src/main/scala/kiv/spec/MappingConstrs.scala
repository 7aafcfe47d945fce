/*
 * Builds mapping entries for sorts, operations and variables, and refuses to remap predefined
 * symbols by raising a Signatureerror that carries the optional location. The trait converts each
 * kind of renaming into its matching mapping, wrapping renamed operations as
 * instantiated-operation expressions.
 */
package kiv.spec

import kiv.parser.Location
import kiv.expr._
import kiv.module.{Isexpr, Exprorproc}
import kiv.printer.Prettyprint.lformat
import kiv.printer.Prettyprint.xformat
import kiv.signature.GlobalSig
import kiv.util.{Primitive, Signatureerror, Typeerror}

object MappingConstrs {

  def mksortmap(polysort:Type, optsoloc:Option[Location], mso:List[Type], restr:Expr, eqexpr:Expr, co:String) : Sortmap =
    if (!polysort.polysortp) throw new Signatureerror(List(lformat("Renamed type ~A is not a polymorphic sort in mapping", polysort)), optsoloc)
    else if (GlobalSig.predef_sorts.contains(polysort.tyco) && (restr!=GlobalSig.true_op || eqexpr!=GlobalSig.true_op || mso!=List(polysort)))
      throw new Signatureerror(List(lformat("Predefined sort ~A cannot be renamed in mapping", polysort)), optsoloc)
    else {
      // Collects type variables of the target sorts that are not type arguments of the renamed
      // sort. For example, renaming a sort with argument a to one using a and b leaves b, which is
      // rejected.
      val extratypevars = Primitive.detdifference_eq(Primitive.detunionmap_eq((x:Type) => x.typevars, mso), polysort.typeargs)
      if (!extratypevars.isEmpty) throw Typeerror(List(xformat("Sort ~A is renamed to ~A with extra type variables ~{~A~^, ~}", polysort, mso, extratypevars),
	    "dynamic type error in mksortren"))
      Sortmap(polysort, mso, restr, eqexpr, co)
    }

  def mkopmap(op:Op, optoploc:Option[Location], mapexprorproclist:List[Exprorproc], mapcomment:String) : Symmap =
    if (GlobalSig.is_predef_op(op)) throw new Signatureerror(List(lformat("Predefined operation ~A cannot be renamed in mapping.", op)), optoploc)
    else Opmap(op, mapexprorproclist, mapcomment)

  def mkvarmap(v:Xov, mvl:List[Xov], co:String) : Varmap =
    // A predefined variable may only be mapped to a single-element list holding that very same
    // object, compared by reference.
    if (OpXovConstrs.predef_vars.contains(v) && (mvl.size != 1 || (mvl.head ne v)))
      throw new Signatureerror(List(lformat("Predefined variable ~A cannot be renamed in mapping", v)))
    else Varmap(v, mvl, co)

  def mkprocmap : Procmap.type = Procmap

}

trait MappingConstrsSymren{ this:Symren =>
  def oprentoopmap : Symmap = Opmap(op, List(new Isexpr(renop.toInstOp)), rencomment)
  def procrentoprocmap : Procmap = Procmap(proc, renproc, rencomment)
  def varrentovarmap : Varmap = Varmap(vari, List(renvar), rencomment)
  def extoprentoopmap : Opmap =
    Opmap(op, renoplist.map(o => new Isexpr(o.toInstOp)), rencomment)
  def extvarrentovarmap : Varmap = Varmap(vari, renvarlist, rencomment)
  /**
   * Sortren uses its own conversion; every other kind listed here uses the matching method above.
   */
  def symrentosymmap : Symmap = this match{
    case x:Sortren => x.sortrentosortmap
    case x:Opren => oprentoopmap
    case x:Procren => procrentoprocmap
    case x:Varren => varrentovarmap
    case x:Extopren => extoprentoopmap
    case x:Extvarren => extvarrentovarmap
  }
}
