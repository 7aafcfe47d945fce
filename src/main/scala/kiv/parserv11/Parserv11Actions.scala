package kiv.parserv11

import kiv.expr.{Op, OpXovConstrs, Type, TyCo, Xov}
import kiv.prog.{MethodType, Proc, Static, PrecSame, PrecLeft, PrecRight, PrecLeftBlocked, PrecRightBlocked}
import kiv.util.Parsererror
import kiv.parser._
import kiv.signature.{Currentsig, GlobalSig}

/**
 * The reduce actions of the grammar (src/main/beaver/Parserv11.grammar): each builds the
 * pre-object of a rule from the values of its symbols (tokens carry StringAndLocation or
 * Location). Names are resolved against the signature and the variables of the parse: a name
 * that is a variable there becomes a PreXov, otherwise a PrePolyXov (its type is inferred);
 * operation symbols become PreOp with the candidates of the signature left for type inference.
 */
class Parserv11Actions(val parse: Parse) {

  private def loc(sl: StringAndLocation): Location = if (sl == null) ZeroLocation else sl.loc

  //------------------------------------------------------------------------------------------
  // lists (left recursive rules append at the end)

  def nil(): List[Any] = Nil
  def list1(x: Any): List[Any] = List(x)
  def snoc(l: List[Any], x: Any): List[Any] = l :+ x

  private def pexprs(l: List[_]): List[PreExpr] = l.map(_.asInstanceOf[PreExpr])

  //------------------------------------------------------------------------------------------
  // names

  /** The variable of the name: one of the parse's variables, else of the signature, else a
   * variable whose type is inferred. */
  def xov(x: StringAndLocation): PreExpr = {
    val sym = Symbol(x.str)
    // x0, x1, x' ... belong to the declared variable x (GlobalSig.prefixname): they have its type
    def prefixvar: Option[Xov] = {
      val p = GlobalSig.prefixname(x.str)
      if (p == x.str) None
      else (parse.defvars.find(_.xovsym.name == p) orElse parse.csig.entries(Symbol(p)).collectFirst { case v: Xov => v })
        .map(v => OpXovConstrs.mkcachedxov(sym, v.typ, v.xovflexiblep))
    }
    parse.defvars.find(_.xovsym == sym).orElse(parse.csig.entries(sym).collectFirst { case v: Xov => v }).orElse(prefixvar) match {
      case Some(v) => PreXov(v, x.loc)
      case None => PrePolyXov(sym, x.loc)
    }
  }

  /** The operation of the name (type inference picks one of the signature's candidates). */
  def op(f: StringAndLocation): PreOp = PreOp(Symbol(f.str), Nil, Nil, f.loc)

  private def predefop(o: kiv.expr.Op, l: Location): PreOp = PreOp(o.opsym, List(o), Nil, l)

  //------------------------------------------------------------------------------------------
  // expressions

  def ap(f: PreExpr, args: List[_], close: Location): PreExpr = PreAp(f, pexprs(args))

  def infix(a: PreExpr, o: StringAndLocation, b: PreExpr): PreExpr = PreAp(op(o), List(a, b))

  def equation(a: PreExpr, o: StringAndLocation, b: PreExpr): PreExpr =
    PreAp(predefop(GlobalSig.eq_rop, loc(o)), List(a, b))

  /** a ≠ b is read as not (a = b). */
  def notequation(a: PreExpr, o: StringAndLocation, b: PreExpr): PreExpr =
    PreAp(predefop(GlobalSig.not_rop, loc(o)), List(PreAp(predefop(GlobalSig.eq_rop, loc(o)), List(a, b))))

  def implication(a: PreExpr, o: StringAndLocation, b: PreExpr): PreExpr =
    PreAp(predefop(GlobalSig.imp_rop, loc(o)), List(a, b))

  def prefix(o: StringAndLocation, a: PreExpr): PreExpr = PreAp(op(o), List(a))

  /** a.f(b1, ..., bn): the method f applied to a and the arguments. */
  def method(a: PreExpr, o: StringAndLocation, args: List[_]): PreExpr = PreAp(op(o), a :: pexprs(args))

  /** A meta-variable of an expression ($phi, $tau, ...): the one of the signature, else a term
   * meta-variable whose type is inferred. */
  def metavar(x: StringAndLocation): PreExpr =
    parse.csig.entries(Symbol(x.str)).collectFirst {
      case mv: kiv.mvmatch.Exprmv => PreExprmv(mv, x.loc)
      case mv: kiv.mvmatch.Termmv => PreTermmv(mv, x.loc)
      case mv: kiv.mvmatch.Xmv => PreXmv(mv, x.loc)
    }.getOrElse(PrePolyTermmv(Symbol(x.str), x.loc))

  /** A meta-variable of a variable list ($vl). */
  def vlmv(x: StringAndLocation): PreVl =
    PreVlmv(sigmv(x) { case mv: kiv.mvmatch.Vlmv => mv }.getOrElse(kiv.mvmatch.Vlmv(Symbol(x.str))), x.loc)

  // meta-variables of the other kinds: the one of the signature, else a new one of the name (the scanner
  // classified the name by CurrentsigSigmvtype.mvtype)
  private def sigmv[A](x: StringAndLocation)(pf: PartialFunction[Any, A]): Option[A] =
    parse.csig.entries(Symbol(x.str)).collectFirst(pf)

  def progmv(x: StringAndLocation): PrePExpr =
    PreProgmv(sigmv(x) { case mv: kiv.mvmatch.Progmv => mv }.getOrElse(kiv.mvmatch.Progmv(Symbol(x.str))), x.loc)
  def parasgmv(x: StringAndLocation): PrePExpr =
    PreParasgmv(sigmv(x) { case mv: kiv.mvmatch.Parasgmv => mv }.getOrElse(kiv.mvmatch.Parasgmv(Symbol(x.str))), x.loc)
  def opmv(x: StringAndLocation): PreOpmv =
    PreOpmv(sigmv(x) { case mv: kiv.mvmatch.Opmv => mv }.getOrElse(kiv.mvmatch.Opmv(Symbol(x.str))), x.loc)
  def eslmv(x: StringAndLocation): PreEsl =
    PreEslmv(sigmv(x) { case mv: kiv.mvmatch.Eslmv => mv }.getOrElse(kiv.mvmatch.Eslmv(Symbol(x.str))), x.loc)
  def ehlmv(x: StringAndLocation): PreEhl =
    PreEhlmv(sigmv(x) { case mv: kiv.mvmatch.Ehlmv => mv }.getOrElse(kiv.mvmatch.Ehlmv(Symbol(x.str))), x.loc)
  def vdlmv(x: StringAndLocation): PreVdl =
    PreVdlmv(sigmv(x) { case mv: kiv.mvmatch.Vdlmv => mv }.getOrElse(kiv.mvmatch.Vdlmv(Symbol(x.str))), x.loc)

  /** A name unknown to the signature as an atom: a variable; "last" (not a variable here) is the formula
   * Last, as the calculus' patterns write it. */
  def xovatom(x: StringAndLocation): PreExpr =
    if (x.str == "last" && !parse.defvars.exists(_.xovsym.name == "last")) PreLaststep(x.loc) else xov(x)

  def lastexcop(k: StringAndLocation, op: PreOpOrOpmv): PreExpr = PreLastExc(loc(k), Some(op))

  /** f[a1, ..., an; v]: the function f modified at a1, ..., an to v (the modification operation of f's type is
   * chosen by inference, Parse). */
  def modfun(f: PreExpr, l: Location, args: List[_], v: PreExpr): PreExpr =
    PreAp(PreOp(GlobalSig.modfunsym, Nil, Nil, l), f :: pexprs(args) ::: List(v))

  /** An outfix operation (its symbol is the closing bracket c): ⌈args⌉, first ⌈args⌉ (infix), ⌈args⌉ last (prefix);
   * first / last null when not written. */
  def outfix(c: StringAndLocation, first: PreExpr, args: List[_], last: PreExpr): PreExpr =
    PreAp(op(c), Option(first).toList ::: pexprs(args) ::: Option(last).toList)

  /** a.i: the i-th component of the tuple a. */
  def tupsel(a: PreExpr, n: StringAndLocation): PreExpr = PreAp(PreTupSel(n.str.toInt), List(a))

  /** x' (one prime) or x'' (two primes) of the variable x. */
  def primedxov(x: StringAndLocation): PreExpr = {
    val base = x.str.reverse.dropWhile(_ == '\'').reverse
    val v = xov(StringAndLocation(base, x.loc))
    if (x.str.length - base.length >= 2) PreDprime(v) else PrePrime(v)
  }

  def postfix(a: PreExpr, o: StringAndLocation): PreExpr = PreAp(op(o), List(a))

  /** (a) is a itself, (a1, ..., an) with n > 1 the tuple. */
  def tuple(l: List[_], close: Location): PreExpr = pexprs(l) match {
    case List(a) => a
    case as => PreAp(predefop(GlobalSig.mktupconstr(as.length), close), as)
  }

  /** (b ⊃ a; c): if b then a else c. */
  def ite(l: Location, b: PreExpr, a: PreExpr, c: PreExpr): PreExpr =
    PreAp(predefop(GlobalSig.ite_rop, l), List(b, a, c))

  def always(l: Location, a: PreExpr): PreExpr = PreAlw(l, a)
  def eventually(l: Location, a: PreExpr): PreExpr = PreEv(l, a)
  def snx(l: Location, a: PreExpr): PreExpr = PreSnx(l, a)
  def wnx(l: Location, a: PreExpr): PreExpr = PreWnx(l, a)

  def star(k: StringAndLocation, a: PreExpr): PreExpr = PreStar(a)
  def until(a: PreExpr, b: PreExpr): PreExpr = PreUntil(a, b)
  def unless(a: PreExpr, b: PreExpr): PreExpr = PreUnless(a, b)
  def sustains(a: PreExpr, b: PreExpr): PreExpr = PreSustains(a, b)
  def tlprefix(l: Location, a: PreExpr, b: PreExpr): PreExpr = PreTlprefix(l, a, b)
  def laststep(k: StringAndLocation): PreExpr = PreLaststep(loc(k))
  def blocked(k: StringAndLocation): PreExpr = PreBlocked(loc(k))
  def lastexc(k: StringAndLocation): PreExpr = PreLastExc(loc(k), None)

  def vl(l: List[_]): PreVl = PreVl1(pexprs(l))

  def all(q: StringAndLocation, v: PreVl, a: PreExpr): PreExpr = PreAll(loc(q), v, a)
  def ex(q: StringAndLocation, v: PreVl, a: PreExpr): PreExpr = PreEx(loc(q), v, a)
  def lambda(q: StringAndLocation, v: PreVl, a: PreExpr): PreExpr = PreLambda(loc(q), v, a)

  /** A part "rely R" (keyword and formula) of a rely-guarantee formula. */
  def rgpart(k: StringAndLocation, e: PreExpr): (StringAndLocation, PreExpr) = (k, e)

  /** The variables and the formulas of the keywords of the parts of a rely-guarantee formula. */
  private def rgparts(items: List[_], keywords: List[String], where: Location): (PreVl, List[PreExpr]) = {
    val vars = items.takeWhile(!_.isInstanceOf[Tuple2[_, _]]).map(_.asInstanceOf[PreExpr])
    val parts = items.drop(vars.length).map {
      case (k: StringAndLocation, e: PreExpr) => (k, e)
      case x => throw Parsererror("The variables of a rely-guarantee formula come first", Some(where))
    }
    if (parts.map(_._1.str) != keywords)
      throw Parsererror(keywords.mkString(", ") + " expected in a rely-guarantee formula", Some(parts.headOption.map(_._1.loc).getOrElse(where)))
    (PreVl1(vars), parts.map(_._2))
  }

  /** [: vl, rely R, guar G, inv I ⊦ p] φ */
  def rgbox(l: Location, items: List[_], p: PrePExpr, c: Location, a: PreExpr): PreExpr = {
    val (vl, List(r, g, i)) = rgparts(items, List("rely", "guar", "inv"), l)
    PreRgbox(l, vl, r, g, i, p, a, PreEsl1(Nil), c)
  }

  /** ⟨: vl, rely R, guar G, inv I, run U ⊦ p⟩ φ */
  def rgdia(l: Location, items: List[_], p: PrePExpr, c: Location, a: PreExpr): PreExpr = {
    val (vl, List(r, g, i, u)) = rgparts(items, List("rely", "guar", "inv", "run"), l)
    PreRgdia(l, vl, r, g, i, u, p, a, PreEsl1(Nil), c)
  }

  /** The variables before "|" of the patterns' rely-guarantee formulas: variables or one $vl. */
  private def rgvl(items: List[_], where: Location): PreVl = items match {
    case List(mv: PreVlmv) => mv
    case _ => PreVl1(items.map {
      case x: PreAnyXov => x
      case _ => throw Parsererror("Variables are expected before | in a rely-guarantee formula", Some(where))
    })
  }

  /** [: vl | R, G, INV, p] phi and [: vl | R, G, INV, p] (phi; esl) (excs null: none) */
  def rgboxtl(l: Location, items: List[_], r: PreExpr, g: PreExpr, i: PreExpr, p: PrePExpr, c: Location, a: PreExpr,
              excs: PreEsl): PreExpr =
    PreRgbox(l, rgvl(items, l), r, g, i, p, a, if (excs == null) PreEsl1(Nil) else excs, c)

  /** \<: vl | R, G, INV, RUN, p \> phi and ... (phi; esl) */
  def rgdiatl(l: Location, items: List[_], r: PreExpr, g: PreExpr, i: PreExpr, u: PreExpr, p: PrePExpr, c: Location,
              a: PreExpr, excs: PreEsl): PreExpr =
    PreRgdia(l, rgvl(items, l), r, g, i, u, p, a, if (excs == null) PreEsl1(Nil) else excs, c)

  /** [: vl | p]: the program formula (as ⟦vl | p⟧) */
  def varprogexprtl(l: Location, items: List[_], p: PrePExpr, c: Location): PreExpr = PreVarprogexpr(l, rgvl(items, l), p, c)

  def pex(l: Location, a: PreExpr): PreExpr = PrePex(l, a)
  def pall(l: Location, a: PreExpr): PreExpr = PrePall(l, a)

  def box(l: Location, p: PrePExpr, a: PreExpr): PreExpr = PreBox(l, p, a, PreEsl1(Nil))
  def dia(l: Location, p: PrePExpr, a: PreExpr): PreExpr = PreDia(l, p, a, PreEsl1(Nil))

  /** A natural number: nat or int, as inference decides. */
  def numnat(n: StringAndLocation): PreExpr = PreNumint(BigInt(n.str), Nil, n.loc)
  /** A negative integer literal -n (the scanner's text without its marker "-"), as the printer
   * writes negative numbers. */
  def numint(n: StringAndLocation): PreExpr = PreNumint(-BigInt(n.str), List(GlobalSig.int_type), n.loc)
  def numstring(n: StringAndLocation): PreExpr = PreNumstring(n.str, GlobalSig.string_type, n.loc)

  //------------------------------------------------------------------------------------------
  // sequents

  def fl(l: List[_]): PreFl = PreFl1(pexprs(l))
  def seq(ant: PreFl, suc: PreFl): PreSeq = PreSeq(ant, suc)

  //------------------------------------------------------------------------------------------
  // programs

  def skip(k: StringAndLocation): PrePExpr = PreSkip(k)
  def abort(k: StringAndLocation): PrePExpr = PreAbort(k)
  def assign(x: PreExpr, e: PreExpr): PreAssign = PreAsg(x, e)
  /** x := f#(...): the value of a call of a procedure with a result */
  def assigncall(x: PreExpr, c: PrePExpr): PreAssign = PreAsg(x, c)
  def parasg(l: List[_]): PrePExpr = PreParasg1(l.map(_.asInstanceOf[PreAssign]))
  def comp(p: PrePExpr, k: StringAndLocation, q: PrePExpr): PrePExpr = PreComp(p, q)
  def ifprog(k: StringAndLocation, b: PreExpr, t: StringAndLocation, p: PrePExpr, e: StringAndLocation, q: PrePExpr): PrePExpr =
    PreIf(k, b, t, p, Some(e), Some(q))
  def itprog(k: StringAndLocation, b: PreExpr, t: StringAndLocation, p: PrePExpr): PrePExpr =
    PreIf(k, b, t, p, None, None)
  /** The procedure of the name (the scanner classified it as a procedure of the signature). */
  def proc(f: StringAndLocation): PreProc =
    parse.csig.entries(Symbol(f.str)).collectFirst { case p: Proc => p } match {
      case Some(p) => PreProc(p, f.loc)
      case None => throw Parsererror("Unknown procedure " + f.str, Some(f.loc))
    }

  /** f#(values; vars; outs) */
  def call(f: PreProc, values: List[_], vars: List[_], outs: List[_]): PrePExpr =
    PreCall(f, PreApl(values.map(_.asInstanceOf[PrePExpr]), pexprs(vars), pexprs(outs)))

  def vardecl(x: PreExpr, e: PreExpr): PreVdecl = PreVardecl(x, e)
  def let(k: StringAndLocation, l: List[_], p: PrePExpr): PrePExpr = PreLet(k, PreVdl1(l.map(_.asInstanceOf[PreVdecl])), p)

  /** choose vl with b in p [ifnone q] */
  def choose(k: StringAndLocation, v: PreVl, b: PreExpr, p: PrePExpr): PrePExpr =
    PreChoose(k, v, b, p, None)
  def chooseifnone(k: StringAndLocation, v: PreVl, b: PreExpr, p: PrePExpr, q: PrePExpr): PrePExpr =
    PreChoose(k, v, b, p, Some(q))
  def await(k: StringAndLocation, b: PreExpr): PrePExpr = PreAwait(k, b)

  def pblocked(k: StringAndLocation): PrePExpr = PrePblocked(k)
  /** return [e] (e null: none) */
  def returnprog(k: StringAndLocation, e: PreExpr): PrePExpr = PreReturnProg(None, Option(e))
  def por(p: PrePExpr, k: StringAndLocation, q: PrePExpr): PrePExpr = PrePor(p, k, q)
  def itlpor(p: PrePExpr, k: StringAndLocation, q: PrePExpr): PrePExpr = PreItlpor(p, k, q)
  def rpar(p: PrePExpr, q: PrePExpr): PrePExpr = PreRpar(p, q)
  def spar(p: PrePExpr, q: PrePExpr): PrePExpr = PreSpar(p, q)
  def apar(p: PrePExpr, q: PrePExpr): PrePExpr = PreApar(p, q)
  /** throw e: the exception (an operation of the signature) */
  def throwprog(k: StringAndLocation, o: StringAndLocation): PrePExpr = PreThrow(op(o), k)
  /** f#(values; vars[; outs]) times c */
  def bcall(f: PreProc, values: List[_], vars: List[_], outs: List[_], c: PreExpr): PrePExpr =
    PreBcall(f, PreApl(values.map(_.asInstanceOf[PrePExpr]), pexprs(vars), pexprs(outs)), c)
  def itlifprog(k: StringAndLocation, b: PreExpr, t: StringAndLocation, p: PrePExpr, e: StringAndLocation, q: PrePExpr): PrePExpr =
    PreItlIf(k, b, t, p, Some(e), Some(q))
  def itlitprog(k: StringAndLocation, b: PreExpr, t: StringAndLocation, p: PrePExpr): PrePExpr =
    PreItlIf(k, b, t, p, None, None)
  def itlwhileprog(k: StringAndLocation, b: PreExpr, d: StringAndLocation, p: PrePExpr): PrePExpr = PreItlWhile(k, b, d, p)
  def loopprog(k: StringAndLocation, p: PrePExpr, t: StringAndLocation, c: PreExpr): PrePExpr = PreLoop(k, p, t, c)
  def itllet(k: StringAndLocation, l: List[_], p: PrePExpr): PrePExpr = PreItllet(k, PreVdl1(l.map(_.asInstanceOf[PreVdecl])), p)
  /** choose* vl with b in p [ifnone q] (q null: none) */
  def itlchoose(k: StringAndLocation, v: PreVl, b: PreExpr, p: PrePExpr, q: PrePExpr): PrePExpr =
    PreItlchoose(k, v, b, p, Option(q))
  def rvardecl(x: PreExpr): PreVdecl = PreRvardecl(x)

  /** atomic [mover] b { p } (b null: true) */
  def atomic(k: StringAndLocation, m: kiv.prog.AtomicMoverType, b: PreExpr, p: PrePExpr): PrePExpr =
    PreAtomic(k, m, if (b == null) predefop(GlobalSig.true_rop, loc(k)) else b, p)
  def mover(kind: Int): kiv.prog.AtomicMoverType = kind match {
    case 1 => kiv.prog.LeftMover
    case 2 => kiv.prog.RightMover
    case 3 => kiv.prog.BothMover
    case _ => kiv.prog.NoMover
  }

  /** try { p } catch { handlers }: the handlers "case op : p" and "default : p" */
  def ehl(l: List[_]): PreEhl = PreEhl1(l.map(_.asInstanceOf[PreExceptionHandler]))
  def ophandler(k: StringAndLocation, o: PreOpOrOpmv, p: PrePExpr): PreExceptionHandler = PreOpHandler(o, p, k)
  def defaulthandler(k: StringAndLocation, p: PrePExpr): PreExceptionHandler = PreDefaultHandler(p, k)

  /** x : type in a binder's variable list (a name the signature does not know as a variable) */
  def typedxov(x: StringAndLocation, t: Any): PreExpr = PrePolyXov(Symbol(x.str), x.loc, Some(t.asInstanceOf[PreType]))

  /** name = expr in the parser abbreviations file */
  def abbrev(n: StringAndLocation, e: PreExpr): (Symbol, PreExpr) = (Symbol(n.str), e)

  /** [PL phi]: the formula as a program */
  def exprprog(l: Location, a: PreExpr, c: Location): PrePExpr = PreExprprog(l, a, c)
  /** try { p } catch { handlers } */
  def trycatch(k: StringAndLocation, p: PrePExpr, c: StringAndLocation, h: PreEhl): PrePExpr = PreTryCatch(p, h, k, c)
  def throwmv(k: StringAndLocation, o: PreOpmv): PrePExpr = PreThrow(o, k)
  /** pstar p */
  def pstar(k: StringAndLocation, p: PrePExpr): PrePExpr = PrePstar(p, k)

  //------------------------------------------------------------------------------------------
  // when, match, labels, annotations and assertions

  def when(k: StringAndLocation, p: PrePExpr): PrePExpr = PreWhen(k, p)
  def matchcase(k: StringAndLocation, pat: PreExpr, p: PrePExpr): PreMatchCase = PreMatchCase(pat, p, k)
  def matchprog(k: StringAndLocation, x: PreExpr, cases: List[_]): PrePExpr = PreMatchProg(x, cases.map(_.asInstanceOf[PreMatchCase]), k)

  /** label :- /* assertions */ prog (each part optional as the grammar allows); label :- /* assertions */ without a
   * program is read as the label of an annotation. */
  def annotated(label: StringAndLocation, as: Any, p: PrePExpr): PrePExpr = (as, p) match {
    case (null, PreAnnotated(None, None, asserts, None)) if label != null => PreAnnotated(Some(label), None, asserts, None)
    case _ => PreAnnotated(Option(label), None, Option(as.asInstanceOf[PreAssertions]).getOrElse(PreAssertions(Nil, Nil)), Option(p))
  }

  def preassertions(b: StringAndLocation, l: List[_], e: StringAndLocation): PreAssertions =
    PreAssertions(l.map(_.asInstanceOf[PreAssertion]), List(b.loc, e.loc))

  def universalscope(k: StringAndLocation): PreAssertionScope = PreUniversalScope(List(k))
  def proofscope(k: StringAndLocation, w: StringAndLocation, l: List[_]): PreAssertionScope =
    PreProofScope(List(k, w), l.map(_.asInstanceOf[StringAndLocation]))
  def specscope(k: StringAndLocation, w: StringAndLocation, l: List[_]): PreAssertionScope =
    PreSpecScope(List(k, w), l.map(_.asInstanceOf[StringAndLocation]))

  /** An invariant and its exception specifications. */
  def invbody(e: PreExpr, excs: List[_]): (PreExpr, List[PreExceptionSpecification]) =
    (e, excs.map(_.asInstanceOf[PreExceptionSpecification]))

  /** invariant phi [wfbound t], or with a = "assume" before it, assume invariant phi [wfbound t]. */
  def invassert(s: Any, a: StringAndLocation, k: StringAndLocation, body: Any, wf: PreExpr): PreAssertion = {
    val scope = s.asInstanceOf[PreAssertionScope]
    val (inv, excs) = body.asInstanceOf[(PreExpr, List[PreExceptionSpecification])]
    if (a == null) PreInvassert(scope, inv, excs, Option(wf), List(k.loc))
    else if (a.str == "assume") PreAssumeInvassert(scope, inv, excs, Option(wf), List(a.loc, k.loc))
    else throw Parsererror("Unknown assertion " + a.str + " invariant", Some(a.loc))
  }

  /** The assertions with one formula or term: wfbound, structbound, establish, cut, gen-cut, assume, weak-assume. */
  def fmaassert(s: Any, k: StringAndLocation, e: PreExpr): PreAssertion = {
    val scope = s.asInstanceOf[PreAssertionScope]
    val locs = List(k.loc)
    k.str match {
      case "wfbound" => PreWfassert(scope, e, locs)
      case "structbound" => PreStructassert(scope, e, locs)
      case "establish" => PreEstablishassert(scope, e, locs)
      case "cut" => PreCutassert(scope, e, locs)
      case "gen-cut" => PreGenCutassert(scope, e, locs)
      case "assume" => PreAssumeassert(scope, e, locs)
      case "weak-assume" => PreWeakAssumeassert(scope, e, locs)
      case name => throw Parsererror("Unknown assertion " + name, Some(k.loc))
    }
  }

  def callassert(s: Any, k: StringAndLocation, skip: Boolean): PreAssertion =
    if (skip) PreSkipCallassert(s.asInstanceOf[PreAssertionScope], List(k.loc))
    else PreCallassert(s.asInstanceOf[PreAssertionScope], List(k.loc))

  /** use contract name [from specification S] [followup]: with the empty substitution. */
  def contractassert(s: Any, k: StringAndLocation, n: StringAndLocation, from: StringAndLocation, u: Any): PreAssertion =
    followupcontract(k, n, from, u).asInstanceOf[PreFollowupAssertion].toPreAssertion(s.asInstanceOf[PreAssertionScope])

  def followupcall(k: StringAndLocation, skip: Boolean): PreFollowupAssertion =
    if (skip) PreFollowupSkipCallassert(List(k.loc)) else PreFollowupCallassert(List(k.loc))

  def followupcontract(k: StringAndLocation, n: StringAndLocation, from: StringAndLocation, u: Any): PreFollowupAssertion =
    PreFollowupApplyContractassert((Option(from), None), n, PreSubstlist(Nil, Nil), Option(u.asInstanceOf[PreFollowupAssertion]), List(k.loc))

  /** The parts of a contract theorem ([use] contract base [from specification S] [strengthen ...]). */
  def contractbody(k: StringAndLocation, use: Boolean, base: StringAndLocation, from: StringAndLocation, pre: PreExpr,
                   post: PreExpr): (StringAndLocation, Boolean, StringAndLocation, StringAndLocation, PreExpr, PreExpr) =
    (k, use, base, from, pre, post)

  /** name : [use] contract base ...; the strengthening formulas are inferred with the specification (Parse). */
  def contracttheorem(n: StringAndLocation, body: Any, c: StringAndLocation): PreContractTheorem = {
    val (k, use, base, from, pre, post) =
      body.asInstanceOf[(StringAndLocation, Boolean, StringAndLocation, StringAndLocation, PreExpr, PreExpr)]
    PreContractTheorem(n, base, Option(from), Option(pre).map((_, null)), Option(post).map((_, null)), use, c, Nil, List(k))
  }

  /** L1 or L1 -> L2 */
  def labrange(l: StringAndLocation, t: StringAndLocation, u: StringAndLocation): PreLabelRange =
    if (t == null) PreLabel(l) else PreRangeLabel(l, u, t)

  def labassertion(r: List[_], as: List[_]): PreLabAssertion =
    PreLabAssertion(None, r.map(_.asInstanceOf[PreLabelRange]), as.map(_.asInstanceOf[PreAssertion]), Nil)

  def withlabassertions(b: SpecBody, las: List[_]): SpecBody = b.copy(labassertions = las.map(_.asInstanceOf[PreLabAssertion]))
  /** forall|| vl with b do p (fair: true), forall||nf (false), forall||s (null: not interleaved) */
  def forall(k: StringAndLocation, v: PreVl, b: PreExpr, p: PrePExpr, fair: java.lang.Boolean): PrePExpr =
    PreForall(v, b, p, Option(fair).map(_.booleanValue), k)
  /** let $vdl in p / let* $vdl in p */
  def letmv(k: StringAndLocation, x: StringAndLocation, p: PrePExpr, itl: Boolean): PrePExpr =
    if (itl) PreItllet(k, vdlmv(x), p) else PreLet(k, vdlmv(x), p)

  /** The interleavings p || q, p <|| q, p ||> q, p <||b q, p ||b> q (fair) and their ||nf forms; prec 0 same,
   * 1 left, 2 right, 3 left blocked, 4 right blocked. No labels are written: both labels are false. */
  def ipar(p: PrePExpr, q: PrePExpr, fair: Boolean, prec: Int): PrePExpr = {
    val precedence = prec match {
      case 0 => PrecSame
      case 1 => PrecLeft
      case 2 => PrecRight
      case 3 => PrecLeftBlocked
      case _ => PrecRightBlocked
    }
    def nolabel: PreExpr = predefop(GlobalSig.false_rop, ZeroLocation)
    PreIntPar(nolabel, p, nolabel, q, fair, precedence)
  }
  def rassign(x: PreExpr, l: Location): PreAssign = PreRasg(x, l)

  def whileprog(k: StringAndLocation, b: PreExpr, d: StringAndLocation, p: PrePExpr): PrePExpr = PreWhile(k, b, d, p)

  //------------------------------------------------------------------------------------------
  // exception specifications

  def defaultexceptionspec(a: PreExpr): PreExceptionSpecification = PreDefaultExceptionSpecification(a)
  def opexceptionspec(o: StringAndLocation, a: PreExpr): PreExceptionSpecification = PreOpExceptionSpecification(op(o), a)
  def opmvexceptionspec(o: PreOpmv, a: PreExpr): PreExceptionSpecification = PreOpExceptionSpecification(o, a)

  /** ⦉p⦊ φ (strong diamond) */
  def sdia(l: Location, p: PrePExpr, a: PreExpr): PreExpr = PreSdia(l, p, a, PreEsl1(Nil))

  /** ⟦vl | p⟧ */
  def varprogexpr(l: Location, v: PreVl, p: PrePExpr, c: StringAndLocation): PreExpr = PreVarprogexpr(l, v, p, loc(c))

  /** [p; excs] φ and ⟨p; excs⟩ φ */
  def boxexc(l: Location, p: PrePExpr, excs: List[_], a: PreExpr): PreExpr = PreBox(l, p, a, esl(excs))
  def diaexc(l: Location, p: PrePExpr, excs: List[_], a: PreExpr): PreExpr = PreDia(l, p, a, esl(excs))
  def esl(l: List[_]): PreEsl = PreEsl1(l.map(_.asInstanceOf[PreExceptionSpecification]))

  //------------------------------------------------------------------------------------------
  // specifications

  private def symloc(n: StringAndLocation): SymbolAndLocation = SymbolAndLocation(Symbol(n.str), n.loc)
  private def adjoin(sym: Symbol, entry: Any): Unit = Currentsig.cursig_adjoin(sym, entry, parse.csig)

  /** A comment that is not written. */
  def nocomment(): StringAndLocation = StringAndLocation("", ZeroLocation)

  def concat(a: List[_], b: List[_]): List[Any] = a ++ b

  /** A used specification, by its name among the specifications of the parse; its signature is
   * added to the signature of the parse (the rest of the text may use its symbols). */
  def specname(n: StringAndLocation): SpecAndLocation =
    parse.availablenamedspecs.find(_._1 == n.str) match {
      case Some((_, sp)) =>
        val sig = sp.specsignature
        sig.sortlist.foreach(so => adjoin(so.tycosym, so))
        sig.oplist.foreach(op => adjoin(op.opsym, op))
        sig.proclist.foreach(p => adjoin(p.procsym, p))
        sig.varlist.foreach(v => adjoin(v.xovsym, v))
        sig.poplist.foreach(op => adjoin(op.opsym, op))
        SpecAndLocation(sp, n)
      case None => throw Parsererror("Unknown specification " + n.str, Some(n.loc))
    }

  // types

  /** The sort of the name (with its type arguments). */
  def sorttype(n: StringAndLocation, args: List[_]): PreType =
    PreTyAp(PreTyCo(symloc(n), args.length), args.map(_.asInstanceOf[PreType]))
  def tupletype(l: List[_]): PreType = PreTupletype(l.map(_.asInstanceOf[PreType]))
  def funtype(args: List[_], res: Any): PreType = PreFuntype(args.map(_.asInstanceOf[PreType]), res.asInstanceOf[PreType])

  private def booltype: PreType = PreTyAp(PreTyCo(GlobalSig.boolsym, 0), Nil)

  // signature entries (each section adds its entries to the signature of the parse)

  def sortentry(names: List[_], c: StringAndLocation): List[Any] =
    names.map { case n: StringAndLocation => PreSigTyCo(symloc(n), 0, c) }

  def sorts(k: StringAndLocation, entries: List[_]): SigSection = {
    val l = entries.map(_.asInstanceOf[PreSigTyCo])
    l.foreach(t => adjoin(t.symloc.sym, Type.mkrawtyco(t.symloc.sym, t.arity)))
    SigSection(k, l)
  }

  def opentry(names: List[_], t: Any, prio: Int, c: StringAndLocation): List[Any] = {
    val pt = t.asInstanceOf[PreType]
    val ty = parse.pretypetotype(pt)
    names.map { case n: StringAndLocation => PreSigOp(symloc(n), ty, pt, prio, None, c) }
  }

  /** A predicate is declared with its argument types. */
  def prdentry(names: List[_], args: List[_], prio: Int, c: StringAndLocation): List[Any] = {
    val pargs = args.map(_.asInstanceOf[PreType])
    val pt = PreFuntype(pargs, booltype)
    val ty = Type.mkfuntype(pargs.map(parse.pretypetotype), GlobalSig.bool_type)
    names.map { case n: StringAndLocation => PreSigOp(symloc(n), ty, pt, prio, None, c) }
  }

  /** Constants, functions, predicates; the partial ones have the domain true (none is written). */
  def ops(k: StringAndLocation, entries: List[_], partial: Boolean): SigSection = {
    val l = entries.map(_.asInstanceOf[PreSigOp]).map(o => if (partial) o.copy(optdomain = Some(GlobalSig.true_op)) else o)
    l.foreach(o => { val op = o.toOp; parse.add_parsedop(op); adjoin(op.opsym, op) })
    SigSection(k, l, partial)
  }

  def varentry(names: List[_], t: Any, flexiblep: Boolean, c: StringAndLocation): List[Any] = {
    val pt = t.asInstanceOf[PreType]
    val ty = parse.pretypetotype(pt)
    names.map { case n: StringAndLocation => PreSigVar(symloc(n), ty, pt, flexiblep, c) }
  }

  def vars(k: StringAndLocation, entries: List[_]): SigSection = {
    val l = entries.map(_.asInstanceOf[PreSigVar])
    l.foreach(v => adjoin(v.symloc.sym, v.toXov))
    SigSection(k, l)
  }

  /** The variables of "variables x, y : t; ..." (parse_any): not added to the signature. */
  def vardefs(entries: List[_]): List[PreSigVar] = entries.map(_.asInstanceOf[PreSigVar])

  /** (values; vars[; outs])[: result] */
  def proctype(vals: List[_], vars: List[_], outs: List[_], res: Any): MethodType = {
    def tys(l: List[_]) = l.map(t => parse.pretypetotype(t.asInstanceOf[PreType]))
    MethodType(tys(vals), tys(vars), tys(outs),
      if (res == null) GlobalSig.unit_type else parse.pretypetotype(res.asInstanceOf[PreType]), Static)
  }

  def procentry(n: StringAndLocation, mt: Any, determp: Boolean, c: StringAndLocation): PreSigProc =
    PreSigProc(symloc(n), mt.asInstanceOf[MethodType], determp, c)

  def procs(k: StringAndLocation, entries: List[_]): SigSection = {
    val l = entries.map(_.asInstanceOf[PreSigProc])
    l.foreach(p => adjoin(p.symloc.sym, p.toProc))
    SigSection(k, l)
  }

  /** The signature of the sections, in the order of PreSignature's lists. */
  def presignature(sections: List[_]): PreSignature = {
    val secs = sections.map(_.asInstanceOf[SigSection])
    val entries = secs.filterNot(_.partial).flatMap(_.entries)
    PreSignature(entries.collect { case t: PreSigTyCo => t }, Nil, entries.collect { case o: PreSigOp => o },
      entries.collect { case p: PreSigProc => p }, entries.collect { case v: PreSigVar => v },
      secs.filter(_.partial).flatMap(_.entries).collect { case o: PreSigOp => o }, secs.map(_.keyword))
  }

  // generation clauses

  /** s1, ..., sn generated by c1, ..., cm: the operations of the names with a result among the sorts. */
  def cgen(k: StringAndLocation, sortnames: List[_], opnames: List[_], freep: Boolean, c: StringAndLocation): PreCgen = {
    val sorts: List[Type] = sortnames.map { case n: StringAndLocation =>
      parse.csig.entries(Symbol(n.str)).collectFirst { case so: TyCo => Type.mktyap(so, Nil) } match {
        case Some(ty) => ty
        case None => throw Parsererror("Unknown sort " + n.str, Some(n.loc))
      }
    }
    def restype(ty: Type): Type = if (ty.funtypep) ty.typeargs.last else ty
    val ops: List[(PreExpr, Op)] = opnames.map { case n: StringAndLocation =>
      parse.csig.entries(Symbol(n.str)).collectFirst { case op: Op if sorts.contains(restype(op.typ)) => op } match {
        case Some(op) => (PreOp(op.opsym, List(op), Nil, n.loc): PreExpr, op)
        case None => throw Parsererror("No constructor " + n.str + " of the sorts " + sorts.mkString(", "), Some(n.loc))
      }
    }
    PreCgen(k, StringAndLocation("", ZeroLocation), PreGen(sorts, ops.map(_._2), freep).pregentogen, sorts, ops.map(_._1), c)
  }

  // theorems

  /** A formula as the sequent with it as the only succedent formula. */
  def fmaseq(a: PreExpr): PreSeq = PreSeq(PreFl1(Nil), PreFl1(List(a)))

  def theorem(n: StringAndLocation, body: Any, usedfors: List[_], c: StringAndLocation): PreSeqTheorem =
    PreSeqTheorem(n, body.asInstanceOf[PreSeq], usedfors.map(_.asInstanceOf[StringAndLocation]), Nil, c, Nil, Nil)

  /** reduce variant v [with fixed x, y]; (a lemma variant: the clauses of the theorem's CNF, the fixed variables kept) */
  def reducevariant(k: StringAndLocation, n: StringAndLocation, w: StringAndLocation, fixed: List[_]): PreLemmaVariant =
    PreLemmaVariant(PreReduceVariant(k :: Option(w).toList, fixed.map(_.asInstanceOf[PreAnyXov])), n, Nil, Nil, Nil)

  /** The theorem with its lemma variants (each knows the theorem's name). */
  def theoremvariants(t: PreSeqTheorem, variants: List[_]): PreSeqTheorem = {
    val vs = variants.map(_.asInstanceOf[PreLemmaVariant])
    vs.foreach(_.origLemmaName = Some(t.theoremname))
    t.copy(_prelemmavariants = vs)
  }

  def theoremlist(k: StringAndLocation, thms: List[_]): PreTheoremList =
    PreTheoremList(k, thms.map(_.asInstanceOf[PreTheorem]))

  // declarations

  def declaration(f: PreProc, vals: List[_], vars: List[_], outs: List[_], p: PrePExpr): PreRegularDeclaration = {
    def xs(l: List[_]) = l.map(_.asInstanceOf[PreAnyXov])
    PreRegularDeclaration(StringAndLocation(f.proc.procsym.name, f._loc), PreProcdecl(f, PreFpl(xs(vals), xs(vars), xs(outs)), p),
      None, Nil)
  }

  def specbody(sigsections: List[_], cgens: List[_], axioms: List[_], theorems: List[_], decls: List[_]): SpecBody =
    SpecBody(presignature(sigsections), cgens.map(_.asInstanceOf[PreCgen]), axioms.map(_.asInstanceOf[PreSeqTheorem]),
      theorems.map(_.asInstanceOf[PreTheorem]), decls.map(_.asInstanceOf[PreAnydeclaration]))

  // the specification kinds

  private def specs(l: List[_]): List[SpecAndLocation] = l.map(_.asInstanceOf[SpecAndLocation])

  /** specification ... end specification: an enrichment of nothing, marked by its first keyword
   * "specification" (Parse.parse_prespec builds a basic specification of it). */
  def basicspec(k: StringAndLocation, body: Any, e: StringAndLocation): PreSpec = {
    val b = body.asInstanceOf[SpecBody]
    PreEnrichedSpec(Nil, nocomment(), b.presig, b.cgens, b.axioms, b.theorems, b.decls, b.labassertions, List(k, e))
  }

  /** The parameter specs, used specs and data type definitions of a complex specification. */
  def complexparts(params: List[_], used: List[_], defs: List[_]): (List[SpecAndLocation], List[SpecAndLocation], List[PreDatasortdef]) =
    (specs(params), specs(used), defs.map(_.asInstanceOf[PreDatasortdef]))

  /** specification [parameter P1, ...] [using U1, ...] [data types ...] body end specification: an
   * enrichment (first keyword "specification") of the parameter and used specs; the parameters are
   * kept in parse.complexparams, the data part in parse.predataspecs (Parse.parse_prespec builds the
   * complex specification with ComplexspecConstr.mkcomplexspec). */
  def complexspec(k: StringAndLocation, parts: Any, body: Any, e: StringAndLocation): PreSpec = {
    val (params, used, defs) = parts.asInstanceOf[(List[SpecAndLocation], List[SpecAndLocation], List[PreDatasortdef])]
    val b = body.asInstanceOf[SpecBody]
    parse.complexparams = params
    parse.predataspecs = PreGenDataspec(nocomment(), None, used, defs, b.presig.vardeflist, Nil, Nil, List(k, e)) :: parse.predataspecs
    PreEnrichedSpec(params ++ used, nocomment(), b.presig, b.cgens, b.axioms, b.theorems, b.decls, b.labassertions, List(k, e))
  }

  def enrichedspec(k: StringAndLocation, l: List[_], body: Any, e: StringAndLocation): PreSpec = {
    val b = body.asInstanceOf[SpecBody]
    PreEnrichedSpec(specs(l), nocomment(), b.presig, b.cgens, b.axioms, b.theorems, b.decls, b.labassertions, List(k, e))
  }

  def genericspec(k: StringAndLocation, p: Any, used: List[_], body: Any, e: StringAndLocation): PreSpec = {
    val b = body.asInstanceOf[SpecBody]
    PreGenericSpec(nocomment(), p.asInstanceOf[SpecAndLocation], specs(used), b.presig, b.cgens, b.axioms, b.theorems,
      b.decls, b.labassertions, List(k, e))
  }

  // data specifications

  /** s(α1, ..., αn) = c1 | ... ; its sort (and its constructors, selectors and predicates) are added
   * to the signature of the parse. */
  def datasortdef(s: StringAndLocation, tyvars: List[_], constrs: List[_], c: StringAndLocation): PreDatasortdef = {
    val tvs = tyvars.map { case n: StringAndLocation => PreTyOv(symloc(n)) }
    val pd = PreDatasortdef(PreTyCo(symloc(s), tvs.length), tvs, constrs.map(_.asInstanceOf[PreConstructorDef]), c, false)
    adjoin(Symbol(s.str), Type.mkrawtyco(Symbol(s.str), tvs.length))
    parse.allpredatatycodef_topdefs(pd).foreach(o => { val op = o.toOp; parse.add_parsedop(op); adjoin(op.opsym, op) })
    pd.preconstructordeflist.flatMap(_.preselectorlist).foreach { sel =>
      val so = parse.pretypetotype(PreTyAp(pd.datatyco, tvs))
      val op = OpXovConstrs.mkcachedop(sel.selectorsymloc.sym, Type.mkfuntype(List(so), parse.pretypetotype(sel.pretype)), sel.prioint, None)
      parse.add_parsedop(op); adjoin(op.opsym, op)
    }
    pd
  }

  def constructordef(n: StringAndLocation, sels: List[_], prio: Int, prd: StringAndLocation): PreConstructorDef =
    PreConstructorDef(symloc(n), sels.map(_.asInstanceOf[PreSelector]), prio, nocomment(),
      Option(prd).map(q => (symloc(q), 0, nocomment())))

  /** A number (of nat) or the empty string (of string) as a constructor. */
  def numconstructordef(n: StringAndLocation): PreConstructorDef =
    PreConstructorDef(IntAndLocation(BigInt(n.str), n.loc), Nil, 0, nocomment(), None)
  def stringconstructordef(n: StringAndLocation): PreConstructorDef =
    PreConstructorDef(n, Nil, 0, nocomment(), None)

  def selector(n: StringAndLocation, t: Any, prio: Int): PreSelector =
    PreSelector(symloc(n), t.asInstanceOf[PreType], prio, nocomment())

  /** size functions / order predicates: functions / predicates of the signature, marked for data specs */
  def sizefcts(k: StringAndLocation, entries: List[_]): SigSection = ops(k, entries, false).copy(kind = "size functions")
  def lessprds(k: StringAndLocation, entries: List[_]): SigSection = ops(k, entries, false).copy(kind = "order predicates")

  /** generic data specification parameter P1, ... [using ...] datadefs ...: as a data specification
   * with the parameter specifications (Parse.parse_prespec builds the generic data spec). */
  def gendataspec(k: StringAndLocation, params: List[_], used: List[_], defs: List[_], sections: List[_],
                  e: StringAndLocation): PreSpec = {
    val ps = dataspec(k, used, defs, sections, e)
    parse.predataspecs = parse.predataspecs.head.copy(paramspec = specs(params) match {
      case List(p) => Some(p)
      case Nil => None
      case l => Some(SpecAndLocation(kiv.spec.EnrGenspecConstrs.mkunionspec("", l.map(_.spec), "", true),
        StringAndLocation(l.map(_.strloc.str).mkString(" + "), l.head.strloc.loc)))
    }) :: parse.predataspecs.tail
    ps
  }

  // mappings and morphisms

  def mapentry(n: StringAndLocation, t: Any, o: StringAndLocation, prio: Int, c: StringAndLocation): MapEntry =
    MapEntry(n, t.asInstanceOf[PreType], o, prio, c)

  /** "<" between the specifications of an instantiation */
  def instsep(o: StringAndLocation, n: Any): Any =
    if (o.str == "<") n else throw Parsererror("\"<\" expected, not " + o.str, Some(o.loc))

  private def siglookup(sig: kiv.signature.Signature, sym: Symbol): List[Any] =
    sig.sortlist.filter(_.tycosym == sym) ++ sig.oplist.filter(_.opsym == sym) ++ sig.poplist.filter(_.opsym == sym) ++
      sig.varlist.filter(_.xovsym == sym) ++ sig.proclist.filter(_.procsym == sym)

  private def unionsig(l: List[SpecAndLocation]): kiv.signature.Signature =
    l.map(_.spec.specsignature).foldLeft(kiv.signature.Signature(Nil, Nil, Nil, Nil, Nil))(_ rawsignature_union _)

  private def entryname(me: MapEntry): StringAndLocation =
    me.targetname.getOrElse(throw Parsererror("A symbol is expected as the image of " + me.source.str, Some(me.source.loc)))

  /** The mapping of the entries: the sources are symbols of the generic specification gsig, the targets
   * (types, operations or procedures, variables) of the actual specifications asig. */
  def premapping(entries: List[_], gsig: kiv.signature.Signature, asig: kiv.signature.Signature): PreMapping = {
    val maps: List[PreSymmap] = entries.map(_.asInstanceOf[MapEntry]).map { me =>
      val sym = Symbol(me.source.str)
      siglookup(gsig, sym).headOption match {
        case Some(so: TyCo) =>
          val pt = if (me.targettype != null) me.targettype else sorttype(entryname(me), Nil)
          Presortmap(PreTyAp(PreTyCo(symloc(me.source), so.tycoarity), Nil), List(parse.pretypetotype(pt)), List(pt),
            GlobalSig.true_op, GlobalSig.true_op, me.comment)
        case Some(op: Op) =>
          val tn = entryname(me)
          val target: kiv.module.Exprorproc = siglookup(asig, Symbol(tn.str)).collectFirst {
            case o: Op => kiv.module.Isexpr(o.toInstOp)
            case p: Proc => kiv.module.Isproc(p)
          }.getOrElse(throw Parsererror("Unknown operation " + tn.str + " of the actual specifications", Some(tn.loc)))
          Preopmap(op, me.source.loc, None, List((target, tn.loc)), me.comment)
        case Some(v: Xov) =>
          val tn = entryname(me)
          val target = siglookup(asig, Symbol(tn.str)).collectFirst { case x: Xov => x }
            .getOrElse(throw Parsererror("Unknown variable " + tn.str + " of the actual specifications", Some(tn.loc)))
          Prevarmap(PreXov(v, me.source.loc), List(PreXov(target, tn.loc)), me.comment)
        case Some(p: Proc) =>
          val tn = entryname(me)
          val target = siglookup(asig, Symbol(tn.str)).collectFirst { case q: Proc => q }
            .getOrElse(throw Parsererror("Unknown procedure " + tn.str + " of the actual specifications", Some(tn.loc)))
          Preprocmap(p, me.source.loc, target, tn.loc, me.comment)
        case _ => throw Parsererror("Unknown symbol " + me.source.str + " of the instantiated specification", Some(me.source.loc))
      }
    }
    PreMapping(maps, Nil)
  }

  /** instantiate P1 < ... < G with A1, ... by mapping ... end instantiate */
  def instantiatedspec(k: StringAndLocation, l: List[_], actuals: List[_], entries: List[_], e: StringAndLocation): PreSpec = {
    val sl = specs(l)
    val as = specs(actuals)
    PreInstantiatedSpec(sl.init, sl.last, as, nocomment(), premapping(entries, sl.last.spec.specsignature, unionsig(as)), List(k, e))
  }

  /** module export E import I <procedures, variables> [by mapping ...] [declarations ...] end module:
   * the instantiation of E with the implementation (I enriched by the procedures, variables and
   * declarations, built here) by the mapping (Module's view of a module spec). */
  def modulespec(k: StringAndLocation, x: Any, i: Any, sections: List[_], entries: List[_], decls: List[_],
                 e: StringAndLocation): PreSpec = {
    val exp = x.asInstanceOf[SpecAndLocation]
    val imp = i.asInstanceOf[SpecAndLocation]
    val impl = Parse.module_implementation(parse, imp.spec, presignature(sections), decls.map(_.asInstanceOf[PreAnydeclaration]))
    val implloc = SpecAndLocation(impl, StringAndLocation("", ZeroLocation))
    PreInstantiatedSpec(Nil, exp, List(implloc), nocomment(), premapping(entries, exp.spec.specsignature, impl.specsignature),
      List(k, e))
  }

  /** The renamings of the entries: the sources are symbols of sig, the targets new names (or types). */
  def presymrens(entries: List[_], sig: kiv.signature.Signature): List[PreSymren] =
    entries.map(_.asInstanceOf[MapEntry]).map { me =>
      val sym = Symbol(me.source.str)
      siglookup(sig, sym).headOption match {
        case Some(so: TyCo) =>
          val pt = if (me.targettype != null) me.targettype else sorttype(entryname(me), Nil)
          val prepoly = PreTyAp(PreTyCo(symloc(me.source), so.tycoarity), Nil)
          Presortren(parse.pretypetotype(prepoly), prepoly, pt, me.comment)
        case Some(op: Op) =>
          val tn = entryname(me)
          val pop = PreOp(op.opsym, List(op), Nil, me.source.loc)
          pop.op = op
          Preopren(pop, symloc(tn), me.prio, me.comment)
        case Some(v: Xov) =>
          val tn = entryname(me)
          Prevarren(PreXov(v, me.source.loc), PrePolyXov(Symbol(tn.str), tn.loc), me.comment)
        case Some(p: Proc) =>
          val tn = entryname(me)
          Preprocren(p, me.source.loc, Symbol(tn.str), tn.loc, me.comment)
        case _ => throw Parsererror("Unknown symbol " + me.source.str + " of the renamed specification", Some(me.source.loc))
      }
    }

  /** rename S by morphism ... end rename (a PreActualizedSpec without actual specifications, keyword "rename") */
  def renamedspec(k: StringAndLocation, s: Any, entries: List[_], e: StringAndLocation): PreSpec = {
    val sp = s.asInstanceOf[SpecAndLocation]
    PreActualizedSpec(sp, Nil, nocomment(), presymrens(entries, sp.spec.specsignature), List(k, e))
  }

  /** actualize G with A1, ... by morphism ... end actualize */
  def actualizedspec(k: StringAndLocation, s: Any, actuals: List[_], entries: List[_], e: StringAndLocation): PreSpec = {
    val sp = s.asInstanceOf[SpecAndLocation]
    PreActualizedSpec(sp, specs(actuals), nocomment(), presymrens(entries, sp.spec.specsignature), List(k, e))
  }

  /** data specification [using ...] datadefs [variables ...] [size functions ...] [order predicates ...] */
  def dataspec(k: StringAndLocation, used: List[_], defs: List[_], sections: List[_], e: StringAndLocation): PreSpec = {
    val secs = sections.map(_.asInstanceOf[SigSection])
    val vardefs = secs.flatMap(_.entries).collect { case v: PreSigVar => v }
    val sizefcts = secs.filter(_.kind == "size functions").flatMap(_.entries).collect { case o: PreSigOp => o }
    val lessprds = secs.filter(_.kind == "order predicates").flatMap(_.entries).collect { case o: PreSigOp => o }
    val gds = PreGenDataspec(nocomment(), None, specs(used), defs.map(_.asInstanceOf[PreDatasortdef]), vardefs, sizefcts,
      lessprds, List(k, e))
    parse.predataspecs = gds :: parse.predataspecs
    // the enrichment that stands for the data specification: its used specifications, no own parts
    PreEnrichedSpec(specs(used), nocomment(), PreSignature(Nil, Nil, Nil, Nil, vardefs, Nil, secs.map(_.keyword)), Nil, Nil, Nil,
      Nil, Nil, List(k, e))
  }

  //------------------------------------------------------------------------------------------
  // data ASM specifications (grammar: the block "data ASM specifications" at the end
  // of Parserv11.grammar)

  /** The written name of the data ASM: the prefix "<name>_" of its procedures (kiv.dataasm.Renaming needs it). */
  private var dasmprefix: String = ""

  def dasmname(n: StringAndLocation): StringAndLocation = { dasmprefix = n.str + "_"; n }

  /** state variables / ghost state variables / local state variables x, y : t; ...: the variables are
   * added to the signature of the parse (the declarations' programs use them), not to the written
   * signature (mkdataasmspec adds them). */
  def statevars(k: StringAndLocation, entries: List[_]): DasmItem = {
    val l = entries.map(_.asInstanceOf[PreSigVar])
    l.foreach(v => adjoin(v.symloc.sym, v.toXov))
    DasmItem(k.str, k, l.map(_.toPreXov))
  }

  def dasmoption(k: StringAndLocation): PreDataASMOption = k.str match {
    case "complete state" => PreCompleteState(k)
    case "guaranteed termination" => PreGuaranteedTermination(k)
    case "generate ghost-free declarations" => PreGhostFreeDecls(k)
    case "with RGI predicates" => PreRelyGuarInv(k)
    case "generate strong invariants" => PreStrongInvTheorems(k)
    case "simple guarantee" => PreSimpleGuarantee(k)
    case "atomic declarations" => PreAtomicDeclarations(k)
  }

  def dasmoptions(k: StringAndLocation, l: List[_]): DasmItem = DasmItem("options", k, l)

  def dasmsequential(k: StringAndLocation): DasmItem = DasmItem("sequential", k, Nil)

  def dasminvariants(k: StringAndLocation, l: List[_]): DasmItem = DasmItem("invariants", k, l)

  /** An item named by its keyword: concurrent, final concurrent, rely condition, idle predicate, deadlock
   * freedom, lock freedom, atomic guards, the parts of the crash specification (crash predicate, crash
   * states: its domain, with crash neutrality, synchronized predicate, introducing synchronized predicate). */
  def dasmitem(k: StringAndLocation, l: List[_]): DasmItem = DasmItem(k.str, k, l)

  /** ghost state movers g1, g2; (the option GhostMovers of these ghost state variables) */
  def ghoststatemovers(k: StringAndLocation, l: List[_]): DasmItem =
    DasmItem("ghost state movers", k, List(PreGhoststateMovers(k, l.map(_.asInstanceOf[PreAnyXov]))))

  /** The ownership predicate "with p" of an ownership entry (none: the built-in one). */
  private def ownershippredicate(p: StringAndLocation): OwnershipPredicate =
    if (p == null) NoOwnershipPredicate else GivenOwnershipPredicate(op(p))

  /** ownership fields f1, f2 [with p]; (the fields made thread-local, each with the predicate) */
  def ownershipfields(k: StringAndLocation, l: List[_], p: StringAndLocation): DasmItem =
    DasmItem(k.str, k, l.map { case f: StringAndLocation => PreOwnershipField(op(f), ownershippredicate(p), List(k)) })

  /** ownee owned by owner [with p]; (an entry of the ownership hierarchy: jointly owned expressions) */
  def exprownedby(a: PreExpr, k: StringAndLocation, o: PreExpr, p: StringAndLocation): PreExprOwnedBy =
    PreExprOwnedBy(a, o, ownershippredicate(p), List(k))

  /** M owned by owner [with p]; (an entry of the asm ownership hierarchy: the submachine M exclusively owned) */
  def asmownedby(n: StringAndLocation, k: StringAndLocation, o: PreExpr, p: StringAndLocation): PreASMOwnedBy =
    PreASMOwnedBy(symloc(n), o, ownershippredicate(p), List(k))

  /** thread id tid : t; (a flexible variable: primed in the rely, guarantee and rg obligations; added to the signature of the parse) */
  def dasmthreadid(k: StringAndLocation, n: StringAndLocation, t: Any): DasmItem = {
    val v = varentry(List(n), t, true, nocomment()).head.asInstanceOf[PreSigVar]
    adjoin(v.symloc.sym, v.toXov)
    DasmItem(k.str, k, List(v.toPreXov))
  }

  def namedinvariant(n: StringAndLocation, a: PreExpr): NamedPreExpr = NamedPreExpr(n, a)

  /** The kind keyword of a declaration (null: an interface operation) with the invariants of an
   * auxiliary operation. */
  def asmoptype(k: StringAndLocation, aux: Any): (StringAndLocation, Any) = (k, aux)

  /** with invariants n1, ... (names) / without invariants (null). */
  def auxinvariants(w: StringAndLocation, names: List[_]): (StringAndLocation, List[StringAndLocation]) =
    (w, if (names == null) null else names.map(_.asInstanceOf[StringAndLocation]))

  /** A formal parameter x : t of an operation (a name the signature does not know). */
  def asmparam(x: StringAndLocation, t: Any): PreExpr =
    PreXov(OpXovConstrs.mkcachedxov(Symbol(x.str), parse.pretypetotype(t.asInstanceOf[PreType]), false), x.loc, Some(t.asInstanceOf[PreType]))

  /** The head of an operation: its procedure is the one the signature declares with this name, else one
   * with the types of the parameters (and the result type), named "<asm name>_f#" if the machine's name is
   * written; it is added to the signature of the parse under the written name f#. */
  def asmdeclhead(o: Any, n: StringAndLocation, vals: List[_], vars: List[_], outs: List[_], r: Any): AsmDeclHead = {
    def xs(l: List[_]) = l.map(_.asInstanceOf[PreAnyXov])
    def tys(l: List[PreAnyXov]): List[Type] = l.map {
      case px: PreXov => px.xov.typ
      case px => throw Parsererror("The type of the parameter " + px.xovsym.name + " is unknown: declare it as a variable or write " +
        px.xovsym.name + " : type", px.location)
    }
    val fpl = PreFpl(xs(vals), xs(vars), xs(outs))
    val rettype = if (r == null) PreTyAp(PreTyCo(GlobalSig.unit_sort.tycosym, 0), Nil) else r.asInstanceOf[PreType]
    val sym = Symbol(n.str)
    val proc = parse.csig.entries(sym).collectFirst { case p: Proc => p }.getOrElse {
      val mt = MethodType(tys(fpl.fvalueparams), tys(fpl.fvarparams), tys(fpl.foutparams),
        if (r == null) GlobalSig.unit_type else parse.pretypetotype(rettype), Static)
      val p = Proc(Symbol(dasmprefix + n.str), mt, true)
      adjoin(sym, p)
      p
    }
    val (k, aux) = o.asInstanceOf[(StringAndLocation, Any)]
    AsmDeclHead(k, aux, SymbolAndLocation(sym, n.loc), proc, fpl, rettype)
  }

  /** runs when b (k) / with b (k null): the condition of an internal / initialization or recovery operation. */
  def asmcond(k: StringAndLocation, b: PreExpr): (StringAndLocation, PreExpr) = (k, b)

  private def truepreexpr: PreExpr = predefop(GlobalSig.true_rop, ZeroLocation)

  /** An operation of a data ASM: its kind, procedure, parameters, condition, contract and body. The
   * declaration's name is the procedure's name without "#". */
  def contractpart(k: StringAndLocation, a: PreExpr): (StringAndLocation, PreExpr) = (k, a)

  def asmdecl(h: AsmDeclHead, c: Any, contract: List[_], p: PrePExpr): PreASMDeclaration = {
    val cond = Option(c.asInstanceOf[(StringAndLocation, PreExpr)])
    val kw = Option(h.keyword).toList
    def condkw = cond.flatMap(c => Option(c._1)).toList
    def nocond(what: String): Unit = cond.foreach(c =>
      throw Parsererror("An " + what + " operation has no condition", c._2.location))
    val optype: PreASMOperationType = Option(h.keyword).map(_.str).getOrElse("interface") match {
      case "interface" => nocond("interface"); PreInterfaceOperation(kw)
      case "internal" =>
        if (cond.isEmpty || cond.get._1 == null) throw Parsererror("An internal operation needs \"runs when\" and a condition", Some(h.procsym.loc))
        PreInternalOperation(cond.get._2, None, kw ::: condkw)
      case "auxiliary" =>
        nocond("auxiliary")
        val (withinvs, names, auxkw) = h.aux match {
          case (w: StringAndLocation, null) => (false, Nil, List(w))
          case (w: StringAndLocation, l: List[_]) => (true, l.map(_.asInstanceOf[StringAndLocation]), List(w))
          case _ => (true, Nil, Nil)
        }
        PreAuxiliaryOperation(withinvs, names, None, kw ::: auxkw)
      case kind =>
        if (cond.exists(_._1 != null)) throw Parsererror("\"runs when\" is only for internal operations", Some(cond.get._1.loc))
        val b = cond.map(_._2).getOrElse(truepreexpr)
        if (kind == "initialization") PreInitializationOperation(b, kw) else PreRecoveryOperation(b, kw)
    }
    val name = h.procsym.sym.name.stripSuffix("#")
    val parts = contract.map(_.asInstanceOf[(StringAndLocation, PreExpr)])
    parts.groupBy(_._1.str).foreach { case (kind, l) =>
      if (l.length > 1) throw Parsererror("An operation has one " + kind, Some(l(1)._1.loc)) }
    PreASMDeclaration(StringAndLocation(name, h.procsym.loc), None, h.procsym, h.prefpl, h.rettype, optype, p, None, kw, parts)
  }

  /** The kinds of the items of a data ASM specification that make up its type (DataASMType). */
  private val dasmtypekinds = List("sequential", "invariants", "concurrent", "final concurrent", "rely condition", "idle predicate",
    "deadlock freedom", "lock freedom", "atomic guards", "invariant expressions")

  /** The type of a data ASM (or reduced data ASM) of its items: concurrent if "concurrent" or "final concurrent" is
   * written, else sequential; ownership and invariant expressions only for concurrent machines. */
  private def dasmtype(dits: List[DasmItem]): PreDataASMType = {
    val invs = dits.filter(_.kind == "invariants").flatMap(_.values).map(_.asInstanceOf[NamedPreExpr])
    val ownershipkinds = List("ownership fields", "ownership hierarchy", "asm ownership hierarchy")
    dits.find(d => ownershipkinds.contains(d.kind) || d.kind == "invariant expressions").foreach(d =>
      if (!dits.exists(c => c.kind == "concurrent" || c.kind == "final concurrent"))
        throw Parsererror("Only a concurrent data ASM has " + d.kind, Some(d.keyword.loc)))
    def one(kind: String): Option[PreExpr] = dits.find(_.kind == kind).map(_.values.head.asInstanceOf[PreExpr])
    val rely = one("rely condition").getOrElse(truepreexpr)
    val typekws = dits.filter(d => dasmtypekinds.contains(d.kind)).map(_.keyword)
    if (dits.exists(d => d.kind == "concurrent" || d.kind == "final concurrent")) {
      val termination = one("deadlock freedom").map(b => PreDeadlockFreedom(b, Nil))
        .orElse(one("lock freedom").map(b => PreLockFreedom(b, Nil))).getOrElse(PreNoTerminationCriterion)
      PreConcurrentDataASM(dits.exists(_.kind == "final concurrent"), invs, rely, one("idle predicate"), termination,
        dits.filter(_.kind == "atomic guards").flatMap(_.values).map(_.asInstanceOf[PreExpr]),
        dits.filter(_.kind == "ownership fields").flatMap(_.values).map(_.asInstanceOf[PreOwnershipField]),
        dits.filter(_.kind == "ownership hierarchy").flatMap(_.values).map(_.asInstanceOf[PreExprOwnedBy]),
        dits.filter(_.kind == "asm ownership hierarchy").flatMap(_.values).map(_.asInstanceOf[PreASMOwnedBy]),
        dits.filter(_.kind == "invariant expressions").flatMap(_.values).map(_.asInstanceOf[PreExpr]), typekws)
    } else PreSequentialDataASM(invs, rely, typekws)
  }

  /** data asm specification [name] [using ...] items [axioms ...] [theorems ...] declarations ... [assertions ...]
   * end data asm specification */
  def dataasmspec(k: StringAndLocation, n: StringAndLocation, used: List[_], items: List[_], axioms: List[_], theorems: List[_],
                  decls: List[_], las: List[_], e: StringAndLocation): PreSpec = {
    val dits = items.collect { case d: DasmItem => d }
    def vars(kind: String) = dits.filter(_.kind == kind).flatMap(_.values).map(_.asInstanceOf[PreAnyXov])
    val typekinds = dasmtypekinds
    def one(kind: String): Option[PreExpr] = dits.find(_.kind == kind).map(_.values.head.asInstanceOf[PreExpr])
    val asmtype = dasmtype(dits)
    val crashkinds = List("crash predicate", "crash states", "with crash neutrality", "synchronized predicate",
      "introducing synchronized predicate")
    def written(kind: String) = dits.exists(_.kind == kind)
    val crash = PreCrashSpecification(one("crash predicate"), one("crash states"), written("with crash neutrality"),
      one("synchronized predicate"), None, written("introducing synchronized predicate"),
      dits.filter(d => crashkinds.contains(d.kind)).map(_.keyword))
    val name = if (n == null) SymbolAndLocation(Symbol(""), ZeroLocation) else symloc(n)
    PreDataASMSpec(name, specs(used), nocomment(), presignature(items.filter(_.isInstanceOf[SigSection])),
      axioms.map(_.asInstanceOf[PreSeqTheorem]),
      dits.filter(_.kind == "submachines").flatMap(_.values).map { case n: StringAndLocation => symloc(n) },
      theorems.map(_.asInstanceOf[PreTheorem]),
      dits.filter(d => d.kind == "options" || d.kind == "ghost state movers").flatMap(_.values).map(_.asInstanceOf[PreDataASMOption]),
      vars("state variables"), vars("local state variables"), vars("ghost state variables"), vars("thread id").headOption,
      asmtype, crash,
      List(PreASMDeclsWithAssertions(decls.map(_.asInstanceOf[PreASMDeclaration]), las.map(_.asInstanceOf[PreLabAssertion]))),
      // (the keywords of the type, the crash specification, the options and the ownership fields are theirs)
      List(k, e) ::: dits.filterNot(d => typekinds.contains(d.kind) || crashkinds.contains(d.kind) || d.kind == "ownership fields" ||
        d.kind == "ghost state movers").map(_.keyword))
  }

  /** Old -> New (x, y -> x2, y2): the old state variables are variables of the renamed specification. */
  def dasmrenaming(o: StringAndLocation, n: StringAndLocation, olds: List[_], news: List[_]): PreDataASMRenaming =
    PreDataASMRenaming(symloc(o), olds.map { case x: StringAndLocation => xov(x) match {
        case px: PreXov => px
        case _ => throw Parsererror("Not a state variable: " + x.str, Some(x.loc))
      } }, symloc(n), news.map { case x: StringAndLocation => PrePolyXov(Symbol(x.str), x.loc) })

  def dataasmrenamingspec(k: StringAndLocation, s: Any, l: List[_], e: StringAndLocation): PreSpec =
    PreDataASMRenamingSpec(s.asInstanceOf[SpecAndLocation], l.map(_.asInstanceOf[PreDataASMRenaming]), List(k, e))

  /** left mover / right mover / both mover f#: the reduction of the procedure f# of the data ASM */
  def procreduction(kind: Int, p: StringAndLocation): kiv.dataasm.ProcedureReduction =
    kiv.dataasm.ProcedureReduction(mover(kind), proc(p).proc)

  /** left mover / right mover / both mover atomic [b] { p }: the atomic statements equal to this one (its program and
   * guard inferred over the signature of the reduced data ASM; a mover written in the atomic is refused) */
  def atomicreduction(kind: Int, a: PrePExpr): kiv.dataasm.AtomicReduction = a match {
    case pa: PreAtomic => new Parse(parse.csig, Nil).infer_prog(pa) match {
      case at: kiv.prog.Atomic => kiv.dataasm.AtomicReduction(mover(kind), pa, at)
      case p => throw Parsererror("An atomic statement is expected, not " + p, pa.location)
    }
  }

  /** left mover / right mover / both mover e: the statements reading the expression e (inferred over the signature
   * of the reduced data ASM) */
  def readreduction(kind: Int, e: PreExpr): kiv.dataasm.ReadReduction =
    kiv.dataasm.ReadReduction(mover(kind), new Parse(parse.csig, Nil).infer_anyexpr(e))

  /** crash neutral / crash retractable / crash introducible f#: the crash reduction of the procedure f# */
  def crashreduction(kind: Int, p: StringAndLocation): kiv.dataasm.CrashReduction =
    kiv.dataasm.CrashReduction(kind match {
      case 1 => kiv.dataasm.CrashNeutral
      case 2 => kiv.dataasm.CrashRetractable
      case _ => kiv.dataasm.CrashIntroducible
    }, proc(p).proc)

  def extendedatoms(k: StringAndLocation): PreDataASMAtomsOption = PreBuildExtendedAtoms(List(k))

  /** inline calls f#, g#: the procedures whose calls are inlined */
  def inlinecalls(l: List[_]): InlineCalls = InlineCalls(l.map(_.asInstanceOf[PreProc]))

  def dataasmreductionspec(k: StringAndLocation, s: List[_], l: List[_], e: StringAndLocation): PreSpec =
    PreDataASMReductionSpec(specs(s), PreSignature(Nil, Nil, Nil, Nil, Nil, Nil, Nil), l.collect { case InlineCalls(ps) => ps }.flatten,
      l.collect { case r: kiv.dataasm.Reduction => r }, l.collect { case o: PreDataASMAtomsOption => o }, Nil, List(k, e))
  // heuristic patterns (the patterns file of a unit)

  /** The file: the keyword "patterns" and its entries. */
  def patternlist(k: StringAndLocation, entries: List[_]): PrePatternList =
    PrePatternList(k, entries.map(_.asInstanceOf[PrePattern]))

  /** An entry: needed formulas (the sequent after "pattern"), forbidden formulas, the rule with
   * its argument, and the flags (unique, once) of its apply clause. */
  def pattern(k: StringAndLocation, needed: PreSeq, forbidden: PreSeq, rule: StringAndLocation, arg: PrePatRulearg,
              apply: Any): PrePattern = {
    val (unique, once) = apply.asInstanceOf[(Boolean, Boolean)]
    // a lemma argument of a rewriting rule is a rewrite argument (rewriting everywhere)
    val patarg = arg match {
      case PrePatApplyLemmaarg(optspec, name, seq, sul, _) if rule.str.contains("rewrite") =>
        PrePatRewritearg(optspec, name, seq, sul, false, (Nil, false))
      case _ => arg
    }
    PrePattern(needed.patant.getAllPreExprs, needed.patsuc.getAllPreExprs, forbidden.patant.getAllPreExprs,
      forbidden.patsuc.getAllPreExprs, rule, patarg, unique, once)
  }

  def patnoforbidden(): PreSeq = PreSeq(PreFl1(Nil), PreFl1(Nil))
  def patnoarg(): PrePatRulearg = kiv.rule.Emptyarg
  def patfmaarg(e: PreExpr): PrePatRulearg = PrePatFmaarg(e)
  /** using lemma [from specification S] [with x := t, ...]: the lemma's sequent is left empty here, the
   * conversion of the patterns (Pattern.check_and_adjust_modspec) looks the lemma up. */
  def patlemmaarg(name: StringAndLocation, from: StringAndLocation, subst: List[_]): PrePatRulearg = {
    val pairs = subst.map {
      case PreAsg(x, t: PreExpr) => (x, t)
      case other => throw Parsererror(List("A substitution x := t is expected, not " + other))
    }
    PrePatApplyLemmaarg(Option(from).map(s => (s, StringAndLocation("", ZeroLocation))), name, patnoforbidden(),
      PrePatSubstlist(pairs.map(_._1), pairs.map(_._2)), false)
  }
  /** (unique, once) */
  def patapply(unique: Boolean, once: Boolean): (Boolean, Boolean) = (unique, once)

  // ---- asm and rule specifications ----

  /** asm specification asm# [using ...] <signature> input variables ...; state variables ...; initial state φ;
   * final state ψ; asm rule step#; [declarations ...] end asm specification. The variables are declared ones,
   * the two formulas and the declarations are inferred over the signature read so far (PreASMspec holds them
   * inferred); Parse.parse_prespec builds the ASMSpec4. */
  def asmspec(n: StringAndLocation, used: List[_], sections: List[_], inputs: List[_], states: List[_], init: PreExpr,
              fin: PreExpr, rule: StringAndLocation, decls: List[_]): PreSpec = {
    def vars(l: List[_]): List[Xov] = l.map {
      case px: PreXov => px.xov
      case pe: PreExpr => throw Parsererror("A declared variable is expected here", pe.location)
      case other => throw Parsererror("A variable is expected, not " + other, None)
    }
    val decllist = decls.map(d => Parse.predecl_to_decl(parse.csig, d.asInstanceOf[PreAnydeclaration]))
    PreASMspec(Symbol(n.str), specs(used), nocomment(), presignature(sections), vars(inputs), vars(states),
      new Parse(parse.csig, Nil).infer_formula(init), new Parse(parse.csig, Nil).infer_formula(fin), Symbol(rule.str),
      decllist, Nil)
  }

  /** rule specification [using ...] <signature> rules name : sequent; ... end rule specification */
  def rulespec(k: StringAndLocation, used: List[_], sections: List[_], rules: List[_], e: StringAndLocation): PreSpec =
    PreRuleSpec(nocomment(), specs(used), presignature(sections), rules.map(_.asInstanceOf[PreSeqTheorem]))

  /** automaton proofs A theorems ... end automaton proofs */
  def automatonproofs(base: Any, theorems: List[_]): PreSpec =
    PreAutomatonProofs(base.asInstanceOf[SpecAndLocation], theorems.map(_.asInstanceOf[PreTheorem]))

  // ---- reduced data asm, asm refinement, automaton and automaton refinement specifications ----

  /** label reduced declarations; | keep labels of declarations k1, k2; | sophisticated reductions; (the options of a
   * reduced data ASM; the declarations are labelled as the relevant dynamic logic proofs need) */
  def rdasmoption(k: StringAndLocation, kinds: List[_]): PreDataASMReductionOption = k.str match {
    case "label reduced declarations" => PreLabelReducedDeclarations(kiv.prog.LabelOptions.RelevantDL, List(k))
    case "keep labels of declarations" => PreKeepLabels(kinds.map(_.asInstanceOf[PreAnnotationType]), List(k))
    case _ => PreSophisticatedReductions(List(k))
  }

  /** invariants, cuts or contracts: the kind of the annotations whose labels a reduced data ASM keeps */
  def annotationkind(k: StringAndLocation): PreAnnotationType = k.str match {
    case "invariants" => PreInvariants(k)
    case "cuts" => PreCuts(k)
    case "contracts" => PreContracts(k)
    case other => throw Parsererror("invariants, cuts or contracts expected, not " + other, Some(k.loc))
  }

  /** [interface | auxiliary [with invariants n1, n2 | without invariants]] Name [precondition p] [guarantee g]
   * [atomic guards b1, b2] [postcondition q]; (the contract of the operation Name restated: its parts strengthened) */
  def contractrestatement(o: Any, n: StringAndLocation, parts: List[_]): PreContractRestatement = {
    val (kw, aux) = o.asInstanceOf[(StringAndLocation, Any)]
    val ps = parts.map(_.asInstanceOf[(StringAndLocation, Any)])
    ps.groupBy(_._1.str).foreach { case (kind, l) =>
      if (l.length > 1) throw Parsererror("A restated contract has one " + kind, Some(l(1)._1.loc)) }
    def part(kind: String): Option[PreExpr] = ps.find(_._1.str == kind).map(_._2.asInstanceOf[PreExpr])
    val guards = ps.filter(_._1.str == "atomic guards").flatMap(_._2.asInstanceOf[List[_]]).map(_.asInstanceOf[PreExpr])
    val kws = Option(kw).toList ::: ps.map(_._1)
    Option(kw).map(_.str).getOrElse("interface") match {
      case "interface" =>
        PreInterfaceContractRestatement(n, part("precondition"), part("guarantee"), guards, part("postcondition"), kws)
      case "auxiliary" =>
        val (withinvs, names, auxkw) = aux match {
          case (w: StringAndLocation, null) => (false, Nil, List(w))
          case (w: StringAndLocation, l: List[_]) => (true, l.map(_.asInstanceOf[StringAndLocation]), List(w))
          case _ => (true, Nil, Nil)
        }
        PreAuxiliaryContractRestatement(n, withinvs, names, part("precondition"), part("guarantee"), guards,
          part("postcondition"), kws ::: auxkw)
      case other => throw Parsererror("Only the contract of an interface or auxiliary operation is restated, not of an " +
        other + " operation", Some(kw.loc))
    }
  }

  /** atomic guards b1, b2 (a part of a restated contract) */
  def restatementguards(k: StringAndLocation, l: List[_]): (StringAndLocation, Any) = (k, l)

  /** The contracts section of a reduced data ASM (an item of the specification). */
  def restatements(k: StringAndLocation, l: List[_]): DasmItem = DasmItem(k.str, k, l)

  /** "to" between the two specifications of a refinement (a name of the text, not a keyword) */
  def refinementto(t: StringAndLocation): StringAndLocation =
    if (t.str == "to") t else throw Parsererror("to expected, not " + t.str, Some(t.loc))

  /** C# -> A#; (the concrete operation C# implements the abstract operation A#) */
  def procmapping(c: StringAndLocation, a: StringAndLocation): DasmItem =
    DasmItem("mapping", c, List(kiv.spec.ProcMapping(proc(c).proc, proc(a).proc), a))

  /** C# -> { prog }; (the concrete operation C# implements the abstract program, over the abstract state) */
  def progmapping(c: StringAndLocation, p: PrePExpr): DasmItem = new Parse(parse.csig, Nil).infer_prog(p) match {
    case prog: kiv.prog.Prog => DasmItem("mapping", c, List(kiv.spec.ProgMapping(proc(c).proc, prog)))
    case other => throw Parsererror("A program is expected, not " + other, p.location)
  }

  /** The operation procedures of the data ASM of the specification (none if it is no data ASM). */
  private def asmprocs(sl: SpecAndLocation): List[Proc] = sl.spec match {
    case d: kiv.spec.DataASMSpec7 => d.rawdecllist.map(_.declproc)
    case _ => Nil
  }

  /** asm refinement A to C [using ...] items [theorems ...] [assertions ...] end asm refinement: the data ASM A refined by
   * the data ASM C; items are signature sections, abstraction relation φ;, internal equivalence ψ;, crash states χ; and the
   * procedure mapping (its procedures checked against the machines' operations) */
  def dataasmrefinementspec(k: StringAndLocation, a: Any, t: StringAndLocation, c: Any, used: List[_], items: List[_],
                            theorems: List[_], las: List[_], e: StringAndLocation): PreSpec = {
    refinementto(t)
    val (asl, csl) = (a.asInstanceOf[SpecAndLocation], c.asInstanceOf[SpecAndLocation])
    val dits = items.collect { case d: DasmItem => d }
    dits.groupBy(_.kind).foreach { case (kind, l) =>
      if (kind != "mapping" && l.length > 1) throw Parsererror("An asm refinement has one " + kind, Some(l(1).keyword.loc)) }
    def one(kind: String): Option[(kiv.expr.Expr, PreExpr)] = dits.find(_.kind == kind).map { d =>
      val pe = d.values.head.asInstanceOf[PreExpr]
      (new Parse(parse.csig, Nil).infer_formula(pe), pe)
    }
    val mappings = dits.filter(_.kind == "mapping").map { d =>
      val m = d.values.head.asInstanceOf[kiv.spec.ProcOrProgMapping]
      if (!asmprocs(csl).contains(m.concreteProc))
        throw Parsererror(m.concreteProc.procsym.name + " is no operation of the concrete data ASM " + csl.strloc.str, Some(d.keyword.loc))
      m match {
        case pm: kiv.spec.ProcMapping if !asmprocs(asl).contains(pm.abstractProc) =>
          val al = d.values(1).asInstanceOf[StringAndLocation]
          throw Parsererror(pm.abstractProc.procsym.name + " is no operation of the abstract data ASM " + asl.strloc.str, Some(al.loc))
        case pm: kiv.spec.ProcMapping if pm.abstractProc.proctype.mvalueparams != pm.concreteProc.proctype.mvalueparams ||
          pm.abstractProc.proctype.mvarparams != pm.concreteProc.proctype.mvarparams ||
          pm.abstractProc.proctype.moutparams != pm.concreteProc.proctype.moutparams =>
          val al = d.values(1).asInstanceOf[StringAndLocation]
          throw Parsererror(pm.concreteProc.procsym.name + " and " + pm.abstractProc.procsym.name + " have parameters of different types",
            Some(al.loc))
        case _ => m
      }
    }
    val abs = one("abstraction relation").getOrElse(throw Parsererror("An asm refinement needs an abstraction relation", Some(e.loc)))
    PreDataASMRefinementSpec(asl, csl, specs(used), nocomment(), presignature(items.filter(_.isInstanceOf[SigSection])), mappings,
      abs, one("internal equivalence"), one("crash states"), theorems.map(_.asInstanceOf[PreTheorem]),
      las.map(_.asInstanceOf[PreLabAssertion]), List(k, t, e) ::: dits.filter(_.kind != "mapping").map(_.keyword))
  }

  /** The written name of an automaton (the name of its procedures' prefix and of its sorts), none if not written. */
  private def autname: Option[String] = if (dasmprefix.isEmpty) None else Some(dasmprefix.stripSuffix("_"))

  /** special actions c1 | c2(s : t) ...; (the constructors of the automaton's action sort <name>-action besides its
   * tau action; added to the signature of the parse: the operations' actions use them) */
  def specialactions(k: StringAndLocation, constrs: List[_]): DasmItem = {
    val name = autname.getOrElse(throw Parsererror("An automaton with special actions needs a name (automaton specification Name)",
      Some(k.loc)))
    val sortsym = Symbol(name + kiv.spec.AutomatonSpecUtils.actionSortString)
    val pd = PreDatasortdef(PreTyCo(SymbolAndLocation(sortsym, k.loc), 0), Nil, constrs.map(_.asInstanceOf[PreConstructorDef]),
      nocomment(), false)
    val sort = Type.mkrawtyco(sortsym, 0)
    adjoin(sortsym, sort)
    val ops = parse.allpredatatycodef_topdefs(pd).map(_.toOp)
    ops.foreach(op => { parse.add_parsedop(op); adjoin(op.opsym, op) })
    DasmItem(k.str, k, List(pd, kiv.signature.Csignature(List((sort, "")), ops.map((_, "")), Nil, Nil, Nil)))
  }

  /** thread id t : s; of an automaton: a static variable (the steps of the automaton are those of a thread t), added to
   * the signature of the parse */
  def autthreadid(k: StringAndLocation, n: StringAndLocation, t: Any): DasmItem = {
    val v = varentry(List(n), t, false, nocomment()).head.asInstanceOf[PreSigVar]
    adjoin(v.symloc.sym, v.toXov)
    DasmItem(k.str, k, List(v.toPreXov))
  }

  /** The kind of an operation of an automaton: normal (no keyword), auxiliary, atomic or global. */
  def autoptype(k: StringAndLocation): PreAutomatonOperationType = Option(k).map(_.str) match {
    case None => PreNormalAutomatonOperation(Nil)
    case Some("auxiliary") => PreAuxiliaryAutomatonOperation(List(k))
    case Some("atomic") => PreAtomicAutomatonOperation(List(k))
    case _ => PreGlobalAutomatonOperation(List(k))
  }

  /** f#(x, y : t; z; o): the head of an automaton's operation, its procedure as for data ASMs */
  def autdeclhead(n: StringAndLocation, vals: List[_], vars: List[_], outs: List[_]): AsmDeclHead =
    asmdeclhead(asmoptype(null, null), n, vals, vars, outs, null)

  /** [auxiliary | atomic | global] L :- f#(...) [with a] { prog }: an operation of an automaton with its label and
   * action (null: none written) */
  def autdecl(o: Any, l: StringAndLocation, h: AsmDeclHead, a: PreExpr, p: PrePExpr): PreAutomatonDeclaration =
    PreAutomatonDeclaration(StringAndLocation(h.procsym.sym.name.stripSuffix("#"), h.procsym.loc), l, h.procsym, h.prefpl,
      o.asInstanceOf[PreAutomatonOperationType], Option(a), p, None, Nil)

  /** L1, L2 -> L3 : phi; (a label invariant of an automaton, a local abstraction of an automaton refinement) */
  def labexpr(r: List[_], a: PreExpr): PreLabExpr = PreLabExpr(r.map(_.asInstanceOf[PreLabelRange]), a)

  /** automaton specification [Name] [using ...] items [axioms ...] [theorems ...] declarations ... [invariants ...]
   * end automaton specification; items are signature sections, state, ghost state and local state variables, thread id,
   * external labels, special actions, options, initial state and rely condition */
  def automatonspec(k: StringAndLocation, n: StringAndLocation, used: List[_], items: List[_], axioms: List[_],
                    theorems: List[_], decls: List[_], invs: List[_], e: StringAndLocation): PreSpec = {
    val dits = items.collect { case d: DasmItem => d }
    dits.groupBy(_.kind).foreach { case (kind, l) =>
      if (l.length > 1) throw Parsererror("An automaton has one " + kind + " section", Some(l(1).keyword.loc)) }
    def vars(kind: String) = dits.filter(_.kind == kind).flatMap(_.values).map(_.asInstanceOf[PreAnyXov])
    def one(kind: String): Option[PreExpr] = dits.find(_.kind == kind).map(_.values.head.asInstanceOf[PreExpr])
    val tid = vars("thread id").headOption.getOrElse(throw Parsererror("An automaton needs a thread id (thread id t : type;)", Some(e.loc)))
    val init = one("initial state").getOrElse(throw Parsererror("An automaton needs an initial state (initial state phi;)", Some(e.loc)))
    val options = dits.filter(_.kind == "options").flatMap(_.values)
      .map { case o: StringAndLocation => kiv.automaton.AutomatonOption.stringOption(o) }
    val labels = dits.filter(_.kind == "external labels").flatMap(_.values).map(_.asInstanceOf[StringAndLocation])
    val pcsym = SymbolAndLocation(Symbol(autname.getOrElse("") + kiv.spec.AutomatonSpecUtils.pcSortString), k.loc)
    val pcdata = PreGenDataspec(nocomment(), None, Nil,
      List(PreDatasortdef(PreTyCo(pcsym, 0), Nil, labels.map(l => PreConstructorDef(symloc(l), Nil, 0, nocomment(), None)), nocomment(), false)),
      Nil, Nil, Nil, Nil)
    val actions = dits.find(_.kind == "special actions") match {
      case Some(d) => (PreGenDataspec(nocomment(), None, Nil, List(d.values.head.asInstanceOf[PreDatasortdef]), Nil, Nil, Nil, List(d.keyword)),
        d.values(1).asInstanceOf[kiv.signature.Csignature])
      case None => (PreGenDataspec(nocomment(), None, Nil, Nil, Nil, Nil, Nil, Nil), kiv.signature.Csignature.empty_csignature)
    }
    PreAutomatonSpec(Symbol(autname.getOrElse("")), specs(used), nocomment(), presignature(items.filter(_.isInstanceOf[SigSection])), Nil,
      axioms.map(_.asInstanceOf[PreSeqTheorem]), theorems.map(_.asInstanceOf[PreTheorem]), options,
      vars("state variables"), vars("local state variables"), vars("ghost state variables"), tid, (labels, (pcdata, kiv.signature.Csignature.empty_csignature)),
      actions, new Parse(parse.csig, Nil).infer_formula(init),
      List(PreAutomatonDeclsWithAssertions(decls.map(_.asInstanceOf[PreAutomatonDeclaration]), invs.map(_.asInstanceOf[PreLabExpr]))),
      one("rely condition"), List(k, e) ::: dits.map(_.keyword))
  }

  /** local abstraction relation L1, L2 -> L3 : psi; / action mapping a : c1, c2; (items of an automaton refinement) */
  def localabstraction(k: StringAndLocation, r: List[_], a: PreExpr): DasmItem = DasmItem(k.str, k, List(labexpr(r, a)))
  def actionmapping(k: StringAndLocation, a: PreExpr, l: List[_]): DasmItem = DasmItem(k.str, k, List((a, pexprs(l))))

  /** automaton refinement A to C [using ...] items [axioms ...] [theorems ...] end automaton refinement: the automaton A
   * refined by the automaton C; items are signature sections, abstraction relation phi;, local abstraction relations and
   * action mappings */
  def automatonrefinement(k: StringAndLocation, a: Any, t: StringAndLocation, c: Any, used: List[_], items: List[_],
                          axioms: List[_], theorems: List[_], e: StringAndLocation): PreSpec = {
    refinementto(t)
    val dits = items.collect { case d: DasmItem => d }
    dits.filter(_.kind == "abstraction relation").drop(1).headOption.foreach(d =>
      throw Parsererror("An automaton refinement has one abstraction relation", Some(d.keyword.loc)))
    PreAutomatonRefinement(a.asInstanceOf[SpecAndLocation], c.asInstanceOf[SpecAndLocation], specs(used), nocomment(),
      presignature(items.filter(_.isInstanceOf[SigSection])), Nil, axioms.map(_.asInstanceOf[PreSeqTheorem]),
      theorems.map(_.asInstanceOf[PreTheorem]),
      dits.find(_.kind == "abstraction relation").map(_.values.head.asInstanceOf[PreExpr]),
      dits.filter(_.kind == "local abstraction relation").map(_.values.head.asInstanceOf[PreLabExpr]),
      dits.filter(_.kind == "action mapping").map(_.values.head.asInstanceOf[(PreExpr, List[PreExpr])]),
      List(k, t, e) ::: dits.map(_.keyword))
  }

  /** reduced data asm specification [name] using R items [assertions ...] end reduced data asm specification: the
   * data ASM of the asm reduction R reduced; items are signature sections, the type (invariants, rely condition, ...,
   * strengthening the reduced machine's), the reduction options and the restated contracts */
  def reduceddataasmspec(k: StringAndLocation, n: StringAndLocation, used: List[_], items: List[_], las: List[_],
                         e: StringAndLocation): PreSpec = {
    val dits = items.collect { case d: DasmItem => d }
    val allowed = dasmtypekinds ::: List("ownership fields", "ownership hierarchy", "asm ownership hierarchy", "contracts")
    dits.find(d => !allowed.contains(d.kind)).foreach(d =>
      throw Parsererror("A reduced data ASM has no " + d.kind + " of its own (they are those of its data ASM)", Some(d.keyword.loc)))
    dits.find(_.kind == "sequential").foreach(d =>
      throw Parsererror("The reduced data ASM of a concurrent data ASM is concurrent", Some(d.keyword.loc)))
    val name = if (n == null) SymbolAndLocation(Symbol(""), ZeroLocation) else symloc(n)
    PreReducedDataASMSpec(name, specs(used), presignature(items.filter(_.isInstanceOf[SigSection])), dasmtype(dits),
      items.collect { case o: PreDataASMReductionOption => o },
      dits.filter(_.kind == "contracts").flatMap(_.values).map(_.asInstanceOf[PreContractRestatement]),
      las.map(_.asInstanceOf[PreLabAssertion]), List(k, e) ::: dits.filter(_.kind == "contracts").map(_.keyword))
  }
}

/** An item of a data ASM specification other than a signature section (kind: its keyword). */
case class DasmItem(kind: String, keyword: StringAndLocation, values: List[Any])

/** The procedures of "inline calls f#, g#;" in an asm reduction specification. */
case class InlineCalls(procs: List[PreProc])

/** The head of an operation declaration of a data ASM: kind keyword (null: interface), the invariants of an
 * auxiliary operation, procedure, formal parameters and result type. */
case class AsmDeclHead(keyword: StringAndLocation, aux: Any, procsym: SymbolAndLocation, proc: Proc, prefpl: PreFpl,
                       rettype: PreType)

/** An entry "source -> target;" of a mapping or morphism: the target is a type (a name), an
 * operation symbol or a procedure. */
case class MapEntry(source: StringAndLocation, targettype: PreType, targetsym: StringAndLocation, prio: Int,
                    comment: StringAndLocation) {
  /** The target as a name (a type that is a plain sort name, or the symbol). */
  def targetname: Option[StringAndLocation] =
    if (targetsym != null) Some(targetsym)
    else targettype match {
      case PreTyAp(tyco, Nil) => Some(StringAndLocation(tyco.pretycosym.name, tyco.pretycoloc))
      case _ => None
    }
}

/** The parts of a specification body (signature, generation clauses, axioms, theorems, declarations). */
case class SpecBody(presig: PreSignature, cgens: List[PreCgen], axioms: List[PreSeqTheorem], theorems: List[PreTheorem],
                    decls: List[PreAnydeclaration], labassertions: List[PreLabAssertion] = Nil)

/** A section of a signature: its keyword and entries (partial: partial functions/predicates; kind: "size
 * functions" or "order predicates" for those sections of data specifications). */
case class SigSection(keyword: StringAndLocation, entries: List[PreSigEntry], partial: Boolean = false, kind: String = "")
