/*
 * Rewrites an exported specification for SMT solvers that report native set support. Each
 * set-basic instance is read into a SetInstance, and its defining axioms are dropped. Set-union
 * instances, when present, add intersection, difference and minus operations to those records. The
 * set sorts and operations then leave the uninterpreted lists, and each insert or minus
 * application in the lemma bases becomes a union or difference with a singleton. The op map
 * returned by the first apply must be passed to the second apply so that a goal state's goal and
 * axioms are rewritten the same way.
 */
package kiv.smt

import kiv.expr.Expr
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.SpeclemmabaseList._
import SMTSolver.Features
import ToolBox._
import kiv.expr.Ap
import kiv.expr.InstOp
import kiv.expr.Op
import kiv.expr.Type
import kiv.expr.ExprConstrs.mkopap
import kiv.lemmabase.Instlemmabase
import kiv.lemmabase.Lemmainfo0
import kiv.signature.GlobalSig
import kiv.util.Typeerror

import scala.collection.mutable

/**
 * Converts a specification that uses sets for solvers with native set support.
 */
object SetConverter {

  /**
   * Makes the set sorts and operations of the spec interpreted and removes their axioms. Returns the new spec and
   * a map from the operations that add or delete an element to/from a set to the union/difference operation
   * and the singleton operation that replace them.
   * 
   * The spec must use specs named set-basic and optionally set-union.
   */
  def apply(spec: ExportSpec, solver: SMTSolver): (ExportSpec, mutable.Map[Op, (Op, Op)]) = {
    // only needed if the solver supports sets
    if (!solver.features.contains(Features.Sets)) return (spec, mutable.Map.empty)
    // Each later step replaces one spec base by index with updated, so the other bases keep their
    // positions.
    var allspecbases = spec.allspecbases

    // search for set-basic-spec in specs
    val setbasicix = allspecbases.indexWhere(_.speclbname == "set-basic")
    // Without set-basic no set sort is known, so the spec is returned unchanged with an empty map,
    // and the second apply then rewrites nothing.
    if (setbasicix == -1) return (spec, mutable.Map.empty)

    val optspb = allspecbases.find(_.speclbname == "set-basic")
    // One SetInstance per instance lemma base of set-basic; getSetInstance throws Typeerror if an
    // instance's signature does not have the expected shape.
    val setinstances0 = if (optspb.isEmpty) List.empty[SetInstance]
    else (optspb.get.speclbbases.map(getSetInstance(_)))

    val setbasicspecbase = allspecbases(setbasicix)
    // The same instances lose their set axioms, which the solver's built-in theory replaces.
    val newilbs_setinstance = setbasicspecbase.speclbbases.map(instlbbases_setbasic)
    val newspecbase = setbasicspecbase.copy(speclbbases = newilbs_setinstance)
    allspecbases = allspecbases.updated(setbasicix, newspecbase)

    val setunionix = allspecbases.indexWhere(_.speclbname == "set-union")
    var setinstances = setinstances0
    // set-union is optional; without it every instance keeps unionOps as None, so only insert gets
    // rewritten.
    if(setunionix != -1) {
      val setunionspecbase = allspecbases(setunionix)
      val (newilbs, newinstances) = setunion_instlbbases_newinstance(setunionspecbase.speclbbases, setinstances)
      val newunionspecbase = setunionspecbase.copy(speclbbases = newilbs)
      allspecbases = allspecbases.updated(setunionix, newunionspecbase)
      setinstances = newinstances
    }

    // The map is built after the set-union step so that minus operations found there are included.
    val opMap = getReplaceOpMap(setinstances)
    // The rewriting runs over every spec base, not only the set ones, because any axiom may use
    // insert or minus.
    allspecbases = allspecbases.mapBases(replaceAddDeleteOp(_, opMap))
    // These sorts and operations are taken out of the uninterpreted lists because the solver
    // interprets them natively.
    val newinterpretedSorts = setinstances.map(_.sort)
    val newinterpretedOps = setinstances.flatMap(_.getOps)

    (spec.copy(allspecbases = allspecbases,
      uninterpretedSorts = spec.uninterpretedSorts -- newinterpretedSorts,
      uninterpretedOps = spec.uninterpretedOps -- newinterpretedOps,
      setInstances = setinstances), opMap)
  }

  /**
   * Replaces the add and delete operations in the goal and the axioms of the goal state using the given map.
   * 
   * Make sure to call this method with the map that was returned by apply(spec, solver).
   */
  def apply(goalState: GoalTransformationState, opMap: mutable.Map[Op, (Op, Op)]): GoalTransformationState = {
    // Uses the same rewrite as the lemma bases, so goal and axioms stay consistent with the
    // converted spec.
    val newGoal = goalState.goal.mapFmas(replaceAddDeleteOp(opMap))
    val newAxioms = goalState.axioms.map(_.applySeqandSMTInfo(replaceAddDeleteOp(opMap)))

    goalState.copy(goal = newGoal, axioms = newAxioms)
  }

  /**
   * The combined signature must have exactly one non-polymorphic sort and five operations; the
   * first operation is taken as the empty set and must have the set type itself.
   */
  def getSetInstance(instlb: Instlemmabase): SetInstance = {
    val sig = instlb.instlbtopsigs.reduceLeft(_ signature_union _)
    if(sig.sortlist.length != 1) throw Typeerror("predefined set-basic-spec does not define one sort")
    if(sig.oplist.length != 5) throw Typeerror("predefined set-basic-spec does not define five total operations (∅, ++, ⊆, #, ∈)")
    val setsort = sig.sortlist.head
    if(setsort.tycoarity != 0) throw Typeerror(List("predefined set-spec defines polymorphic sort"))
    val settype = Type.mktyap(setsort, List())
    val empty = sig.oplist.head
    if(settype != sig.oplist.head.typ) throw Typeerror(List("Empty Set Type is wrong"))

    // Insert is a function of two arguments, one being the set type, returning the set type; for
    // (set, elem) → set the element type is the argument at index 1, elem.
    def isInsertOp(op: Op) = op.typ.funtypep && op.typ.typelist.contains(settype) && op.typ.typelist.length == 2 &&
      op.typ.typ == settype
    val insertop = sig.oplist.find(isInsertOp)
    if(insertop.isEmpty) throw Typeerror("Cannot find append operation in set instance " + instlb.instlbname)
    val insert = insertop.get
    val elemtype = insert.typ.typelist(1)

    // Subset has signature (set, set) → bool.
    def isSubsetOp(op: Op) = op.typ.funtypep && op.typ.typelist == List(settype, settype) &&
      op.typ.typ == GlobalSig.bool_type
    val subsetop = sig.oplist.find(isSubsetOp)
    if(subsetop.isEmpty) throw Typeerror("Cannot find subset operation in set instance " + instlb.instlbname)
    val subset = subsetop.get

    // Cardinality has signature set → nat.
    def isCardinalityOp(op: Op) = op.typ.funtypep && op.typ.typelist == List(settype) &&
      op.typ.typ == GlobalSig.nat_type
    val cardiop = sig.oplist.find(isCardinalityOp)
    if(cardiop.isEmpty) throw Typeerror("Cannot find cardinality operation in set instance " + instlb.instlbname)
    val cardinality = cardiop.get

    // Membership has signature (elem, set) → bool, so it relies on the element type read from
    // insert.
    def isElemOfOp(op: Op) = op.typ.funtypep && op.typ.typelist == List(elemtype, settype) &&
      op.typ.typ == GlobalSig.bool_type
    val elemofop = sig.oplist.find(isElemOfOp)
    if(elemofop.isEmpty) throw Typeerror("Cannot find contains operation in set instance " + instlb.instlbname)
    val elemof = elemofop.get

    // Singleton and union do not come from the signature; they are new operations, singleton
    // mapping elem to set and union mapping (set, set) to set.
    val one = Op(Symbol("}"), Type.mkfuntype(List(elemtype), settype), 0, None)
    val union = Op(Symbol("∪"), Type.mkfuntype(List(settype, settype), settype), 9, None)
    SetInstance(instlb.instlbname, setsort, elemtype, empty, insert, cardinality, subset, elemof, one, union, None)
  }

  /**
   * Drops the lemmas with the listed names and keeps every other lemma; listed names that are
   * absent are simply ignored.
   */
  def instlbbases_setbasic(instlb: Instlemmabase): Instlemmabase = {
    def isremovedlemma(x: Lemmainfo0) =
      x.lemmaname == "Extension" ||
        x.lemmaname == "In-empty" ||
        x.lemmaname == "In-insert" ||
        x.lemmaname == "Size-empty" ||
        x.lemmaname == "Size-insert" ||
        x.lemmaname == "Subset" ||
        x.lemmaname == "gen"

      val base = instlb.instlbbase
      val lems = base.thelemmas
      val remlems = lems.filterNot(isremovedlemma)
      val rembase = base.copy(thelemmas = remlems)
      val resinstlb = instlb.copy(instlbbase = rembase)
      resinstlb
  }

  def setunion_instlbbases_newinstance(instlbs: List[Instlemmabase],
                                       setinstances: List[SetInstance]): (List[Instlemmabase], List[SetInstance]) = {
    var newsetinstances = setinstances
    val newinstlbs = instlbs.map(instlb => {
      // Instances are matched by name; a set-union instance without a set-basic instance of the
      // same name is a Typeerror.
      val setinstix = newsetinstances.indexWhere(_.instname == instlb.instlbname)
      if(setinstix == -1) throw Typeerror("Cannot find set instance with name " + instlb.instlbname)
      // Reads from the input list, but the index is also valid there because updated never shifts
      // positions.
      val setinst = setinstances(setinstix)
      val settype = setinst.sort.toType
      val elemtype = setinst.elem
      val sig = instlb.instlbtopsigs.reduceLeft(_ signature_union _)

      // Minus has signature (set, elem) → set, the deletion later rewritten as difference with a
      // singleton.
      def isMinusOp(op: Op) = op.typ.funtypep && op.typ.typelist == List(settype, elemtype) && op.typ.typ == settype
      val minusop = sig.oplist.find(isMinusOp)
      if(minusop.isEmpty) throw Typeerror("Cannot find minus op in set union instance " + instlb.instlbname)
      val minus = minusop.get

      val intersecax = instlb.instlbbase.thelemmas.find(_.lemmaname == "Intersect")
      if(intersecax.isEmpty) throw Typeerror("Cannot find axiom Intersect in set-union instance " + instlb.instlbname)
      // Takes the first succedent formula of the Intersect axiom, the second term of its fma1's
      // term list, and the raw operation of that term's function.
      val intersec = intersecax.get.thelemma.suc.head.fma1.termlist.tail.head.fct.rawop

      val diffax = instlb.instlbbase.thelemmas.find(_.lemmaname == "Difference")
      if(diffax.isEmpty) throw Typeerror("Cannot find axiom Difference in set-union instance " + instlb.instlbname)
      val diff = diffax.get.thelemma.suc.head.fma1.termlist.tail.head.fct.rawop

      // The intersection and difference operations are recorded here, before their axioms are
      // removed below.
      val newsetinst = setinst.copy(unionOps = Some(UnionOps(intersec, diff, minus)))
      newsetinstances = newsetinstances.updated(setinstix, newsetinst)

      def isremovedlemma(x: Lemmainfo0) =
        x.lemmaname == "One" ||
          x.lemmaname == "Union" ||
          x.lemmaname == "Intersect" ||
          x.lemmaname == "Difference" ||
          x.lemmaname == "Delete"

      val base = instlb.instlbbase
      val lems = base.thelemmas
      val remlems = lems.filterNot(isremovedlemma)
      val rembase = base.copy(thelemmas = remlems)
      val resinstlb = instlb.copy(instlbbase = rembase)
      resinstlb
    })
    (newinstlbs, newsetinstances)
  }

  /**
   * Applies the rewrite to every sequent and SMT info in the lemma base.
   */
  def replaceAddDeleteOp(base: Lemmabase, opMap: mutable.Map[Op, (Op, Op)]): Lemmabase = {
    base.mapBase(_.applySeqandSMTInfo(replaceAddDeleteOp(opMap)))
  }

  /**
   * With insert mapped to (union, one), insert(s, x) becomes union(s, one(x)); minus(s, x) becomes
   * difference(s, one(x)). Only two-argument applications of a mapped operation match; replaceHOL
   * handles all other expressions.
   */
  private def replaceAddDeleteOp(opMap: mutable.Map[Op, (Op, Op)])(e: Expr): Expr = {
    // op(set, elem) becomes uniondiffop(set, oneop(elem))
    def replaceFun: PartialFunction[Expr, Expr] = {
      case Ap(InstOp(op: Op, _), List(a, b)) if opMap.isDefinedAt(op) =>
        val (uniondiffop, oneop) = opMap(op)
        mkopap(uniondiffop, List(a, mkopap(oneop, List(b))))
    }
    replaceHOL(e, replaceFun)
  }

  /**
   * Every instance contributes its insert, and contributes minus only when set-union supplied
   * unionOps; both map to a pair of combining operation and singleton.
   */
  private def getReplaceOpMap(setinstances: List[SetInstance]): mutable.Map[Op, (Op, Op)] = {
    val opMap = mutable.Map.empty[Op, (Op, Op)]
    setinstances.foreach(inst => {
      opMap += inst.insert -> (inst.union, inst.one)
      if(inst.unionOps.nonEmpty) opMap += inst.unionOps.get.minus ->(inst.unionOps.get.difference, inst.one)
    })
    opMap
  }

}
