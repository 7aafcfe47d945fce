/*
 * Describes a data sort by its constructor definitions and derives selector lookups and formulas
 * that test which constructor built a given variable. test_for_constr picks one test form per
 * constructor: an equation, a predicate application, a conjunction of negated tests for the other
 * constructors, or an existential equation over fresh variables. get_tests_for_constrs reuses it
 * to build per-constructor tests plus one test covering the constructors not listed.
 */
package kiv.spec

import kiv.expr._
import kiv.latex.LatexSpecificationDatasortdef
import kiv.printer._
import kiv.signature.GlobalSig
import kiv.util._

object DatasortdefList {
  implicit def toDatasortdefList(datasortdeflist: List[Datasortdef]) = new DatasortdefList(datasortdeflist)
}

case class DatasortdefList(datasortdeflist: List[Datasortdef]) {

  /**
   * Throws Basicfuns.fail when no definition in the list yields selectors for c.
   */
  def get_sels_for_constructor(c: Op): List[Op] = {
    val optsels = Primitive.tryo({d: Datasortdef => d.get_sels_for_constr(c)}, datasortdeflist)
    if (optsels.isEmpty) throw Basicfuns.fail else optsels.get
  }

}

case class Datasortdef(polysort: Type, constructordeflist: List[Constructordef], datasortcomment: String,
                       all_setops_datasortsetdef: Option[List[List[Op]]]) extends KivType
     with DataspecfunsDatasortdef with SplitspecDatasortdef with LatexSpecificationDatasortdef {

   def datasortsetdefp = all_setops_datasortsetdef.isDefined

   def freeselectors_alldatasortdef = Primitive.detunionmap_eq((c: Constructordef) => c.freeselectors_constructordef, constructordeflist)

   def selectorsorts_of_datasortdef =
     ((Nil:List[Type]) /: constructordeflist){ case (sorts, cdef) => Primitive.detunion_eq(sorts, cdef.selectorsorts_of_constrdef) }

   override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_datasortdef(container, pos, this)

   /**
    * Both filters call get, so they throw unless all_setops_datasortsetdef is defined.
    */
   def all_setfcts_datasortsetdef = all_setops_datasortsetdef.get.map(_.filter( (x:Op) => x.totalopp))
   def all_setpops_datasortsetdef = all_setops_datasortsetdef.get.map(_.filter( (x:Op) => x.partialopp))

  def get_sels_for_constr(c: Op) = Primitive.tryo( { cd: Constructordef =>
      if (cd.constructorop == c) Some(cd.selectorlist.map(_.selectorfct)) else None}, constructordeflist )

  def test_for_constr(c: NumOp, arg: Xov, specvars: List[Xov]): Expr = {
    // A constructor without function type is a constant, so arg is simply compared with it at
    // arg's type.
    if (!c.typ.funtypep) return Exprfuns.mkeq(arg, InstOp(c, arg.typ))
    val cdef = Primitive.find({cd: Constructordef => cd.constructorop == c}, constructordeflist)
    if (cdef.hasprd && !cdef.selectorlist.isEmpty) return ExprConstrs.mkopap(cdef.constructorprd, List(arg))
    // With constructors a, b and f(x), testing f passes this check and yields not(arg = a) and
    // not(arg = b).
    if (constructordeflist.forall({cd => cd.constructorop == c || !cd.constructorop.typ.funtypep ||
                                          cd.hasprd && !cdef.selectorlist.isEmpty})) {
      return FormulaFct.mk_conjunction(Primitive.remove(cdef, constructordeflist).map({cd => test_for_constr(cd.constructorop, arg, specvars).negate}))
    }
    else {
      val argtys = c.typ.typelist
      // The new variables avoid specvars, so the existential cannot capture them.
      val newvs = Variables.get_new_vars_for_types(argtys, argtys.map({x => false}), specvars, List(), true)
      new Ex(newvs, Exprfuns.mkeq(arg, ExprConstrs.OpAp(c, newvs)))
    }
  }

  // Returns one test per given constructor, and an overall test:
  // false if every constructor is among constrs, otherwise either that one of the
  // remaining constructors holds, or that none of the given constructors holds.
  def get_tests_for_constrs(constrs: List[NumOp], arg: Xov, specvars: List[Xov]): (List[Expr], Expr) = {
    val constrtests = constrs.map(test_for_constr(_, arg, specvars))
    val (donecdefs, todocdefs) = constructordeflist.partition(cd => constrs.contains(cd.constructorop))
    // With constructors a, b and f, constrs [f] gives remaining [a, b] and one done, so the result
    // is the negated test for f.
    val outtest = if (todocdefs.isEmpty) GlobalSig.false_op else
                    if (todocdefs.length == 1) test_for_constr(todocdefs.head.constructorop, arg, specvars) else
                      if (donecdefs.length == 1) test_for_constr(donecdefs.head.constructorop, arg, specvars).negate else
                      {
                        val doneok = donecdefs.forall({cd => !cd.constructorop.typ.funtypep || cd.hasprd})
                        val todook = todocdefs.forall({cd => !cd.constructorop.typ.funtypep || cd.hasprd})
                        // Lists the remaining constructors when some given one lacks a
                        // quantifier-free test, or when all remaining ones have one and they are
                        // no more numerous; otherwise negates the given ones.
                        if (!doneok || (todook && (donecdefs.length >= todocdefs.length)))
                          FormulaFct.mk_disjunction(todocdefs.map(cd => test_for_constr(cd.constructorop, arg, specvars)))
                        else
                        FormulaFct.mk_conjunction(donecdefs.map({cd => test_for_constr(cd.constructorop, arg, specvars).negate}))
                      }
    (constrtests, outtest)
  }

}
