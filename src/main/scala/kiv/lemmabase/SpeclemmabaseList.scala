package kiv.lemmabase

import kiv.expr.{Expr, Op, Xov}
import kiv.simplifier.Csimpseq
import kiv.spec.Datasortdef
import kiv.util.Primitive
import kiv.fileio.Directory
import kiv.spec.{Mapping, Morphism, Spec, SpecFctSpeclemmabaseList}

object SpeclemmabaseList {
  implicit def toSpeclemmabaseList(speclemmabaselist: List[Speclemmabase]): SpeclemmabaseList =
    new SpeclemmabaseList(speclemmabaselist)
}

/**
 * The operations on the lemma bases of the used specifications (one Speclemmabase per
 * specification, with its instances).
 */
class SpeclemmabaseList(val Speclemmabaselist: List[Speclemmabase])
  extends SpecFctSpeclemmabaseList with BeginProofSpeclemmabaseList {

  def mapBases(f: Lemmabase => Lemmabase): List[Speclemmabase] =
    Speclemmabaselist.map(_.mapBases((base: Lemmabase, _: String, _: String) => f(base)))

  def mapBases(f: (Lemmabase, String, String) => Lemmabase): List[Speclemmabase] =
    Speclemmabaselist.map(_.mapBases(f))

  /** removes the instances (spec name, instance name) for which p holds, and specs left without instances */
  def filterBases(p: (String, String) => Boolean): List[Speclemmabase] =
    Speclemmabaselist.flatMap(sb => {
      val keep = sb.speclbbases.filterNot(ilb => p(sb.speclbname, ilb.instlbname))
      if (keep.isEmpty) Nil else List(Speclemmabase(sb.speclbname, keep))
    })

  def filterLinfos(p: Lemmainfo0 => Boolean): List[Speclemmabase] =
    mapBases((base: Lemmabase) => base.filterLinfos(p))

  def filterLinfos(p: (Lemmainfo0, String, String) => Boolean): List[Speclemmabase] =
    mapBases((base: Lemmabase, specname: String, instname: String) =>
      base.filterLinfos((linfo: Lemmainfo0) => p(linfo, specname, instname)))

  /** as filterLinfos, the predicate also gets the directory of the lemma base */
  def filterLinfos2(p: ((Directory, Lemmainfo0, String, String)) => Boolean): List[Speclemmabase] =
    mapBases((base: Lemmabase, specname: String, instname: String) =>
      base.filterLinfos((linfo: Lemmainfo0) => p((base.lemmadir, linfo, specname, instname))))

  def extract[A](f: (Lemmainfo0, String, String) => A): List[A] =
    Speclemmabaselist.flatMap(_.extract(f))

  /** the data sort definitions of all bases */
  def all_datasortdefs_speclemmabases: List[Datasortdef] =
    Primitive.detunionmap((sb: Speclemmabase) => sb.all_datasortdefs_speclemmabase, Speclemmabaselist)

  /** the constructor rewrites (for the constructors constrs) of all bases */
  def constr_rewrites(constrs: List[Op]): List[((Expr, Expr), Csimpseq)] =
    Speclemmabaselist.flatMap(_.constr_rewrites(constrs))

  /**
   * Adds a speclemmabase: if there is one for the same specification already, the instances are
   * united (equal instances are kept once, with the shorter name), otherwise it is appended.
   */
  def insert_speclemmabase(spb: Speclemmabase): List[Speclemmabase] =
    Speclemmabaselist.indexWhere(_.speclbname == spb.speclbname) match {
      case -1 => Speclemmabaselist ::: List(spb)
      case i =>
        val old = Speclemmabaselist(i)
        Speclemmabaselist.updated(i, Speclemmabase(old.speclbname,
          InstlemmabaseList.toInstlemmabaseList(spb.speclbbases).union_instlbs(old.speclbbases)))
    }

  /** unites two lists of speclemmabases */
  def merge_speclemmabases(other: List[Speclemmabase]): List[Speclemmabase] =
    other.foldLeft(Speclemmabaselist)((res, spb) => SpeclemmabaseList.toSpeclemmabaseList(res).insert_speclemmabase(spb))

  /** applies the morphism of the renamed or actualized spec a_name to all bases */
  def apply_morphism(a_name: String, morph: Morphism, avars: List[Xov]): List[Speclemmabase] =
    Speclemmabaselist.map(_.apply_morphism(a_name, morph, avars))

  /** applies the mapping of the instantiated spec a_name (generic spec gspec) to all bases */
  def apply_mapping(a_name: String, mapp: Mapping, gspec: Spec, avars: List[Xov]): List[Speclemmabase] =
    Speclemmabaselist.map(_.apply_mapping(a_name, mapp, gspec, avars))
}
