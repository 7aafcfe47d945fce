package kiv.smt.solver

import com.microsoft.z3.{ArithExpr, ArithSort, ArraySort, BoolExpr, Context, DatatypeSort, FuncDecl, IntExpr, Pattern, Sort, Status, Symbol => Z3Symbol, Z3Exception, Expr => Z3Expr, Constructor => Z3Constructor}
import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.smt._
import kiv.util._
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
import scala.util.{Failure, Try}

/**
 * The SMT solver Z3, used in-process through its Java API (com.microsoft.z3).
 *
 * The native library is the one named by KIV_LIBZ3JAVA_PATH (or found in java.library.path),
 * when there is one; otherwise the Java API loads the native libraries bundled with it for the
 * platform.
 */
object Z3Java extends SMTSolver {

  /* Sets are not listed: Z3 has no set cardinality, so set sorts stay uninterpreted and their
   * axioms are sent instead. */
  override def features: Set[Features.Value] =
    Set(Features.FreeDatatypes, Features.LinearArithmetic, Features.NonlinearArithmetic, Features.UnconstrainedArrays,
      Features.Lists, Features.UnsatCore)

  /** Directory of the native libraries bundled with the Z3 Java API for this platform, if any. */
  private def bundledLibraryDir: Option[String] = {
    val osname = System.getProperty("os.name", "").toLowerCase
    val os =
      if (osname.startsWith("linux")) "linux"
      else if (osname.startsWith("mac") || osname.startsWith("darwin")) "osx"
      else if (osname.startsWith("windows")) "windows"
      else osname
    val arch = System.getProperty("os.arch", "").toLowerCase match {
      case "x86_64" | "amd64" => "amd64"
      case "aarch64" | "arm64" => "aarch64"
      case "x86" | "i386" | "i486" | "i586" | "i686" => "x86"
      case a => a
    }
    val dir = s"com/microsoft/z3/$os/$arch"
    if (getClass.getClassLoader.getResource(dir + "/turnkey.xml") != null) Some(dir) else None
  }

  /* Loads the native Z3 library once, before any Z3 call */
  private lazy val load = {
    if (!checkAvailability) {
      throw Usererror(List("The Java interface to Z3 is not available, " +
        "please set the environment variable \"" + config.environment.KIV_LIBZ3JAVA_PATH + "\""))
    }
    else {
      config.LibZ3JavaPath match {
        case Some(file) =>
          val libraryPath = file.getAbsoluteFile.getPath
          println("smt: loading " + libraryPath)
          System.load(libraryPath)
        case None =>
          println("smt: loading the Z3 library bundled for " + bundledLibraryDir.get)
      }
      // The first use of the API runs its own native initialisation.
      println("smt: Z3 " + com.microsoft.z3.Version.getString)
    }
  }

  def checkAvailability: Boolean = {
    config.LibZ3JavaPath.isDefined || bundledLibraryDir.isDefined
  }

  private object ConstructorDetail extends Enumeration {
    type ConstructorDetail = Value
    val DATACONS, LISTCONS, NILCONS = Value
  }
  import ConstructorDetail._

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

    // Forcing the lazy val loads the native library at most once per JVM.
    load

    val engWrapper = EngineWrapper.initialize(uninterpretedSorts,
                                              uninterpretedOps,
                                              dataTypes,
                                              unconstrainedArrayInstances,
                                              listInstances,
                                              setInstances,
                                              runtimeOptions,
                                              timeout)

    // The context is closed in finally, so it is freed whether the check returns or throws.
    val output =
      try {
        // All axioms are asserted before the goal. A failure is rethrown naming the axiom and its
        // pretty-printed lemma.
        axioms.foreach(axiom =>
          try {
            engWrapper.addAxiom(axiom._1, axiom._2, goalname)
          } catch {
            case e : Z3Exception =>
              throw Usererror(List("Z3: in axiom " + axiom._1 + ": " + xpp(axiom._2.thelemma), e.getMessage))
          }
        )
        engWrapper.checkSatGoal(goal)
      } finally {
        engWrapper.reset()
      }

    ("", output)
  }

  private type AnyExpr = Z3Expr[_ <: Sort]

  /**
   * Owns one Context and Solver for a single satisfiability check. The maps and sets record how
   * each sort and operation is translated.
   */
  private class EngineWrapper private (ctx : Context,
                                       val modelActivated : Boolean,
                                       val unsatCoreActivated : Boolean,
                                       timeout : Int,
                                       ematching : Boolean,
                                       sortmap : mutable.Map[TyCo, Sort] = mutable.Map(),
                                       opmap : mutable.Map[Op, FuncDecl[_ <: Sort]] = mutable.Map(),
                                       selmap : mutable.Map[Op, FuncDecl[_ <: Sort]] = mutable.Map(),
                                       constrmap : mutable.Map[NumOp, FuncDecl[_ <: Sort]] = mutable.Map(),
                                       constypmap : mutable.Map[NumOp, ConstructorDetail] = mutable.Map(),
                                       revnamemap: mutable.Map[String, Op] = mutable.Map(),
                                       selectset: mutable.Set[Op] = mutable.Set(),
                                       storeset: mutable.Set[Op] = mutable.Set(),
                                       var axiommap: Map[String, KIVLemmaName] = Map()) {
    private val solver = ctx.mkSolver()

    {
      val params = ctx.mkParams()
      // 0 means no time limit, so no timeout is set then.
      if (timeout > 0)
        params.add("timeout", timeout)
      // Quantifiers are instantiated by e-matching on the patterns only, without model based
      // instantiation.
      params.add("smt.ematching", ematching)
      params.add("smt.mbqi", false)
      solver.setParameters(params)
    }

    def reset(): Unit = ctx.close()

    private def asBool(e : AnyExpr) : BoolExpr = e.asInstanceOf[BoolExpr]
    private def asArith(e : AnyExpr) : ArithExpr[ArithSort] = e.asInstanceOf[ArithExpr[ArithSort]]
    private def asInt(e : AnyExpr) : IntExpr = e.asInstanceOf[IntExpr]
    private def asArray(e : AnyExpr) : Z3Expr[ArraySort[Sort, Sort]] = e.asInstanceOf[Z3Expr[ArraySort[Sort, Sort]]]
    private def apply(f : FuncDecl[_ <: Sort], args : AnyExpr*) : AnyExpr = ctx.mkApp[Sort](f.asInstanceOf[FuncDecl[Sort]], args : _*)

    /**
     * Each formula is asserted with its own tracking literal, so the unsat core names the
     * formulas by these literals.
     */
    private def assertNamed(formula : BoolExpr, name : KIVLemmaName) : Unit = {
      if (unsatCoreActivated) {
        val trackname = "a!" + axiommap.size
        solver.assertAndTrack(formula, ctx.mkBoolConst(trackname))
        axiommap += trackname -> name
      } else
        solver.add(formula)
    }

    def addAxiom(name: KIVLemmaName, linfo : Lemmainfo0, goalname : String) = {
      val linfopattern = linfo.pattern
      val axfma = linfo.thelemma.seq_to_closedfma
      val lemmaid = name.LemmaId
      val formula = ToZ3Expr(axfma, new HashMap(), lemmaid, linfopattern, linfo.nopattern)
      assertNamed(asBool(formula), name)
    }

    val goalname = KIVLemmaName("", "", "THE GOAL")
    def checkSatGoal(goal : Expr) : SMTSolver.Output = {
      val formula = ToZ3Expr(goal, new HashMap())

      // The goal is tracked like an axiom under goalname, so it can be recognised in an unsat
      // core.
      assertNamed(asBool(formula), goalname)

      // check runs in a Future so the waiting thread can still take an interrupt; an interrupt
      // stops Z3, which then returns UNKNOWN.
      val z3Future = Future(solver.check())
      var interrupted = false

      while (!z3Future.isCompleted) {
        try {
          Await.ready(z3Future, Duration.Inf)
        } catch {
          case _: InterruptedException =>
            interrupted = true
            ctx.interrupt()
          case _: Throwable =>
        }
      }

      val result = z3Future.value.get

      result match {
        // An exception thrown inside check is rethrown on the calling thread.
        case Failure(e) => throw e
        case _ => ()
      }

      val (status, unsatCore) = result.get match {
        case Status.UNKNOWN =>
          val reason = Try(solver.getReasonUnknown).getOrElse("")
          if (interrupted) (Interrupted, Nil)
          else if (reason.contains("timeout")) (Timeout, Nil)
          else if (reason.contains("memout") || reason.contains("memory")) (MemOut, Nil)
          else if (reason.contains("resource") || reason.contains("rlimit")) (RessourceOut, Nil)
          else if (reason.contains("incomplete")) (Incomplete, Nil)
          else (Unknown, Nil)
        case Status.SATISFIABLE =>
          (Counterexample, Nil)
        case Status.UNSATISFIABLE =>
          val core = if (unsatCoreActivated) solver.getUnsatCore.toList else Nil
          val usedlemmas = core.flatMap(lit => axiommap.get(lit.getFuncDecl.getName.toString))
          if (!unsatCoreActivated) {
            (Proved, Nil)
          } else if (usedlemmas.contains(goalname)) {
            val usedlemmasfinal = Primitive.remove(goalname, usedlemmas)
            System.out.println("Proved with " + usedlemmasfinal)
            (Proved, usedlemmasfinal)
          } else {
            System.out.println("Inconsistent axioms: " + usedlemmas)
            (Inconsistent, usedlemmas)
          }
      }

      Output(status, ProcessResult(List(), List(), Some(0)), List(), unsatCore.toSet, None)
    }

    /**
     * boundmap maps quantified variables to fresh Z3 constants that the quantifier binds, and
     * a free variable is rejected. Pattern arguments apply only to the outermost quantifier,
     * because nested calls use the defaults.
     */
    private def ToZ3Expr
    (e: Expr,
     boundmap: HashMap[Xov, AnyExpr],
     toplevelAllQuantifierId: Option[String] = None,
     toplevelQuantifierPattern: List[Expr] = List(),
     toplevelQuantifierNoPattern: List[Expr] = List()): AnyExpr =
      e match {
        case All(vl, fma) =>
          // Fresh constants never clash with declared operations of the same name.
          val boundvarsmap = vl.map(f => (f, ctx.mkFreshConst[Sort](f.xovsym.name, sortmap(f.typ.toSort)) : AnyExpr))
          val boundmapnew = boundmap ++ boundvarsmap
          val formula = asBool(ToZ3Expr(fma, boundmapnew))
          // Patterns are translated with the new bindings, so they may mention the quantified
          // variables. Each pattern term is a pattern of its own.
          val patterns : Array[Pattern] =
            toplevelQuantifierPattern.map(e2 => ctx.mkPattern(ToZ3Expr(e2, boundmapnew))).toArray
          val nopatterns : Array[Z3Expr[_]] =
            toplevelQuantifierNoPattern.map(e2 => ToZ3Expr(e2, boundmapnew) : Z3Expr[_]).toArray
          val qid : Z3Symbol = toplevelAllQuantifierId.map(id => ctx.mkSymbol(id) : Z3Symbol).orNull
          ctx.mkForall(boundvarsmap.map(_._2 : Z3Expr[_]).toArray, formula, 1,
            if (patterns.isEmpty) null else patterns,
            if (nopatterns.isEmpty) null else nopatterns,
            qid, null)

        case Ex(vl, fma) =>
          val boundvarsmap = vl.map(f => (f, ctx.mkFreshConst[Sort](f.xovsym.name, sortmap(f.typ.toSort)) : AnyExpr))
          val formula = asBool(ToZ3Expr(fma, boundmap ++ boundvarsmap))
          ctx.mkExists(boundvarsmap.map(_._2 : Z3Expr[_]).toArray, formula, 1, null, null, null, null)

        case FormulaPattern.True() =>
          ctx.mkTrue()

        case FormulaPattern.False() =>
          ctx.mkFalse()

        case FormulaPattern.Con(fma1, fma2) =>
          ctx.mkAnd(asBool(ToZ3Expr(fma1, boundmap)), asBool(ToZ3Expr(fma2, boundmap)))

        case FormulaPattern.Dis(fma1, fma2) =>
          ctx.mkOr(asBool(ToZ3Expr(fma1, boundmap)), asBool(ToZ3Expr(fma2, boundmap)))

        case FormulaPattern.Imp(fma1, fma2) =>
          ctx.mkImplies(asBool(ToZ3Expr(fma1, boundmap)), asBool(ToZ3Expr(fma2, boundmap)))

        case FormulaPattern.Equiv(fma1, fma2) =>
          ctx.mkIff(asBool(ToZ3Expr(fma1, boundmap)), asBool(ToZ3Expr(fma2, boundmap)))

        // Two stacked negations cancel, so no NOT is emitted for them.
        case FormulaPattern.Neg(FormulaPattern.Neg(fma)) =>
          ToZ3Expr(fma, boundmap)

        case FormulaPattern.Neg(fma) =>
          ctx.mkNot(asBool(ToZ3Expr(fma, boundmap)))

        case FormulaPattern.Equal(lhs, rhs) =>
          ctx.mkEq(ToZ3Expr(lhs, boundmap), ToZ3Expr(rhs, boundmap))

        case FormulaPattern.Ite(bxp, lhs, rhs) =>
          ctx.mkITE[Sort](asBool(ToZ3Expr(bxp, boundmap)), ToZ3Expr(lhs, boundmap), ToZ3Expr(rhs, boundmap))

        case FormulaPattern.Int.Less(lhs, rhs) =>
          ctx.mkLt(asArith(ToZ3Expr(lhs, boundmap)), asArith(ToZ3Expr(rhs, boundmap)))

        case FormulaPattern.Int.LessEq(lhs, rhs) =>
          ctx.mkLe(asArith(ToZ3Expr(lhs, boundmap)), asArith(ToZ3Expr(rhs, boundmap)))

        case FormulaPattern.Int.Greater(lhs, rhs) =>
          ctx.mkGt(asArith(ToZ3Expr(lhs, boundmap)), asArith(ToZ3Expr(rhs, boundmap)))

        case FormulaPattern.Int.GreaterEq(lhs, rhs) =>
          ctx.mkGe(asArith(ToZ3Expr(lhs, boundmap)), asArith(ToZ3Expr(rhs, boundmap)))

        case FormulaPattern.Int.PlusOne(n) =>
          ctx.mkAdd[ArithSort](asArith(ToZ3Expr(n, boundmap)), ctx.mkInt(1))

        case FormulaPattern.Int.Plus(lhs, rhs) =>
          ctx.mkAdd[ArithSort](asArith(ToZ3Expr(lhs, boundmap)), asArith(ToZ3Expr(rhs, boundmap)))

        case FormulaPattern.Int.UnaryMinus(n) =>
          ctx.mkUnaryMinus[ArithSort](asArith(ToZ3Expr(n, boundmap)))

        case FormulaPattern.Int.MinusOne(n) =>
          ctx.mkSub[ArithSort](asArith(ToZ3Expr(n, boundmap)), ctx.mkInt(1))

        case FormulaPattern.Int.Minus(lhs, rhs) =>
          ctx.mkSub[ArithSort](asArith(ToZ3Expr(lhs, boundmap)), asArith(ToZ3Expr(rhs, boundmap)))

        case FormulaPattern.Int.Mult(lhs, rhs) =>
          ctx.mkMul[ArithSort](asArith(ToZ3Expr(lhs, boundmap)), asArith(ToZ3Expr(rhs, boundmap)))

        // On integers Z3's div and mod are the SMT-LIB integer division and modulus.
        case FormulaPattern.Int.Div(lhs, rhs) =>
          ctx.mkDiv[ArithSort](asArith(ToZ3Expr(lhs, boundmap)), asArith(ToZ3Expr(rhs, boundmap)))

        case FormulaPattern.Int.Mod(lhs, rhs) =>
          ctx.mkMod(asInt(ToZ3Expr(lhs, boundmap)), asInt(ToZ3Expr(rhs, boundmap)))

        // The order of these tests decides the encoding when an operation sits in several tables.
        // Select takes (array, index) and store takes (array, index, value).
        case Ap(InstOp(rawop: Op, _), termlist) =>
          val z3terms = termlist.map(ToZ3Expr(_, boundmap, None))

          if (selectset.contains(rawop))
            ctx.mkSelect[Sort, Sort](asArray(z3terms(0)), z3terms(1).asInstanceOf[Z3Expr[Sort]])
          else if (storeset.contains(rawop))
            ctx.mkStore[Sort, Sort](asArray(z3terms(0)), z3terms(1).asInstanceOf[Z3Expr[Sort]], z3terms(2).asInstanceOf[Z3Expr[Sort]])
          else if (constrmap.contains(rawop) && constypmap(rawop) == LISTCONS)
            apply(constrmap(rawop), z3terms(0), z3terms(1))
          else if (selmap.contains(rawop))
            apply(selmap(rawop), z3terms.head)
          else if (opmap.contains(rawop))
            apply(opmap(rawop), z3terms : _*)
          else if (constrmap.contains(rawop))
            apply(constrmap(rawop), z3terms : _*)
          else throw Usererror(s"Could not find operation ${xpp(rawop)}: ${xpp(rawop.typ)} in expression ${xpp(e)}")

        case InstOp(rawop, _) =>
          rawop match {
            case op: Op =>
              // An operation with a function type is only accepted when applied to arguments.
              if (op.typ.funtypep)
                throw Usererror(s"ToZ3Expr: Lonely operation with function type")
              else if (constrmap.contains(op) && constypmap(op) == NILCONS)
                apply(constrmap(op))
              else if (opmap.contains(op))
                apply(opmap(op))
              else if (constrmap.contains(op))
                apply(constrmap(op))
              else
                throw Typeerror(s"Could not find constant ${op.opsym.name}:${op.typ}")
            // Passing the decimal text keeps large integer literals unchanged.
            case Numint(n, _) if rawop.typ == GlobalSig.int_type =>
              ctx.mkInt(n.toString)

            case n@Numstring(_, _) if rawop.typ == GlobalSig.char_type =>
              // Each character literal must have its own constructor in constrmap, named with
              // quotes by addDatatype.
              apply(constrmap(n))

            case n@Numstring("", _) if rawop.typ == GlobalSig.string_type =>
              apply(constrmap(n))

            // A non-empty string is unfolded into String.+ of its first character and the rest,
            // recursing until the empty-string constructor.
            case Numstring(s, _) if rawop.typ == GlobalSig.string_type =>
              ToZ3Expr(FormulaPattern.String.+(Numstring(s.head.toString, GlobalSig.char_type).toInstOp,
                Numstring(s.tail, GlobalSig.string_type).toInstOp), boundmap)

            case _ =>
              throw new Brancherror()
          }

        case x: Xov =>
          val optz3xov = boundmap.get(x)
          if (optz3xov.nonEmpty)
            optz3xov.get
          else
            throw Typeerror(s"Unexpected free variable ${x.xovsym.name} when translating to Z3")

        case Numexpr(e) =>
          ToZ3Expr(e, boundmap)

        case _ =>
          throw new Brancherror()
      }

    /* -------------------------------------------------------------------------------------- *
     * Add theory items to Z3
     * -------------------------------------------------------------------------------------- */

    private def addPredefinedSorts(): Unit = {
      sortmap += GlobalSig.bool_sort -> ctx.getBoolSort
      sortmap += GlobalSig.int_sort -> ctx.getIntSort
    }

    private def addSort(sort: TyCo): Unit =
      // Bool and int map to Z3's built-in sorts and are never declared as sorts.
      if (sort != GlobalSig.bool_sort && sort != GlobalSig.int_sort) {
        val z3sort = ctx.mkUninterpretedSort(sort.sortsym.name)
        sortmap += sort -> z3sort
      }

    /**
     * Makes the Z3 constructors of one group of mutually recursive sorts. Each constructor is
     * (name, selector names, argument sorts); an argument sort of the group itself is given by its
     * index in the group.
     */
    private def mkDatatypes(names : List[String], constructors : List[List[(String, List[String], List[Either[Sort, Int]])]]) : Array[DatatypeSort[Object]] = {
      val z3constructors : Array[Array[Z3Constructor[Object]]] =
        constructors.map(cs => cs.map { case (cname, selnames, args) =>
          val sorts : Array[Sort] = args.map(_.fold(s => s, _ => null : Sort)).toArray
          val refs : Array[Int] = args.map(_.fold(_ => 0, i => i)).toArray
          ctx.mkConstructor[Object](cname, "is-" + cname, selnames.toArray, sorts, refs)
        }.toArray).toArray
      ctx.mkDatatypeSorts(names.toArray, z3constructors)
    }

    private def addDatatype(dataType: OldDatatype): Unit = {
      assert(dataType.freely)
      // A datatype whose sorts include bool or int is skipped entirely, so none of its
      // constructors or selectors are registered.
      if (!dataType.sortlist.contains(GlobalSig.bool_sort) && !dataType.sortlist.contains(GlobalSig.int_sort)) {

        val sortList = dataType.sortlist
        val sortindex = sortList.zipWithIndex.toMap

        /* In this list, the constructors are grouped by their sort */
        val sortconstructors_list = sortList.map(so => (so, dataType.constructorlist.filter(_.sort == so)))

        val z3constrdefs = for ((sort, constructorsforsort) <- sortconstructors_list) yield {
          /* To ensure the uniqueness of constructor names */
          val z3constrnames = collection.mutable.ListBuffer[String]()

          for (constructor <- constructorsforsort) yield {
            val opstring =
              constructor.constrop match {
                case op: Op => op.opsym.name
                case Numstring(n, _) if constructor.constrop.typ == GlobalSig.char_type => s"'$n'"
                // The empty string constructor gets the name made of two double-quote characters.
                case Numstring(n, _) if n == "" && constructor.constrop.typ == GlobalSig.string_type => "\"\""
                case _ => throw Typeerror("constructorname for datatype")
              }

            var z3constrname = opstring
            var i = 0
            // Names are unique only within one sort: three constructors named c become c, c0
            // and c1.
            while (z3constrnames.contains(z3constrname)) {
              z3constrname = opstring + i.toString
              i = i + 1
            }
            z3constrnames += z3constrname

            val selectors : List[Op] =
              if (constructor.isConst) List()
              /* Selectors must be provided. */
              else if (constructor.selectors.isEmpty)
                throw Typeerror("free data type without selectors not supported")
              else constructor.selectors.get

            val args = for (sel <- selectors) yield {
              val selsort = sel.typ.typ.toSort
              // Sorts already in sortmap (uninterpreted, built-in or earlier datatypes) take
              // precedence over references into this group.
              if (sortmap.contains(selsort)) Left(sortmap(selsort))
              else if (sortindex.contains(selsort)) Right(sortindex(selsort))
              else throw Typeerror(s"Undefined sort ${selsort.tycosym.name} in data type ${dataType.sortlist}")
            }

            (z3constrname, selectors.map(_.opsym.name), args)
          }
        }

        val z3datatypesorts = mkDatatypes(sortList.map(_.tycosym.name), z3constrdefs)
        // Index i lines up with sortconstructors_list, and the constructors of each sort keep
        // their order.
        for (i <- 0 until sortconstructors_list.length) {
          val (sort, constrs) = sortconstructors_list(i)
          val z3datatypesort = z3datatypesorts(i)
          sortmap += sort -> z3datatypesort
          val z3constrs = z3datatypesort.getConstructors
          val z3accessors = z3datatypesort.getAccessors

          for (j <- 0 until constrs.length) {
            val constr = constrs(j)
            constrmap += constr.constrop -> z3constrs(j)
            constypmap += constr.constrop -> DATACONS

            val selectors : List[Op] = if (constr.isConst) List() else constr.selectors.get
            for ((sel, k) <- selectors.zipWithIndex)
              selmap += sel -> z3accessors(j)(k).asInstanceOf[FuncDecl[_ <: Sort]]
          }
        }
      }
    }

    /**
     * The index and element sorts must already be in sortmap, so the array must come after them in
     * the node order.
     */
    private def addArraySort(arrayType: UnconstrainedArrayInstance): Unit = {
      val z3sort = ctx.mkArraySort[Sort, Sort](sortmap(arrayType.index), sortmap(arrayType.elem.toSort))
      sortmap += arrayType.sort -> z3sort
      selectset += arrayType.read
      storeset += arrayType.write
    }

    /**
     * A list is encoded as the datatype cons(head, tail) | nil, where tail refers back to the list
     * sort.
     */
    private def addListSort(listType: ListInstance): Unit = {
      val z3elemsort = sortmap(listType.elem.toSort)
      val listname = listType.sort.sortsym.name
      val z3listsort = mkDatatypes(List(listname),
        List(List(("cons", List("head", "tail"), List(Left(z3elemsort), Right(0))),
                  ("nil", List(), List()))))(0)
      sortmap += listType.sort -> z3listsort

      val z3constrs = z3listsort.getConstructors
      val z3accessors = z3listsort.getAccessors

      // nil is marked NILCONS so a bare constant is built with no arguments; cons is marked
      // LISTCONS and always takes exactly two.
      constrmap += listType.empty -> z3constrs(1)
      constypmap += listType.empty -> NILCONS

      constrmap += listType.prepend -> z3constrs(0)
      constypmap += listType.prepend -> LISTCONS

      selmap += listType.first -> z3accessors(0)(0).asInstanceOf[FuncDecl[_ <: Sort]]
      selmap += listType.rest -> z3accessors(0)(1).asInstanceOf[FuncDecl[_ <: Sort]]
    }

    /**
     * Operator symbols get an underscore so they do not clash with SMT-LIB built-ins. On a
     * collision the counter is appended to the original name: a taken f gives f0, then f1.
     */
    private def new_z3name(s : String) = {
      var z3name = s
      var i = 0
      if (List("+", "-", "*", "/", "%", "<", "<=", ">", ">=", "=").contains(z3name))
        z3name = z3name + "_"

      while (revnamemap.get(z3name).nonEmpty) {
        z3name = s + i.toString
        i = i + 1
      }

      z3name
    }

    private def addOp(op: Op): Unit =
      op match {
        // Higher-order operations cannot be declared. The listed built-ins are translated directly
        // to Z3 terms and need no declaration.
        case _ if !isFOL(op.typ) => throw Usererror("Z3: addOp: Higher order operation" + op.opsym.name)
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
          val z3name = new_z3name(op.opsym.name)
          revnamemap += z3name -> op
          // A constant becomes a function of no arguments.
          val z3op : FuncDecl[_ <: Sort] = op.typ match {
            case Sorttype(sort) =>
              ctx.mkFuncDecl[Sort](z3name, Array[Sort](), sortmap(sort))
            case Funtype(typlist, typ) =>
              val argsorts : Array[Sort] = typlist.map((s : kiv.expr.Type) => sortmap(s.toSort)).toArray
              ctx.mkFuncDecl[Sort](z3name, argsorts, sortmap(typ.toSort))
            case _ =>
              throw new Brancherror()
          }
          opmap += op -> z3op
      }

  }

  private object EngineWrapper {
    def initialize(uninterpretedSorts : Set[TyCo],
                   uninterpretedOps : Set[Op],
                   dataTypes: List[OldDatatype],
                   unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                   listInstances: List[ListInstance],
                   setInstances: List[SetInstance],
                   runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                   timeout : Int) : EngineWrapper = {

      // AssumeSatisfiable turns off unsat cores and e-matching.
      val assumeSat = runtimeOptions.contains(SMTSolver.RuntimeOptions.AssumeSatisfiable)
      val modelActivated = assumeSat
      val unsatCoreParam = !assumeSat

      val cfg = new java.util.HashMap[String, String]()
      cfg.put("model", modelActivated.toString)
      cfg.put("unsat_core", unsatCoreParam.toString)
      // TraceQI writes Z3's trace of quantifier instantiations (file .z3-trace in the working
      // directory).
      com.microsoft.z3.Global.setParameter("trace", runtimeOptions.contains(SMTSolver.RuntimeOptions.TraceQI).toString)
      val ctx = new Context(cfg)
      try {

      val wrapper = new EngineWrapper(ctx, modelActivated, unsatCoreParam, timeout, !assumeSat)

      wrapper.addPredefinedSorts()

      // Uninterpreted sorts go in first because datatype selectors, arrays and lists may use
      // them.
      for (sort <- uninterpretedSorts) {
        wrapper.addSort(sort)
      }

      val complexSortNodes = DatatypeSorter.sortDataTypes(dataTypes, unconstrainedArrayInstances, listInstances, setInstances)

      /* First add all sorts (except operations, since these may depend e.g. on the list datatype) */
      for (node <- complexSortNodes) {
        node match {
          case DatatypeNode(dataType) => wrapper.addDatatype(dataType)
          case ArrayNode(array) => wrapper.addArraySort(array)
          case ListNode(list) => wrapper.addListSort(list)
          // Z3 has no set cardinality: set sorts stay uninterpreted, with their operations and
          // axioms.
          case SetNode(set) => wrapper.addSort(set.sort)
        }
      }

      // Operations come last because their declarations look up argument and result sorts in
      // sortmap.
      for (op <- uninterpretedOps)
        wrapper.addOp(op)

      wrapper
      } catch {
        case e: Throwable =>
          ctx.close()
          throw e
      }
    }
  }

}
