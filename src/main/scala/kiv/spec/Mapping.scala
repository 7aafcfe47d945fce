package kiv.spec

import kiv.expr.{NumOp, Op, TyCo, Xov}
import kiv.latex.LatexSpecificationMapping
import kiv.module.Exprorproc
import kiv.prog.Proc
import kiv.signature.PrefixMap
import kiv.util.KivType

import scala.collection.mutable.HashMap

/**
 * The mapping of an instantiated specification: the symbol mappings (sorts to types, operations
 * to expressions or procedures, variables to variables, procedures to procedures) and the plain
 * renamings. Symbols that occur in neither stay as they are.
 */
case class Mapping(symmaplist: List[Symmap], symrenlist: List[Symren])
  extends KivType with LatexSpecificationMapping with MorphismFctMapping {

  /** the mappings together with the renamings turned into mappings */
  lazy val extsymmaplist: List[Symmap] = symmaplist ::: symrenlist.map(_.symrentosymmap)

  lazy val sortmapli: List[Sortmap] = extsymmaplist.collect { case x: Sortmap => x }
  lazy val opmapli: List[Opmap] = extsymmaplist.collect { case x: Opmap => x }
  lazy val varmapli: List[Varmap] = extsymmaplist.collect { case x: Varmap => x }
  lazy val procmapli: List[Procmap] = extsymmaplist.collect { case x: Procmap => x }

  /** the mapped sorts (identically mapped sorts are left out) */
  lazy val sortmap: Map[TyCo, MappedSort] =
    sortmapli.filterNot(_.isIdmap).map(x => (x.sort, x.toMappedSort)).toMap

  lazy val opmap: Map[Op, List[Exprorproc]] = opmapli.map(x => (x.op, x.mapexprorproclist)).toMap

  lazy val procmap: Map[Proc, Proc] = procmapli.map(x => (x.proc, x.mapproc)).toMap

  lazy val varmap: Map[Xov, List[Xov]] = varmapli.map(x => (x.vari, x.mapvarlist)).toMap

  /**
   * The program operations: operations mapped (also) to procedures. Their applications become
   * procedure calls, so they must be removed from places where no program can stand.
   */
  lazy val progopli: List[NumOp] = opmapli.filter(_.mapexprorproclist.exists(_.isprocp)).map(_.op)

  /**
   * The signature map used to map an object with the variables vars: the variables mapped
   * explicitly get their images, variables whose type does not change stay as they are, the
   * others get new variables of the mapped types (from the variables of the actual spec).
   * New generic variables avoid the generic variables genvars and vars, new actual ones the
   * actual variables actvars and all images.
   */
  def toSigMap(vars: List[Xov], genvars: List[Xov], actvars: List[Xov]): Sigmap =
    mkSigMap(vars, genvars, actvars, false)

  /**
   * As toSigMap, for proof obligations: here every variable whose sort is mapped gets new
   * variables, also if it has an explicit variable mapping, so that the obligation does not
   * depend on the variables the user chose for the mapping.
   */
  def toSigMap_proofobl(vars: List[Xov], genvars: List[Xov], actvars: List[Xov]): Sigmap =
    mkSigMap(vars, genvars, actvars, true)

  private def mkSigMap(vars: List[Xov], genvars: List[Xov], actvars: List[Xov], proofobl: Boolean): Sigmap = {
    val explicit = if (proofobl) Map[Xov, List[Xov]]() else varmap
    val images = explicit.values.flatten.toList
    val genprefixmap = new PrefixMap(genvars, vars ::: genvars)
    val actprefixmap = new PrefixMap(actvars, actvars ::: images ::: vars.filter(v => v.typ.ap_hmap(sortmap) == List(v.typ)))
    val hmap = Sigmap(sortmap, opmap, procmap, HashMap[Xov, List[Xov]](), HashMap[Xov, Xov](), genprefixmap, actprefixmap)
    for (v <- vars) {
      val mapped = explicit.get(v) match {
        case Some(vs) => vs
        case None =>
          val mtys = v.typ.ap_hmap(sortmap)
          if (mtys == List(v.typ)) List(v)
          else {
            mtys.map(ty => kiv.signature.DefNewSig.new_xov(v.xovsym.name, ty, v.flexiblep, actprefixmap, true, false))
          }
      }
      hmap.varmap += ((v, mapped))
    }
    hmap
  }
}
