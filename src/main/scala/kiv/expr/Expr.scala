package kiv.expr

import kiv.instantiation.{FindInstsExpr, FindSubstitutionsExpr, SubstitutionsExpr, UnifyExpr}
import kiv.latex.{LatexBasicExpr, LatexSequentExpr}
import kiv.mvmatch.{ExprorPatExpr, PatExpr}
import kiv.prog.{CalledprocsExpr, CallstoChooseExpr, PrecalltocallExpr, Proc, Procdecl, ProgFctExpr, RemoveAnnotationsExpr, ThrowsExpr, extractAnnotationsExpr, rmghostExpr}
import kiv.proofreuse.MakePolymorphicExpr
import kiv.rewrite.{ACIList, InstallCode}
import kiv.simplifier.{Csimprule, SimplifyFmaExpr}
import kiv.rule.{ConstructorCutFctExpr, ElimFctExpr, LoopRulesExpr, VDIndFctExpr}
import kiv.signature.{CurrentsigExpr, DefNewSig, GlobalSig, Sigentry}
import kiv.spec.{ApplyMappingExpr, CheckInstspecExpr, LabelRangedAssertions0, Morphism}
import kiv.tl.HasStepsExpr
import kiv.util.{Basicfuns, ContextRewriteExpr, Hashval, Primitive, Typeerror}

/**
 * Expressions: terms and formulas (formulas are the expressions of type bool).
 *
 * Variables (Xov), operations (InstOp) and applications (Ap) build the terms; the logical
 * connectives and equality are operations of GlobalSig applied with Ap. Binders (All, Ex, Lambda),
 * program formulas (Boxe, Diae, Sdiae, Rgbox0, Rgdia0, Varprogexpr) and the temporal formulas are
 * case classes of their own.
 *
 * The predicates are false here and true in the case class they name; the accessors throw
 * Typeerror here and are defined by the case classes that have the part.
 */
abstract class Expr extends PExpr with PatExpr with ExprorPatExpr
    with BoundExpr with EqualmodACExpr with EqualmodRenExpr with NormalFormExpr with OldvarsExpr
    with RemnumexprExpr with SubstTermExpr with TypeSubstExpr with VariablesExpr with VarsExpr
    with FindInstsExpr with FindSubstitutionsExpr with SubstitutionsExpr with LatexBasicExpr
    with LatexSequentExpr with CalledprocsExpr with CallstoChooseExpr with PrecalltocallExpr
    with ThrowsExpr with extractAnnotationsExpr with rmghostExpr with MakePolymorphicExpr
    with ElimFctExpr with LoopRulesExpr with VDIndFctExpr with ApplyMappingExpr with CheckInstspecExpr
    with HasStepsExpr with ContextRewriteExpr with ExprfunsExpr with FormulaFctExpr with UnifyExpr
    with ProgFctExpr with RemoveAnnotationsExpr with CurrentsigExpr with SimplifyFmaExpr with ConstructorCutFctExpr
    with AcmatchExpr with AllvarsExpr with kiv.heuristic.PredlogicExpr with kiv.dataasm.refinement.LinearizeExpr
    with kiv.tl.RGSusExpr {

  def typ: Type
  /** Expressions return no values. */
  def optreturntype: Option[Type] = None
  override def exprp = true

  // ------------------------------------------------------------------------------------------
  // kinds of expressions

  def allp: Boolean = false
  def lambdap: Boolean = false
  def binderp: Boolean = false
  def quantp: Boolean = false
  def boxp: Boolean = false
  def diap: Boolean = false
  def sdiap: Boolean = false
  def rgboxp(): Boolean = false
  def alwp: Boolean = false
  def evp: Boolean = false
  def snxp: Boolean = false
  def wnxp: Boolean = false
  def starp: Boolean = false
  def pallp: Boolean = false
  def pexp: Boolean = false
  def untilp: Boolean = false
  def unlessp: Boolean = false
  def sustainsp: Boolean = false
  def tlprefixp: Boolean = false
  def primep: Boolean = false
  def dprimep: Boolean = false
  def oldxovp: Boolean = false
  def numexprp: Boolean = false
  def varprogexprp: Boolean = false
  /** A numeral (an operation Numint or Numstring). */
  def numeralp: Boolean = false
  /** A box or diamond formula of dynamic logic. */
  def WPFmap: Boolean = this.isInstanceOf[WPFma]
  /** A rely-guarantee formula. */
  def RGFmap: Boolean = this.isInstanceOf[RGFma]

  /** The operation at the head of an application, if the function is an operation. */
  private def headop: Option[NumOp] = this match {
    case Ap(InstOp(rop, _), _) => Some(rop)
    case _ => None
  }
  /** An application of the predefined operation rop to n arguments. */
  private def predefap(rop: Op, n: Int): Boolean = this match {
    case Ap(InstOp(op, _), args) => args.length == n && ((op eq rop) || op == rop)
    case _ => false
  }
  private def isop(rop: Op): Boolean = this match {
    case InstOp(op, _) => (op eq rop) || op == rop
    case _ => false
  }

  /** The constant true. */
  override def truep: Boolean = isop(GlobalSig.true_rop)
  /** The constant false. */
  override def falsep: Boolean = isop(GlobalSig.false_rop)
  override def anydisp: Boolean = disp
  override def anyconp: Boolean = conp
  def negp: Boolean = predefap(GlobalSig.not_rop, 1)
  def conp: Boolean = predefap(GlobalSig.and_rop, 2)
  def disp: Boolean = predefap(GlobalSig.or_rop, 2)
  def impp: Boolean = predefap(GlobalSig.imp_rop, 2)
  def equivp: Boolean = predefap(GlobalSig.equiv_rop, 2)
  /** An equation t1 = t2. */
  def eqp: Boolean = predefap(GlobalSig.eq_rop, 2)
  /** An equation or an equivalence. */
  def equp: Boolean = eqp || equivp
  /** A conditional (φ ⊃ t1; t2). */
  def itep: Boolean = predefap(GlobalSig.ite_rop, 3)
  /** A modified function f[t1, ..., tn ; t]. */
  def modfunp: Boolean = headop.exists(_.opsym == GlobalSig.modfunsym)
  /** The installed associativity law of the operation, if it is an associative one. */
  def is_assocp(): Option[Csimprule] = if (instopp) InstallCode.assocrule(rawop()) else None
  /** The installed commutativity law of the operation, if it is a commutative one. */
  def is_commp(): Option[Csimprule] = if (instopp) InstallCode.commrule(rawop()) else None
  /** A constant operation (an operation whose type is no function type). */
  def constp: Boolean = instopp && !typ.funtypep

  /** A logical connective (or equality, conditional) at the top. */
  private def connectivep: Boolean = headop match {
    case Some(op: Op) => GlobalSig.predef_ops.contains(op)
    case _ => false
  }
  /**
   * A predicate application p(t1, ..., tn): an application of type bool whose function is no
   * predefined operation (connective, equality, conditional).
   */
  def predp: Boolean = app && (typ == GlobalSig.bool_type) && !connectivep
  /** The predicate of a predicate application with an operation as predicate. */
  def prd: InstOp =
    if (predp && fct.instopp) fct.asInstanceOf[InstOp]
    else throw Typeerror(List(simpleClassName + ".prd undefined"))
  /** A predicate application with an operation as predicate. */
  def oppredp: Boolean = predp && fct.instopp
  /** A literal over an operation predicate: p(t1, ..., tn) or ¬ p(t1, ..., tn). */
  def oplitp: Boolean = oppredp || (negp && termlist.head.oppredp)
  /** A boolean variable or constant, equation or predicate application: a formula without connectives. */
  def atfmap: Boolean =
    (typ == GlobalSig.bool_type) && termp && !(negp || conp || disp || impp || equivp || itep)

  /**
   * A term: variables and operations, applied to terms, and lambda abstractions of terms. Terms
   * contain no quantifiers, programs or temporal operators.
   */
  def termp: Boolean = this match {
    case _: Xov | _: InstOp | _: OldXov => true
    case Ap(f, args) => f.termp && args.forall(_.termp)
    case Lambda(_, body) => body.termp
    case Numexpr(e) => e.termp
    case _ => false
  }
  /** An application term f(t1, ..., tn). */
  def fcttermp: Boolean = app && termp
  /** A formula that can be the test of a program: a boolean term. */
  def bxpp: Boolean = (typ == GlobalSig.bool_type) && termp

  // ------------------------------------------------------------------------------------------
  // parts

  /** The third argument of a conditional. */
  def fma3: Expr = throw Typeerror(List(simpleClassName + ".fma3 undefined"))
  def lambdaexpr: Expr = throw Typeerror(List(simpleClassName + ".lambdaexpr undefined"))
  def numexpr: Expr = throw Typeerror(List(simpleClassName + ".numexpr undefined"))
  def apexprs: List[Expr] = throw Typeerror(List(simpleClassName + ".apexprs undefined"))
  def optop: Option[Op] = throw Typeerror(List(simpleClassName + ".optop undefined"))
  def xovsym: Symbol = throw Typeerror(List(simpleClassName + ".xovsym undefined"))
  def rawop(): NumOp = throw Typeerror(List(simpleClassName + ".rawop undefined"))

  /**
   * The variable at the top of an access form: x for x, f(a)(i) or f[i ; v] ... For other
   * expressions this fails.
   */
  def top_fctvar: Xov = this match {
    case x: Xov => x
    case Ap(f, args) if modfunp => args.head.top_fctvar
    case Ap(f, _) => f.top_fctvar
    case _ => throw Typeerror(List(simpleClassName + ".top_fctvar undefined"))
  }

  /** The direct subexpressions (without the parts inside programs and exception specifications). */
  def subexprs: List[Expr] = this match {
    case Ap(f, args) => f :: args
    case b: Binder => List(b.body)
    case w: WPFma => List(w.fma)
    case r: RGFma => r.vl ::: List(r.rely, r.guar, r.inv) ::: r.optrun.toList ::: List(r.fma)
    case u: UnaryTLFma => List(u.fma)
    case b: BinaryTLFma => List(b.fma1, b.fma2)
    case Prime(x) => List(x)
    case Dprime(x) => List(x)
    case OldXov(x) => List(x)
    case Numexpr(e) => List(e)
    case Varprogexpr(xs, _) => xs
    case _ => Nil
  }
  /** The programs directly in this expression. */
  def subprogs: List[PExpr] = this match {
    case w: WPFma => List(w.prog)
    case r: RGFma => List(r.prog)
    case Varprogexpr(_, p) => List(p)
    case _ => Nil
  }
  /** The formulas of the exception specifications directly in this expression. */
  private def excfmas: List[Expr] = this match {
    case w: WPFma => w.exceptions.map(_.fma)
    case r: RGFma => r.exceptions.map(_.fma)
    case _ => Nil
  }
  private def exists_sub(p: Expr => Boolean): Boolean = p(this) || (subexprs ::: excfmas).exists(_.exists_sub(p))
  private def programfmap(e: Expr): Boolean = e.isInstanceOf[WPFma] || e.isInstanceOf[RGFma] || e.varprogexprp
  private def temporalp(e: Expr): Boolean = e match {
    case _: UnaryTLFma | _: BinaryTLFma | Laststep | Blocked | LastExc(_) => true
    case _ => false
  }

  // ------------------------------------------------------------------------------------------
  // classes of formulas

  /** Contains no program. */
  def noprogp: Boolean = !exists_sub(programfmap)
  /**
   * A formula of predicate logic: no programs, no temporal operators (primed variables are
   * allowed; they denote the values in the next states).
   */
  def plfmap: Boolean = !exists_sub(e => programfmap(e) || temporalp(e))
  /** The same as plfmap. */
  def is_pl_fma: Boolean = plfmap
  /** A formula of predicate logic without primed variables: a condition on one state. */
  def unprimedplfmap(): Boolean = !exists_sub(e => programfmap(e) || temporalp(e) || e.primep || e.dprimep)
  /** A formula of predicate logic without flexible variables: its value is the same in all states. */
  def rigidplfmap: Boolean = unprimedplfmap && free.forall(!_.flexiblep)
  /** A condition on the current state (see unprimedplfmap). */
  def tl_condp: Boolean = unprimedplfmap
  /** Static: no flexible variables, temporal operators, primes or programs over flexible variables. */
  def tl_staticp: Boolean =
    free.forall(!_.flexiblep) && !exists_sub(e => temporalp(e) || e.primep || e.dprimep)
  /** Not static (see tl_staticp). */
  def tl_dynp: Boolean = !tl_staticp
  /**
   * A step formula: relates the current state to the next ones through primed and double primed
   * variables, and may refer to last and blocked; no temporal operators and no programs.
   */
  def tl_steptaup: Boolean = !exists_sub(e => programfmap(e) || e.isInstanceOf[UnaryTLFma] || e.isInstanceOf[BinaryTLFma])
  /** A step formula (see tl_steptaup) that does not refer to blocked steps. */
  def tl_wtaup: Boolean = tl_steptaup && !exists_sub(_.blockedp)
  /**
   * An assertion: a formula about one state, which may contain programs of dynamic logic (boxes
   * and diamonds) but no temporal operators, primed variables or temporal programs.
   */
  def assertionp: Boolean =
    !exists_sub(e => temporalp(e) || e.primep || e.dprimep || e.varprogexprp || e.RGFmap)

  /**
   * The constructor rewrites of the (universally closed) equation this: t1 = t2 where t2 is a
   * constructor term (built from variables and the constructors constrs) and t1 is none gives
   * (t1, t2); the same the other way round. Any other formula gives none.
   */
  def constr_rewrite(constrs: List[Op]): List[(Expr, Expr)] = {
    def constrtermp(t: Expr): Boolean = t match {
      case _: Xov => true
      case InstOp(op, _) => constrs.contains(op)
      case Ap(InstOp(op, _), args) => constrs.contains(op) && args.forall(constrtermp)
      case _ => false
    }
    this match {
      case All(_, body) => body.constr_rewrite(constrs)
      case _ if eqp =>
        val (t1, t2) = (fma1, fma2)
        if (constrtermp(t2) && !constrtermp(t1)) List((t1, t2))
        else if (constrtermp(t1) && !constrtermp(t2)) List((t2, t1))
        else Nil
      case _ => Nil
    }
  }

  /** A temporal program formula [: vl | prog ] or a rely-guarantee formula. */
  def tlprogfmap: Boolean = varprogexprp || RGFmap

  /**
   * A formula of dynamic logic: no flexible variables, no temporal operators or primes, and all
   * programs are DL programs.
   */
  override def DLexprp: Boolean =
    !exists_sub(e => e.xovp && e.asInstanceOf[Xov].flexiblep || temporalp(e) || e.primep || e.dprimep ||
      e.varprogexprp || e.RGFmap || (e.isInstanceOf[WPFma] && !e.prog.DLp))
  /** Expressions in DL programs must be DL expressions. */
  def DLp: Boolean = DLexprp
  /** Expressions in temporal programs are conditions on one state. */
  def TLp: Boolean = unprimedplfmap
  /** An access form of DL: a static variable, or an access form applied to DL expressions. */
  def DLaccessformp: Boolean = this match {
    case x: Xov => !x.flexiblep
    case Ap(f, args) => f.DLaccessformp && args.forall(_.DLexprp)
    case _ => false
  }
  /** The programs in an expression must be sequential. */
  def seqprogp: Boolean = subprogs.forall(_.seqprogp) && subexprs.forall(_.seqprogp)

  // ------------------------------------------------------------------------------------------
  // variables

  /** The free variables. */
  def free: List[Xov] = vars
  /** The variables x that occur as x'. */
  def primedvars: List[Xov] = collect_vars(e => if (e.primep) Some(e.vari) else None)
  /** The variables x that occur as x''. */
  def dprimedvars: List[Xov] = collect_vars(e => if (e.dprimep) Some(e.vari) else None)
  /** The flexible variables that occur without prime. */
  def unprimedvars: List[Xov] = {
    def rec(e: Expr, acc: List[Xov]): List[Xov] = e match {
      case Prime(_) | Dprime(_) => acc
      case x: Xov => if (x.flexiblep) Primitive.adjoin_eq(x, acc) else acc
      case b: Binder => Primitive.detdifference_eq(rec(b.body, Nil), b.vl).foldLeft(acc)((a, x) => Primitive.adjoin_eq(x, a))
      case _ => (e.subexprs ::: e.excfmas).foldLeft(acc)((a, s) => rec(s, a))
    }
    rec(this, Nil).reverse
  }
  private def collect_vars(f: Expr => Option[Xov]): List[Xov] = {
    def rec(e: Expr, acc: List[Xov]): List[Xov] = {
      val acc1 = f(e) match { case Some(x) => Primitive.adjoin_eq(x, acc) case None => acc }
      (e.subexprs ::: e.excfmas).foldLeft(acc1)((a, s) => rec(s, a))
    }
    rec(this, Nil).reverse
  }
  /** Adds the variables of this (free and bound) to vars. */
  def allvrs(vars: List[Xov]): List[Xov] = {
    val withbound = this match {
      case b: Binder => b.vl.foldLeft(vars)((a, x) => Primitive.adjoin_eq(x, a))
      case x: Xov => Primitive.adjoin_eq(x, vars)
      case _ => vars
    }
    val withexprs = (subexprs ::: excfmas).foldLeft(withbound)((a, s) => s.allvrs(a))
    subprogs.foldLeft(withexprs)((a, p) => p.allvrs(a))
  }
  /** The variables an expression in a program reads: its free variables. */
  def readvars(labassertions: List[LabelRangedAssertions0], specname: String): List[Xov] = free

  /** The terms of the expression (see terms_of_expr). */
  def terms_of_pexpr(elimrulep: Boolean, elimheup: Boolean): List[Expr] = terms_of_expr(elimrulep, elimheup)

  /**
   * Equal to cobj when the assertions in the programs are ignored: the same kind of expression
   * with the same variables and operations, whose programs are equal modulo assertions.
   */
  def equal_mod_assertions(cobj: PExpr): Boolean = cobj match {
    case e: Expr =>
      (this eq e) || (
        if (subexprs.isEmpty && subprogs.isEmpty) this == e
        else getClass == e.getClass && boundvars == e.boundvars &&
          Primitive.Forall2((x: Expr, y: Expr) => x.equal_mod_assertions(y), subexprs, e.subexprs) &&
          Primitive.Forall2((x: PExpr, y: PExpr) => x.equal_mod_assertions(y), subprogs, e.subprogs) &&
          Primitive.Forall2((x: Expr, y: Expr) => x.equal_mod_assertions(y), excfmas, e.excfmas) &&
          (this match {
            case w: WPFma => w.exceptions.map(excop) == e.exceptions.map(excop)
            case r: RGFma => r.exceptions.map(excop) == e.exceptions.map(excop)
            case _ => true
          }))
    case _ => false
  }
  private def excop(es: ExceptionSpecification): Option[Op] = es match {
    case OpExceptionSpecification(op, _) => Some(op)
    case _ => None
  }
  /** The variables bound by a binder. */
  private def boundvars: List[Xov] = this match {
    case b: Binder => b.vl
    case _ => Nil
  }

  // ------------------------------------------------------------------------------------------
  // subterms

  /** sub occurs in this (this itself included). */
  def subtermp(sub: Expr): Boolean = this == sub || subexprs.exists(_.subtermp(sub))
  /** sub occurs in this as a proper subterm or is this, ignoring the bodies of binders and programs. */
  def weak_subtermp(sub: Expr): Boolean = this == sub || (this match {
    case Ap(f, args) => (f :: args).exists(_.weak_subtermp(sub))
    case _ => false
  })

  // ------------------------------------------------------------------------------------------
  // programs in expressions

  /** Evaluating an expression calls no procedure. */
  def calledprocs_without_step: List[Proc] = subprogs.flatMap(_.calledprocs_without_step)
  /** Evaluating an expression never blocks. */
  def nonblockingp(pdecls: List[Procdecl], okprocs: List[Proc]): Boolean = true
  /** The procedures called in the programs of this expression, added to doneprocs. */
  def rec_called(doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc] =
    subprogs.foldLeft(doneprocs)((dps, p) => p.rec_called(dps, apdl, failonloop))
  /** An expression is a flat statement. */
  def is_flat_stm(alreadycalled: List[Proc], apdl: List[Procdecl]): Boolean =
    subprogs.forall(_.is_flat_stm(alreadycalled, apdl))

  /**
   * Rebuilds this with the direct subexpressions, programs and exception specifications mapped by
   * the functions; the bound variables of binders and the variable lists are kept. Returns this
   * when nothing changed.
   */
  def mapparts(fe: Expr => Expr, fp: PExpr => PExpr, fx: ExceptionSpecification => ExceptionSpecification): Expr = {
    def ex(es: List[ExceptionSpecification]) = Primitive.smapcar(fx, es)
    this match {
      case Ap(f, args) =>
        val nf = fe(f); val nargs = Primitive.smapcar(fe, args)
        if ((nf eq f) && (nargs eq args)) this else Ap(nf, nargs)
      case b: Binder => b.Binder(b.vl, fe(b.body))
      case w: WPFma => w.WPFma(fp(w.prog), fe(w.fma), ex(w.exceptions))
      case r: RGFma => r.RGFma(r.vl, fe(r.rely), fe(r.guar), fe(r.inv), r.optrun.map(fe), fp(r.prog), fe(r.fma), ex(r.exceptions))
      case u: UnaryTLFma => u.UnaryTLFma(fe(u.fma))
      case b: BinaryTLFma => b.BinaryTLFma(fe(b.fma1), fe(b.fma2))
      case Numexpr(e) => val ne = fe(e); if (ne eq e) this else Numexpr(ne)
      case Varprogexpr(xs, p) => val np = fp(p); if (np eq p) this else Varprogexpr(xs, np)
      case _ => this
    }
  }

  /** Expressions are deterministic; the programs in them are determinized. */
  def dtrminize: Expr = mapparts(_.dtrminize, _.dtrminize, _.dtrminize)

  // ------------------------------------------------------------------------------------------
  // substitution and renaming

  /**
   * Instantiates the free variables by subst and the type variables by tysubst (simultaneously).
   * Bound variables are renamed when a substituted term would be captured (Inst.inst_quant).
   * With trp, the types of the substituted terms are checked against the (instantiated) types of
   * their variables. With substeqp the substitution stems from equations that hold in the current
   * state only: below temporal operators and in programs only static variables are instantiated,
   * and only by rigid terms, in a program neither a variable it assigns or binds nor by a term with
   * one. A primed variable can only be renamed (substituted by a variable), otherwise this fails.
   * Returns this when nothing changes.
   */
  def inst_expr(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): Expr =
    if (subst.isEmpty && tysubst.isEmpty) this
    else this match {
      case x: Xov =>
        subst.get(x) match {
          case Some(t) =>
            if (trp && t.typ != x.typ.typesubst(tysubst))
              throw Typeerror(List("inst_expr: term of type " + t.typ.pp_type + " for variable " + x.xovsym.name +
                " of type " + x.typ.pp_type))
            t
          case None => x.typesubst_xov(tysubst)
        }
      case InstOp(op, ty) =>
        val nty = ty.typesubst(tysubst)
        if (nty eq ty) this else InstOp(op, nty)
      case Ap(f, args) =>
        val nf = f.inst_expr(subst, tysubst, trp, substeqp)
        val nargs = Primitive.smapcar((t: Expr) => t.inst_expr(subst, tysubst, trp, substeqp), args)
        if ((nf eq f) && (nargs eq args)) this else Ap(nf, nargs)
      case b: Binder =>
        val (rvl, rbody) = Inst.inst_quant(b.vl, b.body, subst, tysubst, trp, substeqp)
        b.Binder(rvl, rbody)
      case Prime(x) => Prime(x.inst_var(subst, tysubst))
      case Dprime(x) => Dprime(x.inst_var(subst, tysubst))
      case OldXov(x) => OldXov(x.inst_var(subst, tysubst))
      case Numexpr(e) =>
        val ne = e.inst_expr(subst, tysubst, trp, substeqp)
        if (ne eq e) this else Numexpr(ne)
      case Laststep | Blocked | LastExc(_) => this
      case w: WPFma =>
        // the variables assigned by the program denote new values in the formulas after it: one renamed
        // to a variable (as a bound variable is renamed; tlinst renames it in the program) is renamed
        // there alike, to a variable the formula does not mention; the others are substituted only where
        // they are free there, by terms without the variables the program assigns
        val asgvs = w.prog.asgvars
        val psubst = inst_restrict(subst, substeqp, asgvs ::: w.prog.allvars.filterNot(w.prog.vars.contains))
        val (rens, others) = psubst.partition(xt => Primitive.contains_eq(asgvs, xt._1) && xt._2.xovp)
        if (rens.exists(xt => xt._2 != xt._1 && Primitive.contains_eq(w.free, xt._2.asInstanceOf[Xov]))) Basicfuns.fail()
        val nprog = w.prog.tlinst(Nil, psubst, tysubst, false)
        val post = w.fma :: w.exceptions.map(_.fma)
        val substd = (others -- asgvs).filter(xt => post.exists(f => Primitive.contains_eq(f.free, xt._1)))
        if (substd.exists(xt => !Primitive.disjoint_eq(xt._2.vars, nprog.asgvars))) Basicfuns.fail()
        val fsubst = rens ++ substd
        val nfma = w.fma.inst_expr(fsubst, tysubst, trp, substeqp)
        val nexc = Primitive.smapcar((es: ExceptionSpecification) => es.inst_exc(fsubst, tysubst, trp, substeqp), w.exceptions)
        w.WPFma(nprog, nfma, nexc)
      case r: RGFma =>
        val rsubst = inst_restrict(subst, substeqp, r.prog.asgvars ::: r.prog.allvars.filterNot(r.prog.vars.contains))
        def ie(e: Expr) = e.inst_expr(rsubst, tysubst, trp, substeqp)
        r.RGFma(r.vl.map(_.inst_var(rsubst, tysubst)), ie(r.rely), ie(r.guar), ie(r.inv), r.optrun.map(ie),
          r.prog.tlinst(Nil, rsubst, tysubst, false), ie(r.fma),
          Primitive.smapcar((es: ExceptionSpecification) => es.inst_exc(rsubst, tysubst, trp, substeqp), r.exceptions))
      case Varprogexpr(xs, p) =>
        val rsubst = inst_restrict(subst, substeqp, xs ::: p.asgvars ::: p.allvars.filterNot(p.vars.contains))
        val nxs = xs.map(_.inst_var(rsubst, tysubst))
        val np = p.tlinst(Nil, rsubst, tysubst, false)
        if (Primitive.list_equals_eq(nxs, xs) && (np eq p)) this else Varprogexpr(nxs, np)
      case _ =>
        // temporal formulas
        val rsubst = inst_restrict(subst, substeqp)
        mapparts(_.inst_expr(rsubst, tysubst, trp, substeqp), identity, identity)
    }

  /**
   * Below temporal operators and in programs, an equational substitution keeps only static variables
   * with rigid terms; in a program also only variables it neither assigns nor binds (fixed), by terms
   * without them.
   */
  private def inst_restrict(subst: Map[Xov, Expr], substeqp: Boolean, fixed: List[Xov] = Nil): Map[Xov, Expr] =
    if (!substeqp) subst
    else subst.filterNot(xt => xt._1.flexiblep || !xt._2.rigidplfmap ||
                               Primitive.contains_eq(fixed, xt._1) || !Primitive.disjoint_eq(xt._2.vars, fixed))

  /** inst_expr for a substitution that may contain pairs x -> x, which are dropped first. */
  def inst_expr_test(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): Expr =
    inst_expr(subst.filterNot(xt => xt._1 eq xt._2), tysubst, trp, substeqp)

  /** The same as inst_expr. */
  def inst(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): Expr =
    inst_expr(subst, tysubst, trp, substeqp)
  /** The same as inst_expr, with the arguments one by one. */
  def inst(subst: Map[Xov, Expr])(tysubst: Map[TyOv, Type])(trp: Boolean)(substeqp: Boolean)(implicit curried: DummyImplicit): Expr =
    inst_expr(subst, tysubst, trp, substeqp)

  /**
   * Instantiation of an expression in a program: the variables vs are excluded from the
   * substitution, the types are checked and the substitution is no equational one.
   */
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Expr =
    inst_expr(subst -- vs, tysubst, true, false)

  /** Substitutes the terms for the variables (position by position). */
  def subst_expr(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): Expr = {
    if (vars.length != terms.length)
      throw Typeerror(List("subst_expr: " + vars.length + " variables, but " + terms.length + " terms"))
    inst_expr(vars.zip(terms).toMap, Map.empty, trp, substeqp)
  }
  /** The same as subst_expr. */
  def subst(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): Expr =
    subst_expr(vars, terms, trp, substeqp)
  /**
   * subst_expr, then the applications of lambda expressions in the result are beta-reduced, e.g.
   * f(a) with f := λ x. g(x) gives g(a).
   */
  def subst_expr_reduce(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): Expr =
    subst_expr(vars, terms, trp, substeqp).beta_reduce(trp, substeqp)
  /** Reduces the applications of lambda expressions (with the right number of arguments). */
  def beta_reduce(trp: Boolean, substeqp: Boolean): Expr = {
    val red = mapparts(_.beta_reduce(trp, substeqp), identity, identity)
    red match {
      case Ap(Lambda(lvl, body), args) if lvl.length == args.length =>
        body.subst_expr(lvl, args, trp, substeqp).beta_reduce(trp, substeqp)
      case _ => red
    }
  }

  /**
   * Renames the variables vars to newvars (position by position) in all free occurrences, also in
   * programs and in primed variables. With allp, also variables bound in the expression are
   * renamed (in the binders and in their bodies); otherwise a binder of one of the variables hides
   * it in its body.
   */
  def replace(vars: List[Xov], newvars: List[Xov], allp: Boolean): Expr =
    if (vars.isEmpty) this
    else this match {
      case x: Xov => x.repl_xov(vars, newvars)
      case _: InstOp | Laststep | Blocked | LastExc(_) => this
      case Prime(x) => val nx = x.repl_xov(vars, newvars); if (nx eq x) this else Prime(nx)
      case Dprime(x) => val nx = x.repl_xov(vars, newvars); if (nx eq x) this else Dprime(nx)
      case OldXov(x) => val nx = x.repl_xov(vars, newvars); if (nx eq x) this else OldXov(nx)
      case b: Binder =>
        if (allp) b.Binder(b.vl.map(_.repl_xov(vars, newvars)), b.body.replace(vars, newvars, allp))
        else {
          val (vs, nvs) = vars.zip(newvars).filterNot(vn => Primitive.contains_eq(b.vl, vn._1)).unzip
          // a bound variable that a free one is renamed to is renamed first (no capture)
          val free = b.body.free
          val capt = b.vl.filter(v => vs.zip(nvs).exists(vn => vn._2 == v && Primitive.contains_eq(free, vn._1)))
          val fresh = DefNewSig.new_xov_list(capt, Nil, b.allvars ::: newvars, true)
          b.Binder(b.vl.map(_.repl_xov(capt, fresh)), b.body.replace(capt, fresh, false).replace(vs, nvs, allp))
        }
      case r: RGFma =>
        def re(e: Expr) = e.replace(vars, newvars, allp)
        r.RGFma(r.vl.map(_.repl_xov(vars, newvars)), re(r.rely), re(r.guar), re(r.inv), r.optrun.map(re),
          r.prog.replace_prog(vars, newvars, allp), re(r.fma),
          Primitive.smapcar((es: ExceptionSpecification) => es.replace_exc(vars, newvars, allp), r.exceptions))
      case Varprogexpr(xs, p) =>
        val nxs = xs.map(_.repl_xov(vars, newvars))
        val np = p.replace_prog(vars, newvars, allp)
        if (Primitive.list_equals_eq(nxs, xs) && (np eq p)) this else Varprogexpr(nxs, np)
      case _ =>
        mapparts(_.replace(vars, newvars, allp), _.replace_prog(vars, newvars, allp), _.replace_exc(vars, newvars, allp))
    }
  /** The same as replace (for an expression as a program expression). */
  def replace_prog(vars: List[Xov], newvars: List[Xov], allp: Boolean): Expr = replace(vars, newvars, allp)

  // ------------------------------------------------------------------------------------------
  // temporal logic

  /**
   * Replaces the free occurrences of the variables vars (not those under a prime) by f applied to
   * them, e.g. with f = Prime every x of vars becomes x'.
   */
  def map_plfma(vars: List[Xov], f: Xov => Expr): Expr =
    if (vars.isEmpty) this
    else this match {
      case x: Xov => if (Primitive.contains_eq(vars, x)) f(x) else x
      case Prime(_) | Dprime(_) | OldXov(_) => this
      case b: Binder => b.Binder(b.vl, b.body.map_plfma(Primitive.detdifference_eq(vars, b.vl), f))
      case _ => mapparts(_.map_plfma(vars, f), identity, identity)
    }
  /** The formula for the next state after a program step: every free flexible variable x becomes x'. */
  def prime_plfma: Expr = map_plfma(free.filter(_.flexiblep), x => Prime(x))
  /** The formula for the state after the next environment step: every free flexible variable x becomes x''. */
  def dprime_plfma: Expr = map_plfma(free.filter(_.flexiblep), x => Dprime(x))

  /** The rely of a rely-guarantee formula, extended by: the environment keeps the invariant: rely ∧ (inv → inv'') (the rules take it apart). */
  def fullrely: Expr = Exprfuns.mkcon(rely, Exprfuns.mkimp(inv, inv.dprime_plfma))
  /** The guarantee of a rely-guarantee formula, extended by: the program keeps the invariant: guar ∧ (inv → inv'). */
  def fullguar: Expr = Exprfuns.mkcon(guar, Exprfuns.mkimp(inv, inv.prime_plfma))

  /**
   * The formula that must hold when the program of this formula ends with the exception op: the
   * one of its specification for op, else the default one, else false.
   */
  def exc_spec_phi(op: Op): Expr = {
    val opspec = exceptions.collectFirst { case OpExceptionSpecification(op1, phi) if op1 == op => phi }
    opspec.getOrElse(exceptions.collectFirst { case DefaultExceptionSpecification(phi) => phi }.getOrElse(GlobalSig.false_op))
  }

  /**
   * The formula with the leading statement of its program replaced by bagnew (removed for None;
   * this fails when nothing would be left of the program). With stepp the replacement is a step
   * whose condition is conjoined to the result; without, the leading statement took a step and
   * the rest runs from the next state (○ rest, as the rules' fallbacks ○ last show).
   */
  def repl_leading_stm_phi(bagnew: Option[PExpr], stepp: Boolean): Expr = {
    def newprog(p: PExpr): (Expr, PExpr) =
      if (stepp) p.repl_leading_stm_step(bagnew) else (GlobalSig.true_op, p.repl_leading_stm_nostep(bagnew))
    val (cond, res) = this match {
      case w: WPFma => val (c, np) = newprog(w.prog); (c, w.WPFma(np, w.fma, w.exceptions))
      case r: RGFma => val (c, np) = newprog(r.prog); (c, r.RGFma(r.vl, r.rely, r.guar, r.inv, r.optrun, np, r.fma, r.exceptions))
      case Varprogexpr(xs, p) => val (c, np) = newprog(p); (c, if (np eq p) this else Varprogexpr(xs, np))
      case _ => throw Typeerror(List(simpleClassName + ".repl_leading_stm_phi undefined: no program formula"))
    }
    FormulaFct.mk_t_f_con(cond, if (stepp) res else ExprConstrs.mksnx(res))
  }

  /**
   * Holds trivially in the last state of a run: last itself, a formula guarded by ¬ last, a
   * disjunction with last, or a condition on the current state only.
   */
  def is_trivial_last: Boolean =
    this == Laststep || unprimedplfmap ||
      (impp && fma1.negp && fma1.termlist.head == Laststep) ||
      (disp && split_disjunction.contains(Laststep))

  /**
   * The definedness condition of a term: the domains of the partial operations applied in it hold
   * for their arguments (true for a term without partial operations).
   */
  def delta: Expr = this match {
    case Ap(f, args) =>
      val argdeltas = (f :: args).map(_.delta)
      val own = f match {
        case InstOp(op, _) if op.optdomain.nonEmpty =>
          op.optdomain.get match {
            case Lambda(dvl, body) => List(body.subst_expr(dvl, args, false, false))
            case dom => List(Ap(dom, args))
          }
        case _ => Nil
      }
      FormulaFct.mk_t_f_conjunction(argdeltas.filterNot(_.truep) ::: own)
    case Numexpr(e) => e.delta
    case _ => GlobalSig.true_op
  }
  /**
   * The definedness condition (delta) and the exceptions that evaluating the expression throws,
   * with their conditions; the operations carry no exceptions, so the list is empty.
   */
  def deltaEpsilon: (Expr, List[(Op, Expr)]) = (delta, Nil)

  /** None of the free variables is one of vars. */
  def freevars_are_disjoint_from(vars: List[Xov]): Boolean = Primitive.disjoint_eq(free, vars)

  /**
   * For an equation (or equivalence) x = t or t = x with a variable x that does not occur in t
   * (and is one of the given variables, if any): x and t. The left side is tried first.
   */
  def select_var_term_easy(optvars: Option[List[Xov]]): Option[(Xov, Expr)] =
    if (!(eqp || equivp)) None
    else {
      def sel(side: Expr, other: Expr): Option[(Xov, Expr)] = side match {
        case x: Xov if optvars.forall(vs => Primitive.contains_eq(vs, x)) && !Primitive.contains_eq(other.free, x) => Some((x, other))
        case _ => None
      }
      sel(fma1, fma2).orElse(sel(fma2, fma1))
    }

  /** The same as replace. */
  override def repl(vars: List[Xov], newvars: List[Xov], allp: Boolean): Expr = replace(vars, newvars, allp)
  /** The same as replace (used when renamings of proofs are adjusted). */
  def repl_adjust(vars: List[Xov], newvars: List[Xov], allp: Boolean): Expr = replace(vars, newvars, allp)
  /** The same as replace with allp (Xov gives the renamed variable). */
  def repl_xov(vars: List[Xov], newvars: List[Xov]): Expr = replace(vars, newvars, true)

  /**
   * Replaces the subexpressions that are keys of theta by their values (the outermost ones first;
   * the values are not searched again). Keys with variables bound by a binder are not replaced in
   * its body.
   */
  def mapping_apply_expr(theta: List[(Expr, Expr)]): Expr =
    if (theta.isEmpty) this
    else theta.find(_._1 == this) match {
      case Some((_, value)) => value
      case None => this match {
        case b: Binder =>
          b.Binder(b.vl, b.body.mapping_apply_expr(theta.filter(kv => Primitive.disjoint_eq(kv._1.vars, b.vl))))
        case _ => mapparts(_.mapping_apply_expr(theta), identity, identity)
      }
    }

  /** mapping_apply_expr for an expression in a program. */
  override def mapping_apply_dl(theta: List[(Expr, Expr)]): Expr = mapping_apply_expr(theta)

  /**
   * The size of the expression, as the value of a formula for the order in which formulas are
   * considered: the number of variables, operations and constructs in it (programs count 1).
   */
  def calc_value: Int = 1 + (subexprs ::: excfmas).foldLeft(0)((sum, e) => sum + e.calc_value) + subprogs.length

  // ------------------------------------------------------------------------------------------
  // rewrite rules (simplifier)

  /**
   * The hash string of the head of a term: the type of a variable, the symbol of an operation,
   * for an equation the type of its sides, otherwise that of the function.
   */
  def rw_hash_string_expr: Hashval =
    if (xovp) new Hashval(typ.typestring)
    else if (instopp) new Hashval(opsym.name)
    else if (app && fct.eqopp) new Hashval(termlist.head.typ.typestring)
    else if (app) fct.rw_hash_string_expr
    else Basicfuns.fail()
  /** The hash string of a formula for the tables of rewrite rules: its connective or construct, else its head. */
  def rw_hash_string_ext: Hashval = this match {
    case _ if truep => Hashval.hashval_true
    case _ if falsep => Hashval.hashval_false
    case _ if negp => Hashval.hashval_not
    case _ if conp => Hashval.hashval_con
    case _ if disp => Hashval.hashval_dis
    case _ if impp => Hashval.hashval_imp
    case _ if equivp => Hashval.hashval_equiv
    case All(_, _) => Hashval.hashval_all
    case Ex(_, _) => Hashval.hashval_ex
    case Diae(_, _, _) => Hashval.hashval_dia
    case Boxe(_, _, _) => Hashval.hashval_box
    case Sdiae(_, _, _) => Hashval.hashval_sdia
    case Laststep => Hashval.hashval_last
    case LastExc(_) => Hashval.hashval_lastexc
    case Prime(_) => Hashval.hashval_prime
    case Dprime(_) => Hashval.hashval_dprime
    case Alw(_) => Hashval.hashval_alw
    case Ev(_) => Hashval.hashval_ev
    case Until(_, _) => Hashval.hashval_until
    case Unless(_, _) => Hashval.hashval_unless
    case Sustains(_, _) => Hashval.hashval_sustains
    case Snx(_) => Hashval.hashval_snx
    case Wnx(_) => Hashval.hashval_wnx
    case Pall(_) => Hashval.hashval_pall
    case Pex(_) => Hashval.hashval_pex
    case Rgbox0(_, _, _, _, p, _, _) =>
      Basicfuns.orl(new Hashval("RGB: " + p.rw_hash_string.hashval_string), Hashval.hashval_none)
    case Rgdia0(_, _, _, _, _, p, _, _) =>
      Basicfuns.orl(new Hashval("RGD: " + p.rw_hash_string.hashval_string), Hashval.hashval_none)
    case Blocked => Hashval.hashval_blocked
    case Varprogexpr(_, p) =>
      Basicfuns.orl(new Hashval("VL: " + p.rw_hash_string.hashval_string), Hashval.hashval_none)
    case Tlprefix(_, _) => Hashval.hashval_tlprefix
    case Star(_) => Hashval.hashval_star
    case _ => Basicfuns.orl(rw_hash_string_expr, Hashval.hashval_none)
  }

  /**
   * The sides of a rewrite rule formula: t1 = t2 rewrites t1 to t2, φ ↔ ψ rewrites φ to ψ, a
   * predicate (or other formula) φ rewrites to true, ¬ φ rewrites φ to false. rw_left/rw_left_rest
   * are the side that is matched and its replacement; rw_right/rw_right_rest the same for the
   * rule used from right to left.
   */
  def rw_left: Expr =
    if (eqp || equivp) fma1 else if (negp) termlist.head else this
  def rw_left_rest: Expr =
    if (eqp || equivp) fma2 else if (negp) GlobalSig.false_op else GlobalSig.true_op
  def rw_right: Expr =
    if (eqp || equivp) fma2 else if (negp) GlobalSig.false_op else GlobalSig.true_op
  def rw_right_rest: Expr =
    if (eqp || equivp) fma1 else if (negp) termlist.head else this

  /** A rewrite lemma of dynamic logic: a box or diamond formula, possibly universally quantified or below an implication. */
  def rw_dllemma_fma_allp: Boolean = this match {
    case All(_, body) => body.rw_dllemma_fma_allp
    case _ if impp => fma2.rw_dllemma_fma_allp
    case _ => WPFmap
  }

  /**
   * The signature entry under which a rewrite rule with this side is stored: the operation (or
   * variable) at the head of the term; for a lemma of dynamic logic the procedure called first.
   */
  def rw_hash_entry: Sigentry = this match {
    case InstOp(op, _) => op
    case x: Xov => x
    case Ap(f, _) => f.rw_hash_entry
    case All(_, body) => body.rw_hash_entry
    case _ if impp => fma2.rw_hash_entry
    case w: WPFma => w.prog.leading_stm match {
      case c: kiv.prog.Call => c.proc match { case s: Sigentry => s case _ => Basicfuns.fail() }
      case _ => Basicfuns.fail()
    }
    case _ => Basicfuns.fail()
  }
  /** The signature entry under which the rewrite rules for this term are looked up (its head). */
  def rw_hash_entry2: Sigentry = rw_hash_entry

  // ------------------------------------------------------------------------------------------
  // paths to subexpressions
  //
  // A path is the list of positions the printer links (Prepenv): the number of the field of the
  // case class (from 0), followed by the position in the list for a list field; e.g. the second
  // argument of f(a, b) is at List(1, 1), the body of ∀ x. φ at List(1), the formula of [p] φ at
  // List(1) and its program at List(0).

  /** The subexpression at the first steps of path and the rest of the path; None at a program or at the end. */
  private def step(path: List[Int]): Option[(Expr, List[Int])] = (this, path) match {
    case (Ap(f, _), 0 :: rest) => Some((f, rest))
    case (Ap(_, args), 1 :: i :: rest) if i < args.length => Some((args(i), rest))
    case (b: Binder, 1 :: rest) => Some((b.body, rest))
    case (w: WPFma, 1 :: rest) => Some((w.fma, rest))
    case (u: UnaryTLFma, 0 :: rest) => Some((u.fma, rest))
    case (b: BinaryTLFma, 0 :: rest) => Some((b.fma1, rest))
    case (b: BinaryTLFma, 1 :: rest) => Some((b.fma2, rest))
    case (r: RGFma, i :: rest) if i >= 1 && i <= rgconds(r).length => Some((rgconds(r)(i - 1), rest))
    case (r: RGFma, i :: rest) if i == rgconds(r).length + 2 => Some((r.fma, rest))
    case (Numexpr(e), 0 :: rest) => Some((e, rest))
    case _ => None
  }
  /** The formulas of a rely-guarantee formula between its variable list and its program, in their order. */
  private def rgconds(r: RGFma): List[Expr] = List(r.rely, r.guar, r.inv) ::: r.optrun.toList
  /** The path leads into the program of this expression. */
  private def progstepp(path: List[Int]): Boolean = (this, path) match {
    case (_: WPFma, 0 :: _) => true
    case (r: RGFma, i :: _) => i == rgconds(r).length + 1
    case (_: Varprogexpr, 1 :: _) => true
    case _ => false
  }
  /** Rebuilds this with the subexpression at the first steps of path (see step) replaced. */
  private def replstep(path: List[Int], sub: Expr): Expr = (this, path) match {
    case (Ap(_, args), 0 :: _) => Ap(sub, args)
    case (Ap(f, args), 1 :: i :: _) => Ap(f, args.updated(i, sub))
    case (b: Binder, 1 :: _) => b.Binder(b.vl, sub)
    case (w: WPFma, 1 :: _) => w.WPFma(w.prog, sub, w.exceptions)
    case (u: UnaryTLFma, 0 :: _) => u.UnaryTLFma(sub)
    case (b: BinaryTLFma, 0 :: _) => b.BinaryTLFma(sub, b.fma2)
    case (b: BinaryTLFma, 1 :: _) => b.BinaryTLFma(b.fma1, sub)
    case (r: RGFma, i :: _) =>
      val conds = rgconds(r)
      if (i == conds.length + 2) r.RGFma(r.vl, r.rely, r.guar, r.inv, r.optrun, r.prog, sub, r.exceptions)
      else {
        val nconds = conds.updated(i - 1, sub)
        r.RGFma(r.vl, nconds(0), nconds(1), nconds(2), if (r.optrun.isEmpty) None else Some(nconds(3)), r.prog, r.fma, r.exceptions)
      }
    case (Numexpr(_), 0 :: _) => Numexpr(sub)
    case _ => Basicfuns.fail()
  }

  /**
   * The subexpressions on the path, the innermost first, each with the rest of the path below it,
   * and whether the path leads on into a program (where it is not followed).
   */
  def find_expr_to_path_h(path: List[Int]): (List[(Expr, List[Int])], Boolean) =
    step(path) match {
      case Some((sub, rest)) =>
        val (res, inprog) = sub.find_expr_to_path_h(rest)
        (res :+ ((this, path)), inprog)
      case None => (List((this, path)), path.nonEmpty && progstepp(path))
    }

  /**
   * Replaces the subexpression at path, which must be pat_xpr (modulo the AC laws of acilist), by
   * new_xpr. Also gives the AC laws used for the comparison and whether the replacement was in a
   * program (never: paths into programs fail).
   */
  def replace_expr_at_path_h(pat_xpr: Expr, new_xpr: Expr, path: List[Int], acilist: ACIList): (Expr, List[Csimprule], Boolean) = {
    InstallCode.maybe_install_ac(acilist)
    Acmatch.init_acmatch(Nil, 0)
    def repl(e: Expr, p: List[Int]): Expr =
      if (p.isEmpty) { if (e.eql_mod_ac(pat_xpr)) new_xpr else Basicfuns.fail() }
      else e.step(p) match {
        case Some((sub, rest)) => e.replstep(p, repl(sub, rest))
        case None => Basicfuns.fail()
      }
    (repl(this, path), Acmatch.get_acmatch_usedrules()._1, false)
  }

  /**
   * The paths to the occurrences of sterm (modulo the AC laws of acilist) where it may be replaced:
   * no variable of sterm or of ntermvars (the variables of the new term) is bound there by a
   * binder or assigned by a program before (bvars are those bound outside).
   */
  def find_expr_paths(sterm: Expr, bvars: List[Xov], ntermvars: List[Xov], acilist: ACIList): List[List[Int]] = {
    InstallCode.maybe_install_ac(acilist)
    def free_of(vs: List[Xov]) = Primitive.disjoint_eq(sterm.free, vs) && Primitive.disjoint_eq(ntermvars, vs)
    if (this.eql_mod_ac(sterm)) List(Nil)
    else this match {
      case Ap(f, args) =>
        f.find_expr_paths(sterm, bvars, ntermvars, acilist).map(0 :: _) :::
          args.zipWithIndex.flatMap { case (a, i) => a.find_expr_paths(sterm, bvars, ntermvars, acilist).map(1 :: i :: _) }
      case b: Binder =>
        val nbvars = Primitive.detunion_eq(bvars, b.vl)
        if (free_of(nbvars)) b.body.find_expr_paths(sterm, nbvars, ntermvars, acilist).map(1 :: _) else Nil
      case w: WPFma =>
        val nbvars = Primitive.detunion_eq(bvars, w.prog.asgvars)
        w.prog.find_pexpr_paths(sterm, bvars, ntermvars, acilist).map(0 :: _) :::
          (if (free_of(nbvars)) w.fma.find_expr_paths(sterm, nbvars, ntermvars, acilist).map(1 :: _) else Nil)
      case Numexpr(e) => e.find_expr_paths(sterm, bvars, ntermvars, acilist).map(0 :: _)
      case _ => Nil
    }
  }

  /**
   * Replaces the subterm at path, which must be oldterm (modulo the AC laws of acilist), by
   * newterm; also gives the AC laws used. Paths into the program of a box or diamond are followed
   * by the program.
   */
  def replace_term_expr(newterm: Expr, path: List[Int], oldterm: Expr, acilist: ACIList): (Expr, List[Csimprule]) =
    if (path.isEmpty) {
      InstallCode.maybe_install_ac(acilist)
      Acmatch.init_acmatch(Nil, 0)
      if (this.eql_mod_ac(oldterm)) (newterm, Acmatch.get_acmatch_usedrules()._1) else Basicfuns.fail()
    }
    else this match {
      case w: WPFma if path.head == 0 =>
        val (nprog, rules) = w.prog.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
        (w.WPFma(nprog, w.fma, w.exceptions), rules)
      case _ =>
        step(path) match {
          case Some((sub, rest)) =>
            val (nsub, rules) = sub.replace_term_expr(newterm, rest, oldterm, acilist)
            (replstep(path, nsub), rules)
          case None => Basicfuns.fail()
        }
    }

  // ------------------------------------------------------------------------------------------
  // access forms

  /**
   * For an access form (a variable x, or an access form applied to arguments, e.g. f(i)) and a
   * new value t: the variable x and the term that x gets when the access form gets the value t,
   * e.g. f(i) and t give f and f[i ; t].
   */
  def shift_var_term(t: Expr): (Xov, Expr) = this match {
    case x: Xov => (x, t)
    case Ap(f, args) => f.shift_var_term(Ap(GlobalSig.mkmodfun_op(f.typ), f :: args ::: List(t)))
    case _ => throw Typeerror(List(simpleClassName + " is no access form in shift_var_term"))
  }
  /** shift_var_term for a value that may be a program expression. */
  def shift_var_term_pexpr(t: PExpr): (Xov, PExpr) = t match {
    case e: Expr => shift_var_term(e)
    case _ => this match {
      case x: Xov => (x, t)
      case Ap(f, args) => f.shift_var_term_pexpr(PAp(GlobalSig.mkmodfun_op(f.typ), f :: args ::: List(t)))
      case _ => throw Typeerror(List(simpleClassName + " is no access form in shift_var_term_pexpr"))
    }
  }
  /**
   * The inverse of shift_var_term: for this access form and a term that modifies it, e.g. f and
   * f[i ; t], the access form that is changed and its new value, f(i) and t. With recp nested
   * modifications f[i ; f(i)[j ; t]] are followed to f(i)(j) and t.
   */
  def shift_var_term_back(term: Expr, recp: Boolean): (Expr, Expr) =
    if (term.modfunp && term.termlist.head == this) {
      val acc = Ap(this, term.termlist.init.tail)
      val value = term.termlist.last
      if (recp) acc.shift_var_term_back(value, recp) else (acc, value)
    }
    else (this, term)

  // ------------------------------------------------------------------------------------------
  // morphisms

  /** Renames sorts, operations and variables by the morphism. */
  def ap_morphism(morphism: Morphism): Expr = this match {
    case x: Xov => x.ap_morphism_xov(morphism)
    case InstOp(op, ty) =>
      val nop = op.ap_morphism_numop(morphism)
      val nty = ty.ap_morphism(morphism)
      if ((nop eq op) && (nty eq ty)) this else InstOp(nop, nty)
    case b: Binder => b.Binder(b.vl.map(_.ap_morphism_xov(morphism)), b.body.ap_morphism(morphism))
    case r: RGFma =>
      r.RGFma(r.vl.map(_.ap_morphism_xov(morphism)), r.rely.ap_morphism(morphism), r.guar.ap_morphism(morphism),
        r.inv.ap_morphism(morphism), r.optrun.map(_.ap_morphism(morphism)), r.prog.ap_morphism(morphism),
        r.fma.ap_morphism(morphism), r.exceptions.map(_.ap_morphism(morphism)))
    case Varprogexpr(xs, p) => Varprogexpr(xs.map(_.ap_morphism_xov(morphism)), p.ap_morphism(morphism))
    case Prime(x) => Prime(x.ap_morphism_xov(morphism))
    case Dprime(x) => Dprime(x.ap_morphism_xov(morphism))
    case OldXov(x) => OldXov(x.ap_morphism_xov(morphism))
    case LastExc(optop) => LastExc(optop.map(_.ap_morphism_op(morphism)))
    case _ => mapparts(_.ap_morphism(morphism), _.ap_morphism(morphism), _.ap_morphism(morphism))
  }
  /** The same as ap_morphism. */
  def apply_morphism(morphism: Morphism): Expr = ap_morphism(morphism)

  /**
   * The domain (a predicate λ x1, ..., xn. φ) of the partial operation opsym under the morphism
   * mo: ty is the renamed type of the operation, the renamed bound variables avoid the variables
   * actvars of the actualization. The result has the type ty.todomaintype.
   */
  def apply_morphism_domain(opsym: Symbol, mo: Morphism, ty: Type, tty: Type, actvars: List[Xov]): Expr = this match {
    case Lambda(dvl, body) =>
      val rvl = dvl.map(_.ap_morphism_xov(mo))
      val rbody = body.ap_morphism(mo)
      val forbs = Primitive.detunion_eq(actvars, rbody.free)
      val nvl = DefNewSig.new_xov_list(rvl, actvars, Primitive.detdifference_eq(forbs, rvl), true)
      val res = Lambda(nvl, rbody.replace(rvl, nvl, false))
      if (res.typ != ty.todomaintype)
        throw Typeerror(List("domain of " + opsym.name + " has type " + res.typ.pp_type + " instead of " + ty.todomaintype.pp_type))
      res
    case _ => throw Typeerror(List("domain of " + opsym.name + " is no lambda expression"))
  }
}
