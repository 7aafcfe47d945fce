/*
 * Builds and checks the parts of a data-sort definition: selectors, preselectors, constructor
 * definitions and whole data sorts, throwing Typeerror when an argument fails a runtime check.
 * mkconstructordef picks one of four constructor builders, depending on whether there are
 * selectors and whether a constructor predicate is given. mkdatasortdef validates the constructor
 * list before building, and can attach setter operations. The two traits are mixed into
 * Constructordef and Datasortdef and collect the constants, total and partial functions and
 * predicates they introduce, merging per-constructor lists with detunionmap_eq and detunion_eq.
 */
package kiv.spec

import kiv.expr._
import kiv.parser._
import kiv.util._
import kiv.util.Primitive._
import CheckEnrGenDataspec._
import kiv.signature.GlobalSig

object DataspecFct {
  def mkselector(selectorfct: Op, selectorcomment: String): Selector = {
    if (!selectorfct.opp) throw Typeerror(List("dynamic type error in mkselector"))
    Selector(selectorfct, selectorcomment)
  }

  def mkpreselector(selectorsymloc: SymbolAndLocation,
                    pretype: PreType,
                    prioint: Int,
                    selectorcomment: String): PreSelector =
  {
    // Only priorities -1, 0 and 1 pass; for example 2 or -2 throws. The comment string gets
    // ZeroLocation as its location.
    if (-2>=prioint || prioint>=2) throw Typeerror(List("dynamic type error in mkpreselector"))
    PreSelector(selectorsymloc, pretype, prioint, StringAndLocation(selectorcomment, ZeroLocation))
  }

  def mkconstrprddef(constructorfct: NumOp, selectorlist: List[Selector],
                     constructorcomment: String, constructorprd: Op,
                     constructorprdcomment: String): Constructordef =
    Constructordef(constructorfct, selectorlist, constructorcomment,
      Some((constructorprd, constructorprdcomment)))

  def mkcconstrprddef(constructorconst: NumOp, constructorcomment: String,
                      constructorprd: Op,
                      constructorprdcomment: String): Constructordef =
  {
    // && binds tighter than ||, so a constant constructor must be either an op without a function
    // type, or an integer or string numeral.
    if (!(constructorconst.opp && !constructorconst.typ.funtypep ||
      constructorconst.numintp || constructorconst.numstringp))
      throw Typeerror(List("dynamic type error in mkconstrprddef"))
    Constructordef(constructorconst, List(), constructorcomment,
      Some((constructorprd, constructorprdcomment)))
  }

  /* create a constructor definition (and hereby check a few syntactic things) */
  def mkconstructordef(constructorfct: NumOp, selectorlist: List[Selector],
                       constructorcomment: String,
                       optconstructorprd: Option[(Op, String)]): Constructordef =
    // With no selectors and no predicate this goes to mkcconstrdef, and with a predicate to
    // mkcconstrprddef. With selectors it goes to mkconstrdef or mkconstrprddef. Only the two
    // constant paths check the constructor.
    if (selectorlist.isEmpty)
      if (optconstructorprd.isEmpty) mkcconstrdef(constructorfct, constructorcomment)
      else mkcconstrprddef(constructorfct, constructorcomment,
        optconstructorprd.get._1, optconstructorprd.get._2)
    else
    if (optconstructorprd.isEmpty) mkconstrdef(constructorfct, selectorlist, constructorcomment)
    else mkconstrprddef(constructorfct, selectorlist, constructorcomment,
      optconstructorprd.get._1, optconstructorprd.get._2)

  def mkconstrdef(constructorfct: NumOp, selectorlist: List[Selector],
                  constructorcomment: String): Constructordef =
    Constructordef(constructorfct, selectorlist, constructorcomment, None)

  def mkcconstrdef(constructorconst: NumOp, constructorcomment: String): Constructordef =  {
    if (!(constructorconst.opp && !constructorconst.typ.funtypep ||
      constructorconst.numintp || constructorconst.numstringp))
      throw Typeerror(List("dynamic type error in mkcconstrdef"))
    Constructordef(constructorconst, List(), constructorcomment, None)
  }

  def mkdatasortdef(dty: Type, constructordeflist: List[Constructordef],
                    datasortcomment: String, with_setters: Boolean): Datasortdef = {
    // check_datasortdef returns error messages; any message aborts construction, with this header
    // put first.
    val msgs = check_datasortdef(dty, constructordeflist)
    if (msgs.nonEmpty) throw Typeerror("Type error in mkdatasortdef" :: msgs)
    // Stores one setter list per constructor, in constructor order; a constructor without
    // selectors gives an empty list.
    if (with_setters)
      Datasortdef(dty, constructordeflist, datasortcomment,
        Some(constructordeflist.map(_.all_setops_constructordef)))
    else
      Datasortdef(dty, constructordeflist, datasortcomment, None)
  }

}

trait DataspecfunsConstructordef {
  this: Constructordef =>

  def all_consts_constructordef: List[Op] =
    // Only a constructor without selectors can yield a constant, and only if it is not a numeral
    // and its type is not bool_type (compared by reference).
    if (this.selectorlist.nonEmpty) Nil
    else if (!constructorop.numeralp && (constructorop.typ ne GlobalSig.bool_type)) List(constructorop.asInstanceOf[Op])
    else Nil

  def all_setops_constructordef: List[Op] = selectorlist.map(_.selectorsetfct)

  /**
   * Total setters land here and partial ones in all_setpops_constructordef.
   */
  def all_setfcts_constructordef: List[Op] =
    if (this.selectorlist.isEmpty) Nil
    else this.selectorlist.map(_.selectorsetfct).filter(e => e.totalopp)

  def all_setpops_constructordef: List[Op] =
    if (this.selectorlist.isEmpty) Nil
    else this.selectorlist.map(_.selectorsetfct).filter(e => e.partialopp)

  def all_fcts_constructordef: List[Op] =
    // The constructor op comes first, followed by the selector functions passing fctp. A
    // selector-free constructor gives Nil, so constants are counted only by
    // all_consts_constructordef.
    if (this.selectorlist.isEmpty) Nil
    else constructorop.asInstanceOf[Op] :: this.selectorlist.map(_.selectorfct).filter(_.fctp)

  def all_pops_constructordef: List[Op] =
    if (this.selectorlist.isEmpty) Nil
    else this.selectorlist.map(_.selectorfct).filter(e => e.partialopp)

  def all_prds_constructordef: List[Op] = {
    // The constructor predicate, when hasprd holds, comes before the selector predicates.
    val prdli = if (hasprd) List(constructorprd) else Nil
    prdli ::: this.selectorlist.map(_.selectorfct).filter(_.prdp)
  }
}

trait DataspecfunsDatasortdef {
  this: Datasortdef =>

  def all_fcts_datasortsetdef: List[Op] =
    // Unites the functions of every constructor with the setter functions, whose lists are folded
    // together with detunion_eq starting from empty.
    detunion_eq(
      detunionmap_eq[Constructordef, Op](e => e.all_fcts_constructordef, constructordeflist),
      all_setfcts_datasortsetdef.foldLeft[List[Op]](Nil)((x,y) => detunion_eq(x,y)))

  def all_pops_datasortsetdef: List[Op] =
    detunion_eq(
      detunionmap_eq[Constructordef, Op](e => e.all_pops_constructordef, constructordeflist),
      all_setpops_datasortsetdef.foldLeft[List[Op]](Nil)((x,y) => detunion_eq(x,y)))

  def all_consts_alldatasortdef: List[Op] =
    detunionmap_eq[Constructordef, Op](e => e.all_consts_constructordef, this.constructordeflist)

  def all_fcts_alldatasortdef: List[Op] =
    // For a set definition (datasortsetdefp), the variant that also includes setter functions is
    // used.
    if (datasortsetdefp) all_fcts_datasortsetdef
    else detunionmap_eq[Constructordef, Op](e => e.all_fcts_constructordef, this.constructordeflist)

  def all_pops_alldatasortdef: List[Op] =
    if (datasortsetdefp) all_pops_datasortsetdef
    else detunionmap_eq[Constructordef, Op](e => e.all_pops_constructordef, this.constructordeflist)

  def all_prds_alldatasortdef: List[Op] =
    // Predicates are gathered the same way whether or not datasortsetdefp holds.
    detunionmap_eq[Constructordef, Op](e => e.all_prds_constructordef, this.constructordeflist)

}
