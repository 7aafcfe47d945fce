/*
 * Rebuilds a program tree bottom-up. It puts the abstract step of each linearization point into
 * the labelled statement that carries the point. expr hands the parts of an expression to pexpr
 * and esl through mapparts, pexpr passes programs to prog, and prog walks every kind of statement.
 * The points of a label, the abstract procedure and the call arguments are all read from the
 * shared linearization object. LinearizeOpdeclaration0 sets that object up with initProcdeclData
 * before the walk and calls checkLps after it. Because removeLp changes that state while walking,
 * the same points cannot be used twice, and a second walk without a new initialization finds none.
 */
package kiv.dataasm.refinement

import kiv.expr._
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.util.{Primitive, Typeerror}

/**
 * Linearization of programs for a refinement with linearization points: every labelled statement
 * whose label is a linearization point of the current declaration (linearization.getLinpoint)
 * becomes one atomic step that, when the point's test holds, also sets LIN and runs the abstract
 * operation (with the abstract inputs, the point's nondeterministic parameters, the mixed
 * reference parameters and the abstract outputs). Each point used is removed from the current
 * set, so that linearization.checkLps finds the unused ones. Expressions are linearized in the
 * programs they contain. Unchanged parts are returned as they are (eq).
 */
object Linearize {

  /**
   * mapparts is given all three walkers, so a program nested anywhere in an expression, even
   * inside an exception specification, still reaches prog.
   */
  def expr(e: Expr): Expr = e.mapparts(expr, pexpr, esl)

  def pexpr(pe: PExpr): PExpr = pe match {
    case e: Expr => expr(e)
    case p: Prog => prog(p)
    // A program application is rebuilt only when its function or one of its arguments changed;
    // otherwise the same object comes back, which keeps the eq tests of the callers meaningful.
    case PAp(pfct, ptermlist) =>
      val sfct = pexpr(pfct)
      val sterms = Primitive.smapcar(pexpr, ptermlist)
      if ((sfct eq pfct) && (sterms eq ptermlist)) pe else PAp(sfct, sterms)
  }

  /**
   * Only the formulas of operation and default specifications are walked; any other kind of
   * specification is kept as it is.
   */
  def esl(es: ExceptionSpecification): ExceptionSpecification = es match {
    case OpExceptionSpecification(op, fma) =>
      val sfma = expr(fma); if (sfma eq fma) es else OpExceptionSpecification(op, sfma)
    case DefaultExceptionSpecification(fma) =>
      val sfma = expr(fma); if (sfma eq fma) es else DefaultExceptionSpecification(sfma)
    case _ => es
  }

  /**
   * Value parameters may hold programs, so they go through pexpr; reference parameters are
   * expressions; output parameters are kept unchanged.
   */
  def apl(a: Apl): Apl = {
    val svalp = Primitive.smapcar(pexpr, a.avalueparams)
    val svarp = Primitive.smapcar(expr, a.avarparams)
    if ((svalp eq a.avalueparams) && (svarp eq a.avarparams)) a else Apl(svalp, svarp, a.aoutparams)
  }

  /**
   * Casg holds an Expr rather than a PExpr, so its term uses expr and keeps its type.
   */
  private def assign(a: Assign): Assign = a match {
    case Asg(vari, term) => val st = pexpr(term); if (st eq term) a else Asg(vari, st)
    case Casg(vari, term) => val st = expr(term); if (st eq term) a else Casg(vari, st)
    case _ => a
  }

  private def vdecl(v: Vdecl): Vdecl = v match {
    case Vardecl(vari, term) => val st = pexpr(term); if (st eq term) v else Vardecl(vari, st)
    case _ => v
  }

  private def handler(h: ExceptionHandler): ExceptionHandler = h match {
    case OpHandler(op, p) => val sp = pexpr(p); if (sp eq p) h else OpHandler(op, sp)
    case DefaultHandler(p) => val sp = pexpr(p); if (sp eq p) h else DefaultHandler(sp)
  }

  /**
   * The step of a linearization point lp in the procedure concrproc: if lp's test holds, LIN
   * becomes true and the abstract operation runs.
   */
  private def linpoint_step(lp: kiv.spec.LinPoint, concrproc: Proc): Prog = {
    // Example of the call: with abstract inputs (a1) and nondeterministic parameters (n1), the
    // value arguments are (a1, n1), followed by the mixed reference parameters and then the
    // abstract outputs.
    val absproc = linearization.getAbstrProc(concrproc)
    val call = Call(absproc, Apl(linearization.getAin ::: lp.nondetparams, linearization.getMixedVarparams,
                                 linearization.getAbsouts))
    val setlin = Parasg1(List(Asg(linearization.LIN, GlobalSig.true_op)))
    // The else branch is None, so when the test is false neither LIN nor the abstract state
    // changes.
    If0(lp.test, Comp(setlin, call), None)
  }

  /** The labelled statement with the linearization points lps added to it as one atomic step. */
  private def add_linpoints(lps: List[kiv.spec.LinPoint], concrproc: Proc, optprog: Option[PExpr]): PExpr = {
    // List.map is strict, so every point is removed from the current set before the steps are
    // chained; reduceRight needs a non-empty list, which prog ensures by calling this only when
    // lps is non-empty.
    val steps = lps.map(lp => { linearization.removeLp(lp); linpoint_step(lp, concrproc): PExpr })
    // Example: steps s1, s2, s3 become Comp(s1, Comp(s2, s3)), so the points run in list order.
    val linsteps = steps.reduceRight((p1, p2) => Comp(p1, p2))
    optprog match {
      // An existing atomic block keeps its mover type and guard. The points run after its body
      // within the same step.
      case Some(Atomic(mt, guard, body)) => Atomic(mt, guard, Comp(body, linsteps))
      // Any other statement becomes a NoMover atomic block with guard true, so the statement and
      // its points form one step.
      case Some(p) => Atomic(NoMover, GlobalSig.true_op, Comp(p, linsteps))
      case None => Atomic(NoMover, GlobalSig.true_op, linsteps)
    }
  }

  def prog(p: Prog): Prog = p match {
    case Labeled3(label, proc, optaction, substlist, optprog) =>
      val sact = optaction.map(expr)
      val sprg = optprog.map(pexpr)
      val lps = linearization.getLinpoint(label).toList
      // The points are added to the already linearized statement, so labelled statements nested
      // inside it are handled first.
      if (lps.nonEmpty) Labeled3(label, proc, sact, substlist, Some(add_linpoints(lps, proc, sprg)))
      else if ((sprg.orNull eq optprog.orNull) && (sact.orNull eq optaction.orNull)) p
      else Labeled3(label, proc, sact, substlist, sprg)
    case Annotated(optlabel, optaction, assertionlist, optprog) =>
      val sact = optaction.map(expr)
      val sprg = optprog.map(pexpr)
      if ((sprg.orNull eq optprog.orNull) && (sact.orNull eq optaction.orNull)) p
      else Annotated(optlabel, sact, assertionlist, sprg)
    case Atomic(movertype, bxp, body) =>
      val sbxp = expr(bxp); val sbody = pexpr(body)
      if ((bxp eq sbxp) && (body eq sbody)) p else Atomic(movertype, sbxp, sbody)
    // Rebuilding through ai.AnyIf keeps the concrete kind of if statement; the else branch is
    // optional.
    case ai: AnyIf =>
      val sbxp = pexpr(ai.bxp); val sprog1 = pexpr(ai.prog1); val sopt2 = ai.optprog2.map(pexpr)
      if ((sbxp eq ai.bxp) && (sprog1 eq ai.prog1) && (sopt2.orNull eq ai.optprog2.orNull)) p
      else ai.AnyIf(sbxp, sprog1, sopt2)
    case TryCatch(body, handlers) =>
      val sbody = pexpr(body); val shandlers = Primitive.smapcar(handler, handlers)
      if ((sbody eq body) && (shandlers eq handlers)) p else TryCatch(sbody, shandlers)
    case MatchProg(matchvar, matchcases) =>
      val scases = Primitive.smapcar((mc: MatchCase) => {
        val sp = pexpr(mc.prog); if (sp eq mc.prog) mc else MatchCase(mc.matchPat, sp) }, matchcases)
      if (scases eq matchcases) p else MatchProg(matchvar, scases)
    case aw @ AnyWhile(bxp, body) =>
      val sbxp = pexpr(bxp); val sbody = pexpr(body)
      if ((sbxp eq bxp) && (sbody eq body)) p else aw.AnyWhile(sbxp, sbody)
    case up @ UnaryProg(body) =>
      val sbody = pexpr(body); if (sbody eq body) p else up.UnaryProg(sbody)
    case Loop(body, cxp) =>
      val sbody = pexpr(body); val scxp = expr(cxp)
      if ((sbody eq body) && (scxp eq cxp)) p else Loop(sbody, scxp)
    case Call(proc, a) => val sa = apl(a); if (sa eq a) p else Call(proc, sa)
    case Bcall(proc, a, cxp) =>
      val sa = apl(a); val scxp = expr(cxp)
      if ((sa eq a) && (scxp eq cxp)) p else Bcall(proc, sa, scxp)
    case l @ AnyLet(vdl, body) =>
      val svdl = Primitive.smapcar(vdecl, vdl); val sbody = pexpr(body)
      if ((svdl eq vdl) && (sbody eq body)) p else l.AnyLet(svdl, sbody)
    // The kind of choose is checked only when a part changed, so an unchanged choose of any kind
    // is returned without error.
    case ac: AnyChoose =>
      val sbxp = expr(ac.simplebxp); val sprog = pexpr(ac.prog); val sprog2 = pexpr(ac.prog2)
      if ((sbxp eq ac.simplebxp) && (sprog eq ac.prog) && (sprog2 eq ac.prog2)) p
      else ac match {
        case Choose(vl, _, _, _) => Choose(vl, sbxp, sprog, sprog2)
        case Itlchoose(vl, _, _, _) => Itlchoose(vl, sbxp, sprog, sprog2)
        case _ => throw Typeerror(List("Linearize: unknown choose " + ac.simpleClassName))
      }
    case Forall(forallvl, bxp, body, orgf) =>
      val sbxp = expr(bxp); val sbody = pexpr(body)
      if ((sbxp eq bxp) && (sbody eq body)) p else Forall(forallvl, sbxp, sbody, orgf)
    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
      val slbl1 = expr(lbl1); val sprog1 = pexpr(prog1); val slbl2 = expr(lbl2); val sprog2 = pexpr(prog2)
      if ((slbl1 eq lbl1) && (sprog1 eq prog1) && (slbl2 eq lbl2) && (sprog2 eq prog2)) p
      else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence)
    case Await(bxp) => val sbxp = expr(bxp); if (sbxp eq bxp) p else Await(sbxp)
    case Exprprog(fma) => val sfma = expr(fma); if (sfma eq fma) p else Exprprog(sfma)
    case ReturnProg(retlabel, retexpr) =>
      val sexp = retexpr.map(pexpr); if (sexp.orNull eq retexpr.orNull) p else ReturnProg(retlabel, sexp)
    case ReturnAsg(optXov, body) => val sbody = pexpr(body); if (sbody eq body) p else ReturnAsg(optXov, sbody)
    case Parasg1(asgs) => val sasgs = Primitive.smapcar(assign, asgs); if (sasgs eq asgs) p else Parasg1(sasgs)
    case bp @ BinaryProg(prog1, prog2) =>
      val sprog1 = pexpr(prog1); val sprog2 = pexpr(prog2)
      if ((sprog1 eq prog1) && (sprog2 eq prog2)) p else bp.BinaryProg(sprog1, sprog2)
    // A precall cannot be linearized, so prog raises a Typeerror instead of returning it
    // unchanged.
    case Precall(_, _) => throw Typeerror(List("linrize: a precall cannot be linearized"))
    case _ => p
  }
}
