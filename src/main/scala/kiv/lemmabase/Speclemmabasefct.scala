package kiv.lemmabase

import kiv.expr.{Expr, InstOp, Op, Xov}
import kiv.expr.FormulaPattern.{Eq, Equiv}
import kiv.fileio.GlobalFileDirNames
import kiv.kivstate.Devinfo
import kiv.project.{Devgraph, Specname}
import kiv.proof.Seq
import kiv.simplifier.RecDef
import kiv.spec.{DefOp, Mapping, Morphism, Spec, SplitSpec}
import kiv.util.{Basicfuns, KivType, Primitive}

/** the named axioms of an instance of a specification (for the structural operations on specs) */
case class Instaxbase(instaxname: String, instaxaxioms: List[(String, Seq)]) extends KivType

/** the instances of the axioms of a specification */
case class Specaxbase(specaxname: String, specaxinstaxs: List[Instaxbase]) extends KivType

/**
 * Building the lemma bases of the used specifications of a unit: the instances of the bases
 * (renamed, actualized and instantiated specs), their merging, and the axiom bases used for the
 * structural operations on specifications.
 */
object Speclemmabasefct {

  /** the name of an instance made by the spec a_name from the instance inst_name of a sub spec */
  def concat_name(a_name: String, inst_name: String): String =
    if (inst_name == "") a_name else if (a_name == "") inst_name else a_name + "-" + inst_name

  /** the axioms of the spec itself with their names */
  def top_pairnameaxioms(spec: Spec): List[(String, Seq)] =
    spec.top_namedaxioms.map(thm => (thm.theoremname, thm.theoremseq))

  /* ---------------------------------------------------------------- */
  /* axiom bases                                                      */

  /** adds an axiom base: instances of a spec already there are united (equal axioms are kept once, with the shorter name) */
  def insert_specaxbases(sab: Specaxbase, sabs: List[Specaxbase]): List[Specaxbase] =
    sabs.indexWhere(_.specaxname == sab.specaxname) match {
      case -1 => sabs ::: List(sab)
      case i =>
        val old = sabs(i)
        val united = sab.specaxinstaxs.foldLeft(old.specaxinstaxs)((ilbs, ilb) =>
          ilbs.indexWhere(_.instaxaxioms == ilb.instaxaxioms) match {
            case -1 => ilbs ::: List(ilb)
            case j => if (ilb.instaxname.length < ilbs(j).instaxname.length) ilbs.updated(j, ilb) else ilbs
          })
        sabs.updated(i, Specaxbase(old.specaxname, united))
    }

  def merge_specaxbases(sabs1: List[Specaxbase], sabs2: List[Specaxbase]): List[Specaxbase] =
    sabs2.foldLeft(sabs1)((res, sab) => insert_specaxbases(sab, res))

  def apply_morphism_specaxbase(a_name: String, sab: Specaxbase, morph: Morphism): Specaxbase =
    Specaxbase(sab.specaxname, sab.specaxinstaxs.map(iab => {
      val newaxs = iab.instaxaxioms.map { case (n, ax) => (n, ax.ap_morphism(morph)) }
      if (newaxs == iab.instaxaxioms) iab else Instaxbase(concat_name(a_name, iab.instaxname), newaxs)
    }))

  def apply_morphism_specaxbases(a_name: String, sabs: List[Specaxbase], morph: Morphism): List[Specaxbase] =
    sabs.map(apply_morphism_specaxbase(a_name, _, morph))

  /** the axiom bases under the mapping of the instantiated spec a_name (an axiom may become several, numbered) */
  def apply_mapping_specaxbases(a_name: String, sabs: List[Specaxbase], mapp: Mapping,
                                gvars: List[Xov], avars: List[Xov]): List[Specaxbase] =
    sabs.map(sab => Specaxbase(sab.specaxname, sab.specaxinstaxs.map(iab => {
      val newaxs = iab.instaxaxioms.flatMap { case (n, ax) =>
        ax.apply_mapping_axiom(mapp, gvars, avars) match {
          case List(one) => List((n, one))
          case several => several.zipWithIndex.map { case (s, i) => (n + "-" + (i + 1), s) }
        }
      }
      if (newaxs == iab.instaxaxioms) iab else Instaxbase(concat_name(a_name, iab.instaxname), newaxs)
    })))

  /** the name under which the instance (with the same axioms) is kept in the final axiom bases */
  def correct_instaxname(iab: Instaxbase, specaxname: String, finbases: List[Specaxbase]): String =
    finbases.find(_.specaxname == specaxname).flatMap(_.specaxinstaxs.find(_.instaxaxioms == iab.instaxaxioms)) match {
      case Some(found) => found.instaxname
      case None => Basicfuns.print_error_anyfail("Fatal internal error: Merging removed subbase " + specaxname +
                                                 "[" + iab.instaxname + "] for instantiatedspec")
    }

  /* ---------------------------------------------------------------- */
  /* the instance base of a unit                                      */

  /** the operations (InstOps) occurring in an expression */
  private def ops_of(e: Expr): List[Op] = e match {
    case InstOp(op: Op, _) => List(op)
    case _ => e.subexprs.flatMap(ops_of)
  }

  /**
   * The recursive definitions in the axioms of the base: an axiom |- f(args) = rhs (or with <->,
   * possibly under a premise) defines f with the arity of args; the definitions of an operation
   * and arity collect the names of all its defining axioms and the operations they call.
   */
  def recdefs_of_base(base: Lemmabase): List[RecDef] = {
    val defs = base.theseqlemmas.filter(_.is_axiom).flatMap(linfo => {
      val seq = linfo.thelemma
      val eqn = if (seq.suc.length == 1) Some(seq.suc.head) else None
      eqn.flatMap(phi => {
        val body = if (phi.impp) phi.fma2 else phi
        body match {
          case Eq(lhs, rhs) if lhs.app => Some((lhs, rhs))
          case Equiv(lhs, rhs) if lhs.app => Some((lhs, rhs))
          case _ => None
        }
      }).toList.flatMap { case (lhs, rhs) =>
        Basicfuns.orl(() => {
          val (dop, args) = SplitSpec.opargs(lhs)
          if (!dop.defopp) Nil else List((dop, args.length, linfo.lemmaname, ops_of(rhs).distinct.map(DefOp(_))))
        }, () => Nil)
      }
    })
    defs.groupBy(d => (d._1, d._2)).toList.map { case ((dop, rank), ds) =>
      RecDef(dop, rank, ds.map(_._3), ds.flatMap(_._4).distinct)
    }
  }

  /**
   * The extensionality axioms of the data sorts of a data spec, one entry per data sort: the
   * axiom x = y <-> ... (x, y of the sort) of the base, with its name, if there is one.
   */
  def extensionality_axioms(the_spec: Spec, base: Lemmabase): Option[List[Option[(String, Seq)]]] =
    if (!(the_spec.basicdataspecp || the_spec.gendataspecp || the_spec.complexspecp)) None
    else Some(the_spec.datasortdeflist.map(dsd =>
      base.theseqlemmas.filter(_.is_axiom).find(linfo => {
        val seq = linfo.thelemma
        seq.ant.isEmpty && seq.suc.length == 1 && (seq.suc.head match {
          case Equiv(Eq(x, y), _) => x.xovp && y.xovp && x.typ == dsd.polysort && y.typ == dsd.polysort
          case _ => false
        })
      }).map(linfo => (linfo.lemmaname, linfo.thelemma))))

  /**
   * The instance base of a unit's own lemma base: named "", with the signature of the spec, the
   * recursive definitions of its axioms and, for data specs, the data sort definitions and
   * extensionality axioms.
   */
  def augment_base_to_instbase(spec_name: String, base: Lemmabase, spec_bases: List[Speclemmabase], the_spec: Spec): Instlemmabase =
    Instlemmabase(GlobalFileDirNames.empty_name, base, List(the_spec.specsignature), List(the_spec.specsignature),
                  base.thelemmas.filter(_.is_axiom).map(_.lemmaname), recdefs_of_base(base), Nil, true,
                  if (the_spec.basicdataspecp || the_spec.gendataspecp || the_spec.complexspecp || the_spec.automatonspecp)
                    Some(the_spec.datasortdeflist) else None,
                  extensionality_axioms(the_spec, base))

  /* ---------------------------------------------------------------- */
  /* the lemma bases of the used specifications of a unit             */

  /**
   * Loads the lemma bases of the specification spec_name and of everything it uses (the bases
   * already loaded in loaded_bases are taken as they are). The hierarchies found are kept in the
   * devinfo for the next loads.
   */
  def load_all_devlemmabases_til_ok(spec_name: String, loaded_bases: List[(String, Lemmabase)], devinfo: Devinfo): (List[Speclemmabase], Devinfo) = {
    val dvg = devinfo.devinfodvg
    def used(names: List[String], seen: Set[String]): Set[String] = names match {
      case Nil => seen
      case n :: rest => if (seen.contains(n)) used(rest, seen) else used(dvg.devget_spec(n).specusing ::: rest, seen + n)
    }
    val max_count = used(List(spec_name), Set()).size
    val (dir, why) = devinfo.unitdir_why(Specname(spec_name))
    val loader = new LoadSpecLemmabases(0, max_count, devinfo.devinfobases, loaded_bases, devinfo)
    val (_, bases, already_loaded) = loader.load_all_lemmabases_for_specs_til_ok(List((spec_name, dir, why)))
    (bases, devinfo.copy(devinfobases = already_loaded))
  }

  /**
   * The bases of an instantiated spec that belong to its actual specs: the hierarchy lists the
   * specs (with the names of their instances) of the actual specs; the other bases are removed.
   */
  def remove_non_actual_speclembases(bases: List[Speclemmabase], hierarchy: List[(String, List[String])]): List[Speclemmabase] =
    bases.flatMap(sb => hierarchy.find(_._1 == sb.speclbname) match {
      case Some((_, insts)) =>
        val keep = sb.speclbbases.filter(ilb => insts.contains(ilb.instlbname))
        if (keep.isEmpty) Nil else List(Speclemmabase(sb.speclbname, keep))
      case None => Nil
    })

  /**
   * Puts the (changed) base of the spec cur_spec into all loaded lemma base hierarchies: every
   * instance of cur_spec gets it, with its own mappings and morphisms applied.
   */
  def subst_in_all_speclemmabases_unitinfo[U](cur_spec: String, base: Lemmabase,
                                              old_bases: List[(String, List[(String, List[String])], List[Speclemmabase])],
                                              units: U, dvg: Devgraph): List[(String, List[(String, List[String])], List[Speclemmabase])] =
    old_bases.map { case (name, hier, sbs) => (name, hier, sbs.map(_.subst_in_speclemmabase(units, cur_spec, base))) }
}
