package kiv.spec

import kiv.automaton._
import kiv.dataasm.PredLogicPOs
import kiv.dataasm.reductions.MakeStaticSeq
import kiv.expr._
import kiv.parser.{AtomicLabOperation, AuxiliaryLabOperation, GlobalLabOperation, Machine, NormalLabOperation}
import kiv.prog._
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.{Csignature, DefNewSig, GlobalSig}
import kiv.util.{Primitive, Typeerror}
import kiv.expr.OpXovConstrs.{mkcachedop, mkcachedxov}

/**
 * Automaton specifications: the automaton of labelled operations run by threads (thread id t)
 * over a global state (state and ghost state variables) and the local state of each thread
 * (local state variables, the operations' parameters and the variables their bodies allocate).
 *
 * A thread rests at the first external label (none written: the label <name>-idle). Its steps:
 *  - a normal operation L0 :- f#(x; y; z) [with a] { L1 :- p1; ...; Ln :- pn } is invoked from the
 *    rest label to L0 with the action a, choosing its inputs x; it then runs from L0 the
 *    statements before L1 to L1, from Li the statements pi up to the next label to L(i+1), from Ln
 *    back to the rest label (action <name>-tau);
 *  - an atomic operation runs its body from the rest label back to it in one step with its action;
 *  - a global operation is a step of no thread on the global state; auxiliary operations are only
 *    called by the others.
 * The generated specifications: base (the used specifications enriched by the written signature,
 * axioms and the operations' declarations), pc (the labels: sort <name>-pc), globalstate and
 * localstate (records <name>-gstate, <name>-lstate of the variables), state (<name>-state: the
 * program counter and local state of each thread and the global state), action (<name>-tau and the
 * special actions) and step (the predicates <name>-init and <name>-step with an axiom for the
 * initial states and one for each step).
 * The proof obligations, over the label invariants (a formula over the state at a range of labels):
 *  - "init-inv": the initial state holds the invariants at the rest label,
 *  - "<op>-<label>-inv": a step from the label keeps the invariants of the label it goes to,
 *    "<op>-inv" a global step each label invariant,
 *  - with a rely condition (a step formula over X, X'): each step keeps it ("<op>-<label>-guar",
 *    "<op>-guar"), it is reflexive and transitive, and each label invariant is stable under it
 *    ("labinv-<k>-rely-stable").
 */
object AutomatonConstrs {

  private def box(prog: Prog, fma: Expr): Expr = ExprConstrs.mkbox(prog, fma, ExceptionSpecification.default_dia)
  private def dia(prog: Prog, fma: Expr): Expr = ExprConstrs.mkdia(prog, fma, ExceptionSpecification.default_dia)

  /** The label a thread rests at: the first external label, else <name>-idle. */
  def restlabel(name: Symbol, externalLabels: List[String]): String = externalLabels.headOption.getOrElse(name.name + "-idle")

  /** The action of the steps that have no action of their own. */
  def taulabel(name: Symbol): String = name.name + "-tau"

  /**
   * The body of a normal operation split at its labels: the statements before the first label,
   * then for each label the labelled statement (without its label) and the statements up to the
   * next label.
   */
  def segments(prog: Prog): (List[Prog], List[(String, List[Prog])]) = {
    val stmts = prog.flatten_comp.map(_.asInstanceOf[Prog])
    def label(p: Prog): Option[(String, Prog)] = p match {
      case Annotated(Some(l), _, Nil, Some(q)) => Some((l, q.asInstanceOf[Prog]))
      case Labeled3(l, _, _, _, Some(q)) => Some((l, q.asInstanceOf[Prog]))
      case _ => None
    }
    val (first, rest) = stmts.span(label(_).isEmpty)
    def group(ps: List[Prog]): List[(String, List[Prog])] = ps match {
      case Nil => Nil
      case p :: more =>
        val (l, q) = label(p).get
        val (mine, others) = more.span(label(_).isEmpty)
        (l, q :: mine) :: group(others)
    }
    (first, group(rest))
  }

  /** The labels of the automaton (the constructors of its program counter sort): the external labels, the rest label,
   * the labels of the normal operations and of their statements. */
  def automatonlabels(name: Symbol, externalLabels: List[String], decls: List[LabOpdecl]): List[String] =
    (externalLabels ::: List(restlabel(name, externalLabels)) ::: decls.filter(_.labdecltype == NormalLabOperation).flatMap(d =>
      d.optlabel.getOrElse(d.declname) :: segments(d.declprocdecl.prog)._2.map(_._1))).distinct

  private def comp(ps: List[Prog]): Prog = if (ps.isEmpty) Skip else ps.reduceRight((p, q) => Comp(p, q))

  /**
   * The steps of the automaton (AxiomData), each with the name of its operation: invocations
   * (AxiomDataProgStepInvoke), the steps between the labels of normal operations (AxiomDataProgStep),
   * atomic operations (AxiomDataAtomicStepSimple) and global ones (AxiomDataGlobalStep).
   */
  def steps(name: Symbol, externalLabels: List[String], decls: List[LabOpdecl], tau: Expr): List[(String, AxiomData)] = {
    val rest = restlabel(name, externalLabels)
    decls.flatMap { d =>
      val pd = d.declprocdecl
      val action = d.optaction.getOrElse(tau)
      val label = d.optlabel.getOrElse(d.declname)
      d.labdecltype match {
        case NormalLabOperation =>
          val (first, labelled) = segments(pd.prog)
          val labels = label :: labelled.map(_._1)
          val progs = comp(first) :: labelled.map(l => comp(l._2))
          val nexts = labels.tail ::: List(rest)
          (d.declname, AxiomDataProgStepInvoke(rest, label, action, pd.fpl.fvalueparams, Nil, d.pre, pd.proc)) ::
            labels.zip(nexts).zip(progs).map { case ((l, n), p) => (d.declname, AxiomDataProgStep(l, n, tau, p, true)) }
        case AtomicLabOperation =>
          List((d.declname, AxiomDataAtomicStepSimple(rest, rest, action, pd.fpl.allparams, pd.prog, d.pre, pd.proc)))
        case GlobalLabOperation =>
          List((d.declname, AxiomDataGlobalStep(action, pd.prog, d.pre, pd.fpl.allparams)))
        case _ => Nil
      }
    }
  }

  /**
   * A step as (from label, to label, program, precondition); a global step has no labels. The
   * inputs of an invocation are chosen by random assignments.
   */
  def stepparts(d: AxiomData): (Option[String], Option[String], Prog, Expr) = d match {
    case AxiomDataProgStepInvoke(l, n, _, inputs, _, pre, _) =>
      (Some(l), Some(n), if (inputs.isEmpty) Skip else Parasg1(inputs.map(Rasg(_))), pre)
    case AxiomDataProgStep(l, n, _, alpha, _) => (Some(l), Some(n), alpha.asInstanceOf[Prog], GlobalSig.true_op)
    case AxiomDataAtomicStepSimple(l, n, _, _, alpha, pre, _) => (Some(l), Some(n), alpha, pre)
    case AxiomDataGlobalStep(_, alpha, pre, _) => (None, None, alpha, pre)
    case other => throw Typeerror(List("Not a step of an automaton: " + other))
  }

  /** The local state of the threads: the local state variables, the parameters of the normal and
   * auxiliary operations that are not global state, and the variables allocated in the bodies. */
  private def localState(localstate: List[Xov], global: List[Xov], decls: List[LabOpdecl]): List[Xov] = {
    val params = decls.filter(d => d.labdecltype == NormalLabOperation || d.labdecltype == AuxiliaryLabOperation)
      .flatMap(d => Primitive.detdifference_eq(d.declprocdecl.fpl.fvalueparams, global) ::: d.declprocdecl.fpl.foutparams ::: d.declprocdecl.fpl.fvarparams)
    (localstate ::: params ::: AutomatonSpecUtils.allocatedVarsDecls(decls)).distinct.filterNot(global.contains)
  }

  /** A constructor (with selectors of the given names and types) of the sort. */
  private def constructor(name: String, sels: List[(String, Type)], sort: Type): Constructordef = {
    val op = mkcachedop(Symbol(name), if (sels.isEmpty) sort else Type.mkfuntype(sels.map(_._2), sort), 0, None)
    Constructordef(op, sels.map { case (n, ty) => Selector(mkcachedop(Symbol(n), Type.mkfuntype(List(sort), ty), 0, None), "") }, "", None)
  }

  private def datasort(sort: Type, constrs: List[Constructordef]): Datasortdef = Datasortdef(sort, constrs, "", None)

  private def con(c: Constructordef, args: List[Expr]): Expr =
    if (args.isEmpty) c.constructorop.toInstOp else ExprConstrs.OpAp(c.constructorop, args)

  /**
   * Creates the automaton specification specname (its automaton named name) with its generated
   * specifications and proof obligations (see above). decls are the labelled operations, their
   * procedures in csignature; labinvariants the label invariants; specialActions the constructors
   * of the action sort besides <name>-tau.
   */
  def mkautomatonspec(specname: String, name: Symbol, speclist: List[Spec], csignature: Csignature, axiomlist: List[Theorem],
                      theoremlist: List[Theorem], options: List[AutomatonOption], state: List[Xov], localstate: List[Xov],
                      ghoststate: List[Xov], threadid: Xov, externalLabels: List[String], specialActions: List[Constructordef],
                      initpred: Expr, decls: List[LabOpdecl], labinvariants: List[(List[LabelRange], Expr)], optrely: Option[Expr],
                      speccomment: String): AutomatonSpec9 = {
    def sort(suffix: String): Type = Type.mksort(Symbol(name.name + suffix)).toType
    val (pcT, gT, lT, sT, aT) = (sort(AutomatonSpecUtils.pcSortString), sort(AutomatonSpecUtils.gstateSortString),
      sort(AutomatonSpecUtils.lstateSortString), sort(AutomatonSpecUtils.stateSortString), sort(AutomatonSpecUtils.actionSortString))
    val tidT = threadid.typ
    val global = (state ::: ghoststate).filterNot(_ == threadid)
    val locals = localState(localstate, global ::: List(threadid), decls)
    val rest = restlabel(name, externalLabels)
    val labels = automatonlabels(name, externalLabels, decls)
    Primitive.get_duplicates(decls.filter(_.labdecltype == NormalLabOperation).flatMap(d =>
      d.optlabel.toList ::: segments(d.declprocdecl.prog)._2.map(_._1)) ::: externalLabels).foreach(l =>
      throw Typeerror("The label " + l + " is used twice in automaton " + name.name))
    // the generated specifications
    val (sigprocs, sigvars) = (csignature.proccommentlist.map(_._1), csignature.varcommentlist.map(_._1))
    val newvars = (global ::: locals ::: List(threadid)).filterNot(v => sigvars.contains(v) || speclist.exists(_.specsignature.varlist.contains(v)))
    val newprocs = decls.map(_.declproc).filterNot(p => sigprocs.contains(p) || speclist.exists(_.specsignature.proclist.contains(p)))
    val basesig = csignature.copy(proccommentlist = csignature.proccommentlist ++ newprocs.distinct.map((_, "")),
      varcommentlist = csignature.varcommentlist ++ newvars.map((_, "")))
    val basespec = EnrGenspecConstrs.mkenrichedspec(specname + "-base", speclist, basesig, Nil, axiomlist, Nil, decls, speccomment, Nil)
    val pcconstrs = labels.map(constructor(_, Nil, pcT))
    val pcspec = DataspecConstrs.mkbasicdataspec(specname + "-pc", List(basespec), List(datasort(pcT, pcconstrs)), Nil, Nil, Nil, "")
    val gconstr = constructor(name.name + "-mkgstate", global.map(x => (name.name + "-" + x.xovsym.name, x.typ)), gT)
    val gspec = DataspecConstrs.mkbasicdataspec(specname + "-globalstate", List(pcspec), List(datasort(gT, List(gconstr))), Nil, Nil, Nil, "")
    val lconstr = constructor(name.name + "-mklstate", locals.map(x => (name.name + "-" + x.xovsym.name, x.typ)), lT)
    val lspec = DataspecConstrs.mkbasicdataspec(specname + "-localstate", List(gspec), List(datasort(lT, List(lconstr))), Nil, Nil, Nil, "")
    val sconstr = constructor(name.name + "-mkstate", List((name.name + "-pcf", Type.mkfuntype(List(tidT), pcT)),
      (name.name + "-lsf", Type.mkfuntype(List(tidT), lT)), (name.name + "-gs", gT)), sT)
    val sspec = DataspecConstrs.mkbasicdataspec(specname + "-state", List(lspec), List(datasort(sT, List(sconstr))), Nil, Nil, Nil, "")
    val tauconstr = constructor(taulabel(name), Nil, aT)
    val aspec = DataspecConstrs.mkbasicdataspec(specname + "-action", List(sspec), List(datasort(aT, tauconstr :: specialActions)), Nil, Nil, Nil, "")
    val tau = con(tauconstr, Nil)
    val autsteps = steps(name, externalLabels, decls, tau)
    // the step specification: the initial states and the steps
    val initop = mkcachedop(Symbol(name.name + "-init"), Type.mkfuntype(List(sT), GlobalSig.bool_type), 0, None)
    val stepop = mkcachedop(Symbol(name.name + "-step"), Type.mkfuntype(List(sT, tidT, aT, sT), GlobalSig.bool_type), 0, None)
    val specvars = aspec.specsignature.varlist
    val forbidden = (initpred :: labinvariants.map(_._2) ::: optrely.toList).flatMap(_.allvars) ::: decls.flatMap(_.allvars) :::
      global ::: locals ::: List(threadid) ::: specvars
    def fresh(n: String, ty: Type, avoid: List[Xov]): Xov =
      GlobalSig.withCurrentSig(aspec.specsignature)(DefNewSig.newxov(n, ty, false, Nil, avoid, true))
    val s = fresh(name.name + "-s", sT, forbidden)
    val s1 = fresh(name.name + "-s", sT, s :: forbidden)
    val pcf = fresh(name.name + "-pcf", Type.mkfuntype(List(tidT), pcT), s1 :: s :: forbidden)
    val lsf = fresh(name.name + "-lsf", Type.mkfuntype(List(tidT), lT), pcf :: s1 :: s :: forbidden)
    val act = fresh(name.name + "-a", aT, lsf :: pcf :: s1 :: s :: forbidden)
    val t = threadid
    def pcval(l: String): Expr = con(pcconstrs.find(_.constructorop.opsym.name == l).get, Nil)
    def gstate: Expr = con(gconstr, global)
    def lstate: Expr = con(lconstr, locals)
    def stateof(p: Expr, l: Expr, g: Expr): Expr = con(sconstr, List(p, l, g))
    def ap(f: Expr, x: Expr): Expr = ExprConstrs.mkap(f, List(x))
    def static(seq: Seq): Seq = MakeStaticSeq.static_seq_specvars(seq, specvars)
    val initax = Theorem(name.name + "-init-def", static(mkseq(List(Exprfuns.mkeq(s, stateof(pcf, lsf, gstate))),
      List(Exprfuns.mkequiv(ExprConstrs.mkopap(initop, List(s)),
        FormulaFct.mk_t_f_con(initpred, ExprConstrs.mkall(List(t), Exprfuns.mkeq(ap(pcf, t), pcval(rest)))))))), Nil, "")
    val stepaxs = autsteps.zipWithIndex.map { case ((declname, data), i) =>
      val (from, to, prog, pre) = stepparts(data)
      val after = from match {
        case Some(_) => stateof(Exprfuns.mkmodfun(pcf, List(t), pcval(to.get)), Exprfuns.mkmodfun(lsf, List(t), lstate), gstate)
        case None => stateof(pcf, lsf, gstate)
      }
      val ants = Exprfuns.mkeq(s, stateof(pcf, lsf, gstate)) ::
        (from.toList.flatMap(l => List(Exprfuns.mkeq(ap(lsf, t), lstate), Exprfuns.mkeq(ap(pcf, t), pcval(l))))) ::: List(pre)
      Theorem(name.name + "-step-" + (i + 1), static(mkseq(ants.filterNot(_.truep), List(Exprfuns.mkimp(
        dia(prog, FormulaFct.mk_t_f_con(Exprfuns.mkeq(s1, after), Exprfuns.mkeq(act, data.action))),
        ExprConstrs.mkopap(stepop, List(s, t, act, s1)))))), Nil, "")
    }
    val stepsig = Csignature(Nil, List((initop, ""), (stepop, "")), Nil, List(s, s1, pcf, lsf, act).map((_, "")), Nil)
    val stepspec = EnrGenspecConstrs.mkenrichedspec(specname + "-step", List(aspec), stepsig, Nil, initax :: stepaxs, Nil, Nil, "", Nil)
    // the proof obligations
    def invat(l: String): Expr =
      FormulaFct.mk_t_f_conjunction(labinvariants.filter(_._1.exists(_.containsLabel(l))).map(_._2))
    val olds = global.foldLeft(List[Xov]())((acc, x) => acc :+ fresh(x.xovsym.name + "0", x.typ, acc ::: forbidden))
    val oldmap = global.zip(olds).toMap
    val guarantee = optrely.map(r => PredLogicPOs.map_primes(r, Nil, (x, level) => if (level == 1) Some(x) else None, x => oldmap.get(x)))
    def po(n: String, ants: List[Expr], goal: Expr): Theorem = Theorem(n, static(mkseq(ants.filterNot(_.truep), List(goal))), Nil, "")
    def guarpo(n: String, ants: List[Expr], prog: Prog): List[Theorem] = guarantee.filterNot(_.truep).toList.map(g =>
      po(n, global.zip(olds).map { case (x, x0) => Exprfuns.mkeq(x0, x) } ::: ants, box(prog, g)))
    val initPOs = if (invat(rest).truep) Nil else List(po("init-inv", List(initpred), invat(rest)))
    val stepPOs = autsteps.flatMap { case (declname, data) =>
      stepparts(data) match {
        case (Some(from), Some(to), prog, pre) =>
          val n = declname + "-" + from
          (if (invat(to).truep) Nil else List(po(n + "-inv", List(invat(from), pre), box(prog, invat(to))))) :::
            guarpo(n + "-guar", List(invat(from), pre), prog)
        case (_, _, prog, pre) =>
          labinvariants.zipWithIndex.filterNot(_._1._2.truep).map { case ((_, inv), k) =>
            po(declname + "-labinv-" + (k + 1), List(inv, pre), box(prog, inv)) } ::: guarpo(declname + "-guar", List(pre), prog)
      }
    }
    val relyPOs = optrely.filterNot(_.truep).toList.flatMap { r =>
      val rely = PredLogicPOs.primeExpr(r)
      def primed(e: Expr, level: Int): Expr = PredLogicPOs.map_primes(e, Nil,
        (x, l) => if (l == 1 && level == 2 && x.flexiblep && global.contains(x)) Some(Dprime(x)) else None,
        x => if (x.flexiblep && global.contains(x)) Some(if (level == 2) Dprime(x) else Prime(x)) else None)
      List(Theorem("rely-reflexive", PredLogicPOs.predicateReflexivePO(rely, Nil, specvars), Nil, ""),
        Theorem("rely-transitive", PredLogicPOs.predicateTransitivePO(rely, Nil, specvars), Nil, "")) :::
        labinvariants.zipWithIndex.filterNot(_._1._2.truep).map { case ((_, inv), k) =>
          Theorem("labinv-" + (k + 1) + "-rely-stable", mkseq(List(primed(inv, 1), rely), List(primed(inv, 2))), Nil, "") }
    }
    val obligations = initPOs ::: stepPOs ::: relyPOs
    Primitive.get_duplicates(obligations.map(_.theoremname)).foreach(n =>
      throw Typeerror("Two proof obligations of automaton " + name.name + " are named " + n))
    val (finaldecls, annotations, speclabels) = SpecAssertions.extractAnnotations(specname, decls, Nil,
      SpecAssertions.annotations_speclist(speclist), SpecAssertions.labvars_speclist(speclist))
    val subspecs = List(pcspec, gspec, lspec, sspec, aspec)
    val freeaxioms = subspecs.flatMap(_.genaxiomlist) ::: stepspec.axiomlist
    val refinementData = (initpred, autsteps.flatMap(st => stepparts(st._2)._1.map(l => (l, st._2.action))),
      optrely.getOrElse(GlobalSig.true_op),
      autsteps.flatMap(st => stepparts(st._2) match {
        case (Some(l), Some(n), prog, _) => List((l, n, !prog.determp))
        case _ => Nil
      }))
    AutomatonSpec9(specname, name, speclist, speclist.flatMap(Machine.spec2machine), csignature, Nil, axiomlist, theoremlist,
      options, state, localstate, ghoststate, threadid, externalLabels, specialActions, initpred,
      List(LabOpdeclsWithAssertions(decls, labinvariants)), finaldecls.map(_.asInstanceOf[LabOpdecl]), optrely, speccomment,
      basespec, pcspec, gspec, lspec, sspec, aspec, stepspec, obligations, Nil, freeaxioms,
      stepspec.specparamsignature, stepspec.specparamaxioms, stepspec.specparamdecls, stepspec.specsignature, stepspec.specgens,
      stepspec.specaxioms, stepspec.specdecls, speclabels, annotations, refinementData)
  }

  /** The steps of the automaton specification (see steps) with their parts (stepparts). */
  private def stepsof(aut: AutomatonSpec9): List[(String, AxiomData)] = {
    val actionsort = Type.mksort(Symbol(aut.name.name + AutomatonSpecUtils.actionSortString)).toType
    steps(aut.name, aut.externalLabels, aut.labopdecllist, mkcachedop(Symbol(taulabel(aut.name)), actionsort, 0, None).toInstOp)
  }

  /**
   * Creates the refinement of the automaton exportautspec (abstract) by importautspec (concrete), a
   * forward simulation over the abstraction relation ABS (between the global states) and the local
   * abstractions LABS(l) (between the local states, at the concrete labels l of their ranges):
   *  - "init-ref": init_C |- ex (abstract state). init_A /\ ABS /\ LABS(rest_C)
   *  - "<op>-<l>-ref" for each step of the concrete automaton from label l to l' (global steps
   *    "<op>-ref"): with the action of the step mapped to abstract actions (actionmapping: an
   *    abstract action with the concrete actions that do it), one of the abstract steps with those
   *    actions follows it: ABS, LABS(l), pre |- [step_C] ((pre_A1 /\ <step_A1> (ABS /\ LABS(l'))) \/ ...); an
   *    unmapped (tau) step is one where the abstract automaton stays: ... |- [step_C] (ABS /\ LABS(l')).
   * Signature, axioms and declarations are those of the enrichment of the export, import and used
   * specifications by the written signature, generation clauses, axioms and theorems.
   */
  def mkautomatonrefinement(specname: String, exportautspec: AutomatonSpec9, importautspec: AutomatonSpec9,
                            speclist: List[Spec], csignature: Csignature, cgenlist: List[Cgen], axiomlist: List[Theorem],
                            theoremlist: List[Theorem], optabstraction: Option[Expr], localabstractions: List[(List[LabelRange], Expr)],
                            actionmapping: List[(Expr, List[Expr])], speccomment: String): AutomatonRefinement2 = {
    val (a, c) = (exportautspec, importautspec)
    val shared = Primitive.detintersection_eq(a.globalState, c.globalState)
    if (shared.nonEmpty)
      throw Typeerror("The state of the abstract and the concrete automaton must be disjoint: " + shared.map(_.xovsym.name).mkString(", "))
    val subspecs = a :: c :: speclist
    val enr = EnrGenspecConstrs.mkenrichedspec(specname, subspecs, csignature, cgenlist, axiomlist, theoremlist, Nil, speccomment, Nil)
    val specvars = enr.specsignature.varlist
    val abs = optabstraction.getOrElse(GlobalSig.true_op)
    def labs(l: String): Expr = FormulaFct.mk_t_f_conjunction(localabstractions.filter(_._1.exists(_.containsLabel(l))).map(_._2))
    def po(n: String, ants: List[Expr], goal: Expr): Theorem =
      Theorem(n, MakeStaticSeq.static_seq_specvars(mkseq(ants.filterNot(_.truep), List(goal)), specvars), Nil, "")
    val (asteps, csteps) = (stepsof(a), stepsof(c))
    val crest = restlabel(c.name, c.externalLabels)
    val initPO = po("init-ref", List(c.initpred),
      ExprConstrs.mkex(a.completeState.filterNot(_ == a.threadid), FormulaFct.mk_t_f_conjunction(List(a.initpred, abs, labs(crest)).filterNot(_.truep))))
    val stepPOs = csteps.map { case (declname, data) =>
      val (from, to, prog, pre) = stepparts(data)
      val target = FormulaFct.mk_t_f_conjunction(List(abs, to.map(labs).getOrElse(GlobalSig.true_op)).filterNot(_.truep))
      val abstractactions = actionmapping.filter(_._2.contains(data.action)).map(_._1)
      val goal =
        if (abstractactions.isEmpty) target
        else {
          val candidates = asteps.filter(st => abstractactions.contains(st._2.action)).map(st => stepparts(st._2))
          if (candidates.isEmpty)
            throw Typeerror("The abstract automaton " + a.name.name + " has no step with the action " +
              kiv.printer.Prettyprint.pp(abstractactions.head) + " that the concrete operation " + declname + " is mapped to")
          FormulaFct.mk_disjunction(candidates.map { case (_, _, aprog, apre) =>
            FormulaFct.mk_t_f_con(apre, dia(aprog, target)) })
        }
      po(declname + from.map("-" + _).getOrElse("") + "-ref", List(abs, from.map(labs).getOrElse(GlobalSig.true_op), pre), box(prog, goal))
    }
    val obligations = initPO :: stepPOs
    Primitive.get_duplicates(obligations.map(_.theoremname)).foreach(n =>
      throw Typeerror("Two proof obligations of the automaton refinement are named " + n))
    AutomatonRefinement2(specname, exportautspec, importautspec, speclist, enr.availablesubmachines_direct, speccomment, csignature,
      cgenlist, axiomlist, theoremlist, optabstraction, localabstractions, actionmapping, obligations, Nil, Nil, Nil,
      enr.specparamsignature, enr.specparamaxioms, enr.specparamdecls, enr.specsignature, enr.specgens, enr.specaxioms,
      enr.specdecls, enr.speclabels, Nil)
  }
}
