/*
 * Translates KIV goals, axioms and theory declarations into terms of the CVC4 Java API, runs one
 * satisfiability check and maps the answer back to KIV lemma names. checkSatisfiability first
 * forces the native library load. It then has EngineWrapper.initialize build a fresh engine, set
 * its options and register the theory. Bool and int come first, then uninterpreted sorts, then
 * datatypes, arrays, lists and sets in DatatypeSorter's order, and only then uninterpreted
 * operations. The wrapper's mutable maps, filled during that registration, are the shared state
 * ToCVC4Expr reads to choose a CVC4 kind for every KIV operation. Axioms are asserted next, then
 * the goal, and the engine is reset after each check.
 */
package kiv.smt.solver
import java.nio.file.{Files, Path}

import edu.nyu.acsys.CVC4.{Datatype, DatatypeConstructor, DatatypeUnresolvedType, EmptySet, ExprManager, Kind, Rational, Result, SExpr, SmtEngine, vectorDatatype, vectorExpr, vectorType, Exception => CVC4Exception, Expr => CVC4Expr, Type => CVC4Type}
import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.smt._
import kiv.util.Primitive.remove
import kiv.util._
import kiv.compat.CollectionConverters._
import kiv.lemmabase.Lemmainfo0
import kiv.signature.GlobalSig
import ToolBox.isFOL
import kiv.smt.DatatypeSorter.{ArrayNode, DatatypeNode, ListNode, SetNode}
import kiv.smt.SMTSolver.ReturnStatus._
import kiv.smt.SMTSolver.{Features, Output}
import kiv.config

import scala.collection.immutable.HashMap
import scala.collection.mutable
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import scala.util.Failure

object CVC4Java extends SMTSolver {

  /**
   * Reports the theory and output capabilities a caller may rely on when choosing this solver.
   */
  override def features: Set[Features.Value] =
    Set(Features.FreeDatatypes, Features.LinearArithmetic, Features.NonlinearArithmetic, Features.Lists, Features.Sets, Features.Model, Features.UnsatCore)

  /**
   * Integer operations of the global signature collected in one list; the absolute-value operation
   * is included here but is not among the built-ins that addOp skips.
   */
  val allintOps = List(GlobalSig.int_succ_rop, GlobalSig.int_pred_rop, GlobalSig.int_unary_sub_rop, GlobalSig.int_abs_rop, GlobalSig.int_add_rop, GlobalSig.int_sub_rop,
    GlobalSig.int_less_rop, GlobalSig.int_greater_rop, GlobalSig.int_lesseq_rop, GlobalSig.int_greatereq_rop, GlobalSig.int_pmod_rop, GlobalSig.int_pdiv_rop, GlobalSig.int_mult_rop)

  /**
   * Copies a Scala array into CVC4's native vectorType, the container mkFunctionType in addOp
   * expects for argument sorts.
   */
  private def toTypeVector(typArray: Array[CVC4Type]) = {
    val typs = new vectorType()
    typArray.iterator.foreach(arg => typs.add(arg))
    typs
  }

  /* Loads the native CVC4 library once, before any CVC4 call */
  private lazy val load = {
    // As a lazy val, a Usererror thrown here leaves load uninitialized, so the next access runs
    // this check again rather than caching the failure.
    if (!checkAvailability) {
      throw Usererror(List("The Java interface to CVC4 is not available, " +
        "please set the environment variable \"" + config.environment.KIV_LIBCVC4JAVA_PATH + "\""))
    }
    else {
      // System.load requires an absolute path name, hence the conversion before loading.
      val libraryPath = config.LibCVC4JavaPath.get.getAbsoluteFile.getPath
      println("smt: loading " + libraryPath)
      System.load(libraryPath)
    }
  }

  /**
   * Only tests that a library path is configured; whether the file exists or loads is found out
   * later, in load.
   */
  def checkAvailability = {
    val pth = config.LibCVC4JavaPath
    pth.isDefined
  }

  /**
   * Tags how ToCVC4Expr applies a constructor: LISTCONS with exactly two arguments, NILCONS with
   * none, DATACONS through the generic vector of arguments.
   */
  private object ConstructorDetail extends Enumeration {
    type ConstructorDetail = Value
    val DATACONS, LISTCONS, NILCONS = Value
  }
  import ConstructorDetail._

  /**
   * Returns an empty string as the first tuple element; the solver result is the second.
   */
  override def checkSatisfiability(goal: Expr,
                                   goalname : String,
                                   uninterpretedSorts: Set[TyCo],
                                   uninterpretedOps: Set[Op],
                                   axioms: List[(KIVLemmaName, Lemmainfo0)],
                                   dataTypes: List[OldDatatype],
                                   unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                                   listInstances: List[ListInstance],
                                   setInstances: List[SetInstance],
                                   runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                                   timeout: Int): (String, SMTSolver.Output) = {

    // Forces the one-time native load before initialize creates an ExprManager, which needs the
    // native code.
    load

    // A new engine and set of maps are built on every call, so no declarations carry over between
    // checks.
    val engWrapper = EngineWrapper.initialize(uninterpretedSorts,
                                              uninterpretedOps,
                                              dataTypes,
                                              unconstrainedArrayInstances,
                                              listInstances,
                                              setInstances,
                                              runtimeOptions,
                                              timeout)

    // Axioms are asserted in list order; any failure is rethrown as a CVC4Exception whose message
    // names the axiom and its pretty-printed lemma.
    axioms.foreach(axiom =>
      try {
        engWrapper.addAxiom(axiom._1, axiom._2, goalname)
      } catch {
        case zz : Throwable => {val yy = 1
          throw new CVC4Exception("in axiom " + axiom._1 + ": " + xpp(axiom._2.thelemma))
        }
      }
    )

    // reset runs in finally so the engine is cleared even when checkSatGoal throws.
    val output =
      try {
        engWrapper.checkSatGoal(goal)
      } finally {
        engWrapper.reset()
      }

    ("", output)
  }

  /**
   * Owns one ExprManager/SmtEngine pair plus the maps from KIV sorts and operations to CVC4 types
   * and terms. The constructor is private, so instances come only from EngineWrapper.initialize,
   * and each gets fresh default maps. axiommap pairs every asserted formula with its KIV name,
   * newest first, so an unsat core can be translated back.
   */
  private class EngineWrapper private (exprManager : ExprManager,
                                       final val smtEngine : SmtEngine,
                                       val tracefile : Option[ Path ],
                                       val modelActivated : Boolean,
                                       sortmap : mutable.Map[TyCo, CVC4Type] = mutable.Map(),
                                       opmap : mutable.Map[Op, CVC4Expr] = mutable.Map(),
                                       selmap : mutable.Map[Op, CVC4Expr] = mutable.Map(),
                                       constrmap : mutable.Map[NumOp, CVC4Expr] = mutable.Map(),
                                       constypmap : mutable.Map[NumOp, ConstructorDetail] = mutable.Map(),
                                       revnamemap: mutable.Map[String, Op] = mutable.Map(),
                                       selectset: mutable.Set[Op] = mutable.Set(),
                                       storeset: mutable.Set[Op] = mutable.Set(),
                                       sizeops: mutable.Set[Op] = mutable.Set(),
                                       emptyops: mutable.Map[Op, CVC4Expr] = mutable.Map(),
                                       subsetops: mutable.Set[Op] = mutable.Set(),
                                       elemofops: mutable.Set[Op] = mutable.Set(),
                                       oneops: mutable.Set[Op] = mutable.Set(),
                                       unionops: mutable.Set[Op] = mutable.Set(),
                                       diffops: mutable.Set[Op] = mutable.Set(),
                                       intersectops: mutable.Set[Op] = mutable.Set(),
                                       var axiommap: List[(CVC4Expr, KIVLemmaName)] = List()) {
    /**
     * Clears the engine's assertions.
     */
    def reset(): Unit = smtEngine.reset()

    /**
     * Closes the lemma's sequent into a formula with no free variables, which ToCVC4Expr requires,
     * and passes the lemma's trigger patterns for its outermost quantifier. The axiom enters
     * axiommap only after assertFormula succeeds.
     */
    def addAxiom(name: KIVLemmaName, linfo : Lemmainfo0, goalname : String) = {
      val linfopattern = linfo.pattern
      val axfma = linfo.thelemma.seq_to_closedfma
      val lemmaid = name.LemmaId
      val formula = ToCVC4Expr(axfma, new HashMap(), lemmaid, linfopattern, linfo.nopattern)
      try {
        smtEngine.assertFormula(formula)
      } catch {case x : Throwable => {val zzx = x; val zz = 1; throw x}}
      axiommap ::= (formula , name)
    }

    /**
     * Marker name recorded for the goal formula, so the unsat core shows whether the goal took
     * part in the contradiction.
     */
    val goalname = KIVLemmaName("", "", "THE GOAL")
    /**
     * Asserts the goal on top of the axioms, runs checkSat and turns the answer into an Output:
     * SAT becomes Counterexample, unknown becomes Unknown, UNSAT becomes Proved or Inconsistent
     * depending on the core.
     */
    def checkSatGoal(goal : Expr) : SMTSolver.Output = {
      val formula = ToCVC4Expr(goal, new HashMap())

      axiommap ::= (formula , goalname)

      smtEngine.assertFormula(formula)

      // checkSat runs in a Future so the waiting thread can still take an interrupt; an interrupt
      // asks the engine to stop the running check.
      val cvc4Future = Future(smtEngine.checkSat())

      // Await.ready with no time limit only returns once the future completes; an
      // InterruptedException instead asks the engine to stop, and the loop then waits again until
      // checkSat actually returns.
      while (!cvc4Future.isCompleted) {
        try {
          /* We just want to know when the process has been finished, actually. */
          Await.ready(cvc4Future, Duration.Inf)
        } catch {
          case _: InterruptedException =>
            smtEngine.interrupt()
          // Any other exception from waiting is ignored; the loop simply waits again.
          case _: Throwable =>
        }
      }

      // The future is complete here, so value is defined; a failed check is rethrown unchanged.
      val result = cvc4Future.value.get

      result match {
        case Failure(e) => throw e
        case _ => ()
      }

      val sat = result.get.isSat

      val (status, unsatCore, modelOpt) = sat match {
        // No verdict from the engine: no core and no model.
        case Result.Sat.SAT_UNKNOWN =>
          (Unknown, Nil, None)
        case Result.Sat.SAT =>
          (Counterexample, Nil, None)
        case Result.Sat.UNSAT =>
          // PartitionMap splits the core into formulas found in axiommap (compared with CVC4's
          // equals) and those with no match.
          val unsatCore = smtEngine.getUnsatCore
          val unsatCoreIt = unsatCore.iterator
          val formulalist = javaIteratorToScalaIterator(unsatCore.iterator).toList
          val (usedlemmas, notfound) = ListFct.PartitionMap[CVC4Expr, (CVC4Expr, KIVLemmaName)]((expr : CVC4Expr) => axiommap.find(pair => pair._1.equals(expr)), formulalist)
          // Core formulas that match no recorded assertion are printed to stderr and left out of
          // the lemma names.
          if (notfound.nonEmpty) {
              System.err.println(lformat("Could not find KIV axioms for formulas:~2%~{~A~^~2%~}", notfound.map(_.toString)))
              val theax = axiommap.find(pair => pair._2 ==  KIVLemmaName("list", "", "Cons"))
              val ax = if (theax.nonEmpty) theax.get._1 else axiommap.head._1
              val notf = notfound.head
              val equal = notf == ax
              notf.equals(ax)

              val pp = notf.hashCode() == ax.hashCode()
              val qq = 1
              val zz = 1
            }

          val usedlemmanames = usedlemmas.map(_._2)
          // Example: a core of the goal plus two axioms A and B gives names [THE GOAL, A, B], so
          // the result is Proved with [A, B]; a core of A and B alone means the axioms contradict
          // each other and the result is Inconsistent.
          if (usedlemmanames.contains(goalname)) {
            val usedlemmasfinal = remove(goalname, usedlemmanames)
            System.out.println("Proved with " + usedlemmasfinal)
            (Proved, usedlemmasfinal, None)
          } else {
            System.out.println("Inconsistent axioms: " + usedlemmanames)
            (Inconsistent, usedlemmanames, None)

          }
      }

      // No external process runs, so the process result carries empty output and exit code 0; the
      // model slot is always None here.
      Output(status, ProcessResult(List(), List(), Some(0)), List(), unsatCore.toSet, modelOpt)

    }

    /**
     * Recursive translation of a KIV expression into a CVC4 term. boundmap maps each quantified
     * KIV variable in scope to its CVC4 bound variable, and any other variable is an error.
     * Trigger patterns are attached only at the outermost All, because every recursive call uses
     * the default empty pattern list.
     */
    private def ToCVC4Expr
    (e: Expr,
     boundmap: HashMap[Xov, CVC4Expr],
     toplevelAllQuantifierId: Option[String] = None, // Debugging info
     toplevelQuantifierPattern: List[Expr] = List(),
     toplevelQuantifierNoPattern: List[Expr] = List()): CVC4Expr =
      e match {
        case All(vl, fma) =>
          val boundvars = new vectorExpr()
          // A fresh CVC4 bound variable is made for each quantified variable; sortmap(...) throws
          // if the variable's sort was never registered.
          val boundvarsmap = vl.map(f => (f, exprManager.mkBoundVar(f.xovsym.name, sortmap(f.typ.toSort))))

          boundvarsmap.foreach(f => boundvars.add(f._2))

          val boundvarlist = exprManager.mkExpr(Kind.BOUND_VAR_LIST, boundvars)

          // Extending the outer map means an inner quantifier that rebinds a variable shadows the
          // outer binding, since ++ keeps the later entry.
          val boundmapnew = boundmap ++ boundvarsmap

          val formula = ToCVC4Expr(fma, boundmapnew)

          // Without patterns the instantiation heuristics are left to CVC4.
          if (toplevelQuantifierPattern.isEmpty)
            exprManager.mkExpr(Kind.FORALL, boundvarlist, formula)
          else {
            val patternvec = new vectorExpr
            val pattern =
              // Each pattern term becomes its own single-term INST_PATTERN, translated with the
              // extended map so it may mention the quantified variables; all of them go into one
              // INST_PATTERN_LIST.
              toplevelQuantifierPattern.map(e2 =>
                exprManager.mkExpr(Kind.INST_PATTERN, ToCVC4Expr(e2, boundmapnew, None, List())))
            pattern.foreach(f => patternvec.add(f))
            val patternlist = exprManager.mkExpr(Kind.INST_PATTERN_LIST, patternvec)

            val forAllExpr = exprManager.mkExpr(Kind.FORALL, boundvarlist, formula, patternlist)
            forAllExpr

          }

        // Existentials never get patterns, and their bound variables are made the same way as for
        // All.
        case Ex(vl, fma) =>

          val boundvars = new vectorExpr()
          val boundvarsmap = vl.map(f => (f, exprManager.mkBoundVar(f.xovsym.name, sortmap(f.typ.toSort))))

          boundvarsmap.foreach(f => boundvars.add(f._2))

          val boundvarlist = exprManager.mkExpr(Kind.BOUND_VAR_LIST, boundvars)
          val formula = ToCVC4Expr(fma, boundmap ++ boundvarsmap)
          exprManager.mkExpr(Kind.EXISTS, boundvarlist, formula)

        case FormulaPattern.True() =>
          exprManager.mkConst(true)

        case FormulaPattern.False() =>
          exprManager.mkConst(false)

        case FormulaPattern.Con(fma1, fma2) =>
          exprManager.mkExpr(Kind.AND, ToCVC4Expr(fma1, boundmap), ToCVC4Expr(fma2, boundmap))

        case FormulaPattern.Dis(fma1, fma2) =>
          exprManager.mkExpr(Kind.OR, ToCVC4Expr(fma1, boundmap), ToCVC4Expr(fma2, boundmap))

        case FormulaPattern.Imp(fma1, fma2) =>
          exprManager.mkExpr(Kind.IMPLIES, ToCVC4Expr(fma1, boundmap), ToCVC4Expr(fma2, boundmap))

        // Equivalence of two formulas is EQUAL on Booleans, which CVC4 treats as iff.
        case FormulaPattern.Equiv(fma1, fma2) =>
          exprManager.mkExpr(Kind.EQUAL, ToCVC4Expr(fma1, boundmap), ToCVC4Expr(fma2, boundmap))

        // Must precede the general Neg case: double negation is dropped instead of producing
        // NOT(NOT x).
        case FormulaPattern.Neg(FormulaPattern.Neg(fma)) =>
          ToCVC4Expr(fma, boundmap)

        case FormulaPattern.Neg(fma) =>
          exprManager.mkExpr(Kind.NOT, ToCVC4Expr(fma, boundmap))

        case FormulaPattern.Equal(lhs, rhs) =>
          exprManager.mkExpr(Kind.EQUAL, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Ite(bxp, lhs, rhs) =>
          exprManager.mkExpr(Kind.ITE, ToCVC4Expr(bxp, boundmap), ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Int.Less(lhs, rhs) =>
          exprManager.mkExpr(Kind.LT, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Int.LessEq(lhs, rhs) =>
          exprManager.mkExpr(Kind.LEQ, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Int.Greater(lhs, rhs) =>
          exprManager.mkExpr(Kind.GT, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Int.GreaterEq(lhs, rhs) =>
          exprManager.mkExpr(Kind.GEQ, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        // Successor becomes x + 1 with a Rational constant, matching CVC4's integer arithmetic;
        // MinusOne likewise becomes x - 1.
        case FormulaPattern.Int.PlusOne(n) =>
          exprManager.mkExpr(Kind.PLUS, ToCVC4Expr(n, boundmap), exprManager.mkConst(new Rational(1)))

        case FormulaPattern.Int.Plus(lhs, rhs) =>
          exprManager.mkExpr(Kind.PLUS, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Int.UnaryMinus(n) =>
          exprManager.mkExpr(Kind.UMINUS, ToCVC4Expr(n, boundmap))

        case FormulaPattern.Int.MinusOne(n) =>
          exprManager.mkExpr(Kind.MINUS, ToCVC4Expr(n, boundmap), exprManager.mkConst(new Rational(1)))

        case FormulaPattern.Int.Minus(lhs, rhs) =>
          exprManager.mkExpr(Kind.MINUS, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Int.Mult(lhs, rhs) =>
          exprManager.mkExpr(Kind.MULT, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Int.Div(lhs, rhs) =>
          exprManager.mkExpr(Kind.INTS_DIVISION, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        case FormulaPattern.Int.Mod(lhs, rhs) =>
          exprManager.mkExpr(Kind.INTS_MODULUS, ToCVC4Expr(lhs, boundmap), ToCVC4Expr(rhs, boundmap))

        // The order of tests matters: array, list, set and selector operations registered by the
        // add*Sort methods become built-in CVC4 kinds first, and only the rest fall to
        // uninterpreted functions or generic constructors. Example: a list prepend applied to (a,
        // l) becomes APPLY_CONSTRUCTOR cons a l.
        case Ap(InstOp(rawop: Op, _), termlist) =>
          val cvc4terms = termlist.map(ToCVC4Expr(_, boundmap, None))

          if (selectset.contains(rawop))
            exprManager.mkExpr(Kind.SELECT, cvc4terms(0), cvc4terms(1))
          else if (storeset.contains(rawop))
            exprManager.mkExpr(Kind.STORE, cvc4terms(0), cvc4terms(1), cvc4terms(2))
          else if (constrmap.contains(rawop) && constypmap(rawop) == LISTCONS)
            exprManager.mkExpr(Kind.APPLY_CONSTRUCTOR, constrmap(rawop), cvc4terms(0), cvc4terms(1))
          else if (sizeops.contains(rawop))
            exprManager.mkExpr(Kind.CARD, cvc4terms(0))
          else if (elemofops.contains(rawop))
            exprManager.mkExpr(Kind.MEMBER, cvc4terms(0), cvc4terms(1))
          else if (subsetops.contains(rawop))
            exprManager.mkExpr(Kind.SUBSET, cvc4terms(0), cvc4terms(1))
          else if (oneops.contains(rawop))
            exprManager.mkExpr(Kind.SINGLETON, cvc4terms.head)
          else if (unionops.contains(rawop))
            exprManager.mkExpr(Kind.UNION, cvc4terms(0), cvc4terms(1))
          else if (intersectops.contains(rawop))
            exprManager.mkExpr(Kind.INTERSECTION, cvc4terms(0), cvc4terms(1))
          else if (diffops.contains(rawop))
            exprManager.mkExpr(Kind.SETMINUS, cvc4terms(0), cvc4terms(1))
          else if (selmap.contains(rawop))
            exprManager.mkExpr(Kind.APPLY_SELECTOR, selmap(rawop), cvc4terms.head)
          else {
            // Remaining operations take any number of arguments, passed as a vector; opmap is
            // tried before constrmap.
            val termsvec = new vectorExpr
            cvc4terms.foreach(f => termsvec.add(f))
            if (opmap.contains(rawop))
              exprManager.mkExpr(Kind.APPLY_UF, opmap(rawop), termsvec)
            else if (constrmap.contains(rawop))
              exprManager.mkExpr(Kind.APPLY_CONSTRUCTOR, constrmap(rawop), termsvec)
            else if (elemofops.contains(rawop) || sizeops.contains(rawop))
              throw Usererror(s"Could not find operation ${xpp(rawop)}: ${xpp(rawop.typ)} in expression ${xpp(e)}")
            else throw Usererror(s"Could not find operation ${xpp(rawop)}: ${xpp(rawop.typ)} in expression ${xpp(e)}")
          }

        // A bare constant without arguments. Constants in opmap are the declared CVC4 variables
        // themselves, while nil and other constant constructors are applied with no arguments.
        case InstOp(rawop, _) =>
          rawop match {
            case op: Op =>
              if (op.typ.funtypep)
                throw Usererror(s"ToCVC4Expr: Lonely operation with function type")
              else if (constrmap.contains(op) && constypmap(op) == NILCONS)
                exprManager.mkExpr(Kind.APPLY_CONSTRUCTOR, constrmap(op))
              else if (emptyops.contains(op))
                // The empty set of this set type was built once in addSetSort and is reused.
                emptyops(op)
              else if (opmap.contains(op))
                opmap(op)
              else if (constrmap.contains(op))
                exprManager.mkExpr(Kind.APPLY_CONSTRUCTOR, constrmap(op))
              else
                throw Typeerror(s"Could not find constant ${op.opsym.name}:${op.typ}")
            // The literal is built from its decimal string, so integers of any size become exact
            // CVC4 rationals.
            case Numint(n, _) if rawop.typ == GlobalSig.int_type =>
              exprManager.mkConst(new Rational(n.toString))

            // Character literals are constructors of a registered datatype, so addDatatype must
            // have put them into constrmap.
            case n@Numstring(_, _) if rawop.typ == GlobalSig.char_type =>
              exprManager.mkExpr(Kind.APPLY_CONSTRUCTOR, constrmap(n))

            case n@Numstring("", _) if rawop.typ == GlobalSig.string_type =>
              exprManager.mkExpr(Kind.APPLY_CONSTRUCTOR, constrmap(n))

            // A non-empty string literal is split into its first character and the remaining
            // string, joined with the string concatenation pattern, and translated again; the
            // recursion shortens the string by one character each time.
            case Numstring(s, _) if rawop.typ == GlobalSig.string_type =>
              ToCVC4Expr(FormulaPattern.String.+(Numstring(s.head.toString, GlobalSig.char_type).toInstOp,
                Numstring(s.tail, GlobalSig.string_type).toInstOp), boundmap)

            case _ =>
              throw new Brancherror()
          }

        case x: Xov =>
          val optcvcxov = boundmap.get(x)
          if (optcvcxov.nonEmpty)
            optcvcxov.get
          else
            // Reaching a variable not bound by an enclosing quantifier means the input was not
            // closed.
            throw Typeerror(s"Unexpected free variable ${x.xovsym.name} when translating to CVC4")

        case Numexpr(e) =>
          ToCVC4Expr(e, boundmap)

        case _ =>
          throw new Brancherror()
      }

    /* -------------------------------------------------------------------------------------- *
     * Add theory items to CVC4
     * -------------------------------------------------------------------------------------- */

    private def addPredefinedSorts(): Unit =
    {
      // bool and int map to CVC4's built-in types; addSort and addDatatype skip these two sorts so
      // the entries are never replaced.
      sortmap += GlobalSig.bool_sort -> exprManager.booleanType()
      sortmap += GlobalSig.int_sort -> exprManager.integerType()

    }

    private def addSort(sort: TyCo): Unit =
      if (sort != GlobalSig.bool_sort && sort != GlobalSig.int_sort) {
        // Each uninterpreted KIV sort becomes a fresh CVC4 sort with the same name.
        val cvc4sort = exprManager.mkSort(sort.sortsym.name)
        sortmap += sort -> cvc4sort
      }

    /**
     * Only freely generated datatypes are accepted. A group containing bool or int is skipped
     * entirely. Each sort of the group becomes one CVC4 Datatype, and references between sorts of
     * the same group use DatatypeUnresolvedType by name until mkMutualDatatypeTypes resolves them
     * all at once.
     */
    private def addDatatype(dataType: OldDatatype): Unit = {
      assert(dataType.freely)
      if (!dataType.sortlist.contains(GlobalSig.bool_sort) && !dataType.sortlist.contains(GlobalSig.int_sort)) {

        val sortList = dataType.sortlist
        val sort_to_cvc4sortdef = sortList.map(s => (s, new DatatypeUnresolvedType(s.tycosym.name))).toMap

        /* In this list, the constructors are grouped by their sort */
        val sortconstructors_list = sortList.map(so => (so, dataType.constructorlist.filter(_.sort == so)))
        val cvc4predatatypes = new vectorDatatype()

        val cvc4constrnames_list = for ((sort, constructorsforsort) <- sortconstructors_list) yield {
          val cvc4predatatype = new Datatype(sort.tycosym.name)

          /* To ensure the uniqueness of constructor names */
          var cvc4constrnames = collection.mutable.ListBuffer[String]()

          for (constructor <- constructorsforsort) {
            val opstring =
              constructor.constrop match {
                case Op(opsym, _, _, _) => opsym.name
                case Numstring(n, _) if constructor.constrop.typ == GlobalSig.char_type => s"'$n'"
                case Numstring(n, _) if n == "" && constructor.constrop.typ == GlobalSig.string_type => s""""""""
                case _ => throw Typeerror("constructorname for datatype")
              }

            var cvc4constrname = opstring
            var i = 0
            // Duplicate names within one sort get a numeric suffix: with constructors mk, mk, mk
            // the names become mk, mk0, mk1, since the third tries mk0 first, finds it taken and
            // moves on to mk1.
            while (cvc4constrnames.contains(cvc4constrname)) {
              cvc4constrname = opstring + i.toString
              i = i + 1
            }

            cvc4constrnames += cvc4constrname
            val cvc4preConstructor = new DatatypeConstructor(cvc4constrname)

            val selectors : List[Op] =
              if (constructor.isConst) List()
              /* Selectors must be provided. */
              else if (constructor.selectors.isEmpty)
                throw Typeerror("free data type without selectors not supported")
              else constructor.selectors.get

            // Each field's sort comes from its selector's type; already registered sorts give a
            // resolved type, and sorts of this group give the unresolved placeholder.
            for (sel <- selectors) {
              val sort = sel.typ.typ.toSort
              val selname = sel.opsym.name
              if (sortmap.contains(sort))
                cvc4preConstructor.addArg(selname, sortmap(sort))
              else if (sort_to_cvc4sortdef.contains(sort))
                cvc4preConstructor.addArg(selname, sort_to_cvc4sortdef(sort))
              else throw Typeerror(s"Undefined sort ${sort.tycosym.name} in data type ${dataType.sortlist}")
            }

            cvc4predatatype.addConstructor(cvc4preConstructor)
          }

          cvc4predatatypes.add(cvc4predatatype)

          cvc4constrnames.toList
        }

        // Resolved types come back in the order the Datatypes were added, which is sortList's
        // order, so index i pairs each KIV sort with its CVC4 sort.
        val cvc4datatypesorts = exprManager.mkMutualDatatypeTypes(cvc4predatatypes)
        for (i <- 0 until sortconstructors_list.length) {
          val (sort, constrs) = sortconstructors_list(i)
          val cvc4datatypesort = cvc4datatypesorts.get(i)
          val cvc4datatype = cvc4datatypesort.getDatatype
          sortmap += sort -> cvc4datatypesort

          val cvc4constrnames = cvc4constrnames_list(i)

          // This inner i shadows the outer index. Constructor names were generated in the same
          // order as constrs, so position i finds the uniquified CVC4 name for each KIV
          // constructor.
          for (i <- 0 until constrs.length) {
            val constr = constrs(i)
            val cvc4constrname = cvc4constrnames(i)
            val cvc4constr = cvc4datatype.getConstructor(cvc4constrname)
            val cvc4constrwithsels = cvc4datatype.get(cvc4constrname)
            constrmap += constr.constrop -> cvc4constr
            constypmap += constr.constrop -> DATACONS

            val selectors : List[Op] = if (constr.isConst) List() else constr.selectors.get
            selectors.foreach(sel =>
            {
              val selname = sel.opsym.name
              // Selectors are looked up by their KIV names, which, unlike constructor names, get
              // no suffixing.
              val cvc4sel = cvc4constrwithsels.getSelector(selname)
              selmap += sel -> cvc4sel
            })
          }
        }

      }
    }

    private def addArraySort(arrayType: UnconstrainedArrayInstance): Unit = {
      // sortmap lookups throw if the index or element sort has not been added yet, so the node
      // order from initialize matters.
      val cvc4sort = exprManager.mkArrayType(sortmap(arrayType.index), sortmap(arrayType.elem.toSort))
      sortmap += arrayType.sort -> cvc4sort
      selectset += arrayType.read
      storeset += arrayType.write
    }

    /**
     * Builds a single recursive datatype with cons(head, tail) and nil, where tail refers back to
     * the list sort through an unresolved type of the same name. The instance's empty, prepend,
     * first and rest operations are wired to nil, cons and its two selectors.
     */
    private def addListSort(listType: ListInstance): Unit = {
      val cvc4elemsort = sortmap(listType.elem.toSort)

      val cvc4listpresort = new DatatypeUnresolvedType(listType.sort.sortsym.name)

      val cvc4listspec = new Datatype(listType.sort.sortsym.name)

      val cvc4cons = new DatatypeConstructor("cons")

      cvc4cons.addArg("head", cvc4elemsort)
      cvc4cons.addArg("tail", cvc4listpresort)

      cvc4listspec.addConstructor(cvc4cons)

      val cvc4nil = new DatatypeConstructor("nil")
      cvc4listspec.addConstructor(cvc4nil)
      val veclistspec = new vectorDatatype()
      veclistspec.add(cvc4listspec)
      val veclisttype = exprManager.mkMutualDatatypeTypes(veclistspec)
      val cvc4listsort = veclisttype.get(0)

      val consList = cvc4listsort.getDatatype
      sortmap += listType.sort -> cvc4listsort

      constrmap += listType.empty -> consList.getConstructor("nil")
      constypmap += listType.empty -> NILCONS

      constrmap += listType.prepend -> consList.getConstructor("cons")
      constypmap += listType.prepend -> LISTCONS

      selmap += listType.first -> consList.get("cons").getSelector("head")
      selmap += listType.rest -> consList.get("cons").getSelector("tail")
    }

    private def addSetSort(setType: SetInstance): Unit = {
      // The element sort must already be in sortmap.
      val cvc4elemsort = sortmap(setType.elem.toSort)
      val cvc4sort = exprManager.mkSetType(cvc4elemsort)
      val cvc4emptyset = exprManager.mkConst(new EmptySet(cvc4sort))
      sortmap += setType.sort -> cvc4sort
      emptyops += setType.empty -> cvc4emptyset
      sizeops += setType.cardinality
      elemofops += setType.elemof
      subsetops += setType.subset
      oneops += setType.one
      unionops += setType.union
      // Intersection and difference are registered only when the instance provides them.
      if (setType.unionOps.nonEmpty) {
        intersectops += setType.unionOps.get.intersect
        diffops += setType.unionOps.get.difference
      }
    }

    /**
     * Picks a CVC4 name not yet in revnamemap; names equal to arithmetic or comparison symbols
     * first get "_" appended. Suffixes are added to the original name: if f is taken the loop
     * tries f0, then f1, and so on.
     */
    private def new_cvc4name(s : String) = {
      var cvc4name = s
      var i = 0
      if (List("+", "-", "*", "/", "%", "<", "<=", ">", ">=", "=").contains(cvc4name))
        cvc4name = cvc4name + "_"

      while (revnamemap.get(cvc4name).nonEmpty) {
        cvc4name = s + i.toString
        i = i + 1
      }

      cvc4name
    }

    /**
     * Declares a first-order KIV operation as a CVC4 variable: a constant of its sort, or a
     * variable of function type. The built-in operations listed below are skipped because
     * ToCVC4Expr maps them directly to CVC4 kinds. Argument and result sorts must already be in
     * sortmap.
     */
    private def addOp(op: Op): Unit =
      op match {
        case Op(_, t, _, _) if !isFOL(t) => throw Usererror("CVC4: addOp: Higher order operation" + op.opsym.name)
        case GlobalSig.true_rop
             | GlobalSig.false_rop
             | GlobalSig.and_rop
             | GlobalSig.or_rop
             | GlobalSig.imp_rop
             | GlobalSig.equiv_rop
             | GlobalSig.not_rop
             | GlobalSig.eq_rop
             | GlobalSig.ite_rop
             | GlobalSig.int_less_rop
             | GlobalSig.int_lesseq_rop
             | GlobalSig.int_greater_rop
             | GlobalSig.int_greatereq_rop
             | GlobalSig.int_add_rop
             | GlobalSig.int_succ_rop
             | GlobalSig.int_unary_sub_rop
             | GlobalSig.int_sub_rop
             | GlobalSig.int_pred_rop
             | GlobalSig.int_mult_rop
             | GlobalSig.int_pdiv_rop
             | GlobalSig.int_pmod_rop => ()
        case _ =>
          val cvc4name = new_cvc4name(op.opsym.name)
          // Recording the name reserves it, so later operations with the same KIV name get a
          // different CVC4 name.
          revnamemap += cvc4name -> op
          val cvc4op = op match {
            case Op(_, Sorttype(sort), _, _) =>
              val constFuncDecl = exprManager.mkVar(cvc4name, sortmap(sort))
              constFuncDecl
            case Op(_, Funtype(typlist, typ), _, _) =>
              val funcDecl = exprManager.mkFunctionType(toTypeVector(typlist.map(s => sortmap(s.toSort)).toArray), sortmap(typ.toSort))
              exprManager.mkVar(cvc4name, funcDecl)
            case _ =>
              throw new Brancherror()
          }
          opmap += op -> cvc4op
      }

  }

  /**
   * Builds and populates an EngineWrapper. Options are set before any declaration, and sorts are
   * added before operations, because addOp looks up argument and result sorts in sortmap.
   */
  private object EngineWrapper {
    def initialize(uninterpretedSorts : Set[TyCo],
                   uninterpretedOps : Set[Op],
                   dataTypes: List[OldDatatype],
                   unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                   listInstances: List[ListInstance],
                   setInstances: List[SetInstance],
                   runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                   timeout : Int) : EngineWrapper = {

      // With AssumeSatisfiable, unsat cores and e-matching are turned off and modelActivated is
      // set; otherwise unsat cores are produced so checkSatGoal can report the lemmas used.
      val assumeSat = runtimeOptions.contains(SMTSolver.RuntimeOptions.AssumeSatisfiable)
      val modelActivated = assumeSat
      val modelParam = modelActivated
      val unsatCoreParam = !assumeSat
      val doTrace = runtimeOptions.contains(SMTSolver.RuntimeOptions.TraceQI)

      /* Options */
      val traceFile = if (!doTrace) None else {
        val path = Files.createTempFile("cvc4trace", ".log")
        Some(path)
      }

      val auto_config = false

      // This local map shadows the imported config package inside initialize. Model-based
      // instantiation is off, so quantifiers rely on e-matching and full saturation; the caller's
      // timeout is passed as tlimit.
      val config = Map("produce-unsat-cores" -> new SExpr(unsatCoreParam),
        "e-matching" -> new SExpr(!assumeSat),
        "tlimit" -> new SExpr(timeout),
        "mbqi" -> new SExpr("none"),
        "incremental" -> new SExpr(true),
        "stats" -> new SExpr(true),
        "lang" -> new SExpr("smt2.6"),
        "full-saturate-quant" -> new SExpr(true)
      )

      val exprManager = new ExprManager()
      val smtEngine: SmtEngine = new SmtEngine(exprManager)

      smtEngine.setLogic("ALL_SUPPORTED")
      // Each option is set by name on the engine; map is used only for its side effect.
      config.map(f => smtEngine.setOption(f._1, f._2))

      val wrapper = new EngineWrapper(exprManager, smtEngine, traceFile, modelActivated)

      // bool and int go in first so later sorts, datatypes and operations can refer to them.
      wrapper.addPredefinedSorts()

      for (sort <- uninterpretedSorts) {
        wrapper.addSort(sort)
      }

      // Datatypes, arrays, lists and sets are added in the order DatatypeSorter returns, since
      // each add method looks up its component sorts in sortmap.
      val complexSortNodes = DatatypeSorter.sortDataTypes(dataTypes , unconstrainedArrayInstances , listInstances , setInstances )

      /* First add all sorts (except operations, since these may depend e.g. on the list datatype) */
      for (node <- complexSortNodes){
        node match {
          case DatatypeNode(dataType) => wrapper.addDatatype(dataType)
          case ArrayNode(array) => wrapper.addArraySort(array)
          case ListNode(list) => wrapper.addListSort(list)
          case SetNode(set) => wrapper.addSetSort(set)
        }
      }

      // Operations come last because their signatures may use any sort registered above, such as a
      // list sort.
      for (op <- uninterpretedOps)
        wrapper.addOp(op)

      wrapper
    }

  }

}
