package kiv.parserv11

import kiv.expr.Xov
import kiv.prog.Proc
import kiv.util.Parsererror
import kiv.parser._
import kiv.signature.GlobalSig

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
    parse.defvars.find(_.xovsym == sym).orElse(parse.csig.entries(sym).collectFirst { case v: Xov => v }) match {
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

  def vl(l: List[_]): PreVl = PreVl1(pexprs(l))

  def all(q: StringAndLocation, v: PreVl, a: PreExpr): PreExpr = PreAll(loc(q), v, a)
  def ex(q: StringAndLocation, v: PreVl, a: PreExpr): PreExpr = PreEx(loc(q), v, a)
  def lambda(q: StringAndLocation, v: PreVl, a: PreExpr): PreExpr = PreLambda(loc(q), v, a)

  def box(l: Location, p: PrePExpr, a: PreExpr): PreExpr = PreBox(l, p, a, PreEsl1(Nil))
  def dia(l: Location, p: PrePExpr, a: PreExpr): PreExpr = PreDia(l, p, a, PreEsl1(Nil))

  /** A natural number: nat or int, as inference decides. */
  def numnat(n: StringAndLocation): PreExpr = PreNumint(BigInt(n.str), Nil, n.loc)
  /** An integer literal (the scanner's text without its marker). */
  def numint(n: StringAndLocation): PreExpr = PreNumint(BigInt(n.str), List(GlobalSig.int_type), n.loc)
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

  def whileprog(k: StringAndLocation, b: PreExpr, d: StringAndLocation, p: PrePExpr): PrePExpr = PreWhile(k, b, d, p)

  //------------------------------------------------------------------------------------------
  // exception specifications

  def defaultexceptionspec(a: PreExpr): PreExceptionSpecification = PreDefaultExceptionSpecification(a)
  def esl(l: List[_]): PreEsl = PreEsl1(l.map(_.asInstanceOf[PreExceptionSpecification]))
}
