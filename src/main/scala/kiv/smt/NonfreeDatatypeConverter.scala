/*
 * Converts the nonfree data types of an SMT export spec into uninterpreted sorts and operations,
 * replacing equality on each such sort by its own "==" predicate. The first apply rewrites the
 * spec and every lemma base, adding extensionality, equality, selector and optionally constructor
 * cut axioms. It returns a State holding the sort-to-predicate map. The replay apply takes that
 * State to rewrite a later goal and its axioms the same way.
 */
package kiv.smt

import kiv.expr.{Ap, Expr, InstOp, NumOp, Op, TyCo, Type, Xov}
import ToolBox.{create_smt_linfo, generateConstructorCutAxiom}
import kiv.expr.ExprConstrs.OpAp
import kiv.expr.FormulaPattern.{Eq, Equiv}
import kiv.expr.OpXovConstrs.mkcachedop
import kiv.expr.Type.mkfuntype
import kiv.lemmabase.{Axiomlemma, Lemmabase, Lemmainfo0, SpeclemmabaseList}
import kiv.proof.{Seq, TreeConstrs}
import kiv.signature.GlobalSig
import kiv.util.{Primitive, Typeerror}

object NonfreeDatatypeConverter {

  /**
   * The sort-to-predicate map is kept here so the replay apply can repeat the rewriting done on
   * the spec.
   */
  case class State(nonfreeDatatypeSortToEqOp: Map[Type, Op])

  /**
   * Every per-sort equality predicate uses this one symbol; the predicates differ only in their
   * argument type.
   */
  val eqOpSymbol: Symbol = Symbol("==")

  def genExtAxioms(dt: OldDatatype,
                   nonfreeDatatypeSortToEqOp: Map[Type, Op],
                   equalityPredicateConversion: Boolean): List[Lemmainfo0] = {
    // Each sort of dt.sortlist goes with the entry of dt.extensionalityAxioms passed alongside it;
    // a sort whose entry is None adds no lemmas.
    Primitive.FlatMap2((sort: TyCo, opt_kivname_extaxiom: Option[(KIVLemmaName, Seq)]) => opt_kivname_extaxiom match {
      case None => Nil
      case Some((kivname, extaxiom)) =>
        val (x0, x1, phi) = extaxiom match {
          // Only a sequent with an empty antecedent and one succedent of the form (x0 = x1) <->
          // rhs over two variables is accepted; any other shape raises a Typeerror.
          case Seq(Nil, List(Ap(equivFct, List(Ap(InstOp(eqRop, _), List(x0: Xov, x1: Xov)), rhs))))
            if GlobalSig.equiv_op == equivFct && GlobalSig.eq_rop == eqRop =>
            (x0, x1, rhs)
          case _ => throw Typeerror("predefined array-spec has illegal extensionality axiom.")
        }
        // With equality predicate conversion the axiom keeps plain equality and gets an empty
        // SMTInfo, so no trigger is attached.
        if (equalityPredicateConversion) {
          // keep the extensionality axiom unchanged
          val extaxlinfo = create_smt_linfo(kivname.lemmaname, extaxiom, SMTInfo(Nil, Nil, Nil))
          List(extaxlinfo)
        } else {
          // The lookup cannot fail for the data types passed in from the lemma-base rewriting,
          // because the map is built from the sorts of those same data types.
          val trigger = OpAp(nonfreeDatatypeSortToEqOp(sort.toType), List(x0, x1))
          // create equality axiom
          val eqFma = Equiv(trigger, Eq(x0, x1))
          val eqSeq = TreeConstrs.mkseq(Nil, List(eqFma))
          val eqAxiom = create_smt_linfo(sort.sortsym.name + " ext-eq", eqSeq, SMTInfo(List(trigger), Nil, Nil))
          // create extensionality axiom
          val extFma = Equiv(trigger, replaceEquality(nonfreeDatatypeSortToEqOp, phi))
          val extSeq = TreeConstrs.mkseq(Nil, List(extFma))
          val extAxiom0 = create_smt_linfo(kivname.lemmaname, extSeq, SMTInfo(List(trigger), Nil, Nil))
          // Without this copy the lemma would keep whatever lemma type create_smt_linfo gives it.
          val extAxiom = extAxiom0.copy(lemmatype = Axiomlemma) // Force extensionality axiom to be an axiom

          List(eqAxiom, extAxiom)
        }
    }, dt.sortlist, dt.extensionalityAxioms)
  }

  /**
    * @return (modifiedSpec, converterStateToRecoverCounterExample, sortToOpMapToInstantiateAxiomsOnDemand)
    *         sortToOpMapToInstantiateAxiomsOnDemand maps each sort of a converted nonfree data type
    *         to its constructors, selectors and equality operation.
    */
  def apply(spec: ExportSpec,
            nonfreeToFreeDatatypes: Boolean,
            equalityPredicateConversion: Boolean): (ExportSpec, State, Map[TyCo, Set[Op]]) = {

    // patch char to be free
    val dataTypes: List[OldDatatype] = spec.dataTypes.map((dt: OldDatatype) =>
      if (dt.sortlist == List(GlobalSig.char_sort)) {
        // Char is handled as a free data type, so it never becomes an uninterpreted sort.
        dt.copy(freely = true)
      } else {
        dt
      }
    )

    val setSorts = spec.setInstances.map(_.sort)

    if (nonfreeToFreeDatatypes) {
      // Nonfree data types that mention the integer sort are left out of the conversion.
      val nonfreeDts0: List[OldDatatype] = dataTypes.filter(dt => !dt.freely && !dt.sortlist.contains(GlobalSig.int_sort))

      // A nonfree type with exactly one sort that is a set sort is dropped without error; a set
      // sort next to other sorts raises a Typeerror.
      val nonfreeDts = nonfreeDts0.filter(dt => {
        if (dt.sortlist.exists(setSorts.contains)) {
          if (dt.sortlist.size == 1) {
            false
          } else {
            throw Typeerror("Error in nonfree datatype conversion. " +
              "Nonfree data type contains set-sort " + dt.sortlist.find(setSorts.contains).get + ", but also other sorts")
          }
        } else {
          true
        }
      })

      // Maps each sort's type to its predicate, e.g. a sort S gets ==: S × S → bool.
      val nonfreeDatatypeSortToEqOp: Map[Type, Op] =
        nonfreeDts.flatMap(_.sortlist).map(sort => {
          val dt = nonfreeDts.find(_.sortlist.contains(sort))
          (sort.toType, eqOp(sort))
        }).toMap

      /* do not remove any data types */
      val nonfreeDtsNonOccuring: List[OldDatatype] = List()

      // Keeps every free data type and the nonfree integer data type; all other nonfree ones leave
      // the list of interpreted data types.
      val newDatatypes: List[OldDatatype] = dataTypes.filter(dt => {
        if (dt.freely == false) {
          if (dt.sortlist == List(GlobalSig.int_sort)) {
            true
          } else {
            false
          }
        } else {
          true
        }}
      )

      val nonfreeDtsOccuring: List[OldDatatype] = nonfreeDts.diff(nonfreeDtsNonOccuring)

      val newSorts: List[TyCo] = nonfreeDtsOccuring.flatMap(_.sortlist)
      val newOps: List[Op] = nonfreeDtsOccuring.flatMap(_.getOps)

      // For each sort, collects the constructors of its whole data type, all their selectors and
      // the sort's predicate, so axioms can be instantiated on demand.
      val newSortEdges: Map[TyCo, Set[Op]] = nonfreeDtsOccuring.map(dt => {
        dt.sortlist.map(sort => {
          val constructors: List[Constructor] = dt.constructorlist.filter(_.sort == sort)
          (sort, dt.constructorlist.map(_.constrop.asInstanceOf[Op]).toSet ++
            dt.constructorlist.flatMap(_.selectors).flatten + nonfreeDatatypeSortToEqOp(sort.toType))
        })
      }).flatten.toMap

      val state = NonfreeDatatypeConverter.State(nonfreeDatatypeSortToEqOp)

      // replace recursively in all specbases
      val replaceFun = replaceEquality(nonfreeDatatypeSortToEqOp, nonfreeDts, nonfreeDtsOccuring, equalityPredicateConversion, state, _: Lemmabase, _: String, _: String)
      val modifiedSpecbases = SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases).mapBases(replaceFun)

      (spec.copy(
        dataTypes = newDatatypes,
        specbases = modifiedSpecbases,
        uninterpretedSorts = spec.uninterpretedSorts ++ newSorts,
        uninterpretedOps = spec.uninterpretedOps ++ nonfreeDatatypeSortToEqOp.values.toSet ++ newOps),
        state, newSortEdges: Map[TyCo, Set[Op]])
    } else {
      /* keep existing expressions and functions around */

      assert(false)
      val nonfreeDatatypes0: List[OldDatatype] = dataTypes.filter(!_.freely)
      val nonfreeDatatypes: List[OldDatatype] = nonfreeDatatypes0.filter(x => setSorts.contains(x.sortlist))

      val sorts: List[TyCo] = nonfreeDatatypes.flatMap(x => x.sortlist)
      val ops: List[Op] = nonfreeDatatypes.flatMap(_.getOps)

      (spec.copy(uninterpretedOps = spec.uninterpretedOps ++ ops,
        uninterpretedSorts = spec.uninterpretedSorts ++ sorts,
        dataTypes = dataTypes.filter(_.freely == true)
      ), State(Map()), Map())
    }
  }

  /**
   * Builds the predicate for one sort with type sort × sort → bool.
   */
  private def eqOp(sort: TyCo): Op = {
    mkcachedop(eqOpSymbol, mkfuntype(List(sort.toType, sort.toType), GlobalSig.bool_type), 5, None)
  }

  /** Replay operation */
  def apply(goalState: GoalTransformationState,
            state: State): GoalTransformationState = {
    /* no need to do anything, if abstraction map is empty */
    if (state.nonfreeDatatypeSortToEqOp.isEmpty == true) {
      // An empty map means no sort was converted, so the goal stays as it is.
      return goalState
    }

    val replGoal = goalState.goal.mapFmas(replaceEquality(state) _)
    // Both the sequent and the SMT info of each axiom are rewritten so triggers match the
    // rewritten formulas.
    val replAxioms = goalState.axioms.map(_.applySeqandSMTInfo(replaceEquality(state) _))
    goalState.copy(goal = replGoal, axioms = replAxioms)
  }

  private def replaceEquality(nonfreeDatatypeSortToEqOp: Map[Type, Op],
                              nonfreeDts0: List[OldDatatype],
                              nonfreeDtsOccuring0: List[OldDatatype],
                              equalityPredicateConversion: Boolean,
                              state: State,
                              base: Lemmabase, specname: String, instname: String): Lemmabase = {
    // Existing lemmas of the base are rewritten first; the new axioms built below are added after
    // that step and keep ==.
    val replbase = base.mapBase(linfo => linfo.applySeqandSMTInfo(replaceEquality(state) _))

    // Only data types declared in this spec and instance add axioms here, so each axiom lands in
    // one base.
    val nonfreeDtsOccuring = nonfreeDtsOccuring0.filter(dt => dt.specname == specname && dt.instname == instname)
    val nonfreeDts = nonfreeDts0.filter(dt => dt.specname == specname && dt.instname == instname)

    /* selectors */
    val newSelectorAxioms = nonfreeDtsOccuring.flatMap(dt =>
      dt.constructorlist.flatMap(constructor => {
        // For constructor c with selectors [s0, s1], selector i yields si(c(x0, x1)) = xi, e.g.
        // s1(c(x0, x1)) = x1, triggered on the left side.
        constructor.selectors.map(selectors =>
          selectors.zipWithIndex.map(selectorIndex => {
            // Fresh variables x0, x1, … take the constructor's argument types in order.
            val constructorParams = constructor.constrop.typ.typelist.zipWithIndex.map(pair => new Xov(Symbol("x" + pair._2), pair._1, false))

            val selector = selectorIndex._1

            val constructorTerm = OpAp(constructor.constrop, constructorParams)
            val lhs = OpAp(selector, List(constructorTerm))

            val suc: Expr = Eq(lhs, constructorParams(selectorIndex._2))

            create_smt_linfo(dt.sortlist.head.sortsym.name + " selector" + selectorIndex._2,
              TreeConstrs.mkseq(Nil, List(suc)),
              SMTInfo(List(lhs), Nil, Nil))
          }))
      })).flatten

    val newAxioms = nonfreeDts.flatMap(genExtAxioms(_, nonfreeDatatypeSortToEqOp, equalityPredicateConversion))

    // Cut axioms are produced only when the global SMT setting asks for them.
    val constructorCutAxioms = if (kiv.config.smt.generateConstructorCutAxioms) {
      // constructor cut axioms for the removed nonfree data types
      nonfreeDtsOccuring.flatMap(datatype => generateConstructorCutAxiom(datatype))
    } else {
      List[Lemmainfo0]()
    }

    // New axioms come before the rewritten lemmas, in the order extensionality, selector,
    // constructor cut.
    replbase.copy(thelemmas = newAxioms ::: newSelectorAxioms ::: constructorCutAxioms ::: replbase.thelemmas)
  }

  /**
   * Curried so it can be passed as a function to mapFmas and applySeqandSMTInfo.
   */
  private def replaceEquality(state: State)(e: Expr): Expr = {
    replaceEquality(state.nonfreeDatatypeSortToEqOp, e)
  }

  private def replaceEquality(nonfreeDatatypeSortToEqOp: Map[Type, Op],
                              e: Expr): Expr = {
    // replaces equalities on nonfree data type sorts by the sort's equality operation
    def replaceFun(nonfreeDatatypeSortToEqOp: Map[Type, Op]): PartialFunction[Expr, Expr] = {
      // Matches an application of instantiated equality whose first argument has a mapped type,
      // e.g. x = y with x, y : S becomes ==(x, y); equality on other types stays unchanged.
      case Ap(InstOp(rawop, _), params)
        if GlobalSig.eq_rop == rawop && nonfreeDatatypeSortToEqOp.contains(params.head.typ) =>
        OpAp(nonfreeDatatypeSortToEqOp(params.head.typ), params)
    }

    ToolBox.replaceHOL(e, replaceFun(nonfreeDatatypeSortToEqOp))
  }
}
