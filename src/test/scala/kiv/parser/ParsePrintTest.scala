package kiv.parser

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.signature.Currentsig
import kiv.util.{Parsererror, Typeerror}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// Formulas, sequents and programs in the concrete syntax parse into the term classes and print back
// as written. The signature is made as the engine makes a unit's: from a parsed specification.
class ParsePrintTest {
  import ParsePrintTest._

  private def expr(s: String): Expr = Parse.parse_expr(s, Nil, csig)
  private def prog(s: String): PExpr = Parse.parse_prog(s, Nil, csig)
  private def seq(s: String): kiv.proof.Seq = Parse.parse_seq(s, Nil, csig)

  private def printsBack(text: String, parsed: Any): Unit = assertEquals(text, Prettyprint.pp_with(parsed, 100, 0, 0, false))

  @Test
  def infixPrioritiesAndAssociativity(): Unit = {
    // + is prio 9 (right), * prio 10 left: a chain groups to its side, parentheses only where needed
    assertEquals(expr("x + (y + z) = x"), expr("x + y + z = x"))
    assertEquals(expr("(x * y) * z = x"), expr("x * y * z = x"))
    assertEquals(expr("x + (y * z) = x"), expr("x + y * z = x"))
    for (t <- List("x + y + z = x", "(x + y) + z = x", "x * y * z = x", "x * (y * z) = x", "(x + y) * z = x",
                   "ok(x) and ok(y) or ok(z)", "(ok(x) or ok(y)) and ok(z)", "ok(x) -> (ok(y) -> ok(z))",
                   "(ok(x) <-> ok(y)) <-> ok(z)", "not ok(x) and a ≠ b", "(bv ⊃ x; y) = z"))
      printsBack(t, expr(t))
    expr("ok(x) and ok(y) or ok(z)") match {
      case Ap(InstOp(or, _), List(Ap(InstOp(and, _), _), _)) =>
        assertEquals(List("or", "and"), List(or.opsym.name, and.opsym.name))
      case e => fail("and binds tighter than or: " + e)
    }
    // ¬ binds tighter than =, so ¬ (a = b) needs its parentheses and prints as a ≠ b
    assertEquals(expr("a ≠ b"), expr("¬ (a = b)"))
    assertThrows(classOf[Typeerror], () => { expr("¬ a = b"); () })
    // the symbol forms read as the printed ones
    assertEquals(expr("ok(x) and ok(y) -> not ok(z) <-> ok(x) or ok(y)"), expr("ok(x) ∧ ok(y) → ¬ ok(z) ↔ ok(x) ∨ ok(y)"))
  }

  @Test
  def quantifiersBindTheirVariables(): Unit = {
    val text = "∀ a, b. lt(a, b) -> (∃ y. x + y = cons(a, nil) and ok(y))"
    val e = expr(text)
    printsBack(text, e)
    e match {
      case All(List(va, vb), Ap(_, List(_, Ex(List(vy), _)))) =>
        assertEquals(List("a", "b", "y"), List(va, vb, vy).map(_.xovsym.name))
        assertEquals("elem", va.typ.pp_type)
        assertFalse(e.free.exists(_.xovsym.name == "a"))
        assertTrue(e.free.exists(_.xovsym.name == "x"))
      case _ => fail("∀ with an ∃ on the right: " + e)
    }
    // a quantifier as the left operand of an infix operation keeps its parentheses
    printsBack("(∀ a. ok(cons(a, x))) and ok(y)", expr("(∀ a. ok(cons(a, x))) and ok(y)"))
    assertEquals(expr("∀ a. ok(cons(a, x))"), expr("all a. ok(cons(a, x))"))
  }

  @Test
  def programsWithIfWhileLetAndCalls(): Unit = {
    // ";" binds looser than while and if: the body here is the if alone
    val text = "let z = x, y = nil in { while ok(z) do if ok(y) then z := y else app#(z; y); x := y }"
    val p = prog(text)
    printsBack(text, p)
    p match {
      case Let(List(Vardecl(z, _), Vardecl(y, _)), Comp(While(_, If0(_, Parasg1(_), Some(Call(proc, Apl(List(az), List(ay), Nil))))), Parasg1(_))) =>
        assertEquals("app#", proc.procsym.name)
        assertEquals(List(z, y), List(az, ay))
      case _ => fail("let, while, if with else, call: " + p)
    }
    // an if without else before an else keeps its braces
    val nested = "if ok(x) then { if ok(y) then x := y } else y := z"
    assertNotEquals(prog(nested), prog("if ok(x) then if ok(y) then x := y else y := z"))
    printsBack(nested, prog(nested))
    // programs in formulas; the formula after the diamond needs parentheses below its binding strength
    for (t <- List("⟨app#(x; y)⟩ (y = z)", "[if ok(x) then x := y else abort] ok(x)"))
      printsBack(t, expr(t))
    assertTrue(expr("⟨app#(x; y)⟩ ok(y)").isInstanceOf[Diae])
  }

  @Test
  def whenMatchLabelsAnnotationsAndChoices(): Unit = {
    for (t <- List("when x := y",
                   "match x with { case nil : y := x case cons(a, z) : { y := z; x := y } }",
                   "L1 :- x := y; L2 :- /* assert cut ok(x); */ app#(x; y)",
                   "/* assert invariant ok(x) wfbound x; assert in lemmas l1, l2 : weak-assume ok(y); */",
                   "/* assert in specification small : call; assert gen-cut ok(x); assert structbound y; */",
                   "/* assert in lemmas c2 : use contract c1 and call; */",
                   "/* assert assume invariant (ok(x); default : ok(y)); */",
                   "/* assert use contract c0 from specification small and use contract c1 and skip; */",
                   // a choice whose left operand is an assignment keeps its braces (x := y or y := x is x := (y or y) ...)
                   "{ x := y } or y := x"))
      printsBack(t, prog(t))
    prog("L1 :- x := y; L2 :- /* assert cut ok(x); */ app#(x; y)") match {
      case Comp(Annotated(Some("L1"), None, Nil, Some(Parasg1(_))),
                Annotated(Some("L2"), None, List(CutAssertion(UniversalScope, _)), Some(Call(_, _)))) =>
      case p => fail("labels and an annotation: " + p)
    }
    prog("/* assert in lemmas l1, l2 : weak-assume ok(y); */") match {
      case Annotated(None, None, List(WeakAssumeAssertion(ProofScope(List("l1", "l2")), _)), None) =>
      case p => fail("an annotation alone: " + p)
    }
    assertTrue(prog("match x with { case nil : skip }").isInstanceOf[MatchProg])
  }

  @Test
  def tryCatchAtomicInterleavingsAndExceptionsOfAnOperation(): Unit = {
    // try, atomic, the interleavings and a formula as program print in the syntax that the parser reads
    for (t <- List("try { x := y; throw err } catch { case err : { y := x; x := y } default : skip }", "x := y; [PL ok(x)]",
                   "atomic { x := y }", "atomic left mover ok(x) { x := y }", "atomic both mover { skip }",
                   "x := y <|| y := x", "x := y ||nfb> y := x", "forall||nf a with lt(a, b) do x := cons(a, x)",
                   "/* assert invariant (ok(x); err : ok(y)); */"))
      printsBack(t, prog(t))
    // an exception specification or Lastexc naming an operation prints back; a rely-guarantee formula keeps its
    // exceptions (as its ASCII form has them)
    for (t <- List("⟨try { throw err } catch { case err : skip }⟩ ok(x)", "\\A ok(x) and \\E ok(y)",
                   "⟨throw err; err : x = nil⟩ (x = y)", "Lastexc(err)", "[: x | ok(x), ok(y), ok(z), x := y] (ok(x); err : ok(y))"))
      printsBack(t, expr(t))
    expr("⟨throw err; err : x = nil⟩ (x = y)") match {
      case Diae(Throw0(thrown, _), _, List(OpExceptionSpecification(op, _))) => assertEquals(List("err", "err"), List(thrown, op).map(_.opsym.name))
      case e => fail("a diamond with the exception err: " + e)
    }
    // the calculus' patterns: rely-guarantee formulas with $vl and exceptions, try, throw, forall, interleavings, when
    for (t <- List("[: $vl2 | $Rely, $Guar, $INV, try { $alpha } catch { case $op : $beta default : skip }] ($Phi; $esl)",
                   "\\<: $vl | $Rely, $Guar, $INV, $Run, throw $op \\> ($Phi; $op : $Phi0, default : $Phi1)",
                   "[forall||nf $vl with $Eps do $alpha <||b $beta; $op : $Phi0] $Phi", "⟨when { $alpha; $beta }⟩ $Phi"))
      printsBack(t, Parse.parse_patexpr(t))
  }

  @Test
  def higherOrderTermsAndReturningCalls(): Unit = {
    // applications of variables, of applications and of λ, function modification
    for (t <- List("h(a) = b", "g(a)(b) = a", "(λ a. f(a))(b) = a", "h[a; b](a) = b"))
      printsBack(t, expr(t))
    expr("h[a; b] = h") match {
      case Ap(_, List(Ap(InstOp(modfun, _), List(hh, aa, bb)), _)) =>
        assertEquals(List("modfun", "h", "a", "b"), List(modfun.opsym.name, hh, aa, bb).map {
          case x: Xov => x.xovsym.name
          case s: String => s
          case e => e.toString
        })
      case e => fail("function modification: " + e)
    }
    printsBack("a := get#(x; b)", prog("a := get#(x; b)"))
  }

  @Test
  def sequentsWithSeveralFormulas(): Unit = {
    val text = "ok(x), lt(a, b), ∀ a. ok(cons(a, x)) ⊦ ok(x + y), x = y"
    val s = seq(text)
    assertEquals(List(3, 2), List(s.ant.length, s.suc.length))
    assertTrue(s.ant(2).isInstanceOf[All])
    printsBack(text, s)
    assertEquals(s, seq("ok(x), lt(a, b), ∀ a. ok(cons(a, x)) |- ok(x + y), x = y"))
    assertEquals((0, 1), { val e = seq("⊦ ok(nil)"); (e.ant.length, e.suc.length) })
    assertEquals((1, 0), { val e = seq("ok(x) ⊦"); (e.ant.length, e.suc.length) })
  }

  @Test
  def textBrokenOverLinesReadsBack(): Unit = {
    val old = Prettyprint.set_line_width(30)
    try {
      val e = expr("∀ a, b. lt(a, b) and ok(cons(a, cons(b, x))) -> (∃ y. x + y = cons(f(a), cons(f(b), nil)) and ok(y))")
      val s = seq("ok(x), ok(y + cons(a, nil)), lt(a, b) ⊦ ok(x + y + z), x = cons(a, cons(b, cons(f(f(a)), nil))), ok(nil)")
      val p = prog("let z = x in { while ok(z) do { if lt(a, b) then z := cons(a, z) else z := cons(b, z); app#(z; y) }; x := y }")
      for (printed <- List(Prettyprint.pp(e), Prettyprint.pp(s), Prettyprint.pp(p)))
        assertTrue(printed.linesIterator.length > 3, printed)
      assertEquals(e, expr(Prettyprint.pp(e)))
      assertEquals(s, seq(Prettyprint.pp(s)))
      assertEquals(p, prog(Prettyprint.pp(p)))
    } finally Prettyprint.set_line_width(old)
  }

  @Test
  def aPrintedSpecificationReadsBackToItsSignature(): Unit = {
    // the printed signature keeps "flexible", "nondeterministic" and an infix operation's "prio 5"
    val text = """specification
                 |  sorts s;
                 |  constants c : s;
                 |  functions ⊕ : s × s → s prio 5; ⊗ : s × s → s prio 7 left; k : s → s;
                 |  predicates ≺ : s × s prio 5; q : s;
                 |  procedures p#(s; s) nondeterministic; r#(s; s; s) : s;
                 |  variables u : s flexible; v : s;
                 |  partial functions pf : s → s;
                 |  partial predicates pq : s;
                 |end specification
                 |""".stripMargin
    val sp = Parse.parse_prespec(text, Nil)._2("sig")
    val printed = Prettyprint.pp(sp)
    assertEquals(sp.specsignature, Parse.parse_prespec(printed, Nil)._2("sig").specsignature, printed)
  }

  @Test
  def syntaxErrorsNameTheirLocation(): Unit = {
    def error(parse: => Any): String =
      assertThrows(classOf[Parsererror], () => { parse; () }).errorstringlist.mkString
    assertTrue(error(expr("x + = y")).contains("line 1, column 5"))
    assertTrue(error(expr("ok(x)\n ∧ ok(y) ok(z)")).contains("line 2, column 10"))
    assertTrue(error(expr("ok(x)\n ∧ ok(y) §")).contains("line 2, column 10"))
    assertTrue(error(expr("ok(x")).contains("end-of-file"))
    assertTrue(error(seq("ok(x), ⊦ ok(y)")).contains("line 1, column 8"))
    assertTrue(error(prog("if ok(x) then")).contains("line 1, column 14"))
    // well-formed text of the wrong types is a type error (not a syntax error) at the wrong part
    val te = assertThrows(classOf[Typeerror], () => { expr("cons(x, a) = nil"); () })
    assertEquals(List(5), te.errorlocationlist.flatMap(_._2).map(_.column))
  }
}

object ParsePrintTest {
  val spectext: String =
    """specification
      |  sorts elem; list;
      |  constants nil : list; err : list;
      |  functions cons : elem × list → list;
      |            f : elem → elem;
      |            + : list × list → list prio 9;
      |            * : list × list → list prio 10 left;
      |            g : elem → (elem → elem);
      |  predicates ok : list; lt : elem × elem;
      |  procedures app#(list; list);
      |             get#(list; elem) : elem;
      |  variables x, y, z : list; a, b : elem; bv : bool; h : elem → elem;
      |end specification
      |""".stripMargin

  lazy val csig: Currentsig = {
    val (_, mkspec) = Parse.parse_prespec(spectext, Nil)
    mkspec("small").specsignature.toCurrentsigWithKeep
  }
}
