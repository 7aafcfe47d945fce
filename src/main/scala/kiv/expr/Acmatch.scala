package kiv.expr

import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule

/**
 * State of AC matching: the simplifier rules (associativity, commutativity) that matching modulo
 * AC has used so far, and the number of their uses. Callers save the state before an attempt and
 * restore it with init_acmatch when the attempt fails.
 */
object Acmatch {

  private val usedrules = new scala.util.DynamicVariable[List[Csimprule]](Nil)
  private val usedrulno = new scala.util.DynamicVariable[Int](0)

  /** Sets the used rules and their number of uses. */
  def init_acmatch(rules: List[Csimprule], rulno: Int): Unit = {
    usedrules.value = rules
    usedrulno.value = rulno
  }

  /** The used rules and their number of uses. */
  def get_acmatch_usedrules(): (List[Csimprule], Int) = (usedrules.value, usedrulno.value)

  /** Records a use of rule; the rule is added to the used rules once. */
  def adjoinusedrule(rule: Csimprule): Unit = {
    if (!usedrules.value.exists(_ eq rule)) usedrules.value = rule :: usedrules.value
    usedrulno.value = usedrulno.value + 1
  }

  /**
   * Extends the type substitution tysubst so that it maps the types pattypes to the types tys, one
   * by one; None if there is no such extension.
   */
  def mtch_typelist(pattypes: List[Type], tys: List[Type], tysubst: Map[TyOv, Type]): Option[Map[TyOv, Type]] =
    if (pattypes.length != tys.length) None
    else {
      val (tyvs, tyts) = tysubst.toList.unzip
      TypeSubst.tymatch_list(pattypes, tys, tyvs, tyts).map { case (tyvs1, tyts1) => tyvs1.zip(tyts1).toMap }
    }

  /******* matching modulo associativity and commutativity ********/

  /** A partial match: the bindings of the pattern variables, the type substitution and the AC rules used. */
  case class Mstate(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], rules: List[Csimprule])

  /* type matching of a pattern type against a type, extending tysubst */
  private def tymatch(pty: Type, ty: Type, tysubst: Map[TyOv, Type]): Option[Map[TyOv, Type]] =
    if ((pty eq ty) || pty == ty) Some(tysubst)
    else mtch_typelist(List(pty), List(ty), tysubst)

  private def one(st: Mstate): LazyList[Mstate] = LazyList(st)
  private val none: LazyList[Mstate] = LazyList.empty

  /* a pattern variable: bound to the term, or (if already bound) the same term */
  private def match_var(px: Xov, t: Expr, st: Mstate): LazyList[Mstate] =
    st.subst.get(px) match {
      case Some(t1) => if (t1 == t) one(st) else none
      case None =>
        tymatch(px.typ, t.typ, st.tysubst) match {
          case Some(tys) => one(st.copy(subst = st.subst + (px -> t), tysubst = tys))
          case None => none
        }
    }

  /* the parts of programs and exception specifications are matched part by part, other values
     (operations, procedures, symbols, ...) must be equal */
  private def descendablep(x: Any): Boolean = x match {
    case _: PExpr | _: ExceptionSpecification => true
    case _: kiv.prog.Proc => false
    case _ => x.getClass.getName.startsWith("kiv.prog.")
  }

  private def match_list(ps: List[Any], ts: List[Any], st: Mstate, aci: ACIList): LazyList[Mstate] =
    if (ps.isEmpty) one(st)
    else match_any(ps.head, ts.head, st, aci).flatMap(st1 => match_list(ps.tail, ts.tail, st1, aci))

  /** All matches of the pattern p against the object t (any parts of expressions and programs). */
  def match_any(p: Any, t: Any, st: Mstate, aci: ACIList): LazyList[Mstate] = (p, t) match {
    case (px: Xov, te: Expr) => match_var(px, te, st)
    case (pe: Expr, te: Expr) => match_expr(pe, te, st, aci)
    case (pty: Type, tty: Type) =>
      tymatch(pty, tty, st.tysubst) match {
        case Some(tys) => one(st.copy(tysubst = tys))
        case None => none
      }
    case (pl: List[_], tl: List[_]) => if (pl.length == tl.length) match_list(pl, tl, st, aci) else none
    case (None, None) => one(st)
    case (Some(a), Some(b)) => match_any(a, b, st, aci)
    case (pp: Product, tp: Product) if descendablep(pp) && pp.getClass == tp.getClass =>
      match_list(pp.productIterator.toList, tp.productIterator.toList, st, aci)
    case _ => if (p == t) one(st) else none
  }

  /* the AC operation of an application's function: the operation with its associativity and
     commutativity rules, if it has one of them */
  private def ac_info(f: Expr, aci: ACIList): Option[(Option[Csimprule], Option[Csimprule])] = f match {
    case io: InstOp =>
      val a = aci.assocrule(io.rawop)
      val c = aci.commrule(io.rawop)
      if (a.isEmpty && c.isEmpty) None else Some((a, c))
    case _ => None
  }

  /* the arguments of nested applications of f */
  private def flat_args(e: Expr, f: Expr): List[Expr] = e match {
    case Ap(g, List(a, b)) if g == f => flat_args(a, f) ::: flat_args(b, f)
    case _ => List(e)
  }

  /* the right-nested application of f to the (non-empty) arguments */
  private def combine(f: Expr, args: List[Expr]): Expr =
    if (args.tail.isEmpty) args.head else Ap(f, List(args.head, combine(f, args.tail)))

  /* the pattern arguments ps against the object arguments ts of an AC operation f: with
     commutativity in any order, with associativity the last pattern argument (without
     commutativity each one) may take several object arguments */
  private def match_acargs(f: Expr, ps: List[Expr], ts: List[Expr], assocp: Boolean, commp: Boolean,
                           st: Mstate, aci: ACIList): LazyList[Mstate] =
    if (ps.isEmpty) { if (ts.isEmpty) one(st) else none }
    else if (ts.isEmpty || ps.length > ts.length) none
    else if (ps.tail.isEmpty) {
      if (ts.tail.isEmpty || assocp) match_any(ps.head, combine(f, ts), st, aci) else none
    }
    else if (commp)
      LazyList.from(ts.indices).flatMap { i =>
        match_any(ps.head, ts(i), st, aci).flatMap(st1 =>
          match_acargs(f, ps.tail, ts.take(i) ::: ts.drop(i + 1), assocp, commp, st1, aci))
      }
    else
      LazyList.from(1 to (ts.length - ps.tail.length)).flatMap { k =>
        match_any(ps.head, combine(f, ts.take(k)), st, aci).flatMap(st1 =>
          match_acargs(f, ps.tail, ts.drop(k), assocp, commp, st1, aci))
      }

  /** All matches of the pattern expression p against the expression t. */
  def match_expr(p: Expr, t: Expr, st: Mstate, aci: ACIList): LazyList[Mstate] = (p, t) match {
    case (px: Xov, _) => match_var(px, t, st)
    case (pio: InstOp, tio: InstOp) =>
      if (pio.rawop == tio.rawop) match_any(pio.typ, tio.typ, st, aci) else none
    case (Ap(pf, pargs), Ap(tf, targs)) =>
      val syntactic: LazyList[Mstate] =
        if (pargs.length == targs.length)
          match_expr(pf, tf, st, aci).flatMap(st1 => match_list(pargs, targs, st1, aci))
        else none
      val modac: LazyList[Mstate] = ac_info(pf, aci) match {
        case Some((optassoc, optcomm)) if pargs.length == 2 =>
          val rules = optassoc.toList ::: optcomm.toList
          match_expr(pf, tf, st, aci).flatMap { st1 =>
            val (ps, ts) = if (optassoc.isDefined) (flat_args(p, pf), flat_args(t, tf)) else (pargs, targs)
            match_acargs(tf, ps, ts, optassoc.isDefined, optcomm.isDefined, st1, aci)
              .map(st2 => st2.copy(rules = rules.filterNot(r => st2.rules.exists(_ eq r)) ::: st2.rules))
          }
        case _ => none
      }
      syntactic #::: modac
    case (pb: Binder, tb: Binder) if pb.getClass == tb.getClass && pb.vl.length == tb.vl.length =>
      val bound = pb.vl
      val outer = st.subst
      val inner = st.copy(subst = outer -- bound ++ bound.zip(tb.vl))
      match_list(bound.map(_.typ), tb.vl.map(_.typ), inner, aci).flatMap(st1 => match_expr(pb.body, tb.body, st1, aci)).flatMap { st2 =>
        // the terms bound to free pattern variables must not contain the bound variables of t
        val captured = st2.subst.exists { case (x, term) =>
          !bound.contains(x) && !outer.contains(x) && term.free.exists(tb.vl.contains(_)) }
        if (captured) none
        else {
          val restored = bound.foldLeft(st2.subst -- bound)((m, x) => outer.get(x).fold(m)(term => m + (x -> term)))
          one(st2.copy(subst = restored))
        }
      }
    case _ =>
      // an equal expression binds the free variables of the pattern to themselves
      if (p == t) match_list(p.free, t.free, st, aci)
      else (p: Any, t: Any) match {
        case (pp: Product, tp: Product) if pp.getClass == tp.getClass =>
          match_list(pp.productIterator.toList, tp.productIterator.toList, st, aci)
        case _ => none
      }
  }

  /* the first match, with its AC rules recorded as used; fails if there is none */
  def first_match(p: Expr, t: Expr, st: Mstate, aci: ACIList): Mstate =
    match_expr(p, t, st, aci).headOption match {
      case Some(res) => res.rules.foreach(adjoinusedrule); res
      case None => kiv.util.Basicfuns.fail
    }
}
