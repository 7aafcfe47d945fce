/*
 * Translates a specification and its goals from natural numbers to integers for SMT solvers with
 * linear arithmetic. The spec-level apply runs first. It builds a validity predicate for nat and
 * for every sort that reaches nat through constructor arguments. It then rewrites sorts,
 * operations, datatypes, collection instances and lemmas from nat to int, and places the validity
 * and nat-subtraction axioms into the top lemma base and the nat-basic base. The NatState1 it
 * returns must be passed to the goal-level apply so that goals get the same validity premises.
 */
package kiv.smt

import scala.language.postfixOps

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.OpXovConstrs._
import kiv.lemmabase.{Lemmainfo0, Seqgoal, Speclemmabase}
import kiv.lemmabase.SpeclemmabaseList._
import kiv.proof.Seq
import kiv.proof.TreeConstrs._
import kiv.signature.GlobalSig
import kiv.smt.SMTSolver.Features
import kiv.smt.ToolBox._
import kiv.util.Brancherror
import kiv.util.Typeerror

object NatConverter {

  abstract class State
  /**
   * sortToValid maps each sort that has a validity predicate to its "__nat-valid" op; the entry
   * for nat holds the int-typed op.
   */
  case class NatState1(sortToValid : Map[TyCo, Op]) extends State
  case class NatState2(lengthMap: Map[Op,Op], extractMap: Map[Op,Op], indexofMap: Map[Op,Op],
                       atMap: Map[Op,Op], cardMap: Map[Op,Op]) extends State

  /**
   * Integer literal 0, used as the lower bound in the guards of the generated axioms.
   */
  private val Zero = mknumint(BigInt(0), GlobalSig.int_type)

  /**
   * Only used to declare int counterparts of nat ops as uninterpreted; inside expressions partial
   * subtraction becomes natMinus instead (see the expression conversion).
   */
  val natToIntOps = Map[Op,Op](GlobalSig.nat_less_rop -> GlobalSig.int_less_rop, GlobalSig.nat_lesseq_rop -> GlobalSig.int_lesseq_rop,
    GlobalSig.nat_greater_rop -> GlobalSig.int_greater_rop, GlobalSig.nat_greatereq_rop -> GlobalSig.int_greatereq_rop,
    GlobalSig.nat_add_rop -> GlobalSig.int_add_rop, GlobalSig.nat_succ_rop -> GlobalSig.int_succ_rop,
    GlobalSig.nat_psub_rop -> GlobalSig.int_sub_rop, GlobalSig.nat_ppred_rop -> GlobalSig.int_pred_rop,
    GlobalSig.nat_mult_rop -> GlobalSig.int_mult_rop, GlobalSig.nat_pmod_rop -> GlobalSig.int_pmod_rop,
    GlobalSig.nat_pdiv_rop -> GlobalSig.int_pdiv_rop)

  /**
   * Returns the converted spec, the validity state and the retyped sort-op graph edges. When the
   * spec has no nat sort or the solver lacks linear arithmetic, it returns the spec unchanged with
   * an empty state and an empty edge map, so the given edges are not passed through.
   */
  def apply(spec : ExportSpec, solver : SMTSolver, newSortOpGraphEdges : Map[TyCo, Set[Op]]) : (ExportSpec, State, Map[TyCo, Set[Op]]) = {
    // Preconditions: no constrained array instances, and every datatype is either the int one or
    // freely generated, with no extensionality axioms; violations raise AssertionError when
    // assertions are enabled.
    assert(spec.arrayInstances.isEmpty)
    assert(spec.dataTypes.forall(dt => (dt.sortlist == List(GlobalSig.int_sort) || dt.freely) && dt.extensionalityAxioms.forall(_.isEmpty)))

    //TODO: don't copy unnecessarily
    if (spec.sorts.contains(GlobalSig.nat_sort) && (solver.features contains Features.LinearArithmetic)) {
      // natSpecification calls constructingNatValidPredicates again on the same datatypes to
      // obtain the predicate ops and axioms; only the state is taken here.
      val state = constructingNatValidPredicates(spec.dataTypes)._1
      // Multiplication, division and modulo are replaced only with nonlinear support; otherwise
      // they stay uninterpreted ops, merely retyped to int by the conversion below.
      val allNatOps = Set[Op](GlobalSig.nat_less_rop, GlobalSig.nat_lesseq_rop, GlobalSig.nat_greater_rop,
               GlobalSig.nat_greatereq_rop, GlobalSig.nat_add_rop, GlobalSig.nat_succ_rop,
               GlobalSig.nat_psub_rop, GlobalSig.nat_ppred_rop) ++
           (if (solver.features contains Features.NonlinearArithmetic)
             Set[Op](GlobalSig.nat_mult_rop, GlobalSig.nat_pdiv_rop, GlobalSig.nat_pmod_rop)
           else Set[Op]())

      // Declares int versions only for nat ops that the spec actually uses, e.g. nat_add present
      // gives int_add.
      val newIntOps = (allNatOps intersect spec.ops) map (natToIntOps(_))

      val (additionalOps, validAxioms1, natAxioms1) = natSpecification(spec, allNatOps)

      // Datatypes over nat itself are dropped because nat becomes int; the rest keep their sorts
      // but get retyped constructors and selectors.
      val newDatatypes = spec.dataTypes filter {
        !_.sortlist.contains(GlobalSig.nat_sort)} map { dt =>
        OldDatatype("nat-basic", "", dt.sortlist,
        dt.constructorlist map { con =>
          Constructor(convertNat(con.constrop),
            con.selectors map (_ map convertNat _)) },
        dt.freely, dt.extensionalityAxioms)}
      val newLists = spec.listInstances map { list =>
        ListInstance(list.instname, convertNat(list.sort), convertNat(list.elem), convertNat(list.empty),
                     convertNat(list.prepend), convertNat(list.first), convertNat(list.rest),
                     convertNat(list.sequenceOps))}
      val newSets = spec.setInstances map { set => SetInstance(set.instname, convertNat(set.sort),
          convertNat(set.elem), convertNat(set.empty), convertNat(set.insert), convertNat(set.cardinality),
          convertNat(set.subset), convertNat(set.elemof), convertNat(set.one), convertNat(set.union),
          if (set.unionOps.isEmpty) None else Some(convertNat(set.unionOps.get)))}
      // The wrapped array instance, if any, also gets its element sort retyped.
      val newUnconstrainedArrayInstances = spec.unconstrainedArrayInstances map { array =>
          val ArrayInstance = array.arrayInstance
          UnconstrainedArrayInstance(array.sort, convertNat(array.index), convertNat(array.elem), convertNat(array.read), convertNat(array.write),
            array.arrayInstance map (ai => ai.copy(elem = convertNat(ai.elem)))
          )}

      // Set arithmetic, so int is not duplicated if it was already uninterpreted.
      val newUninterpretedSorts = spec.uninterpretedSorts - GlobalSig.nat_sort + GlobalSig.int_sort

      val newUninterpretedOps = ((spec.uninterpretedOps -- allNatOps) ++ newIntOps ++ additionalOps)
      .map(convertNat _)

      val newSortOpGraphEdgesApplied : Map[TyCo,Set[Op]] = newSortOpGraphEdges map { sortToOps =>
        (sortToOps._1, sortToOps._2 map convertNat)
      }

      // Every existing lemma is converted with the state, so free variables of sorts with a
      // validity predicate get valid(v) premises.
      val convSpecbases0 = spec.allspecbases mapBases (_ mapBase (convertNat(_, state)))

      // Relies on at least one specbase and one instance base; head on an empty list throws
      // NoSuchElementException.
      val topSbase = convSpecbases0.head
      val topIbase = topSbase.speclbbases.head
      val topBase = topIbase.instlbbase

      val convSpecbases =
        // When the spec is nat-basic itself, its own lemmas are replaced wholesale by the
        // generated validity and nat axioms.
        if(spec.specname == "nat-basic") {
          //Replace topbase (in this case nat-basic)
          val convBase = topBase.copy(thelemmas = validAxioms1 ::: natAxioms1)
          val convtopIbase = topIbase.copy(instlbbase = convBase)
          val convtopSbase = topSbase.copy(speclbbases = convtopIbase :: topSbase.speclbbases.tail)

          convtopSbase :: convSpecbases0.tail
        }
        else {
          //Add the valid axioms to the top base. Replace the content of the nat-basic (or nat-SMT) base by the nat axioms.
          val convBase = topBase.copy(thelemmas = validAxioms1 ::: topBase.thelemmas)
          val convtopIbase = topIbase.copy(instlbbase = convBase)
          val convSpbases0 = convSpecbases0.tail
          // A base named nat-basic is preferred; nat-SMT is used only if none exists.
          val natbasicspbases0 = convSpbases0.filter(_.speclbname=="nat-basic")
          val natbasicspbases =
            if(!natbasicspbases0.isEmpty) natbasicspbases0
            else convSpbases0.filter(_.speclbname=="nat-SMT")

          // With no such base, everything goes into the top base and a warning is printed to
          // stderr.
          if(natbasicspbases.isEmpty){
            System.err.println("NatConverter: No lemmabases found for nat-basic, although natural numbers are used")
            val convBase0 = topBase.copy(thelemmas = validAxioms1 ::: natAxioms1 ::: topBase.thelemmas)
            val convtopIbase0 = topIbase.copy(instlbbase = convBase0)
            val convtopSbase = topSbase.copy(speclbbases = convtopIbase0 :: topSbase.speclbbases.tail)
            convtopSbase :: convSpbases0
          }
          else{
            // Exactly one matching specbase with exactly one instance base is accepted; anything
            // else raises Typeerror.
            val natbasicname=
              if(natbasicspbases.length==1) natbasicspbases.head.speclbname
              else throw Typeerror("Internal error in NatConverter: Several lemmabases for nat-basic")
            val ibases=
              if(natbasicspbases.head.speclbbases.length==1) natbasicspbases.head.speclbbases
              else {
                if(natbasicspbases.head.speclbbases.length == 0) throw Typeerror("Internal error NatConverter: No lemmabase found for nat-basic, althogh specification is present")
                else throw Typeerror("Internal error in NatConverter: Several instances of the lemmabase found for nat-basic")
              }
            val natbasicbase = ibases.head.instlbbase
            // The nat base's original lemmas are discarded; only the generated nat-subtraction
            // axioms remain.
            val natbasicbasenew = natbasicbase.copy(thelemmas = natAxioms1)
            val instlemmabase = ibases.head.copy(instlbbase = natbasicbasenew)
            val ibasesnew =List(instlemmabase)

            // The matching specbase is replaced by name; all others pass through unchanged.
            val convSpbases1 = convSpbases0.map(spb => if(spb.speclbname==natbasicname) spb.copy(speclbbases=ibasesnew) else spb)

            val convtopSbase = topSbase.copy(speclbbases = convtopIbase :: topSbase.speclbbases.tail)
            convtopSbase :: convSpbases1
          }
        }

      val (convSpecbases2, newUninterpretedOps2) : (List[Speclemmabase],Set[Op]) =
        // Array handling is needed only when the solver supports unconstrained arrays.
        if((solver.features contains Features.UnconstrainedArrays) == false) {
          (convSpecbases, newUninterpretedOps)
        }
        //For unconstrained arrays, add the negative read axiom to the array base
        else{
          (convSpecbases map { spb =>
            // Each base of the "array" specbase gets a negative-read axiom for its instance (see
            // addnegReadAxiom).
            if(spb.speclbname == "array") addnegReadAxiom(spb, newUnconstrainedArrayInstances)
            else spb
          }, newUninterpretedOps ++ (newUnconstrainedArrayInstances map {uArI => uArI.arrayInstance match {
              case None => throw Typeerror("UnconstrainedArrayInstance does not contain ArrayInstance")
              case Some(ai) =>
                negconstOp(ai.elem.toSort)
            }}))
        }

      (spec.copy(allspecbases = convSpecbases2,
        uninterpretedSorts = newUninterpretedSorts,
        uninterpretedOps = newUninterpretedOps2,
        dataTypes = newDatatypes,
        listInstances = newLists,
        setInstances = newSets,
        unconstrainedArrayInstances = newUnconstrainedArrayInstances),
        state, newSortOpGraphEdgesApplied)
    } else (spec, NatState1(Map()), Map())
  } //nat converter apply

  // Goal transformation

  def apply(goalState : GoalTransformationState, state0: State) : GoalTransformationState = {
    //TODO: this should be refactored to avoid code duplication with the first half of the NatConverter
    val state = state0.asInstanceOf[NatState1]
    // The cast throws ClassCastException if a NatState2 is passed; an empty NatState1 converts
    // types without adding validity premises.
    val newGoal = convertNat(goalState.goal, state)
    val newOps = goalState.ops map convertNat
    val newAxioms = goalState.axioms map (convertNat(_, state))

    goalState.copy(goal = newGoal, ops = newOps, axioms = newAxioms)
  }

  // the partial subtraction on natural numbers, expressed over integers
  private object natMinus extends FormulaPattern.BinaryOperatorAp {
    /**
     * Integer operation standing for nat subtraction, with signature int × int → int.
     */
    val funtype: Type = Type.mkfuntype(List(GlobalSig.int_type, GlobalSig.int_type), GlobalSig.int_type)
    val op: InstOp = InstOp(mkcachedop(Symbol("nat-"), funtype, -8, None), funtype)
  }

  // Nat spec

  /**
    * This functions creates the specification that is needed to express the behavior of natural numbers with integers.<br>
    * - Specification:<br>
    * axiom nat-minus: ∀ i,j: int · i≥j -> i - j = i -_nat j -TODO proof<br>
    * axiom nat-minus-distri: ∀ i,j,k: int · i ≥ 0 & j ≥ 0 & k ≥ 0 -> (i -_nat j) -_nat k = i -_nat (j+k) -TODO proof<br>
    * lemma greaterEqZ: ∀ i,j: int · i -_nat j ≥ 0 -TODO proof<br>
    * With the axioms <code>nat_valid_axioms</code> each variable with sort nat in an operation can be replaced by int.<br>
    * All natural number operations can be expressed by integer operations.<br>
    * :warning: Additional axioms for multiplication, division, and modulo are missing :warning:<br>
    * @param spec The uninterpreted operations and sorts of the current specification
    * @return The additional operations, that will be used by running <code>natAxioms</code> and additional axioms over natural numbers.
    */
  private def natSpecification(spec : ExportSpec, allNatOps: Set[Op]) : (Set[Op],List[Lemmainfo0],List[Lemmainfo0]) = {

    // Integer variables shared by the three nat-subtraction axioms.
    val i = new Xov('i, GlobalSig.int_type, false)
    val j = new Xov('j, GlobalSig.int_type, false)
    val k = new Xov('k, GlobalSig.int_type, false)

    // Same datatypes as in apply, so this yields the same state; its ops and axioms become the
    // validity declarations.
    val stateOpsAxioms = constructingNatValidPredicates(spec.dataTypes)
    val state = stateOpsAxioms._1
    var ops = stateOpsAxioms._2
    val validAxioms = stateOpsAxioms._3

    var natAxioms = List[Lemmainfo0]()

    import FormulaPattern._

    // ∀ i,j: int · i≥j -> i - j = i -_nat j
    val minusAxiomNatEqInt = Imp(Int.GreaterEq(i, j), Eq(natMinus(i, j), Int.Minus(i, j)))
    // These ops are returned so apply declares them uninterpreted.
    ops ++= Set[Op](natMinus.op.rawop.asInstanceOf[Op], GlobalSig.int_sub_rop, GlobalSig.int_greatereq_rop)
    // The guards i ≥ 0 and j ≥ 0 go in the antecedent, restricting the axiom to values that came
    // from nats.
    natAxioms :+= create_smt_linfo("nat minus", mkseq(List(Int.GreaterEq(i, Zero.toInstOp), Int.GreaterEq(j, Zero.toInstOp)), List(minusAxiomNatEqInt)))

    // ∀ i,j,k: int · i ≥ 0 & j ≥ 0 & k ≥ 0 -> (i -_nat j) -_nat k = i -_nat (j+k)
    val minusDistriLhs = {val a = natMinus(i, j); natMinus(a, k)}
    // Worked example: i=5, j=2, k=1 gives (5 nat- 2) nat- 1 = 3 nat- 1 = 2 and 5 nat- 3 = 2.
    val minusDistriRhs = {val a = Int.Plus(j, k); natMinus(i, a)}
    val minusDistri = Eq(minusDistriLhs, minusDistriRhs)
    natAxioms :+= create_smt_linfo("nat minus-distri",
      mkseq(List(Int.GreaterEq(i, Zero.toInstOp), Int.GreaterEq(j, Zero.toInstOp), Int.GreaterEq(k, Zero.toInstOp)), List(minusDistri)))

    // lemma greaterEqZ: ∀ i,j: int · i -_nat j ≥ 0
    val minusAxiomGreaterEqZ = Int.GreaterEq(natMinus(i, j), Zero.toInstOp)
    ops ++= Set(GlobalSig.int_sub_rop, GlobalSig.int_greatereq_rop)
    natAxioms :+= create_smt_linfo(
      "nat greaterEqZ",
      mkseq(List(Int.GreaterEq(i, Zero.toInstOp), Int.GreaterEq(j, Zero.toInstOp)), List(minusAxiomGreaterEqZ)))

    // valid(a) for a term a whose sort has a valid function

    def natGreaterEqZero(a : Expr) = {
      // Callers filter on sortToValid first, so the lookup is only reached for sorts that have a
      // predicate.
      val op = state.sortToValid(a.typ.toSort)
      val expr = convertNat(a, state)
      OpAp(op, List(expr))
    }

    val allOpsWONat: Set[Op] = spec.uninterpretedOps -- allNatOps
    val natAxiomsFromOp =
      // Constants (non-function type) of a sort with a validity predicate yield the fact valid(c).
      allOpsWONat filter (f => f.typ.sortp && state.sortToValid.contains(f.typ.toSort)) map { op =>
        val op1 = state.sortToValid(op.typ.toSort)
        val op2 = convertNat(op).toInstOp

        OpAp(op1, List(op2))
      } toList

    // Functions whose result sort has a predicate yield valid(f(n0,…,nk)), with fresh variables
    // n0… of the parameter types; constants are not passed through natGreaterEqZero.
    val natFunGreaterEqZList = natAxiomsFromOp ::: allOpsWONat. //TODO: Separat method?
      filter (f => f.typ.funtypep && f.typ.typ.sortp && state.sortToValid.contains(f.typ.typ.toSort)).
      map (f => OpAp(f, f.typ.typelist.zipWithIndex map (t => new Xov(Symbol("n" + t._2), t._1, false)))).
      map(natGreaterEqZero).toList

    // Empty antecedent, so each fact is stated unconditionally; the facts are placed before the
    // datatype validity axioms.
    val uninterpretedNatAxioms = natFunGreaterEqZList map (ax =>
      create_smt_linfo("", mkseq(List(), List(convertNat(ax, state)))))

    val validAxioms2 = uninterpretedNatAxioms ::: validAxioms

    (ops, validAxioms2, natAxioms)
  }

  // Validity functions

  def natValidOp(sort : TyCo) = {
    // Nat is mapped to int here so the nat predicate takes int arguments.
    val realsort =
         if(sort == GlobalSig.nat_sort) GlobalSig.int_sort
         else sort
    // Every validity op has the name "__nat-valid"; ops differ only in argument type.
    Op(Symbol("__nat-valid"),convertNat(Type.mkfuntype(List(realsort.toType), GlobalSig.bool_type)),0,None)
  }

  private def constructingNatValidPredicates(datatypes : List[OldDatatype]): (NatState1, Set[Op], List[Lemmainfo0]) = {
    //TODO: Documentation and equivalence sign and >0?
    import FormulaPattern._
    // Fixpoint: starting from {nat}, a datatype's constructor sort joins the set when any
    // constructor parameter has a sort already in it. For list = nil | cons(nat, list), pass 1
    // adds list, and pass 2 adds nothing, so the loop stops.
    var datatypesUsingNat = Set[OldDatatype]()
    var konstruktormenge_nat = Set[TyCo](GlobalSig.nat_sort)
    var oldLength = konstruktormenge_nat.size
    var sortToValid = Map[TyCo, Op]()
    //TODO: Better Name
    var validSet = Set[Op]()
    var axiomSet = Set[Lemmainfo0]()
    do{
      oldLength = konstruktormenge_nat.size
      for (dat <- datatypes;
           sort <- dat.constructorlist filter (con => konstruktormenge_nat.exists(sort => con.params.contains(sort.toType))) map (_.sort)) {
        // Built over the datatype's whole sortlist and collected into validSet, which the caller
        // declares as ops.
        val newOp = Op(Symbol("__nat-valid"), convertNat(Type.mkfuntype(dat.sortlist map (_.toType), GlobalSig.bool_type)), 0, None)
        konstruktormenge_nat += sort
        datatypesUsingNat += dat
        validSet += newOp
      }
    } while(oldLength < konstruktormenge_nat.size)

    //Add valid function for nat
    val natDatatype = datatypesUsingNat.find(dat => dat.sortlist.contains(GlobalSig.nat_sort))
    // The nat datatype gets valid(n) ⇔ n ≥ 0 and is removed, so zero and succ get no constructor
    // axioms.
    if(natDatatype.isDefined) {
      val natOp = natValidOp(GlobalSig.nat_sort)
      sortToValid += ((GlobalSig.nat_sort, natOp))

      val natLemmaSuc = Equiv(OpAp(natOp, List(new Xov('n, GlobalSig.int_type, false))),
        Int.GreaterEq(new Xov('n, GlobalSig.int_type, false), mknumint(BigInt(0), GlobalSig.int_type).toInstOp)
      )
      axiomSet += create_smt_linfo("nat valid", mkseq(List(), List(natLemmaSuc)))
      datatypesUsingNat -= natDatatype.get
    }

    // One axiom per constructor, e.g. valid(cons(n0,n1)) ⇔ valid(n0) ∧ valid(n1), where valid on
    // n0:int means n0 ≥ 0.
    for (dat <- datatypesUsingNat; constr <- dat.constructorlist) {
      val newValid = natValidOp(constr.sort)
      if (!(sortToValid contains constr.sort))
        sortToValid += ((constr.sort, newValid))

      // Parameters become variables n0, n1, … with their nat types already mapped to int.
      val params = constr.params.zipWithIndex map (p => Xov(Symbol("n"+p._2), convertNat(p._1), false))
      val expr = if(params.nonEmpty) OpAp(convertNat(constr.constrop), params) else convertNat(constr.constrop).toInstOp
      val lhs = OpAp(newValid, List(expr))

      // Indices are checked against the original, unconverted parameter sorts.
      val constructorValidParams = constr.params.zipWithIndex filter (p => konstruktormenge_nat contains p._1.toSort)
      val validPreds = constructorValidParams map (typeIndex => OpAp(natValidOp(typeIndex._1.toSort), List(params(typeIndex._2))))
      // With no nat-related parameters (e.g. nil), the constructor term is asserted valid
      // outright.
      val newValidLemma = if(validPreds.nonEmpty) Equiv(lhs, Con(validPreds)) else lhs

      //TODO: Valid over interpreted nat?
      val newValidLemmaReal = convertNat(newValidLemma, NatState1(Map()))
      // Converted with an empty state, so no further validity premises are added.
      axiomSet += create_smt_linfo("", mkseq(List(), List(newValidLemmaReal)))
    }

    (NatState1(sortToValid), validSet, axiomSet.toList)
  }

  // Conversion

  private def convertNat(linfo: Lemmainfo0, state : NatState1): Lemmainfo0 =
    // Converts both the lemma sequent and its SMT trigger patterns, keeping other dependencies.
    linfo.copy(lemmagoal = Seqgoal(convertNat(linfo.thelemma, state)), smtinfos = linfo.smtinfos map (convertNat(_, state)))
  private def convertNat(smtinfo: SMTInfo, state: NatState1): SMTInfo = {
    SMTInfo(smtinfo.pattern map (convertNat(_, state)), smtinfo.nopattern map (convertNat(_, state)), smtinfo.otherDependencies)
  }
  /**
   * Adds valid(v) to the antecedent for each free variable whose sort has a predicate. The
   * combined antecedent is then mapped through convertNat again.
   */
  private def convertNat(seq: Seq, state : NatState1): Seq = {
    val freevars = seq.free

    // adding additional valid(v) preconditions for free variables of sort t which have a valid function
    mkseq(((seq.ant map (convertNat(_, state))) :::
            (freevars filter (v => v.typ.sortp && state.sortToValid.exists(_._1 == v.typ.toSort)) map { v =>
                val op = state.sortToValid(v.typ.toSort)
                val expr = convertNat(v, state)
                OpAp(op, List(expr))
              })).map(convertNat(_, state)),
    seq.suc map (convertNat(_, state)))
  }

  /**
   * Recursively rewrites function types; nat becomes int, type variables and other sorts stay, and
   * any other type raises Brancherror.
   */
  private def convertNat(expr_type : Type) : Type = expr_type match {
    case Funtype(typelist, typ) =>
      Type.mkfuntype(typelist map convertNat, convertNat(typ))
    case GlobalSig.nat_type => GlobalSig.int_type
    // Comes after the nat case, so the nat sort never reaches it.
    case _: TyOv | Sorttype(_) => expr_type
    case _ => throw new Brancherror
  }
  private def convertNat(sort : TyCo) : TyCo = convertNat(sort.toType).toSort

  private def convertNat(e : Expr, state : NatState1) : Expr = e match {
    // Quantified variables of sorts with a predicate get it as a guard, e.g. ∀ n:nat. φ becomes ∀
    // n:int. valid(n) → φ′.
    case All(vl, fma) =>
      val newVarlist = vl map (convertNat(_, state).asInstanceOf[Xov])
      val varsWithValid = vl filter (v => v.typ.sortp && state.sortToValid.contains(v.typ.toSort))
      val newPreconds = for(v <- varsWithValid) yield OpAp(state.sortToValid(v.typ.toSort).asInstanceOf[NumOp], List(convertNat(v, state)))

      val newBody = if(newPreconds == Nil) fma else FormulaPattern.Imp(FormulaPattern.Con(newPreconds), fma)

      All(newVarlist, convertNat(newBody, state))
    case Ex(vl, fma) =>
      val newVarlist = vl map (convertNat(_, state).asInstanceOf[Xov])
      val varsWithValid = vl filter (v => v.typ.sortp && state.sortToValid.contains(v.typ.toSort))
      val newPreconds = for(v <- varsWithValid) yield OpAp(state.sortToValid(v.typ.toSort).asInstanceOf[NumOp], List(convertNat(v, state)))

      // Existentials conjoin the guards instead of implying them: ∃ n. valid(n) ∧ φ′.
      val newBody = if(newPreconds == Nil) fma else FormulaPattern.Con(FormulaPattern.Con(newPreconds), fma)

      Ex(newVarlist, convertNat(newBody, state))
    // Checked before the general Ap case, so n+1 and n-1 on nat become int addition and natMinus
    // with literal 1.
    case FormulaPattern.Nat.PlusOne(n) =>
      FormulaPattern.Int.Plus(convertNat(n, state), mknumint(BigInt(1), GlobalSig.int_type).toInstOp)
    case FormulaPattern.Nat.MinusOne(n) =>
      natMinus(convertNat(n, state), mknumint(BigInt(1), GlobalSig.int_type).toInstOp)
    case ap @ Ap(fct, termlist) =>
      val fct1 = convertNat(fct, state)
      val termlist1 = termlist map (convertNat(_, state))

      ap.copy(fct1, termlist1)
    // Nat op constants map to their int counterparts, except partial subtraction, which maps to
    // natMinus.
    case GlobalSig.nat_pdiv_op => GlobalSig.int_pdiv_op
    case GlobalSig.nat_greater_op => GlobalSig.int_greater_op
    case GlobalSig.nat_greatereq_op => GlobalSig.int_greatereq_op
    case GlobalSig.nat_less_op => GlobalSig.int_less_op
    case GlobalSig.nat_lesseq_op => GlobalSig.int_lesseq_op
    case GlobalSig.nat_psub_op => natMinus.op
    case GlobalSig.nat_pmod_op => GlobalSig.int_pmod_op
    case GlobalSig.nat_mult_op => GlobalSig.int_mult_op
    case GlobalSig.nat_add_op => GlobalSig.int_add_op
    case GlobalSig.nat_succ_op => GlobalSig.int_succ_op
    case GlobalSig.nat_ppred_op => GlobalSig.int_pred_op
    // Covers other operations, converting both the op and its instantiated type.
    case InstOp(op, typ) => InstOp(convertNat(op), convertNat(typ))
    case Xov(sym, GlobalSig.nat_type, flex) =>
       Xov(sym, GlobalSig.int_type, flex)
    case xov: Xov => xov
    // Numeric leaves go through the NumOp conversion, turning nat literals into int literals.
    case Numexpr(e) => convertNat(e, state)
    case _ =>
      throw new Brancherror
  }

  def convertNat(op : Op) : Op = convertNat(op.asInstanceOf[NumOp]).asInstanceOf[Op]
  def convertNat(unops : UnionOps) : UnionOps = UnionOps(convertNat(unops.intersect), convertNat(unops.difference), convertNat(unops.minus))
  def convertNat(seqops : Option[SequenceOps]) : Option[SequenceOps] = seqops map (so =>
    SequenceOps(convertNat(so.oneop), so.appendop map convertNat, convertNat(so.lengthop), so.firstnop map convertNat,
      so.restnop map convertNat, so.lastnop map convertNat, so.butlastnop map convertNat, so.sublistop map convertNat,
      so.positionop map convertNat, so.getop map convertNat, so.memberop map convertNat,
      so.prefixop map convertNat, so.postfixop map convertNat, convertNat(so.extractop),
      convertNat(so.indexofop), convertNat(so.atop),  convertNat(so.containsop)))

  def convertNat(op : NumOp) : NumOp = op match {
    // Rebuilds the op through mkcachedop with the retyped signature, keeping name, priority and
    // domain.
    case Op(opsym,typ,prio,optdomain) => mkcachedop(opsym, convertNat(typ), prio, optdomain)
    // Same value with int type; other literals and strings are unchanged.
    case Numint(int, GlobalSig.nat_type) => mknumint(int, GlobalSig.int_type)
    case _: Numint | _: Numstring => op
  }

  /**
   * For each base, finds the unconstrained array instance whose inner instance name matches the
   * base's instname and prepends its negative-read axiom. A missing inner instance or a missing
   * match raises Typeerror.
   */
  def addnegReadAxiom(spb: Speclemmabase, uarIs: List[UnconstrainedArrayInstance]): Speclemmabase = spb.mapBases { (base, specname, instname) =>
    val uarI =
      uarIs.find(_.arrayInstance.getOrElse
                   (throw Typeerror("UnconstrainedArrayInstance does not contain ArrayInstance")).instname
                     == instname).getOrElse(throw Typeerror("Internal error:Cannot find unconstrained arrays for instance " + instname))
    val lemmainfo: Lemmainfo0 = negReadAxiom(uarI)
    base.copy(thelemmas = lemmainfo :: base.thelemmas)
  }

  private def negconstOp(elemtyco:TyCo):Op = {
    // Constant named "?" plus the element sort's name, standing for the value read at negative
    // indices.
    mkcachedop(Symbol("?" + elemtyco.tycosym.name),elemtyco.toType,0,None)
  }

  /**
   * Builds the lemma i < 0 ⊢ read(toFun(ar), i) = ?elem. It uses the instance's funarray read op
   * and the toFun op from ArrayConverter.
   */
  def negReadAxiom(uarI:UnconstrainedArrayInstance):Lemmainfo0 = {

    val arI = uarI.arrayInstance match {
      case None => throw Typeerror("UnconstrainedArrayInstance does not contain ArrayInstance")
      case Some(ai) => ai
    }
    val toFunOp    = ArrayConverter.toFunOp(arI)
    val FunarrayReadOp  = uarI.read

    val arXov = Xov('ar,arI.sort.toType,false)
    val intXov= Xov('i,GlobalSig.int_type,false)

    // The read term is given as the SMT trigger pattern, so the axiom is instantiated where such
    // reads occur.
    val smtinfo = SMTInfo(List(OpAp(FunarrayReadOp,List(OpAp(toFunOp, List(arXov)),intXov))), Nil, Nil)

// i < 0 → read(to-fun(ar),i) = ?elem
    val lemmaseq = Seq(List(Ap(GlobalSig.int_less_op,List(intXov,Zero.toInstOp))),
       List({import FormulaPattern._;
             Eq(OpAp(FunarrayReadOp,List(OpAp(toFunOp, List(arXov)),intXov)),
                                         (negconstOp(arI.elem.toSort)).toInstOp)}))
    create_smt_linfo("array negread",lemmaseq,smtinfo)
  }

}
