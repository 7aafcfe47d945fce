/*
 * Rewrites a specification and its proof goals so that natural-number terms are expressed over
 * integers for an SMT solver with linear arithmetic. The spec-level apply swaps nat operations for
 * their int counterparts, retypes list sequence operations and, when the solver supports sets, set
 * cardinalities to int, and adds coercion and nat-minus axioms. It records the old-to-new
 * operation pairs in a NatState2, which the goal-level apply must be given afterwards. Both passes
 * rewrite expressions through replaceFun, which wraps int results back into nat with toNat and
 * turns arguments into int with convertToInt.
 */
package kiv.smt

import kiv.config
import kiv.expr.{All, Ap, Ex, Expr, ExprConstrs, FormulaFct, FormulaPattern, InstOp, Numint, Op, OpXovConstrs, TyCo, Type, Xov}
import kiv.lemmabase.{Seqgoal, SpeclemmabaseList}
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.GlobalSig
import kiv.smt.NatConverter.{NatState2, State}
import kiv.util.Primitive.Map2

object NatConverter2 {

  /**
   * Int literal 0, used as the lower bound in the non-negativity premises and quantifier guards
   * built below.
   */
  private val zero = ExprConstrs.mknumint(BigInt(0), GlobalSig.int_type)

  /**
   * Needs a spec without array instances, whose datatypes are either int-only or free and carry no
   * extensionality axioms; the asserts fail otherwise. Returns the converted spec, the NatState2
   * the goal-level apply needs, and the sort-op graph edges unchanged.
   */
  def apply(spec: ExportSpec, solver: SMTSolver,
            newSortOpGraphEdges : Map[TyCo, Set[Op]]): (ExportSpec, State, Map[TyCo, Set[Op]]) = {
    assert(spec.arrayInstances.isEmpty)
    assert(spec.dataTypes.forall(dt => (dt.sortlist == List(GlobalSig.int_sort) || dt.freely) && (dt.extensionalityAxioms forall { _.isEmpty })))

    // Without a nat sort or linear arithmetic the spec is returned unchanged, together with an
    // all-empty NatState2.
    if (!(spec.sorts contains GlobalSig.nat_sort) || !(solver.features contains SMTSolver.Features.LinearArithmetic)) {
      return (spec, NatConverter.NatState2(Map(), Map(), Map(), Map(), Map()), Map())
    }
    // mult, pdiv and pmod join the set only when the solver also reports nonlinear arithmetic.
    val allNatOps = Set(GlobalSig.nat_less_rop, GlobalSig.nat_lesseq_rop,
      GlobalSig.nat_greater_rop, GlobalSig.nat_greatereq_rop,
      GlobalSig.nat_add_rop, GlobalSig.nat_succ_rop,
      GlobalSig.nat_psub_rop, GlobalSig.nat_ppred_rop) ++ (
      if (solver.features contains SMTSolver.Features.NonlinearArithmetic) {
        Set(GlobalSig.nat_mult_rop, GlobalSig.nat_pdiv_rop, GlobalSig.nat_pmod_rop)
      }
      else Set()
      )

    // Only the int counterparts of nat ops that the spec actually declares are added as new ops.
    val newIntOps = allNatOps.intersect(spec.ops) map (natToIntOps(_))
    val (additionalOps, natAxioms) = natSpecification(spec, allNatOps)

    // Datatypes whose sort list mentions nat are dropped, because nat is declared uninterpreted
    // below.
    val newDatatypes = spec.dataTypes filter (dt => !(dt.sortlist contains GlobalSig.nat_sort))

    val (newSets, cardMap) =
      // Without solver set support the set instances stay as they are and cardMap is empty, so
      // cardinalities remain nat-valued.
      if (!(solver.features contains SMTSolver.Features.Sets)) (spec.setInstances, Map[Op, Op]())
      else {
        val oldSets = spec.setInstances
        val oldcards = oldSets map (_.cardinality)
        val newcards = oldcards map convertTargetSortToInt
        // Map2 pairs each instance with the retyped cardinality at the same position, so oldSets
        // and newcards must stay in the same order.
        val sets = Map2({(si: SetInstance, newcard: Op) => si.copy(cardinality = newcard)}, oldSets, newcards)
        (sets, oldcards.zip(newcards).toMap)
      }

    /* lists */
    val newLists = spec.listInstances map { list =>
      list.copy(sequenceOps = convertLen(list.sequenceOps))
    }
    // convertLen keeps Some and None as they are, so both flatMaps skip the same lists and the
    // zips below pair each original op with its own replacement.
    val oldseqops = spec.listInstances flatMap (_.sequenceOps)
    val newseqops = newLists flatMap (_.sequenceOps)
    val oldlengthops = oldseqops map (_.lengthop)
    val newlengthops = newseqops map (_.lengthop)
    val lengthopMap = oldlengthops.zip(newlengthops).toMap
    val oldextractops = oldseqops map (_.extractop)
    val newextractops = newseqops map (_.extractop)
    val extractopMap = oldextractops.zip(newextractops).toMap
    val oldindexofops = oldseqops map (_.indexofop)
    val newindexofops = newseqops map (_.indexofop)
    val indexofopMap = oldindexofops.zip(newindexofops).toMap
    val oldatops = oldseqops map (_.atop)
    val newatops = newseqops map (_.atop)
    val atopMap = oldatops.zip(newatops).toMap

    // replaceFun uses these maps to decide which applications to rewrite and which op replaces
    // them.
    val state = NatConverter.NatState2(lengthopMap, extractopMap, indexofopMap, atopMap, cardMap)

    // nat and int become uninterpreted; the nat ops are removed, and the int ops plus the helper
    // ops from natSpecification are added.
    val newUninterpretedSorts = spec.uninterpretedSorts + GlobalSig.nat_sort + GlobalSig.int_sort
    val newUninterpretedOps = spec.uninterpretedOps -- allNatOps ++ newIntOps ++ additionalOps

    val convSpecbases1 =
      SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases) mapBases (convertNat(_, state))
    // put the nat axioms into the top specbase
    val topSbase1 = convSpecbases1.head
    val topIbase1 = topSbase1.speclbbases.head
    val topBase1 = topIbase1.instlbbase
    val convtopBase = topBase1.copy(thelemmas = natAxioms ::: topBase1.thelemmas)
    val convtopIbase = topIbase1.copy(instlbbase = convtopBase)
    val convtopSbase = topSbase1.copy(speclbbases = convtopIbase :: topSbase1.speclbbases.tail)
    val convSpecbases2 = convtopSbase :: convSpecbases1.tail

    val newspec = spec.copy(
      allspecbases = convSpecbases2,
      uninterpretedSorts = newUninterpretedSorts,
      uninterpretedOps = newUninterpretedOps,
      dataTypes = newDatatypes,
      listInstances = newLists,
      setInstances = newSets)
    (newspec, state, newSortOpGraphEdges)
  }

  /**
   * natmaps must be the NatState2 produced by the spec-level apply, or the cast fails. Goal
   * formulas and each axiom's sequent and SMT info get the same rewrite as the spec.
   */
  def apply(goalState: GoalTransformationState, natmaps: State): GoalTransformationState = {
    val state2 = natmaps.asInstanceOf[NatState2]
    val newGoal = goalState.goal mapFmas (convertNat(_, state2))
    val newAxioms = goalState.axioms map { lem => lem.applySeqandSMTInfo(convertNat(_, state2)) }
    goalState.copy(goal = newGoal, axioms = newAxioms)
  }

  /**
   * Used here only to choose int declarations for the nat ops present in the spec. psub maps to
   * plain int subtraction in this table, while terms are rewritten with nat- through natBinops.
   */
  val natToIntOps: Map[Op, Op] = Map(
    GlobalSig.nat_less_rop -> GlobalSig.int_less_rop,
    GlobalSig.nat_lesseq_rop -> GlobalSig.int_lesseq_rop,
    GlobalSig.nat_greater_rop -> GlobalSig.int_greater_rop,
    GlobalSig.nat_greatereq_rop -> GlobalSig.int_greatereq_rop,
    GlobalSig.nat_add_rop -> GlobalSig.int_add_rop,
    GlobalSig.nat_succ_rop -> GlobalSig.int_succ_rop,
    GlobalSig.nat_psub_rop -> GlobalSig.int_sub_rop,
    GlobalSig.nat_ppred_rop -> GlobalSig.int_pred_rop,

    GlobalSig.nat_mult_rop -> GlobalSig.int_mult_rop,
    GlobalSig.nat_pmod_rop -> GlobalSig.int_pmod_rop,
    GlobalSig.nat_pdiv_rop -> GlobalSig.int_pdiv_rop)

  /**
   * Comparisons keep a boolean result, so replaceFun converts only their arguments and adds no
   * toNat.
   */
  val compareOps: Map[Op, Op] = Map(
    GlobalSig.nat_less_rop -> GlobalSig.int_less_rop,
    GlobalSig.nat_lesseq_rop -> GlobalSig.int_lesseq_rop,
    GlobalSig.nat_greater_rop -> GlobalSig.int_greater_rop,
    GlobalSig.nat_greatereq_rop -> GlobalSig.int_greatereq_rop
  )

  /**
   * Applications of these ops get int arguments and a toNat around the int result. psub becomes
   * nat- instead of int subtraction, so its value is constrained by the nat minus axioms rather
   * than being plain i - j. succ is listed here too and is handled the same way.
   */
  val natBinops: Map[Op, Op] = Map(
    GlobalSig.nat_add_rop -> GlobalSig.int_add_rop,
    GlobalSig.nat_mult_rop -> GlobalSig.int_mult_rop,
    GlobalSig.nat_pmod_rop -> GlobalSig.int_pmod_rop,
    GlobalSig.nat_pdiv_rop -> GlobalSig.int_pdiv_rop,
    GlobalSig.nat_succ_rop -> GlobalSig.int_succ_rop,
    GlobalSig.nat_psub_rop -> natMinus.op.rawop.asInstanceOf[Op])

  val toIntSymbol: Symbol = Symbol(".toInt")

  /**
   * Coercion from nat to int. Like toNat and natMinus, this pattern object both builds
   * applications and matches them, as convertToInt does.
   */
  private object toInt extends FormulaPattern.UnaryOperatorAp {
    val funtype = Type.mkfuntype(List(GlobalSig.nat_type), GlobalSig.int_type)
    val op: InstOp = InstOp(OpXovConstrs.mkcachedop(toIntSymbol, funtype, 1, None), funtype)
  }

  /**
   * Coercion from int to nat, placed around int results that stand for nat values.
   */
  private object toNat extends FormulaPattern.UnaryOperatorAp {
    val funtype = Type.mkfuntype(List(GlobalSig.int_type), GlobalSig.nat_type)
    val op: InstOp = InstOp(OpXovConstrs.mkcachedop(Symbol(".toNat"), funtype, 1, None), funtype)
  }

  /**
   * Int-valued subtraction named nat-, whose meaning comes only from the axioms in
   * natSpecification.
   */
  private object natMinus extends FormulaPattern.BinaryOperatorAp {
    val funtype = Type.mkfuntype(List(GlobalSig.int_type, GlobalSig.int_type), GlobalSig.int_type)
    val op: InstOp = InstOp(OpXovConstrs.mkcachedop(Symbol("nat-"), funtype, -8, None), funtype)
  }

  /**
   * Returns the helper ops the axioms use and the axioms as SMT lemma infos. Each sequent's
   * antecedent carries the non-negativity premises for i, j and k, because these int variables
   * stand for nats.
   */
  private def natSpecification(spec : ExportSpec, allNatOps : Set[Op]) = {
    import FormulaPattern._

    val i = Xov(Symbol("i"), GlobalSig.int_type, false)
    val j = Xov(Symbol("j"), GlobalSig.int_type, false)
    val k = Xov(Symbol("k"), GlobalSig.int_type, false)
    val n = Xov(Symbol("n"), GlobalSig.nat_type, false)
    val m = Xov(Symbol("m"), GlobalSig.nat_type, false)

    var ops = Set[Op]()
    var validAxioms: List[kiv.lemmabase.Lemmainfo0] = Nil
    var natAxioms = List[kiv.lemmabase.Lemmainfo0]()

    // For i=5 and j=3 the premise 5 >= 3 holds, giving nat-(5, 3) = 2. When i < j this axiom says
    // nothing.
    val minusAxiomNatEqInt =
      Imp(Int.GreaterEq(i, j), Eq(natMinus(i, j), Int.Minus(i, j)))
    ops ++= Set(natMinus.op.rawop.asInstanceOf[Op], GlobalSig.int_sub_rop, GlobalSig.int_greatereq_rop)
    natAxioms :+= ToolBox.create_smt_linfo("nat minus",
      mkseq(Int.GreaterEq(i, zero.toInstOp) :: Int.GreaterEq(j, zero.toInstOp) :: Nil, List(minusAxiomNatEqInt)))

    // Example: i=10, j=3 and k=2 give nat-(7, 2) = nat-(10, 5) = 5.
    val minusDistriLhs = natMinus(natMinus(i, j), k)
    val minusDistriRhs = natMinus(i, Int.Plus(j, k))
    val minusDistri = Eq(minusDistriLhs, minusDistriRhs)
    natAxioms :+= ToolBox.create_smt_linfo("nat minus-distri",
      mkseq(Int.GreaterEq(i, zero.toInstOp) :: Int.GreaterEq(j, zero.toInstOp) :: Int.GreaterEq(k, zero.toInstOp) :: Nil,
        List(minusDistri)))

    // For non-negative inputs, nat- is never negative, which also covers the case i < j.
    val minusAxiomGreaterEqZ = Int.GreaterEq(natMinus(i, j), zero.toInstOp)
    ops ++= Set(GlobalSig.int_sub_rop, GlobalSig.int_greatereq_rop)
    natAxioms :+= ToolBox.create_smt_linfo("nat greaterEqZ",
      mkseq(Int.GreaterEq(i, zero.toInstOp) :: Int.GreaterEq(j, zero.toInstOp) :: Nil, List(minusAxiomGreaterEqZ)))

    // toNat(toInt(n)) = n holds for every nat n, but toInt(toNat(i)) = i holds only for i >= 0.
    val toNatToIntAxiom = Imp(Int.GreaterEq(i, zero.toInstOp), Eq(toInt(toNat(i)), i))
    val toIntToNatAxiom = Eq(toNat(toInt(n)), n)
    ops ++= Set(toInt.op.rawop.asInstanceOf[Op], toNat.op.rawop.asInstanceOf[Op])
    natAxioms :+= ToolBox.create_smt_linfo("nat toInttoNat", mkseq(Nil, List(toIntToNatAxiom)))
    natAxioms :+= ToolBox.create_smt_linfo("int toNattoInt", mkseq(Nil, List(toNatToIntAxiom)))

    val nToInt = toInt(n)
    val toIntAxiom = Int.GreaterEq(nToInt, zero.toInstOp)
    // The SMTInfo gives toInt(n) as the pattern for instantiating this non-negativity fact.
    natAxioms :+= ToolBox.create_smt_linfo("nat toInt", mkseq(Nil, List(toIntAxiom)), SMTInfo(List(nToInt)))

    (ops, natAxioms)
  }

  /**
   * Converts each lemma of the base by applying the expression rewrite to its sequent and SMT
   * info.
   */
  private def convertNat(base : kiv.lemmabase.Lemmabase, natmaps : NatState2): kiv.lemmabase.Lemmabase =
    base mapBase (_.applySeqandSMTInfo(convertNat(_, natmaps)))

  /**
   * Rebuilds lemmagoal from thelemma as it stands and converts only the SMT infos.
   */
  private def convertNat(linfo : kiv.lemmabase.Lemmainfo0, natmaps : NatState2): kiv.lemmabase.Lemmainfo0 =
    linfo.copy(lemmagoal = Seqgoal(linfo.thelemma),
      smtinfos = linfo.smtinfos.map(convertNat(_, natmaps)))

  /**
   * Pattern and nopattern terms are rewritten; otherDependencies are kept as given.
   */
  private def convertNat(smtinfo : SMTInfo, natmaps : NatState2): SMTInfo =
    SMTInfo(smtinfo.pattern.map(convertNat(_, natmaps)),
      smtinfo.nopattern.map(convertNat(_, natmaps)),
      smtinfo.otherDependencies)


  private def convertNat(e : kiv.expr.Expr, natmaps : NatState2): kiv.expr.Expr =
    // Applies the replaceFun rewrite to e through ToolBox.replaceHOL.
    ToolBox.replaceHOL(e, replaceFun(natmaps))

  /**
   * Returns the list with each nat variable turned into an int one of the same name and
   * flexibility, together with the new int variables in reverse order.
   */
  def VltoNat(vl : List[Xov]): (List[Xov], List[Xov]) = {
    var intxovs : List[Xov] = Nil

    // Example: [n:nat, b, m:nat] gives ([n:int, b, m:int], [m:int, n:int]).
    val newvl = vl map { x =>
      if (x.typ == GlobalSig.nat_type) {
        val ix = Xov(x.xovsym, GlobalSig.int_type, x.flexiblep)
        intxovs ::= ix
        ix
      } else x
    }
    (newvl, intxovs)
  }

  /**
   * Turns a nat term into an int term. toNat(t) is unwrapped to t instead of being nested as
   * toInt(toNat(t)); any other term e becomes toInt(e).
   */
  private def convertToInt(e: Expr) : Expr = e match {
    case toNat(e) => e
    case _ => toInt(e)
  }

  def convertTargetSortToInt(op : Op) : Op = {
    // Only the result type changes from nat to int; symbol, argument types, priority and optdomain
    // are kept.
    assert(op.typ.typ == GlobalSig.nat_type)
    op.copy(op.opsym, Type.mkfuntype(op.typ.typelist, GlobalSig.int_type), op.prioint, op.optdomain)
  }

  def convertLen(seqops : Option[SequenceOps]): Option[SequenceOps] = seqops map { so =>
    // The list type is the first argument type of the old length op. All four replacements use it,
    // with int in every length, index and bound position.
    val listtype = so.lengthop.typ.typeargs.head
    val clengthop = new Op(Symbol("seq.len"), Type.mkfuntype(List(listtype), GlobalSig.int_type), 0, None)
    val cextractop = new Op(Symbol("seq.extract"), Type.mkfuntype(List(listtype, GlobalSig.int_type, GlobalSig.int_type), listtype), 0, None)
    val cindexofop = new Op(Symbol("seq.indexof"), Type.mkfuntype(List(listtype, listtype, GlobalSig.int_type), GlobalSig.int_type), 0, None)
    val catop = new Op(Symbol("seq.at"), Type.mkfuntype(List(listtype, GlobalSig.int_type), listtype), 0, None)
    so.copy(lengthop = clengthop, extractop = cextractop, indexofop = cindexofop, atop = catop)
  }

  /**
   * Cases are tried in order, so list and set ops match before the generic comparison and
   * arithmetic cases. Results that stand for nat values are wrapped in toNat, and nat arguments go
   * through convertToInt.
   */
  private def replaceFun(natmaps : NatState2) : PartialFunction[kiv.expr.Expr, kiv.expr.Expr] = {
    // lists -> seq
    case e@Ap(InstOp(lengthop : Op, _), args) if natmaps.lengthMap.isDefinedAt(lengthop) =>
      // Length becomes seq.len over the same arguments, with its int result wrapped back to nat.
      toNat(ExprConstrs.mkopap(natmaps.lengthMap(lengthop), e.termlist))
    case e@Ap(InstOp(extractop : Op, _), args) if natmaps.extractMap.isDefinedAt(extractop) =>
      // The list argument stays as it is; both numeric arguments are turned into int.
      ExprConstrs.mkopap(natmaps.extractMap(extractop), List(e.termlist.head, convertToInt(e.termlist.tail.head), convertToInt(e.termlist.tail.tail.head)))
    case e@Ap(InstOp(indexofop : Op, _), args) if natmaps.indexofMap.isDefinedAt(indexofop) =>
      // Both list arguments stay as they are; only the start position is converted, and the int
      // result is wrapped in toNat.
      toNat(ExprConstrs.mkopap(natmaps.indexofMap(indexofop), List(e.termlist.head, e.termlist.tail.head, convertToInt(e.termlist.tail.tail.head))))
    case e@Ap(InstOp(atop : Op, _), args) if natmaps.atMap.isDefinedAt(atop) =>
      ExprConstrs.mkopap(natmaps.atMap(atop), List(e.termlist.head, convertToInt(e.termlist.tail.head)))

    // sets
    case e@Ap(InstOp(op : Op, _), args) if natmaps.cardMap.isDefinedAt(op) =>
      // The cardinality becomes the int-typed op from cardMap, wrapped back to nat.
      toNat(ExprConstrs.mkopap(natmaps.cardMap(op), e.termlist))

    case e@Ap(InstOp(op : Op, _), args) if compareOps.isDefinedAt(op) =>
      ExprConstrs.mkopap(compareOps(op), e.termlist map convertToInt)
    case e@Ap(InstOp(op : Op, _), args) if natBinops.isDefinedAt(op) =>
      toNat(ExprConstrs.mkopap(natBinops(op), e.termlist map convertToInt))

    // A nat numeral becomes toNat of the int numeral with the same value.
    case InstOp(Numint(n, GlobalSig.nat_type), _) => toNat(ExprConstrs.mknumint(n, GlobalSig.int_type).toInstOp)
    case e@Ap(GlobalSig.nat_ppred_op, _) =>
      // Predecessor is expressed as nat-(x, 1) over int, wrapped in toNat.
      toNat(Ap(natMinus.op, List(convertToInt(e.termlist.head), ExprConstrs.mknumint(1, GlobalSig.int_type).toInstOp)))
    // Only equalities whose left side is nat-typed are rewritten, and both sides are then compared
    // as ints.
    case e@FormulaPattern.Eq(e1, e2) if e1.typ == GlobalSig.nat_type =>
      FormulaPattern.Eq(convertToInt(e1), convertToInt(e2))

    // vars
    case e@Xov(v, GlobalSig.nat_type, f) if config.smt.useIntVars =>
      // With useIntVars, a nat variable is replaced by an int variable with the same name and
      // flexibility, seen through toNat.
      toNat(Xov(e.xovsym, GlobalSig.int_type, e.flexiblep))

    // Example: all n:nat. phi becomes all n:int. n >= 0 -> phi. Quantifiers without nat variables
    // are returned as they are.
    case e@All(_, _) if config.smt.useIntVars => {
      val (newvl, intxovs) = VltoNat(e.vl)
      if (!intxovs.isEmpty) {
        All(newvl,
          FormulaPattern.Imp(FormulaFct.mkrawconjunction(intxovs.map(ix => FormulaPattern.Int.GreaterEq(ix, zero.toInstOp))),
            e.fma))
      } else e
    }
    // Existentials take the guard as a conjunct: ex n:nat. phi becomes ex n:int. n >= 0 and phi.
    case e@Ex(_, _) if config.smt.useIntVars => {
      val (newvl, intxovs) = VltoNat(e.vl)
      if (!intxovs.isEmpty) {
        Ex(newvl,
          FormulaPattern.Con(FormulaFct.mkrawconjunction(intxovs.map(ix => FormulaPattern.Int.GreaterEq(ix, zero.toInstOp))),
            e.fma))
      } else e
    }
  }

}
