package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.proof.Seq
import kiv.mvmatch._
import kiv.signature.{Csignature, Currentsig, GlobalSig}
import kiv.spec.{Selector, Spec}
import kiv.util.{Parsererror, Typeerror}
import kiv.parserv11.{GeneratedParserv11, Lexerv11, ParseGoals}

/**
 * One parse: the signature csig and the variables defvars that the text may use. The generated
 * parser builds the pre-structures (Pre... classes) by calling the parser actions of this class
 * (the ...ParserActions traits); type inference (infer_...) then resolves them into expressions,
 * programs and sequents.
 *
 * Type inference works by unification over the types of the signature, with fresh type variables
 * for unknown types. Overloaded operation symbols take the first candidate whose (instantiated)
 * type fits; variables without a declaration take the type their use requires.
 */
class Parse(val csig: Currentsig, val defvars: List[Xov])
  extends PreconstructordefParserActions with PreLabExprParserActions {

  //------------------------------------------------------------------------------------------
  // types

  /** The type written in the source as a type of the signature. */
  def pretypetotype(pt: PreType): Type = pt match {
    case PreFuntype(args, res) => Type.mkfuntype(args.map(pretypetotype), pretypetotype(res))
    case PreTupletype(args) => Type.mktupty(args.map(pretypetotype))
    case PreTyAp(tyco, args) => Type.mktyap(Type.mkrawtyco(tyco.pretycosym, tyco.pretycoarity), args.map(pretypetotype))
    case tv: PreTyOv => Type.mktyov(tv.pretyovsym)
    case st: PreSysTyOv => resolve(systype(st))
  }

  /** The specifications the text may name (its used and parameter specifications). */
  var availablespecs: List[Spec] = Nil
  /** The same with their names (a specification text names the specifications it uses). */
  var availablenamedspecs: List[(String, Spec)] = Nil
  /** The parameter specifications of a complex specification read from the text. */
  var complexparams: List[SpecAndLocation] = Nil
  /** The data specifications read from the text (the last read first). */
  var predataspecs: List[PreGenDataspec] = Nil

  /** Operations declared in the text parsed so far (signature definitions), by symbol. */
  private var parsedops: List[Op] = Nil
  def add_parsedop(op: Op): Unit = parsedops = op :: parsedops

  /**
   * The operation sym of type typ: the one declared in the text or the signature, else a new
   * operation with priority 0.
   */
  def makeparsedop(sym: Symbol, typ: Type): Op = {
    val known = (parsedops ++ csig.entries(sym).collect { case op: Op => op }).find(op => op.opsym == sym && op.typ == typ)
    known.getOrElse(OpXovConstrs.mkcachedop(sym, typ, 0, None))
  }

  /** The selector of a constructor of sort so: a function from so to the selector's type. */
  def preselectortoselector(ps: PreSelector, so: Type): Selector = {
    val selop = makeparsedop(ps.selectorsymloc.sym, Type.mkfuntype(List(so), pretypetotype(ps.pretype)))
    Selector(selop, ps.selectorcomment.str)
  }

  //------------------------------------------------------------------------------------------
  // unification

  private var counter = 0
  private var tysubst: Map[TyOv, Type] = Map()
  private val systypes = new java.util.IdentityHashMap[AnyRef, Type]()

  private def freshtype(): Type = { counter += 1; Type.mktyov(Symbol("?" + counter)) }

  private def systype(st: PreSysTyOv): Type = {
    if (!systypes.containsKey(st)) systypes.put(st, freshtype())
    systypes.get(st)
  }

  /** The type with all solved type variables replaced. */
  def resolve(ty: Type): Type = ty match {
    case tv: TyOv => tysubst.get(tv) match {
      case Some(t) => resolve(t)
      case None => tv
    }
    case _ if ty.tyapp => if (ty.typeargs.isEmpty) ty else Type.mktyap(ty.tyco, ty.typeargs.map(resolve))
    case _ => ty
  }

  private def occurs(tv: TyOv, ty: Type): Boolean = resolve(ty).tyovs.contains(tv)

  /** Unifies the two types (extending the solution); false if they cannot be made equal. */
  def unify(t1: Type, t2: Type): Boolean = {
    val r1 = resolve(t1)
    val r2 = resolve(t2)
    if (r1 == r2) true
    else (r1, r2) match {
      case (tv: TyOv, _) if isfresh(tv) => if (occurs(tv, r2)) false else { tysubst += (tv -> r2); true }
      case (_, tv: TyOv) if isfresh(tv) => if (occurs(tv, r1)) false else { tysubst += (tv -> r1); true }
      case _ if r1.tyapp && r2.tyapp =>
        r1.tyco == r2.tyco && r1.typeargs.length == r2.typeargs.length &&
          r1.typeargs.zip(r2.typeargs).forall { case (a, b) => unify(a, b) }
      case _ => false
    }
  }

  /** Type variables of inference (as opposed to those written in the source or signature). */
  private def isfresh(tv: TyOv): Boolean = tv.tyovsym.name.startsWith("?")

  /** Unify or fail with a message at the location of the expression. */
  private def unify_or_fail(t1: Type, t2: Type, where: SourceLocation, what: => String): Unit =
    if (!unify(t1, t2))
      throw Typeerror("Type error: " + what + " has type " + resolve(t1).pp_type + " but " + resolve(t2).pp_type + " is needed", where.location)

  /** The type of a polymorphic operation with its type variables renamed to fresh ones. */
  private def instantiate(ty: Type): Type = {
    val tvs = ty.tyovs.distinct
    if (tvs.isEmpty) ty else ty.tysubst(tvs.map(tv => tv -> freshtype()).toMap)
  }

  /** Tries the alternatives in order, undoing the type solution of each one that fails. */
  private def firstfitting[A](alts: List[A])(fits: A => Boolean): Option[A] = alts match {
    case Nil => None
    case a :: rest =>
      val saved = tysubst
      if (fits(a)) Some(a) else { tysubst = saved; firstfitting(rest)(fits) }
  }

  //------------------------------------------------------------------------------------------
  // variables

  /** Variables bound by enclosing binders, innermost first. */
  private var scope: List[(Symbol, Type)] = Nil
  /** Types given to variables used but not declared, by name. */
  private var newvars: Map[Symbol, Type] = Map()
  private val nodetypes = new java.util.IdentityHashMap[AnyRef, Type]()
  /** The types of the meta-variables that the signature does not know, by name. */
  private var polymvtypes: Map[Symbol, Type] = Map()

  private def vartype(sym: Symbol, optpretype: Option[PreType]): Type =
    scope.find(_._1 == sym).map(_._2)
      .orElse(defvars.find(_.xovsym == sym).map(_.typ))
      .orElse(csig.entries(sym).collectFirst { case x: Xov => x.typ })
      .orElse(newvars.get(sym))
      .getOrElse {
        val ty = optpretype.map(pretypetotype).getOrElse(freshtype())
        newvars += (sym -> ty)
        ty
      }

  /** The expressions of the parser abbreviation sym, unless sym is a variable here. */
  private val abbrevs = new java.util.IdentityHashMap[AnyRef, Expr]()
  private def abbreviation(sym: Symbol): List[Expr] =
    if (scope.exists(_._1 == sym) || defvars.exists(_.xovsym == sym) || csig.entries(sym).exists(_.isInstanceOf[Xov])) Nil
    else Parse.parser_abbreviations.find(_._1 == sym).map(_._2).getOrElse(Nil)

  private def bindvars(vl: PreVl): List[(Symbol, Type)] = vl.patvarlist1.map {
    case x: PreXov => (x.xov.xovsym, x.xov.typ)
    case x: PrePolyXov =>
      val ty = x.optpretype.map(pretypetotype).getOrElse(freshtype())
      nodetypes.put(x, ty)
      (x.polyxovsym, ty)
    case e => throw Typeerror("A variable is expected here", e.location)
  }

  private def withscope[A](vars: List[(Symbol, Type)])(body: => A): A = {
    val saved = scope
    scope = vars.reverse ++ scope
    try body finally scope = saved
  }

  //------------------------------------------------------------------------------------------
  // constraints of expressions

  /** The candidate operations of an operation symbol. */
  private def candidates(pop: PreOp): List[NumOp] = {
    val given = pop.subops ++ pop.defops.map(_.rawop)
    if (given.nonEmpty) given
    else (parsedops.filter(_.opsym == pop.opsym) ++ csig.entries(pop.opsym).collect { case op: NumOp => op }).distinct
  }

  /** Gives the pre-expression (and its parts) types such that it has type expected. */
  def constrain(pe: PreExpr, expected: Type): Unit = pe match {
    case x: PreXov => unify_or_fail(x.xov.typ, expected, x, "variable " + x.xov.xovsym.name)
    case x: PrePolyXov if abbreviation(x.polyxovsym).nonEmpty =>
      // a parser abbreviation: the first of its expressions of a fitting type
      firstfitting(abbreviation(x.polyxovsym))(e => unify(e.typ, expected)) match {
        case Some(e) => abbrevs.put(x, e)
        case None => throw Typeerror("The abbreviation " + x.polyxovsym.name + " has no expression of type " + resolve(expected).pp_type, x.location)
      }
    case x: PrePolyXov =>
      val ty = if (scope.exists(_._1 == x.polyxovsym)) vartype(x.polyxovsym, None) else vartype(x.polyxovsym, x.optpretype)
      nodetypes.put(x, ty)
      unify_or_fail(ty, expected, x, "variable " + x.polyxovsym.name)
    case pop: PreOp =>
      val cands = candidates(pop)
      if (cands.isEmpty) throw Typeerror("Unknown operation " + pop.opsym.name, pop.location)
      val optwritten = pop.optpretype.map(pretypetotype)
      firstfitting(cands) { op =>
        val ty = instantiate(op.typ)
        val fits = unify(ty, expected) && optwritten.forall(unify(ty, _))
        if (fits) { pop.op = op; nodetypes.put(pop, ty) }
        fits
      } match {
        case Some(_) =>
        case None => throw Typeerror("No operation " + pop.opsym.name + " of type " + resolve(expected).pp_type, pop.location)
      }
    case n: PreNumint =>
      nodetypes.put(n, expected)
      val r = resolve(expected)
      // the types a numeral may have: those given with it, else nat and int
      val allowed = if (n.typelist.nonEmpty) n.typelist else List(GlobalSig.nat_type, GlobalSig.int_type)
      if (r.tyapp && !allowed.contains(r))
        throw Typeerror("Number " + n.numint + " cannot be of type " + r.pp_type, n.location)
    case s: PreNumstring => unify_or_fail(s.typ, expected, s, "string")
    case PreAp(ts: PreTupSel, List(arg)) =>
      val argty = freshtype()
      constrain(arg, argty)
      val r = resolve(argty)
      if (!r.tupletypep) throw Typeerror("The tuple type of a selection must be known here, not " + r.pp_type, pe.location)
      if (ts.argno < 1 || ts.argno > r.typeargs.length)
        throw Typeerror("A tuple of type " + r.pp_type + " has no component " + ts.argno, pe.location)
      ts.op = GlobalSig.mktupsel(ts.argno, r.typeargs.length)
      val ty = instantiate(ts.op.typ)
      nodetypes.put(ts, ty)
      unify_or_fail(ty, Type.mkfuntype(List(argty), expected), pe, "tuple selection")
    case PreAp(pop: PreOp, f :: rest) if pop.opsym == GlobalSig.modfunsym && rest.length >= 2 =>
      // f[a1, ..., an; v]: f has the type a1 × ... × an → v and so has the modified function
      val argtypes = rest.init.map(_ => freshtype())
      val restype = freshtype()
      val fty = Type.mkfuntype(argtypes, restype)
      constrain(f, fty)
      rest.init.zip(argtypes).foreach { case (a, t) => constrain(a, t) }
      constrain(rest.last, restype)
      nodetypes.put(pop, fty)
      unify_or_fail(fty, expected, pe, "function modification")
    case PreAp(fct, args) =>
      val argtypes = args.map(_ => freshtype())
      // an unambiguous function gives the arguments their types first; an overloaded one is chosen
      // by the types of its arguments
      val overloaded = fct match {
        case pop: PreOp => candidates(pop).length > 1
        case _ => false
      }
      if (overloaded) {
        args.zip(argtypes).foreach { case (a, t) => constrain(a, t) }
        constrain(fct, Type.mkfuntype(argtypes, expected))
      } else {
        constrain(fct, Type.mkfuntype(argtypes, expected))
        args.zip(argtypes).foreach { case (a, t) => constrain(a, t) }
      }
    case b: PreLambda =>
      val vars = bindvars(b.vl)
      val bodytype = freshtype()
      withscope(vars)(constrain(b.fma, bodytype))
      unify_or_fail(Type.mkfuntype(vars.map(_._2), bodytype), expected, b, "lambda expression")
    case b: PreBinder =>
      unify_or_fail(GlobalSig.bool_type, expected, b, "quantified formula")
      withscope(bindvars(b.vl))(constrain(b.fma, GlobalSig.bool_type))
    case e: UnaryPreExpr =>
      unify_or_fail(GlobalSig.bool_type, expected, e, "formula")
      constrain(e.fma, GlobalSig.bool_type)
    case e: BinaryPreExpr =>
      unify_or_fail(GlobalSig.bool_type, expected, e, "formula")
      constrain(e.fma1, GlobalSig.bool_type)
      constrain(e.fma2, GlobalSig.bool_type)
    case e: PrimedXov => constrain(e.fma, expected)
    case PreLastExc(_, Some(pop: PreOp)) => constrain_excop(pop); unify_or_fail(GlobalSig.bool_type, expected, pe, "formula")
    case _: NullaryPreExpr | _: PreLastExc => unify_or_fail(GlobalSig.bool_type, expected, pe, "formula")
    case PreNumexpr(e) => constrain(e, expected)
    case e: PreWPFma =>
      unify_or_fail(GlobalSig.bool_type, expected, e, "formula")
      constrain_prog(e.prog)
      constrain(e.fma, GlobalSig.bool_type)
      constrain_esl(e.exceptions)
    case e: PreRGFma =>
      unify_or_fail(GlobalSig.bool_type, expected, e, "formula")
      bindvars(e.vl).foreach { case (sym, ty) => unify_or_fail(vartype(sym, None), ty, e, "variable " + sym.name) }
      (List(e.rely, e.guar, e.inv) ++ e.optrun).foreach(constrain(_, GlobalSig.bool_type))
      constrain_prog(e.prog)
      constrain(e.fma, GlobalSig.bool_type)
      constrain_esl(e.exceptions)
    case e: PreVarprogexpr =>
      unify_or_fail(GlobalSig.bool_type, expected, e, "formula")
      constrain_prog(e.prog)
    case mv: PreExprMetaVariable => unify_or_fail(mv.typ, expected, mv, "meta variable " + mv.nameloc.str)
    case pt: PrePolyTermmv =>
      // all occurrences of a meta-variable have one type
      val ty = if (pt.termmv != null) pt.termmv.typ
        else polymvtypes.getOrElse(pt.polytermmvsym, pt.optpretype.map(pretypetotype).getOrElse(freshtype()))
      polymvtypes += (pt.polytermmvsym -> ty)
      nodetypes.put(pt, ty)
      unify_or_fail(ty, expected, pt, "meta variable " + pt.polytermmvsym.name)
    case _ => throw Typeerror("Type inference cannot handle " + pe.simpleClassName, pe.location)
  }

  private def constrain_esl(esl: PreEsl): Unit = esl match {
    case PreEsl1(specs) => specs.foreach { spec =>
      spec match { case PreOpExceptionSpecification(pop: PreOp, _) => constrain_excop(pop) case _ => }
      constrain(spec.expr, GlobalSig.bool_type)
    }
    case _ =>
  }

  /** An operation that names an exception (in throw, handlers and specifications): its only candidate or the first. */
  private def constrain_excop(pop: PreOp): Unit = candidates(pop) match {
    case Nil => throw Typeerror("Unknown exception " + pop.opsym.name, pop.location)
    case op :: _ =>
      pop.op = op
      nodetypes.put(pop, op.typ)
  }

  /** Gives the formulas and terms of the assertion their types. */
  def constrain_assertion(pa: PreAssertion): Unit = pa match {
    case PreWfassert(_, bound, _) => constrain(bound, freshtype())
    case PreStructassert(_, bound, _) => constrain(bound, freshtype())
    case PreInvassert(_, inv, excs, wf, _) =>
      constrain(inv, GlobalSig.bool_type); constrain_esl(PreEsl1(excs)); wf.foreach(constrain(_, freshtype()))
    case PreAssumeInvassert(_, inv, excs, wf, _) =>
      constrain(inv, GlobalSig.bool_type); constrain_esl(PreEsl1(excs)); wf.foreach(constrain(_, freshtype()))
    case PreCutassert(_, fma, _) => constrain(fma, GlobalSig.bool_type)
    case PreGenCutassert(_, fma, _) => constrain(fma, GlobalSig.bool_type)
    case PreEstablishassert(_, fma, _) => constrain(fma, GlobalSig.bool_type)
    case PreAssumeassert(_, fma, _) => constrain(fma, GlobalSig.bool_type)
    case PreWeakAssumeassert(_, fma, _) => constrain(fma, GlobalSig.bool_type)
    case _: PreCallassert | _: PreSkipCallassert =>
    case pc: PreApplyContractassert =>
      if (pc.subst.getAllPreExprs.nonEmpty)
        throw Typeerror("Contract assertions are resolved with the contract's specification only", pc.location)
      pc.followupAssert.foreach(constrain_assertion)
  }

  /** The resolved assertion (after constrain_assertion); it is also stored in resassertion. */
  def build_assertion(pa: PreAssertion): Assertion = {
    val scope = pa.scope.toAssertionScope
    def excs(l: List[PreExceptionSpecification]): List[ExceptionSpecification] = build_esl(PreEsl1(l))
    val res = pa match {
      case PreWfassert(_, bound, _) => ProgConstrs.mkwfassert(scope, build(bound))
      case PreStructassert(_, bound, _) => ProgConstrs.mkstructassert(scope, build(bound))
      case PreInvassert(_, inv, es, wf, _) => ProgConstrs.mkinvariantassert(scope, build(inv), excs(es), wf.map(build))
      case PreAssumeInvassert(_, inv, es, wf, _) => ProgConstrs.mkassumeinvariantassert(scope, build(inv), excs(es), wf.map(build))
      case PreCutassert(_, fma, _) => CutAssertion(scope, build(fma))
      case PreGenCutassert(_, fma, _) => GenCutAssertion(scope, build(fma))
      case PreEstablishassert(_, fma, _) => EstablishAssertion(scope, build(fma))
      case PreAssumeassert(_, fma, _) => AssumeAssertion(scope, build(fma))
      case PreWeakAssumeassert(_, fma, _) => WeakAssumeAssertion(scope, build(fma))
      case _: PreCallassert => CallAssertion(scope)
      case _: PreSkipCallassert => SkipCallAssertion(scope)
      // a contract used without a substitution (as the contract theorems are annotated)
      case pc: PreApplyContractassert => ContractAssertion(scope, pc.specnameLoc.map(_.str), pc.instnameLoc.map(_.str),
        pc.lemmanameLoc.str, kiv.instantiation.Instlist(Map(), Map()), pc.followupAssert.map(build_assertion))
    }
    pa.resassertion = res
    res
  }

  /** Gives program expressions (a program, or an expression of any type) their types. */
  def constrain_pexpr(pe: PrePExpr, expected: Type): Unit = pe match {
    case e: PreExpr => constrain(e, expected)
    case p => constrain_prog(p)
  }

  private def constrain_asg(asg: PreAssign): Unit = asg match {
    case PreAsg(x, t) => val ty = freshtype(); constrain(x, ty); constrain_pexpr(t, ty)
    case PreCasg(x, t) => val ty = freshtype(); constrain(x, ty); constrain(t, ty)
    case PreRasg(x, _) => constrain(x, freshtype())
  }

  private def constrain_apl(proc: Proc, apl: PreApl, where: SourceLocation): Unit = {
    val mt = proc.proctype
    if (apl.avalueparams.length != mt.mvalueparams.length || apl.avarparams.length != mt.mvarparams.length ||
      apl.aoutparams.length != mt.moutparams.length)
      throw Typeerror("Wrong number of arguments for procedure " + proc.procsym.name, where.location)
    apl.avalueparams.zip(mt.mvalueparams).foreach { case (a, t) => constrain_pexpr(a, t) }
    apl.avarparams.zip(mt.mvarparams).foreach { case (a, t) => constrain(a, t) }
    apl.aoutparams.zip(mt.moutparams).foreach { case (a, t) => constrain(a, t) }
  }

  /** Gives the expressions of the program their types. */
  def constrain_prog(pp: PrePExpr): Unit = pp match {
    case e: PreExpr => constrain(e, GlobalSig.bool_type)
    case _: NullaryPreProg =>
    case p: BinaryPreProg => constrain_prog(p.prog1); constrain_prog(p.prog2)
    case p: Interleaving =>
      constrain(p.label1, freshtype()); constrain_prog(p.prog1)
      constrain(p.label2, freshtype()); constrain_prog(p.prog2)
    case p: PreAnyIf => constrain_pexpr(p.bxp, GlobalSig.bool_type); constrain_prog(p.prog1); p.prog2.foreach(constrain_prog)
    case p: PreAnyWhile => constrain_pexpr(p.bxp, GlobalSig.bool_type); constrain_prog(p.prog)
    case p: UnaryPreProg => constrain_prog(p.prog)
    case PreLoop(_, prog, _, cxp) => constrain_prog(prog); constrain(cxp, GlobalSig.nat_type)
    case PreParasg1(asgs) => asgs.foreach(constrain_asg)
    case PreCall(preproc, apl) => constrain_apl(preproc.proc, apl, pp)
    case PreBcall(preproc, apl, cxp) => constrain_apl(preproc.proc, apl, pp); constrain(cxp, GlobalSig.nat_type)
    case PreAwait(_, bxp) => constrain(bxp, GlobalSig.bool_type)
    case PreExprprog(_, fma, _) => constrain(fma, GlobalSig.bool_type)
    case PreAtomic(_, _, expr, prog) => constrain(expr, GlobalSig.bool_type); constrain_prog(prog)
    case p: PreAnyChoose =>
      withscope(bindvars(p.patchoosevl)) {
        constrain(p.bxp, GlobalSig.bool_type); constrain_prog(p.prog)
      }
      p.prog2.foreach(constrain_prog)
    case p: PreForall =>
      withscope(bindvars(p.vl)) {
        constrain(p.expr, GlobalSig.bool_type); constrain_prog(p.prog)
      }
    case p: PreAnyLet =>
      val vars = p.patvdl.patvdecllist1.map { vd =>
        val ty = vd.patvar match {
          case x: PreXov => x.xov.typ
          case x: PrePolyXov => val t = x.optpretype.map(pretypetotype).getOrElse(freshtype()); nodetypes.put(x, t); t
          case e => throw Typeerror("A variable is expected here", e.location)
        }
        vd match {
          case PreVardecl(_, t) => constrain_pexpr(t, ty)
          case _ =>
        }
        (vd.patvar.asInstanceOf[PreAnyXov].xovsym, ty)
      }
      withscope(vars)(constrain_prog(p.prog))
    case PreReturnAsg(optxov, body) =>
      val ty = freshtype()
      optxov.foreach(constrain(_, ty)); constrain_pexpr(body, ty)
    case p: PreAnnotated =>
      p.optaction.foreach(constrain(_, GlobalSig.bool_type))
      p.assertions.assertionlist.foreach(constrain_assertion)
      p.optProg.foreach(constrain_prog)
    case PrePAp(fct, args) =>
      val argtypes = args.map(_ => freshtype())
      args.zip(argtypes).foreach { case (a, t) => constrain_pexpr(a, t) }
      constrain_pexpr(fct, Type.mkfuntype(argtypes, freshtype()))
    case _: PreProgMetaVariable =>
    case PreParasg3(asgs1, _, asgs2) => (asgs1 ++ asgs2).foreach(constrain_asg)
    case PreTryCatch(prog, ehl, _, _) =>
      constrain_prog(prog)
      ehl match {
        case PreEhl1(handlers) => handlers.foreach { h =>
          h match {
            case PreOpHandler(pop: PreOp, _, _) => constrain_excop(pop)
            case _ =>
          }
          constrain_prog(h.prog)
        }
        case _ =>
      }
    case t @ PreThrow(op, _) =>
      op match {
        case pop: PreOp => constrain_excop(pop)
        case _ =>
      }
      if (t.systyov == null) t.systyov = PreSysTyOv.generateNextPreSysTyOv
    case PreMatchProg(matchvar, cases, _) =>
      val ty = freshtype()
      constrain(matchvar, ty)
      cases.foreach { c => constrain(c.matchPat, ty); constrain_prog(c.prog) }
    case p: PreReturnProg => p.optreturnexpr.foreach(constrain_pexpr(_, freshtype()))
    case p: PrePrecall =>
      p.optthisarg.foreach(constrain_pexpr(_, freshtype()))
      val apl = p.preapl
      (apl.avalueparams).foreach(constrain_pexpr(_, freshtype()))
      (apl.avarparams ++ apl.aoutparams).foreach(constrain(_, freshtype()))
    case p => throw Typeerror("Type inference cannot handle the program " + p.simpleClassName, p.location)
  }

  //------------------------------------------------------------------------------------------
  // building the resolved expressions

  private def finaltype(ty: Type, where: SourceLocation): Type = {
    val r = resolve(ty)
    if (r.tyovs.exists(isfresh)) throw Typeerror("The type " + r.pp_type + " could not be determined", where.location)
    r
  }

  private def xovof(x: PreAnyXov): Xov = x match {
    case px: PreXov => px.xov
    case px: PrePolyXov =>
      if (px.xov == null) px.xov = OpXovConstrs.mkcachedxov(px.polyxovsym, finaltype(nodetypes.get(px), px), px.polyxovsym.name(0).isUpper)
      px.xov
  }

  private def xovsof(vl: PreVl): List[Xov] = vl.patvarlist1.map {
    case x: PreAnyXov => val v = xovof(x); x.resexpr = v; x.respexpr = v; v
    case e => throw Typeerror("A variable is expected here", e.location)
  }

  /** The resolved expression of the pre-expression (after constrain). */
  def build(pe: PreExpr): Expr = {
    val res: Expr = pe match {
      case x: PrePolyXov if abbrevs.containsKey(x) => abbrevs.get(x)
      case x: PreAnyXov => xovof(x)
      case pop: PreOp if pop.opsym == GlobalSig.modfunsym && pop.op == null =>
        // the modification operation at the type of the modified function
        GlobalSig.mkmodfun_op(finaltype(nodetypes.get(pop), pop))
      case pop: PreOp =>
        val ty = finaltype(nodetypes.get(pop), pop)
        InstOp(pop.op, ty)
      case n: PreNumint =>
        val r = resolve(nodetypes.get(n))
        val ty = if (r.tyovs.exists(isfresh)) n.typelist.headOption.getOrElse(GlobalSig.nat_type) else r
        n.num = ExprConstrs.mknumint(n.numint, ty)
        n.num.toInstOp
      case s: PreNumstring =>
        s.num = ExprConstrs.mknumstring(s.numstring, s.typ)
        s.num.toInstOp
      case ts: PreTupSel => InstOp(ts.op, finaltype(nodetypes.get(ts), pe))
      case PreAp(fct, args) => ExprConstrs.mkap(build(fct), args.map(build))
      case b: PreBinder => b.expr_constr(xovsof(b.vl), build(b.fma))
      case e: UnaryPreExpr => e.expr_constr(build(e.fma))
      case e: BinaryPreExpr => e.expr_constr(build(e.fma1), build(e.fma2))
      case e: PrimedXov => build(e.fma) match {
        case x: Xov => e.expr_constr(x)
        case _ => throw Typeerror("A variable is expected here", e.location)
      }
      case e: NullaryPreExpr => e.expr_constr
      case PreNumexpr(e) => build(e)
      case e: PreWPFma =>
        // without exceptions written, a box or diamond has the default ones (as the printer omits them)
        val excs = e.exceptions match {
          case PreEsl1(Nil) => if (e.isInstanceOf[PreBox]) ExceptionSpecification.default_box else ExceptionSpecification.default_dia
          case esl => build_esl(esl)
        }
        e.expr_constr(build_prog(e.prog), build(e.fma), excs)
      case e: PreRgbox =>
        e.expr_constr(xovsof(e.vl), build(e.rely), build(e.guar), build(e.inv), build_prog(e.prog), build(e.fma), build_esl(e.exceptions))
      case e: PreRgdia =>
        e.expr_constr(xovsof(e.vl), build(e.rely), build(e.guar), build(e.inv), build(e.run), build_prog(e.prog), build(e.fma),
          build_esl(e.exceptions))
      case e: PreVarprogexpr => ExprConstrs.mkvarprogexpr(xovsof(e.vl), build_prog(e.prog))
      case e: PreLastExc => e.optpreop match {
        case Some(pop: PreOp) => LastExc(Some(build(pop).asInstanceOf[InstOp].rawop.asInstanceOf[Op]))
        case _ => LastExc(None)
      }
      case _ => throw Typeerror("Cannot build an expression from " + pe.simpleClassName, pe.location)
    }
    pe.resexpr = res
    pe.respexpr = res
    res
  }

  private def build_esl(esl: PreEsl): List[ExceptionSpecification] = esl match {
    case PreEsl1(specs) => specs.map {
      case PreOpExceptionSpecification(pop: PreOp, e) =>
        OpExceptionSpecification(build(pop).asInstanceOf[InstOp].rawop.asInstanceOf[Op], build(e))
      case spec => DefaultExceptionSpecification(build(spec.expr))
    }
    case _ => throw Typeerror("Meta variables for exception specifications are allowed in patterns only", esl.location)
  }

  def build_pexpr(pe: PrePExpr): PExpr = pe match {
    case e: PreExpr => build(e)
    case p => build_prog(p)
  }

  private def build_asg(asg: PreAssign): Assign = asg match {
    case PreAsg(x, t) => ProgConstrs.mkasg(build(x).asInstanceOf[Xov], build_pexpr(t))
    case PreCasg(x, t) => Casg(build(x).asInstanceOf[Xov], build(t))
    case PreRasg(x, _) => Rasg(build(x).asInstanceOf[Xov])
  }

  private def build_apl(apl: PreApl): Apl =
    ProgConstrs.mkapl(apl.avalueparams.map(build_pexpr), apl.avarparams.map(build), apl.aoutparams.map(build))

  /** The resolved program (after constrain_prog). */
  def build_prog(pp: PrePExpr): PExpr = {
    val res: PExpr = pp match {
      case e: PreExpr => build(e)
      case p: NullaryPreProg => p.prog_constr
      case p: BinaryPreProg => p.prog_constr(build_prog(p.prog1), build_prog(p.prog2))
      case p: Interleaving => p.prog_constr(build(p.label1), build_prog(p.prog1), build(p.label2), build_prog(p.prog2))
      case p: PreAnyIf => p.prog_constr(build_pexpr(p.bxp), build_prog(p.prog1), p.prog2.map(build_prog))
      case p: PreAnyWhile => p.prog_constr(build_pexpr(p.bxp), build_prog(p.prog))
      case p: UnaryPreProg => p.prog_constr(build_prog(p.prog))
      case PreLoop(_, prog, _, cxp) => ProgConstrs.mkloop(build_prog(prog), build(cxp))
      case PreParasg1(asgs) => ProgConstrs.mkparasg1(asgs.map(build_asg))
      case PreCall(preproc, apl) => ProgConstrs.mkcall(preproc.proc, build_apl(apl))
      case PreBcall(preproc, apl, cxp) => ProgConstrs.mkbcall(preproc.proc, build_apl(apl), build(cxp))
      case PreAwait(_, bxp) => Await(build(bxp))
      case PreExprprog(_, fma, _) => ProgConstrs.mkexprprog(build(fma))
      case PreAtomic(_, mover, expr, prog) => Atomic(mover, build(expr), build_prog(prog))
      case p: PreAnyChoose =>
        p.prog_constr(xovsof(p.patchoosevl), build(p.bxp), build_prog(p.prog), p.prog2.map(build_prog).getOrElse(Abort))
      case p: PreForall => Forall(xovsof(p.vl), build(p.expr), build_prog(p.prog), p.optrgfair)
      case p: PreAnyLet =>
        val vdl = p.patvdl.patvdecllist1.map {
          case PreVardecl(x, t) => ProgConstrs.mkvardecl(build(x).asInstanceOf[Xov], build_pexpr(t))
          case vd => Rvardecl(build(vd.patvar).asInstanceOf[Xov])
        }
        p.prog_constr(vdl, build_prog(p.prog))
      case PreReturnAsg(optxov, body) => ProgConstrs.mkreturnasg(optxov.map(build(_).asInstanceOf[Xov]), build_pexpr(body))
      case PrePAp(fct, args) => PAp(build_pexpr(fct), args.map(build_pexpr))
      case t @ PreThrow(pop: PreOp, _) =>
        val ty = resolve(systype(t.systyov))
        Throw0(pop.op.asInstanceOf[Op], if (ty.tyovs.exists(isfresh)) GlobalSig.unit_type else ty)
      case PreTryCatch(prog, PreEhl1(handlers), _, _) =>
        TryCatch(build_prog(prog), handlers.map {
          case PreOpHandler(pop: PreOp, hp, _) => OpHandler(pop.op.asInstanceOf[Op], build_prog(hp))
          case h => DefaultHandler(build_prog(h.prog))
        })
      case PreMatchProg(matchvar, cases, _) => build(matchvar) match {
        case x: Xov => MatchProg(x, cases.map(c => MatchCase(build(c.matchPat), build_prog(c.prog))))
        case _ => throw Typeerror("A variable is expected after match", matchvar.location)
      }
      case p: PreReturnProg => ReturnProg(p.optlabel.map(_.str), p.optreturnexpr.map(build_pexpr))
      case p: PreAnnotated =>
        Annotated(p.optlabel.map(_.str), p.optaction.map(build), p.assertions.assertionlist.map(build_assertion),
          p.optProg.map(build_prog))
      case p: PrePrecall =>
        val apl = build_apl(p.optthisarg match {
          case None => p.preapl
          case Some(thisarg) => p.preapl.copy(avalueparams = thisarg :: p.preapl.avalueparams)
        })
        csig.entries(p.procsym.sym).collectFirst { case proc: Proc => proc } match {
          case Some(proc) => ProgConstrs.mkcall(proc, apl)
          case None => Precall(p.procsym.sym, apl)
        }
      case p => throw Typeerror("Cannot build a program from " + p.simpleClassName, p.location)
    }
    pp match {
      case p: PreProg => p.resprog = res
      case _ =>
    }
    pp.respexpr = res
    res
  }

  //------------------------------------------------------------------------------------------
  // building patterns (expressions with meta-variables)

  private def hasmvs(pe: PrePExpr): Boolean = pe.getAllMetaVars.nonEmpty

  private def build_patvl(vl: PreVl): PatVl = vl match {
    case PreVl1(vars) => PatVl1(vars.map(build_pat))
    case PreVl3(vars1, mv, vars2) => PatVl3(vars1.map(build_pat), mv.vlmv, vars2.map(build_pat))
    case PreVlmv(vlmv, _) => vlmv
  }

  private def build_patesl(esl: PreEsl): PatEsl = esl match {
    case PreEsl1(specs) => PatEsl1(specs.map {
      case PreOpExceptionSpecification(pop: PreOp, e) =>
        PatOpExceptionSpecification(PatOp1(build(pop).asInstanceOf[InstOp].rawop.asInstanceOf[Op]), build_pat(e))
      case PreOpExceptionSpecification(mv: PreOpmv, e) => PatOpExceptionSpecification(mv.opmv, build_pat(e))
      case spec => PatDefaultExceptionSpecification(build_pat(spec.expr))
    })
    case PreEslmv(eslmv, _) => eslmv
  }

  /** The pattern of the pre-expression (after constrain); without meta-variables an expression. */
  def build_pat(pe: PreExpr): PatExpr = {
    val res: PatExpr =
      if (!hasmvs(pe) && !pe.isInstanceOf[PreWPFma] && !pe.isInstanceOf[PreRGFma]) build(pe)
      else pe match {
        case mv: PreExprMetaVariable => mv.patexpr_constr
        case pt: PrePolyTermmv =>
          if (pt.termmv != null) pt.termmv
          else {
            // a meta-variable the signature does not know matches any expression of its type (formulas
            // with flexible variables too); the calculus' patterns are about formulas: a type the
            // pattern leaves open is bool (as $Exc($Phi0) : bool → bool, RGbasic.Excmv)
            val r = resolve(nodetypes.get(pt))
            val open = r.tyovs.distinct.collect { case tv: TyOv if isfresh(tv) => tv }
            Exprmv(pt.polytermmvsym, if (open.isEmpty) r else r.tysubst(open.map(tv => tv -> (GlobalSig.bool_type: Type)).toMap))
          }
        case PreAp(fct, args) => PatAp(build_pat(fct), args.map(build_pat))
        case b: PreBinder => b.patexpr_constr(build_patvl(b.vl), build_pat(b.fma))
        case e: UnaryPreExpr => e.patexpr_constr(build_pat(e.fma))
        case e: BinaryPreExpr => e.patexpr_constr(build_pat(e.fma1), build_pat(e.fma2))
        case e: PrimedXov => e.patexpr_constr(build_pat(e.fma))
        case e: NullaryPreExpr => e.patexpr_constr
        case PreNumexpr(e) => build_pat(e)
        case e: PreWPFma => e.patexpr_constr(build_patprog(e.prog), build_pat(e.fma), build_patesl(e.exceptions))
        case e: PreRgbox =>
          e.patexpr_constr(build_patvl(e.vl), build_pat(e.rely), build_pat(e.guar), build_pat(e.inv), build_patprog(e.prog),
            build_pat(e.fma), build_patesl(e.exceptions))
        case e: PreRgdia =>
          e.patexpr_constr(build_patvl(e.vl), build_pat(e.rely), build_pat(e.guar), build_pat(e.inv), build_pat(e.run),
            build_patprog(e.prog), build_pat(e.fma), build_patesl(e.exceptions))
        case e: PreVarprogexpr => PatVarprogexpr(build_patvl(e.vl), build_patprog(e.prog))
        case e: PreLastExc => e.optpreop match {
          case Some(mv: PreOpmv) => PatLastExc(Some(mv.opmv))
          case _ => build(e)
        }
        case _ => throw Typeerror("Cannot build a pattern from " + pe.simpleClassName, pe.location)
      }
    pe.resexpr = res
    pe.respexpr = res
    res
  }

  private def build_patasg(asg: PreAssign): PatAssign = asg match {
    case PreAsg(x, t) => PatAsg(build_pat(x), build_patprog(t))
    case PreCasg(x, t) => PatCasg(build_pat(x), build_pat(t))
    case PreRasg(x, _) => PatRasg(build_pat(x))
  }

  /** The program pattern of the pre-program (after constrain_prog). */
  def build_patprog(pp: PrePExpr): PatPExpr = {
    val res: PatPExpr =
      if (!hasmvs(pp)) build_pexpr(pp)
      else pp match {
        case e: PreExpr => build_pat(e)
        case mv: PreProgMetaVariable => mv.patprog_constr
        case p: BinaryPreProg => p.patprog_constr(build_patprog(p.prog1), build_patprog(p.prog2))
        case p: Interleaving => p.patprog_constr(build_pat(p.label1), build_patprog(p.prog1), build_pat(p.label2), build_patprog(p.prog2))
        case p: PreAnyIf => p.patprog_constr(build_patprog(p.bxp), build_patprog(p.prog1), p.prog2.map(build_patprog))
        case p: PreAnyWhile => p.patprog_constr(build_patprog(p.bxp), build_patprog(p.prog))
        case p: UnaryPreProg => p.patprog_constr(build_patprog(p.prog))
        case PreExprprog(_, fma, _) => PatExprprog(build_pat(fma))
        case PreParasg1(asgs) => PatParasg1(asgs.map(build_patasg))
        case PreParasg3(asgs1, mv, asgs2) => PatParasg3(asgs1.map(build_patasg), mv.parasgmv, asgs2.map(build_patasg))
        case PreTryCatch(prog, ehl, _, _) =>
          val patehl: PatEhl = ehl match {
            case PreEhl1(handlers) => PatEhl1(handlers.map {
              case PreOpHandler(pop: PreOp, p, _) =>
                PatOpHandler(PatOp1(build(pop).asInstanceOf[InstOp].rawop.asInstanceOf[Op]), build_patprog(p))
              case PreOpHandler(mv: PreOpmv, p, _) => PatOpHandler(mv.opmv, build_patprog(p))
              case h => PatDefaultHandler(build_patprog(h.prog))
            })
            case PreEhlmv(ehlmv, _) => ehlmv
          }
          PatTryCatch(build_patprog(prog), patehl)
        case p: PreAnyChoose =>
          p.patprog_constr(build_patvl(p.patchoosevl), build_pat(p.bxp), build_patprog(p.prog), p.prog2.map(build_patprog).getOrElse(Abort))
        case PreAwait(_, bxp) => PatAwait(build_pat(bxp))
        case p: PreForall => PatForall(build_patvl(p.vl), build_pat(p.expr), build_patprog(p.prog), p.optrgfair)
        case p: PreAnyLet =>
          val patvdl: PatVdl = p.patvdl match {
            case mv: PreVdlmv => mv.vdlmv
            case vdl => PatVdl1(vdl.patvdecllist1.map {
              case PreVardecl(x, t) => PatVardecl(build_pat(x), build_patprog(t))
              case vd => PatRvardecl(build_pat(vd.patvar))
            })
          }
          p match {
            case _: PreItllet => PatItllet(patvdl, build_patprog(p.prog))
            case _ => PatLet(patvdl, build_patprog(p.prog))
          }
        case t @ PreThrow(mv: PreOpmv, _) =>
          val ty = resolve(systype(t.systyov))
          PatThrow0(mv.opmv, if (ty.tyovs.exists(isfresh)) GlobalSig.unit_type else ty)
        case p => throw Typeerror("Cannot build a program pattern from " + p.simpleClassName, p.location)
      }
    pp.respexpr = res
    res
  }

  //------------------------------------------------------------------------------------------
  // entry points of inference

  /** The formula (boolean expression) of the pre-expression. */
  def infer_formula(pe: PreExpr): Expr = infer_expr(pe, GlobalSig.bool_type)

  /** The expression of the pre-expression, of type expected. */
  def infer_expr(pe: PreExpr, expected: Type): Expr = {
    constrain(pe, expected)
    build(pe)
  }

  /** An expression of any type. */
  def infer_anyexpr(pe: PreExpr): Expr = infer_expr(pe, freshtype())

  /** The program of the pre-program. */
  def infer_prog(pp: PrePExpr): PExpr = {
    constrain_prog(pp)
    build_prog(pp)
  }

  /** The sequent: each formula is inferred on its own, the variables are shared. */
  def infer_seq(preseq: PreSeq): Seq = {
    val fmas = preseq.getAllPreExprs
    fmas.foreach(constrain(_, GlobalSig.bool_type))
    val seq = Seq(preseq.patant.getAllPreExprs.map(build), preseq.patsuc.getAllPreExprs.map(build))
    preseq.resseq = seq
    seq
  }

  /** The pattern of the pre-expression (a formula or a term). */
  def infer_patexpr(pe: PreExpr): PatExpr = {
    constrain(pe, freshtype())
    build_pat(pe)
  }

  /** A heuristic pattern (patterns file): its formulas and its argument's formula are patterns
   * (formulas with meta-variables); the variables and meta-variables of one pattern share their
   * types, those of different patterns do not. */
  def infer_pattern(pp: PrePattern): kiv.heuristic.Pattern = {
    newvars = Map()
    polymvtypes = Map()
    val fmas = pp.neededantpatfmas ++ pp.neededsucpatfmas ++ pp.forbiddenantpatfmas ++ pp.forbiddensucpatfmas
    val argfmas = pp.patrulearg match {
      case PrePatFmaarg(fma) => List(fma)
      case _ => Nil
    }
    // a lemma argument: each variable of the substitution has the type of its term; the lemma's sequent is empty
    val (lemmaseq, sul) = pp.patrulearg match {
      case a: PrePatApplyLemmaarg => (Some(a.patapplylemmaseq), a.patapplylemmasulist)
      case a: PrePatRewritearg => (Some(a.patrewriteseq), a.patrewritesulist)
      case _ => (None, PrePatSubstlist(Nil, Nil))
    }
    (fmas ++ argfmas).foreach(constrain(_, GlobalSig.bool_type))
    sul.patsuvarlist.zip(sul.patsutermlist).foreach { case (x, t) => val ty = freshtype(); constrain(x, ty); constrain(t, ty) }
    (fmas ++ argfmas ++ sul.getAllPreExprs).foreach(build_pat)
    lemmaseq.foreach(infer_seq)
    pp.toPattern
  }

  /** The exception specifications. */
  def infer_esl(esl: PreEsl): List[ExceptionSpecification] = {
    constrain_esl(esl)
    build_esl(esl)
  }
}

object Parse {

  /** Abbreviations of the parser: a name stands for the given expressions. */
  @volatile private var abbreviations: List[(Symbol, List[Expr])] = Nil
  def set_parser_abbreviations(abbrevs: List[(Symbol, List[Expr])]): Unit = abbreviations = abbrevs
  def parser_abbreviations: List[(Symbol, List[Expr])] = abbreviations

  /** Runs the generated parser on the text for the given goal; the result is a pre-structure. */
  private def run_parser(text: String, goal: Short, parse: Parse): AnyRef = {
    val scanner = new Lexerv11(new java.io.StringReader(text), new kiv.parserv11.CurrentsigSigmvtype(parse.csig))
    val parser = new GeneratedParserv11(parse)
    try parser.parse(scanner, goal)
    catch {
      case e: beaver.Parser.Exception => throw Parsererror(List(e.getMessage), e)
    }
  }

  /** The formula or term of the text (a formula if both readings are possible). */
  def parse_expr(text: String, vars: List[Xov], csig: Currentsig): Expr = {
    val parse = new Parse(csig, vars)
    run_parser(text, ParseGoals.expr, parse) match {
      case pe: PreExpr => parse.infer_anyexpr(pe)
      case other => throw Parsererror(List("An expression is expected, not " + other))
    }
  }

  /** The pattern (expression with meta-variables) of the text, over the predefined signature. */
  def parse_patexpr(text: String): PatExpr = {
    // the patterns of the calculus use only the predefined symbols: the names of the current
    // specification (e.g. a function "last") must not change their reading
    val parse = new Parse(GlobalSig.empty_sig, Nil)
    run_parser(text, ParseGoals.patexpr, parse) match {
      case pe: PreExpr => parse.infer_patexpr(pe)
      case other => throw Parsererror(List("A pattern is expected, not " + other))
    }
  }

  //------------------------------------------------------------------------------------------
  // specifications

  /** The signature (with comments) of the written signature section. */
  def presignature_to_csignature(presig: PreSignature): Csignature = {
    val sortcomments =
      if (presig.sortcommentlist.nonEmpty) presig.sortcommentlist
      else presig.tycodeflist.map(t => (Type.mkrawtyco(t.symloc.sym, t.arity), t.comment.str))
    Csignature(sortcomments, presig.opdeflist.map(o => (o.toOp, o.comment.str)),
      presig.procdeflist.map(p => (p.toProc, p.comment.str)), presig.vardeflist.map(v => (v.toXov, v.comment.str)),
      presig.popdeflist.map(o => (o.toOp, o.comment.str)))
  }

  /** The signature of the specifications together with the written one, for the parse of its formulas. */
  private def spec_currentsig(specs: List[Spec], csignature: Csignature): Currentsig =
    specs.map(_.specsignature).foldLeft(csignature.csigtosig)((s1, s2) => s1.rawsignature_union(s2)).toCurrentsig

  /** The procedure declaration, its body inferred with the formal parameters as variables. */
  private def preprocdecl_to_procdecl(csig: Currentsig, pd: PreProcdecl): Procdecl = {
    val proc = pd.preproc.proc
    val mt = proc.proctype
    def params(xs: List[PreAnyXov], types: List[Type]): List[Xov] = xs.zip(types ++ List.fill(xs.length)(null)).map {
      case (px: PreXov, _) => px.xov
      case (px: PrePolyXov, ty) =>
        if (ty == null) throw Typeerror("Too many parameters for procedure " + proc.procsym.name, px.location)
        px.xov = OpXovConstrs.mkcachedxov(px.polyxovsym, ty, false)
        px.xov
      case (px, _) => throw Typeerror("A parameter is expected here", px.location)
    }
    val fpl = Fpl(params(pd.prefpl.fvalueparams, mt.mvalueparams), params(pd.prefpl.fvarparams, mt.mvarparams),
      params(pd.prefpl.foutparams, mt.moutparams))
    val prog = new Parse(csig, fpl.fvalueparams ++ fpl.fvarparams ++ fpl.foutparams).infer_prog(pd.preprog)
    Procdecl(proc, fpl, prog)
  }

  private[kiv] def predecl_to_decl(csig: Currentsig, d: PreAnydeclaration): Anydeclaration = {
    val procdecl = preprocdecl_to_procdecl(csig, d.preprocdecl)
    val comment = d.declarationComment.map(_.str).getOrElse("")
    val decl = d match {
      case ed: PreExtDeclaration => Extdeclaration(ed.declname.str, procdecl, ed.declpropertylist, comment)
      case _ => Declaration(d.declname.str, procdecl, comment)
    }
    decl.preprog = d.preprocdecl.preprog
    decl
  }

  /** A contract theorem with its strengthening formulas inferred over the signature csig. */
  private def infer_contracttheorem(csig: Currentsig, t: PreTheorem): PreTheorem = t match {
    case ct: PreContractTheorem =>
      def infer(c: Option[(PreExpr, Expr)]) = c.map { case (pe, e) => (pe, if (e != null) e else new Parse(csig, Nil).infer_formula(pe)) }
      ct.copy(strengthendPrecond = infer(ct.strengthendPrecond), strengthendPostcond = infer(ct.strengthendPostcond))
    case _ => t
  }

  /** Infers the sequents of the theorems (those not inferred while parsing). */
  private def infer_theorems(csig: Currentsig, theorems: List[PreTheorem]): Unit = theorems.foreach {
    case pt: PreSeqTheorem => if (pt.preSeq.resseq == null) new Parse(csig, Nil).infer_seq(pt.preSeq)
    case _ =>
  }

  /** The label-ranged assertions of a specification, their formulas inferred over the signature csig. */
  private def labassertions_of(csig: Currentsig, las: List[PreLabAssertion], specname: String): List[kiv.spec.LabelRangedAssertions0] =
    las.map { la =>
      la.asserts.filter(_.resassertion == null).foreach { a => val p = new Parse(csig, Nil); p.constrain_assertion(a); p.build_assertion(a) }
      la.toLabelRangedAssertions(specname)
    }

  /** The parts of an enriched, basic or generic pre-specification: signature, generation clauses,
   * axioms, theorems and declarations (the formulas inferred over the signature csig). */
  private def specparts(csig: Currentsig, presig: PreSignature, cgenlist: List[PreCgen], axiomlist: List[PreSeqTheorem],
                        theoremlist: List[PreTheorem], decls: List[PreAnydeclaration], ps: PreSpec)
  : (Csignature, List[kiv.spec.Cgen], List[kiv.spec.Theorem], List[kiv.spec.Theorem], List[Anydeclaration]) = {
    val csignature = presignature_to_csignature(presig)
    infer_theorems(csig, axiomlist ++ theoremlist)
    val axioms = axiomlist.map(_.toTheorem)
    val theorems = PreTheorems.preTheoremsToTheorems(theoremlist.map(infer_contracttheorem(csig, _)), axioms, ps)
    (csignature, cgenlist.map(_.precgentocgen), axioms, theorems, decls.map(predecl_to_decl(csig, _)))
  }

  /** The signature for the formulas of a specification: the one of the parse (predefined entries,
   * used specifications and the written signature), else the specifications' with the written one. */
  private def formula_currentsig(parse: Parse, specs: List[Spec], csignature: Csignature): Currentsig =
    if (parse != null) parse.csig else spec_currentsig(specs, csignature).cursig_union(GlobalSig.empty_sig)

  /** The enriched specification named specname of the pre-specification. */
  private def enrichedspec(ps: PreEnrichedSpec, specname: String, parse: Parse): Spec = {
    val specs = ps.speclist.map(_.spec)
    val csig = formula_currentsig(parse, specs, presignature_to_csignature(ps.presignature))
    val (csignature, cgens, axioms, theorems, decls) =
      specparts(csig, ps.presignature, ps.cgenlist, ps.axiomlist, ps.theoremlist, ps.decls, ps)
    kiv.spec.EnrGenspecConstrs.mkenrichedspec(specname, specs, csignature, cgens, axioms, theorems,
      decls, ps.speccomment.str, labassertions_of(csig, ps.labassertions, specname))
  }

  /** The basic specification (specification ... end specification) of the pre-specification: a
   * complex specification without parameters, used specifications and data types. */
  private def basicspec(ps: PreEnrichedSpec, specname: String, parse: Parse): Spec = {
    val csig = formula_currentsig(parse, Nil, presignature_to_csignature(ps.presignature))
    val (csignature, cgens, axioms, theorems, decls) =
      specparts(csig, ps.presignature, ps.cgenlist, ps.axiomlist, ps.theoremlist, ps.decls, ps)
    kiv.spec.ComplexspecConstr.mkcomplexspec(specname, Nil, Nil, Nil, Nil, Nil, Nil, csignature, cgens, axioms, theorems,
      decls, ps.speccomment.str, labassertions_of(csig, ps.labassertions, specname))
  }

  /** The complex specification (specification parameter ... using ... data types ... end specification). */
  private def complexspec(ps: PreEnrichedSpec, gds: PreGenDataspec, params: List[SpecAndLocation], specname: String,
                          parse: Parse): Spec = {
    val csig = formula_currentsig(parse, ps.speclist.map(_.spec), presignature_to_csignature(ps.presignature))
    val (csignature, cgens, axioms, theorems, decls) =
      specparts(csig, ps.presignature, ps.cgenlist, ps.axiomlist, ps.theoremlist, ps.decls, ps)
    val dsds = gds.predatasortdeflist.map { pd =>
      val so = parse.pretypetotype(PreTyAp(pd.datatyco, pd.typevarlist))
      kiv.spec.Datasortdef(so, pd.preconstructordeflist.map(parse.preconstructordeftoconstructordef(_, so)),
        pd.datatycocomment.str, None)
    }
    kiv.spec.ComplexspecConstr.mkcomplexspec(specname, params.map(_.spec), gds.usedspecs.map(sl => (sl.spec, true)), dsds,
      gds.vardeflist.map(v => (v.toXov, v.comment.str)), Nil, Nil, csignature, cgens, axioms, theorems, decls,
      ps.speccomment.str, labassertions_of(csig, ps.labassertions, specname))
  }

  /** The generic specification of the pre-specification: its parameter part is the parameter
   * specification, the rest is as for an enrichment of the parameter and used specifications. */
  private def genericspec(ps: PreGenericSpec, specname: String, parse: Parse): Spec = {
    val param = ps.paramspec.spec
    val used = ps.usedspeclist.map(_.spec)
    val csig = formula_currentsig(parse, param :: used, presignature_to_csignature(ps.presignature))
    val (csignature, cgens, axioms, theorems, decls) =
      specparts(csig, ps.presignature, ps.cgenlist, ps.axiomlist, ps.theoremlist, ps.decllist, ps)
    val enr = kiv.spec.EnrGenspecConstrs.mkenrichedspec(specname, param :: used, csignature, cgens, axioms, theorems,
      decls, ps.speccomment.str, labassertions_of(csig, ps.labassertions, specname))
    kiv.spec.GenSpec4(specname, param, used, enr.availablesubmachines_direct, csignature, cgens, axioms, theorems,
      decls, decls, Nil, enr.labassertions, ps.speccomment.str, Nil,
      param.specsignature, param.specaxioms, param.specdecls,
      enr.specsignature, enr.specgens, enr.specaxioms, enr.specdecls, enr.speclabels)
  }

  // ---- asm and rule specifications ----

  /** The asm specification: the used specifications enriched by the signature and the declarations (as
   * mkenrichedspec builds it). The asm procedure is the procedure of that name if the signature knows one, else
   * a new one of the signature with the input variables' types as value and the state variables' types as var
   * parameters; the asm rule is a procedure of the signature. */
  private def asmspec(ps: PreASMspec, specname: String, parse: Parse): Spec = {
    val specs = ps.speclist.map(_.spec)
    def known(sym: Symbol): Option[Proc] = parse.csig.entries(sym).collectFirst { case p: Proc => p }
    val written = presignature_to_csignature(ps.presignature)
    val asmproc = known(ps.asmprocsym).getOrElse(Proc(ps.asmprocsym,
      MethodType(ps.inputvarlist.map(_.typ), ps.statevarlist.map(_.typ), Nil, GlobalSig.unit_type, Static), true))
    val csignature =
      if (known(ps.asmprocsym).nonEmpty) written
      else written.copy(proccommentlist = written.proccommentlist :+ ((asmproc, "")))
    val asmruleproc = known(ps.asmrulesym).getOrElse(throw Parsererror(List("Unknown procedure " + ps.asmrulesym.name)))
    val enr = kiv.spec.EnrGenspecConstrs.mkenrichedspec(specname, specs, csignature, Nil, Nil, Nil, ps.predecllist,
      ps.speccomment.str, labassertions_of(parse.csig, ps.labassertions, specname))
    kiv.spec.ASMSpec4(specname, asmproc, specs, enr.availablesubmachines_direct, csignature, ps.inputvarlist,
      ps.statevarlist, ps.initpred, ps.finalpred, asmruleproc, ps.predecllist, ps.predecllist, Nil, enr.labassertions,
      ps.speccomment.str, enr.specparamsignature, enr.specparamaxioms, enr.specparamdecls, enr.specsignature,
      enr.specgens, enr.specaxioms, enr.specdecls, enr.speclabels)
  }

  /** The rule specification: its operations and variables are the written signature's, its rules the written
   * sequents; the rest (parameter and whole signature, axioms, declarations) as for an enrichment of the used
   * specifications by the written signature. */
  private def rulespec(ps: PreRuleSpec, specname: String, parse: Parse): Spec = {
    val specs = ps.speclist.map(_.spec)
    val csignature = presignature_to_csignature(ps.presignature)
    val rules = specparts(formula_currentsig(parse, specs, csignature), ps.presignature, Nil, ps.theoremlist, Nil, Nil, ps)._3
    val enr = kiv.spec.EnrGenspecConstrs.mkenrichedspec(specname, specs, csignature, Nil, Nil, Nil, Nil,
      ps.speccomment.str, Nil)
    kiv.spec.RuleSpec5(specname, specs, enr.availablesubmachines_direct, csignature.opcommentlist,
      csignature.varcommentlist, rules, ps.speccomment.str, Nil, enr.specparamsignature, enr.specparamaxioms,
      enr.specparamdecls, enr.specsignature, enr.specgens, enr.specaxioms, enr.specdecls, enr.speclabels, Nil)
  }

  /** The theorems about an automaton specification: the base must be one. */
  private def automatonproofs(ps: PreAutomatonProofs, specname: String, parse: Parse): Spec = {
    val base = ps.basespec.spec
    if (!base.automatonspecp)
      throw Parsererror(ps.basespec.strloc.str + " is not an automaton specification", Some(ps.basespec.strloc.loc))
    infer_theorems(formula_currentsig(parse, List(base), Csignature.empty_csignature), ps.allPreTheorems)
    kiv.spec.AutomatonProofs(specname, base, PreTheorems.preTheoremsToTheorems(ps.allPreTheorems, Nil, ps))
  }

  /** The basic data specification of the data specification read by the parse. */
  private def dataspec(gds: PreGenDataspec, specname: String, parse: Parse): Spec = {
    val dsds = gds.predatasortdeflist.map { pd =>
      val so = parse.pretypetotype(PreTyAp(pd.datatyco, pd.typevarlist))
      kiv.spec.Datasortdef(so, pd.preconstructordeflist.map(parse.preconstructordeftoconstructordef(_, so)),
        pd.datatycocomment.str, None)
    }
    val vars = gds.vardeflist.map(v => (v.toXov, v.comment.str))
    val sizefcts = gds.sizefctdeflist.map(o => (o.toOp, o.comment.str))
    val lessprds = gds.lessprddeflist.map(o => (o.toOp, o.comment.str))
    gds.paramspec match {
      case Some(param) =>
        kiv.spec.DataspecConstrs.mkgendataspec(specname, param.spec, gds.usedspecs.map(_.spec), dsds, vars, sizefcts, lessprds,
          gds.speccomment.str)
      case None =>
        kiv.spec.DataspecConstrs.mkbasicdataspec(specname, gds.usedspecs.map(_.spec), dsds, vars, sizefcts, lessprds,
          gds.speccomment.str)
    }
  }

  /** The mapping of an instantiation. */
  private def premapping_to_mapping(parse: Parse, pm: PreMapping): kiv.spec.Mapping = {
    val maps: List[kiv.spec.Symmap] = pm.presymmaplist.map {
      case sm: Presortmap =>
        kiv.spec.MappingConstrs.mksortmap(parse.pretypetotype(sm.prepolysort), sm.prepolysort.location, sm.maptypelist,
          sm.restrexpr, sm.eqexpr, sm.mapcomment.str)
      case om: Preopmap => kiv.spec.MappingConstrs.mkopmap(om.op, Some(om.locoriginal), om.mapopvarproclist.map(_._1), om.mapcomment.str)
      case vm: Prevarmap => kiv.spec.MappingConstrs.mkvarmap(vm.vari.xov, vm.mapvarlist.map(_.xov), vm.mapcomment.str)
      case pm: Preprocmap => kiv.spec.Procmap(pm.proc, pm.mapproc, pm.mapcomment.str)
      case other => throw Parsererror(List("A mapping entry " + other + " is not available"))
    }
    kiv.spec.Mapping(maps, Nil)
  }

  /** The morphism of the renamings (of symbols of sig), extended to the symbols whose types change. */
  private def presymrens_to_morphism(parse: Parse, prens: List[PreSymren], sig: kiv.signature.Signature): kiv.spec.Morphism = {
    import kiv.spec.MorphismConstrs._
    val sortrens = prens.collect { case sr: Presortren => mksortren(sr.polysort, parse.pretypetotype(sr.renpretype), sr.rencomment.str) }
    val somo = mkmorphism(sortrens)
    val others: List[kiv.spec.Symren] = prens.collect {
      case or: Preopren =>
        val op = or.op
        val sym = or.renopsym match {
          case sl: SymbolAndLocation => sl.sym
          case sl: StringAndLocation => Symbol(sl.str)
          case other => throw Parsererror(List("An operation symbol is expected, not " + other))
        }
        mkopren(op, OpXovConstrs.mkcachedop(sym, op.typ.ap_morphism(somo), if (or.prioint != 0) or.prioint else op.prioint, op.optdomain), or.rencomment.str)
      case pr: Preprocren =>
        mkprocren(pr.proc, Proc(pr.renprocsym, pr.proc.proctype.ap_morphism(somo), pr.proc.determp), pr.rencomment.str)
      case vr: Prevarren =>
        val v = vr.prevari.xov
        mkvarren(v, Xov(vr.renvar.polyxovsym, v.typ.ap_morphism(somo), v.xovflexiblep), vr.rencomment.str)
    }
    val symrens = sortrens ::: others
    val (mo, errs) = kiv.spec.CheckRenActspec.check_morphism_and_extend_domain(mkmorphism(symrens), sig, symrens, sig.varlist, None)
    if (errs.nonEmpty) throw Typeerror(errs.map(e => (e, None)))
    mo
  }

  /** The renamed specification (rename S by morphism ... end rename): all parts of S renamed. */
  private def renamedspec(ps: PreActualizedSpec, specname: String, parse: Parse): Spec = {
    val sp = ps.spec.spec
    val mo = presymrens_to_morphism(parse, ps.presymrenlist, sp.specsignature)
    kiv.spec.RenActspecConstrs.mkrenamedspec(specname, sp, mo, ps.speccomment.str)
  }

  /** The actualized specification (actualize G with A1, ... by morphism ...): the parameter of G
   * renamed into the actual specifications, its target part renamed and added to them. */
  private def actualizedspec(ps: PreActualizedSpec, specname: String, parse: Parse): Spec = {
    val gs = ps.spec.spec
    val actuals = ps.speclist.map(_.spec)
    val mo = presymrens_to_morphism(parse, ps.presymrenlist, gs.specsignature)
    kiv.spec.RenActspecConstrs.mkactualizedspec(specname, gs, actuals, mo, ps.speccomment.str)
  }

  /** The implementation of a module: the import specification enriched by the written signature
   * (procedures, variables) and the declarations (inferred over the parse's signature). */
  def module_implementation(parse: Parse, importspec: Spec, presig: PreSignature, decls: List[PreAnydeclaration]): Spec =
    kiv.spec.EnrGenspecConstrs.mkenrichedspec(importspec.specname, List(importspec), presignature_to_csignature(presig), Nil, Nil, Nil,
      decls.map(predecl_to_decl(parse.csig, _)), "", Nil)

  /** The instantiated specification (instantiate P1 < ... < G with A1, ... by mapping ...). */
  private def instantiatedspec(ps: PreInstantiatedSpec, specname: String, parse: Parse): Spec =
    kiv.spec.InstspecConstr.mkinstantiatedspec(specname, ps.paramspeclist.map(_.spec), ps.instspec.spec,
      ps.actualspeclist.map(_.spec), premapping_to_mapping(parse, ps.premapping), ps.speccomment.str)

  //------------------------------------------------------------------------------------------
  // data ASM specifications

  /** The operation kind of a pre-declaration; its conditions are inferred with the operation's
   * parameters as variables. */
  private def asmoptype(csig: Currentsig, params: List[Xov], pt: PreASMOperationType): OperationType = {
    def fma(pe: PreExpr): Expr = new Parse(csig, params).infer_formula(pe)
    pt match {
      case _: PreInterfaceOperation => InterfaceOperation
      case PreInternalOperation(b, tid, _) => InternalOperation1(fma(b), tid.map(new Parse(csig, params).infer_anyexpr(_)))
      case PreAuxiliaryOperation(withinvs, names, tid, _) =>
        AuxiliaryOperation0(withinvs, names.map(_.str), tid.map(new Parse(csig, params).infer_anyexpr(_)))
      case PreInitializationOperation(b, _) => InitializationOperation(fma(b))
      case PreRecoveryOperation(b, _) => RecoveryOperation(fma(b))
    }
  }

  /** The type of a data ASM (sequential or concurrent) of its pre-type, its formulas inferred over csig; state: the
   * state and ghost state of the machine (an owned expression lies in it), specs: the used specifications. */
  private def dataasmtype_of(csig: Currentsig, pt: PreDataASMType, state: List[Xov], specs: List[Spec]): kiv.spec.DataASMType = {
    def fma(pe: PreExpr): Expr = new Parse(csig, Nil).infer_formula(pe)
    val invariants = pt.namedInvariants.map(ni => NamedExpr(ni.name.str, fma(ni.expr)))
    // the rely condition written for the machine is the guarantee of each of its threads (the rely of a
    // thread is the others' guarantee: RGIDefinitions)
    pt match {
      case ct: PreConcurrentDataASM =>
        val termination = ct.terminationCriterion match {
          case PreDeadlockFreedom(b, _) => kiv.spec.DeadlockFreedom(fma(b))
          case PreLockFreedom(b, _) => kiv.spec.LockFreedom(fma(b))
          case _ => kiv.spec.NoTerminationCriterion
        }
        // ownership: the predicate written with an entry (none: the built-in one); an ownee guards the state
        // variable it lies in (x, f(x) with f an instance operation, x(t)); an owned submachine guards its state.
        // No owner sort is written, so the owner is None.
        def pred(p: OwnershipPredicate): Option[Op] = p match {
          case GivenOwnershipPredicate(po) => new Parse(csig, Nil).infer_anyexpr(po) match {
            case InstOp(o: Op, _) => Some(o)
            case e => throw Typeerror("An ownership predicate is an operation, not " + e, po.location)
          }
          case _ => None
        }
        // (the state variable itself: the ownership checks compare state variables by identity)
        def guarded(e: Expr, ownee: PreExpr): Xov = e match {
          case x: Xov => state.find(_ == x).getOrElse(x)
          case Ap(_: InstOp, p :: _) => guarded(p, ownee)
          case Ap(f, _) => guarded(f, ownee)
          case _ => throw Typeerror("An owned expression lies in a state variable: x, f(x) or x(t), not " + e, ownee.location)
        }
        val fields = ct.ownershipfields.map(f => kiv.dataasm.OwnershipField(new Parse(csig, Nil).infer_anyexpr(f.field), pred(f.predicate)))
        val exprowned = ct.ownershiphierarchy.map { o =>
          val p = new Parse(csig, Nil)
          val ownee = p.infer_anyexpr(o.ownee)
          kiv.dataasm.ExprOwnedBy(ownee, p.infer_anyexpr(o.owner), guarded(ownee, o.ownee), pred(o.predicate))
        }
        val machines = specs.flatMap(s => kiv.parser.Machine.spec2machine(s).toList).flatMap(m => m :: m.getAvailablesubmachinesRecursively)
        val asmowned = ct.asmownershiphierarchy.map(o => kiv.dataasm.ASMOwnedBy1(o.ownee.sym, new Parse(csig, Nil).infer_anyexpr(o.owner),
          machines.find(_.name == o.ownee.sym).map(_.globalFullStateWithoutTid).getOrElse(Nil), pred(o.predicate)))
        kiv.spec.ConcurrentDataASM(ct.isFinal, invariants, Nil, fma(ct.rely), GlobalSig.true_op,
          ct.idle.map(fma).getOrElse(GlobalSig.true_op), GlobalSig.true_op, termination, ct.atomicguards.map(fma), None,
          fields, exprowned, Nil, asmowned,
          ct.invariantexpressions.map(e => kiv.dataasm.InvariantExpression(new Parse(csig, Nil).infer_anyexpr(e), Nil)), Nil)
      case st => kiv.spec.SequentialDataASM(invariants, Nil, fma(st.rely), GlobalSig.true_op)
    }
  }

  /** The data ASM specification of the pre-specification (sequential or concurrent, with its crash
   * specification), built with its proof obligations by ProofObligations.mkdataasmspec. The machine's name is the
   * written one, else the specification's name. */
  private def dataasmspec(ps: PreDataASMSpec, specname: String, parse: Parse): Spec = {
    val specs = ps.speclist.map(_.spec)
    val csignature = presignature_to_csignature(ps.presignature)
    val csig = formula_currentsig(parse, specs, csignature)
    infer_theorems(csig, ps.axiomlist ++ ps.theoremlist)
    val axioms = ps.axiomlist.map(_.toTheorem)
    // contract theorems may strengthen the ASM's own proof obligations: mkdataasmspec generates them
    val (seqtheorems, precontracts) = PreTheorems.splitPreTheoremTypes(ps.theoremlist)
    val contracts = precontracts.map(infer_contracttheorem(csig, _).asInstanceOf[PreContractTheorem])
    val theorems = PreTheorems.preTheoremsToTheorems(seqtheorems, axioms, ps)
    def xovs(l: List[PreAnyXov]): List[Xov] = l.map {
      case px: PreXov => px.xov
      case px => throw Typeerror("A state variable needs a type: " + px.xovsym.name, px.location)
    }
    def fma(pe: PreExpr): Expr = new Parse(csig, Nil).infer_formula(pe)
    val asmtype = dataasmtype_of(csig, ps.dataasmtype, xovs(ps.statevars ++ ps.ghoststatevars), specs)
    val decls = ps.declsWA.flatMap(_.preASMDecls).map { d =>
      val proc = csig.entries(d.procsym.sym).collectFirst { case p: Proc => p }
        .getOrElse(throw Typeerror("Unknown procedure " + d.procsym.sym.name, Some(d.procsym.loc)))
      val procdecl = preprocdecl_to_procdecl(csig, PreProcdecl(PreProc(proc, d.procsym.loc), d.prefpl, d.preprog))
      val fpl = procdecl.fpl
      val optype = asmoptype(csig, fpl.fvalueparams ++ fpl.fvarparams ++ fpl.foutparams, d.optype)
      // the contract (precondition, guarantee, postcondition; true where not written)
      val contract =
        if (d.contract.isEmpty) None
        else {
          def part(kind: String): Expr = d.contract.find(_._1.str == kind)
            .map(c => new Parse(csig, fpl.fvalueparams ++ fpl.fvarparams ++ fpl.foutparams).infer_formula(c._2))
            .getOrElse(GlobalSig.true_op)
          Some(Contract0(part("precondition"), part("guarantee"), Nil, part("postcondition"), Nil))
        }
      Opdeclaration0(d.declname.str, procdecl, optype, contract, d.declarationComment.map(_.str).getOrElse(""))
    }
    def restricted(ds: List[Opdeclaration0], kind: String): Option[kiv.spec.ProcRestricted] = ds match {
      case Nil => None
      case List(d) => Some(kiv.spec.ProcRestricted(d.declproc, d.decltype match {
        case InitializationOperation(b) => b
        case RecoveryOperation(b) => b
        case _ => GlobalSig.true_op
      }))
      case _ => throw Typeerror("A data ASM has at most one " + kind + " operation")
    }
    val init = restricted(decls.filter(_.isInitialization), "initialization")
      .getOrElse(throw Typeerror("A data ASM needs an initialization operation (declarations initialization f#(...) { ... })"))
    val cs = ps.crashspec
    val crash = kiv.spec.CrashSpecification(cs.crashpred.map(fma), cs.crashdomain.map(fma), cs.withcrashneutrality,
      cs.syncedpred.map(fma).getOrElse(GlobalSig.true_op), cs.reexecrestriction.map(fma).getOrElse(GlobalSig.true_op),
      cs.introducingsynced, None, None, false, None, None, None, restricted(decls.filter(_.isRecovery), "recovery"))
    val asmname = if (ps.asmname.sym.name.isEmpty) Symbol(specname) else ps.asmname.sym
    // the operations' procedures that the written signature does not declare belong to the signature
    val newprocs = decls.map(_.declproc).filterNot(p => csignature.proccommentlist.exists(_._1 == p) || specs.exists(_.specsignature.proclist.contains(p)))
    val csignature1 = csignature.copy(proccommentlist = csignature.proccommentlist ++ newprocs.distinct.map((_, "")))
    kiv.dataasm.ProofObligations.mkdataasmspec(specname, asmname, specs, ps.submachinelist.map(_.sym), csignature1, axioms, theorems,
      ps.axiomlist, seqtheorems ++ contracts, (ps.axiomlist ++ seqtheorems).flatMap(_.prelemmavariants.map(_.toLemmaVariant)),
      contracts.map(_.toContractTheorem), ps.options.map(_.toDataASMOption), ps.threadid.map(t => xovs(List(t)).head),
      xovs(ps.statevars), xovs(ps.localstatevars), xovs(ps.ghoststatevars), init, asmtype, crash,
      List(OpdeclsWithAssertions(decls, labassertions_of(csig, ps.labassertions, specname))), Nil, ps.speccomment.str,
      if (contracts.isEmpty) None else Some(ps), false)
  }

  /** The asm renaming specification: the data ASM of the renamed specification with its machines and
   * state variables renamed (kiv.dataasm.Renaming.mkdataasmrenamingspec). */
  private def dataasmrenamingspec(ps: PreDataASMRenamingSpec, specname: String): Spec = {
    val base = ps.originalSpec.spec
    val original = base match {
      case d: kiv.spec.DataASMSpec7 => d
      case r: kiv.spec.DataASMRenamingSpec => r.renamedASM
      case r: kiv.spec.ReducedDataASMSpec => r.reduceddataasm
      case _ => throw Typeerror("Specification " + ps.originalSpec.strloc.str + " is no data ASM specification")
    }
    ps.renaming.foreach(_.checkStateRenaming())
    val staterens = ps.renaming.flatMap(r => r.oldState.zip(r.newState).map { case (o, n) =>
      kiv.spec.Varren(o.xov, Xov(n.polyxovsym, o.xov.typ, o.xov.xovflexiblep)) })
    kiv.dataasm.Renaming.mkdataasmrenamingspec(specname, base, original, staterens,
      ps.renaming.map(r => r.oldName.sym -> r.newName.sym).toMap)
  }

  /** The automaton specification with its generated specifications and proof obligations
   * (kiv.spec.AutomatonConstrs.mkautomatonspec); its formulas are inferred over the parse's signature, the actions and
   * label invariants with the operations' parameters as variables. The automaton's name is the written one, else the
   * specification's name. */
  private def automatonspec(ps: PreAutomatonSpec, specname: String, parse: Parse): Spec = {
    val specs = ps.speclist.map(_.spec)
    val csignature = presignature_to_csignature(ps.presignature)
    val csig = formula_currentsig(parse, specs, csignature)
    val (_, _, axioms, theorems, _) = specparts(csig, ps.presignature, Nil, ps.axiomlist, ps.theoremlist, Nil, ps)
    def xovs(l: List[PreAnyXov]): List[Xov] = l.map {
      case px: PreXov => px.xov
      case px => throw Typeerror("A state variable needs a type: " + px.xovsym.name, px.location)
    }
    val decls = ps.decls.flatMap(_.preAutomatonDecls).map { d =>
      val proc = csig.entries(d.procsym.sym).collectFirst { case p: Proc => p }
        .getOrElse(throw Typeerror("Unknown procedure " + d.procsym.sym.name, Some(d.procsym.loc)))
      val procdecl = preprocdecl_to_procdecl(csig, PreProcdecl(PreProc(proc, d.procsym.loc), d.prefpl, d.preprog))
      val fpl = procdecl.fpl
      LabOpdecl(d.declname.str, Some(d.label.str), procdecl, d.optype.toAutomatonOperationType,
        d.optaction.map(new Parse(csig, fpl.allparams).infer_anyexpr(_)), None, "")
    }
    val params = decls.flatMap(_.declprocdecl.fpl.allparams).distinct
    val labinvariants = ps.decls.flatMap(_.preLabInvariants).map(li =>
      (li.labranges.map(_.theLabelRange), new Parse(csig, params).infer_formula(li.preexpr)))
    val name = if (ps.asmname.name.isEmpty) Symbol(specname) else ps.asmname
    val labels = kiv.spec.AutomatonConstrs.automatonlabels(name, ps.externalLabels._1.map(_.str), decls)
    ps.decls.flatMap(_.preLabInvariants).flatMap(_.labranges).flatMap(_.labels).find(l => !labels.contains(l.str)).foreach(l =>
      throw Typeerror(l.str + " is no label of the automaton " + name.name, Some(l.loc)))
    val actionsort = Type.mksort(Symbol(name.name + kiv.spec.AutomatonSpecUtils.actionSortString)).toType
    val actions = ps.specialActions._1.predatasortdeflist.flatMap(_.preconstructordeflist.map(parse.preconstructordeftoconstructordef(_, actionsort)))
    kiv.spec.AutomatonConstrs.mkautomatonspec(specname, name, specs, csignature, axioms, theorems, ps.options,
      xovs(ps.statevars), xovs(ps.localstatevars), xovs(ps.ghostvars), xovs(List(ps.threadid)).head, ps.externalLabels._1.map(_.str),
      actions, ps.init, decls, labinvariants, ps.optrely.map(new Parse(csig, Nil).infer_formula(_)), ps.speccomment.str)
  }

  /** The automaton refinement: the export (abstract) automaton refined by the import (concrete) one, with its proof
   * obligations (kiv.spec.AutomatonConstrs.mkautomatonrefinement); its formulas are inferred over the parse's signature with
   * the parameters of both automata's operations as variables. */
  private def automatonrefinement(ps: PreAutomatonRefinement, specname: String, parse: Parse): Spec = {
    def automaton(sl: SpecAndLocation): kiv.spec.AutomatonSpec9 = sl.spec match {
      case a: kiv.spec.AutomatonSpec9 => a
      case _ => throw Typeerror("Specification " + sl.strloc.str + " is no automaton specification", Some(sl.strloc.loc))
    }
    val (exp, imp) = (automaton(ps.exportspec), automaton(ps.importspec))
    val used = ps.speclist.map(_.spec)
    val (csignature, cgens, axioms, theorems, _) =
      specparts(parse.csig, ps.presignature, ps.cgenlist, ps.axiomlist, ps.theoremlist, Nil, ps)
    val params = (exp.labopdecllist ++ imp.labopdecllist).flatMap(_.declprocdecl.fpl.allparams).distinct
    val labels = kiv.spec.AutomatonConstrs.automatonlabels(imp.name, imp.externalLabels, imp.labopdecllist)
    ps.localabstractions.flatMap(_.labranges).flatMap(_.labels).find(l => !labels.contains(l.str)).foreach(l =>
      throw Typeerror(l.str + " is no label of the concrete automaton " + imp.name.name, Some(l.loc)))
    def fma(e: PreExpr): Expr = new Parse(parse.csig, params).infer_formula(e)
    def term(e: PreExpr): Expr = new Parse(parse.csig, params).infer_anyexpr(e)
    def action(aut: kiv.spec.AutomatonSpec9, e: PreExpr): Expr = {
      val t = term(e)
      if (t.typ != aut.actionType)
        throw Typeerror(kiv.printer.Prettyprint.pp(t) + " is no action of the automaton " + aut.name.name, e.location)
      t
    }
    kiv.spec.AutomatonConstrs.mkautomatonrefinement(specname, exp, imp, used, csignature, cgens, axioms, theorems,
      ps.abstraction.map(fma), ps.localabstractions.map(la => (la.labranges.map(_.theLabelRange), fma(la.preexpr))),
      ps.actionmapping.map { case (a, cs) => (action(exp, a), cs.map(action(imp, _))) }, ps.speccomment.str)
  }

  /** The asm refinement specification: the export (abstract) data ASM refined by the import (concrete) one, with its
   * proof obligations (kiv.dataasm.refinement.RefinementObligations.mkdataasmrefinementspec); the theorems and assertions
   * are inferred over the parse's signature. */
  private def dataasmrefinementspec(ps: PreDataASMRefinementSpec, specname: String, parse: Parse): Spec = {
    def machine(sl: SpecAndLocation): kiv.spec.DataASMSpec7 = sl.spec match {
      case d: kiv.spec.DataASMSpec7 => d
      case _ => throw Typeerror("Specification " + sl.strloc.str + " is no data asm specification", Some(sl.strloc.loc))
    }
    val (exp, imp) = (machine(ps.exportspec), machine(ps.importspec))
    val (csignature, _, _, theorems, _) = specparts(parse.csig, ps.presignature, Nil, Nil, ps.theoremlist, Nil, ps)
    kiv.dataasm.refinement.RefinementObligations.mkdataasmrefinementspec(specname, exp, imp, ps.usedspeclist.map(_.spec),
      csignature, ps.procmappings, ps.abs._1, ps.internalequivalence.map(_._1), ps.recoveryrestriction.map(_._1), theorems,
      labassertions_of(parse.csig, ps.labassertions, specname), ps.comment.str)
  }

  /** The reduced data ASM specification: the data ASM of the used asm reduction specification with its operations
   * reduced by the reduction's movers (kiv.dataasm.reductions.Reductions.mkreduceddataasmspec); the written type,
   * restated contracts (over the operation's parameters) and assertions are inferred over the parse's signature. The
   * machine keeps the name of the reduced data ASM unless one is written. */
  private def reduceddataasmspec(ps: PreReducedDataASMSpec, specname: String, parse: Parse): Spec = {
    val used = ps.speclist.head
    if (ps.speclist.length > 1)
      throw Typeerror("A reduced data ASM uses one asm reduction specification", Some(ps.speclist(1).strloc.loc))
    val reduction = used.spec match {
      case r: kiv.spec.DataASMReductionSpec6 => r
      case _ => throw Typeerror("Specification " + used.strloc.str + " is no asm reduction specification", Some(used.strloc.loc))
    }
    val base = reduction.dataasm
    val csig = parse.csig
    val written = dataasmtype_of(csig, ps.dataasmtype, base.state ++ base.ghoststate, base.speclist)
    val restatements = ps.contracts.map { r =>
      val decl = base.decllist.find(_.declname == r.declname.str)
        .getOrElse(throw Typeerror("The data ASM has no operation " + r.declname.str, Some(r.declname.loc)))
      val fpl = decl.declprocdecl.fpl
      def fma(e: PreExpr): Expr = new Parse(csig, fpl.fvalueparams ++ fpl.fvarparams ++ fpl.foutparams).infer_formula(e)
      r match {
        case ar: PreAuxiliaryContractRestatement =>
          if (!decl.isAuxiliary) throw Typeerror("The operation " + r.declname.str + " is no auxiliary operation", Some(r.declname.loc))
          AuxiliaryContractRestatement0(r.declname.str, ar.withInvariants, ar.invariantNames.map(_.str), fma(r.strengthenedPre),
            fma(r.strengthenedGuar), r.atomicGuards.map(fma), fma(r.strengthenedPost))
        case _ =>
          if (!decl.isInterface) throw Typeerror("The operation " + r.declname.str + " is no interface operation", Some(r.declname.loc))
          InterfaceContractRestatement0(r.declname.str, fma(r.strengthenedPre), fma(r.strengthenedGuar), r.atomicGuards.map(fma),
            fma(r.strengthenedPost))
      }
    }
    kiv.dataasm.reductions.Reductions.mkreduceddataasmspec(specname,
      if (ps.asmname.sym.name.isEmpty) base.name else ps.asmname.sym, reduction,
      presignature_to_csignature(ps.presignature).varcommentlist, written, ps.options.map(_.toDataASMReductionOption),
      restatements, labassertions_of(csig, ps.labassertions, specname))
  }

  /**
   * The pre-specification of the text (over the available specifications specs) and the function
   * that makes the specification of a given name from it. The text is read over the predefined
   * signature; the signatures of the used specifications and the written signature are added as
   * they are read.
   */
  def parse_prespec(text: String, specs: List[(String, Spec)]): (PreSpec, String => Spec) = {
    val parse = new Parse(GlobalSig.empty_sig, Nil)
    parse.availablespecs = specs.map(_._2)
    parse.availablenamedspecs = specs
    def firstkeyword(ps: PreSpec): String = ps.specKeywords.headOption.map(_.str).getOrElse("")
    run_parser(text, ParseGoals.spec, parse) match {
      case ps: PreEnrichedSpec if (firstkeyword(ps) == "data specification" || firstkeyword(ps) == "generic data specification")
                                    && parse.predataspecs.nonEmpty =>
        val gds = parse.predataspecs.head
        (ps, (specname: String) => dataspec(gds, specname, parse))
      case ps: PreEnrichedSpec if firstkeyword(ps) == "specification" && parse.predataspecs.nonEmpty =>
        val gds = parse.predataspecs.head
        val params = parse.complexparams
        (ps, (specname: String) => complexspec(ps, gds, params, specname, parse))
      case ps: PreEnrichedSpec if firstkeyword(ps) == "specification" => (ps, (specname: String) => basicspec(ps, specname, parse))
      case ps: PreEnrichedSpec => (ps, (specname: String) => enrichedspec(ps, specname, parse))
      case ps: PreGenericSpec => (ps, (specname: String) => genericspec(ps, specname, parse))
      case ps: PreInstantiatedSpec => (ps, (specname: String) => instantiatedspec(ps, specname, parse))
      case ps: PreActualizedSpec if firstkeyword(ps) == "rename" => (ps, (specname: String) => renamedspec(ps, specname, parse))
      case ps: PreActualizedSpec => (ps, (specname: String) => actualizedspec(ps, specname, parse))
      case ps: PreDataASMSpec => (ps, (specname: String) => dataasmspec(ps, specname, parse))
      case ps: PreDataASMRenamingSpec => (ps, (specname: String) => dataasmrenamingspec(ps, specname))
      case ps: PreDataASMReductionSpec => (ps, (specname: String) =>
        kiv.dataasm.reductions.Reductions.mkdataasmreductionspec(specname, ps.speclist.map(_.spec),
          presignature_to_csignature(ps.presignature), ps.inlinecalls.map(_.proc), ps.reductionlist,
          ps.options.map(_.toDataASMAtomsOption), labassertions_of(parse.csig, ps.labassertions, specname)))
      case ps: PreAutomatonRefinement => (ps, (specname: String) => automatonrefinement(ps, specname, parse))
      case ps: PreAutomatonSpec => (ps, (specname: String) => automatonspec(ps, specname, parse))
      case ps: PreDataASMRefinementSpec => (ps, (specname: String) => dataasmrefinementspec(ps, specname, parse))
      case ps: PreReducedDataASMSpec => (ps, (specname: String) => reduceddataasmspec(ps, specname, parse))
      case ps: PreASMspec => (ps, (specname: String) => asmspec(ps, specname, parse))
      case ps: PreRuleSpec => (ps, (specname: String) => rulespec(ps, specname, parse))
      case ps: PreAutomatonProofs => (ps, (specname: String) => automatonproofs(ps, specname, parse))
      case ps: PreSpec =>
        (ps, (specname: String) =>
          throw Parsererror(List("Specification " + specname + ": building a specification of kind " + ps.getClass.getSimpleName +
            " from its parse is not available")))
      case other => throw Parsererror(List("A specification is expected, not " + other))
    }
  }

  /** The sequent of the text. */
  def parse_seq(text: String, vars: List[Xov], csig: Currentsig): Seq = {
    val parse = new Parse(csig, vars)
    run_parser(text, ParseGoals.seq, parse) match {
      case ps: PreSeq => parse.infer_seq(ps)
      case other => throw Parsererror(List("A sequent is expected, not " + other))
    }
  }

  /** The pre-sequent of the text, its expressions inferred (resexpr) and its sequent in resseq. */
  def parse_preseq(text: String, vars: List[Xov], csig: Currentsig): PreSeq = {
    val parse = new Parse(csig, vars)
    run_parser(text, ParseGoals.seq, parse) match {
      case ps: PreSeq => parse.infer_seq(ps); ps
      case other => throw Parsererror(List("A sequent is expected, not " + other))
    }
  }

  /** The program of the text. */
  def parse_prog(text: String, vars: List[Xov], csig: Currentsig): PExpr = {
    val parse = new Parse(csig, vars)
    run_parser(text, ParseGoals.prog, parse) match {
      case pp: PrePExpr => parse.infer_prog(pp)
      case other => throw Parsererror(List("A program is expected, not " + other))
    }
  }

  /** The exception specifications of the text. */
  def parse_exception_specification(text: String, vars: List[Xov], csig: Currentsig): List[ExceptionSpecification] = {
    val parse = new Parse(csig, vars)
    run_parser(text, ParseGoals.exceptionspec, parse) match {
      case esl: PreEsl => parse.infer_esl(esl)
      case other => throw Parsererror(List("Exception specifications are expected, not " + other))
    }
  }

  /** The terms of a list "[ t1, ..., tn ]", the i-th of the i-th type. */
  def parse_typedexprlist(text: String, types: List[Type], vars: List[Xov], csig: Currentsig): List[Expr] = {
    val parse = new Parse(csig, vars)
    run_parser(text, ParseGoals.exprlist, parse) match {
      case pes: List[_] =>
        val pelist = pes.collect { case pe: PreExpr => pe }
        if (pelist.length != types.length)
          throw Parsererror(List("Expected " + types.length + " terms, " + pelist.length + " given"))
        pelist.zip(types).foreach { case (pe, ty) => parse.constrain(pe, ty) }
        pelist.map(parse.build)
      case other => throw Parsererror(List("A list of terms is expected, not " + other))
    }
  }

  /**
   * The terms of a list "[ t1, ..., tn ]" whose types are instances of the given types (under
   * the type substitution inittysubst, if given). Fewer or more terms than types are returned as
   * they are, for the caller to report.
   */
  def parse_insttypedexprlist(text: String, types: List[Type], inittysubst: Option[Map[TyOv, Type]],
                              vars: List[Xov], csig: Currentsig): List[Expr] = {
    val parse = new Parse(csig, vars)
    run_parser(text, ParseGoals.exprlist, parse) match {
      case pes: List[_] =>
        val pelist = pes.collect { case pe: PreExpr => pe }
        val insttypes = types.map(ty => inittysubst.map(ty.tysubst(_)).getOrElse(ty))
        pelist.zip(insttypes).foreach { case (pe, ty) => parse.constrain(pe, ty) }
        pelist.drop(insttypes.length).foreach(pe => parse.constrain(pe, parse.freshtype()))
        pelist.map(parse.build)
      case other => throw Parsererror(List("A list of terms is expected, not " + other))
    }
  }

  /**
   * Parses any input the editor accepts: an expression, a sequent, a program, theorems, variable
   * definitions, ...; the result is the resolved object.
   */
  def parse_any(text: String, vars: List[Xov], csig: Currentsig): Any = {
    val parse = new Parse(csig, vars)
    run_parser(text, ParseGoals.any, parse) match {
      case pe: PreExpr => parse.infer_anyexpr(pe)
      case ps: PreSeq => parse.infer_seq(ps)
      case pp: PrePExpr => parse.infer_prog(pp)
      case esl: PreEsl => parse.infer_esl(esl)
      case ptl: PreTheoremList =>
        ptl.pretheoremlist.foreach {
          case pt: PreSeqTheorem => parse.infer_seq(pt.preSeq)
          case _ =>
        }
        ptl.toTheoremList
      case ppl: PrePatternList => kiv.heuristic.PatternEntries(ppl.prepatternlist.map(parse.infer_pattern))
      case sigvars: List[_] if sigvars.forall(_.isInstanceOf[PreSigVar]) => sigvars.map(_.asInstanceOf[PreSigVar].toXov)
      case abbrevs: List[_] if abbrevs.forall { case (_: Symbol, _: PreExpr) => true; case _ => false } =>
        // parser abbreviations: each expression of any type
        abbrevs.map { case (sym: Symbol, pe: PreExpr) => (sym, parse.infer_anyexpr(pe)) }
      case other => other
    }
  }
}
