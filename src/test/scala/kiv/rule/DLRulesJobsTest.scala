package kiv.rule

import kiv.communication._
import kiv.kivstate.Devinfo
import kiv.command.Applyrulecmdparam
import kiv.proof.{GoalinfoFct, Seq}
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The dynamic-logic rules besides those of ProgramProofJobsTest, sent as the menus send them:
// well-founded induction with the order predicates and size functions of a data specification,
// counting loops, while loops by omega, trace, invariants with bounds and execution, bounded and
// skipped and flattened calls, splitting, nondeterministic choice and when, skip, abort, exceptions, atomic
// steps and assertions, contracts of operations.
class DLRulesJobsTest {

  private val num =
    """data specification
      |  num = zer | nxt(prv : num);
      |  variables x, y, z : num;
      |  size functions sz : num → nat;
      |  order predicates lt : num × num; ltn : nat × nat;
      |end data specification
      |""".stripMargin

  private val dl =
    """enrich num with
      |  constants err : num;
      |  procedures rec#(num; num); fn#(num; ) : num;
      |  variables m, n, k : nat; W : num → bool;
      |  declarations
      |    rec#(x; y) { if x = zer then y := zer else { rec#(prv(x); y); y := nxt(y) } };
      |    fn#(x; ) { return prv(x) }
      |end enrich
      |""".stripMargin

  private val sequents =
    """lemmas
      |  rec : ⊦ ⟨rec#(x; y)⟩ (y = x);
      |  brec : ⊦ [rec#(x; y)] (y = x);
      |  lrec : ⟨rec#(x; y)⟩ (y = z) ⊦ z = x;
      |  spl : ⊦ ⟨rec#(x; y); y := nxt(y)⟩ (y = nxt(x));
      |  lspl : ⟨rec#(x; y); y := nxt(y)⟩ (y = z) ⊦ ;
      |  wh : ⊦ [while x ≠ zer do x := prv(x)] (x = zer);
      |  dwh : ⊦ ⟨while x ≠ zer do x := prv(x)⟩ (x = zer);
      |  lwh : ⟨while x ≠ zer do x := prv(x)⟩ (x = z) ⊦ z = zer;
      |  swh : ⊦ ⦉while x ≠ zer do x := prv(x)⦊ (x = zer);
      |  exw : x ≠ zer ⊦ [while x ≠ zer do x := prv(x)] (x = zer);
      |  wex : x = zer ⊦ [while x ≠ zer do x := prv(x)] (x = zer);
      |  lwex : x = zer, ⟨while x ≠ zer do x := prv(x)⟩ (x = z) ⊦ z = zer;
      |  exl : ⟨while x ≠ zer do x := prv(x)⟩ (x = z) ⊦ ⟨while x ≠ zer do x := prv(x)⟩ (x = z);
      |  lpl : ⟨loop y := nxt(y) times k⟩ (y = z) ⊦ ⟨loop y := nxt(y) times k⟩ (y = z);
      |  lp : y = zer ⊦ ⟨loop y := nxt(y) times k⟩ (y = z);
      |  lp0 : k = 0 ⊦ ⟨loop y := nxt(y) times k⟩ (y = z);
      |  lp1 : k ≠ 0 ⊦ [loop y := nxt(y) times k] (y ≠ zer);
      |  llp : ⟨loop y := nxt(y) times k⟩ (y = z), y = zer ⊦ z = y;
      |  llp0 : k = 0, ⟨loop y := nxt(y) times k⟩ (y = z) ⊦ y = z;
      |  ors : ⊦ ⟨{ m := 0 } or { m := k }⟩ (m = 0);
      |  lors : ⟨{ m := 0 } or { m := k }⟩ (m = n) ⊦ n = 0;
      |  wr : ⊦ ⟨when { if x = zer then y := x } or { y := zer }⟩ (y = zer);
      |  wsr : ⊦ [when { if x = zer then y := x } or { y := zer }] (y = zer);
      |  lets : ⟨let y = x in z := y⟩ (z = x) ⊦ ;
      |  chs : ⟨choose y with y = x in z := y⟩ (z = x) ⊦ ;
      |  chsy : ⟨choose y with y = x in z := y⟩ (z = y) ⊦ ;
      |  ifn : m = 0, ⟨if m ≠ 0 then k := m else k := 0⟩ (k = n) ⊦ ;
      |  skp : ⊦ ⟨skip⟩ (x = zer);
      |  lskp : ⟨skip⟩ (x = zer) ⊦ m = 0;
      |  abl : ⟨abort⟩ (x = zer) ⊦ ;
      |  abr : ⊦ [abort] (x = zer);
      |  fl : ⊦ ⟨fn#(x; )⟩ true;
      |  thr : ⊦ ⟨throw err; default : x = zer⟩ (x = z);
      |  lthr : ⟨throw err; default : x = zer⟩ (x = z) ⊦ ;
      |  tc : ⊦ ⟨try { throw err } catch { case err : x := zer }⟩ (x = zer);
      |  ltc : ⟨try { throw err } catch { default : x := zer }⟩ (x = z) ⊦ ;
      |  at : ⊦ ⟨atomic x = zer { y := x }⟩ (y = zer);
      |  lat : ⟨atomic x = zer { y := x }⟩ (y = z) ⊦ ;
      |  asl : ⟨/* assert cut x ≠ zer; */; y := x⟩ (y = z) ⊦ z ≠ zer;
      |""".stripMargin

  /**
   * A new project with num (its size function added to its heuristic information) and dl (the
   * enrichment with the procedure) installed, dl open and its theorems loaded; the project's name.
   */
  private def openUnit(): String = {
    val p = newProject("dlr")
    writeFile(s"?/$p/specs/num/specification.utf8", num)
    send(CreateSpecificationCommand(), "Specification" -> Text("num"), "Specification Type" -> Pick("basic specification")).assertOk()
    writeFile(s"?/$p/specs/dl/specification.utf8", dl)
    send(CreateSpecificationCommand(), "Specification" -> Text("dl"), "Specification Type" -> Pick("enriched specification"),
         "nodes" -> Nodes(Specname("num"))).assertOk()
    send(InstallUnitCommand(Specname("num"))).assertOk()
    send(InstallUnitCommand(Specname("dl"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("num")))).assertOk()
    val h = send(AddSpecheuinfoCommand(), "Add which" -> Pick("size functions"), "size functions" -> Pick("sz")).assertOk()
    assertEquals(List("Add which heuristic information?", "Select the size functions."), h.dialogs)
    send(WorkOnUnitCommand(Some(Specname("dl")))).assertOk()
    writeFile(s"?/$p/specs/dl/sequents.utf8", sequents)
    assertEquals(Nil, send(LoadNewTheoremsCommand()).assertOk().dialogs)
    p
  }

  private def state: Devinfo = devinfo.get
  private def pp(e: Any): String = kiv.printer.Prettyprint.lformat("~A", e)
  /** The open goals, printed on one line each. */
  private def goals: List[String] = openGoals.map(pp(_).replaceAll("\\s+", " ").trim)

  private def begin(name: String): Unit = send(BeginProofCommand(name)).assertOk()
  private def closeProof(): Unit = send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
  private def rule(name: String, answers: (String, Answer)*): Result = send(ApplyRuleCommand(name), answers: _*).assertOk()
  private def notApplicable(name: String): Boolean = send(ApplyRuleCommand(name)).errors.exists(_.contains("not applicable"))

  @Test
  def inductionOverAnOrderPredicateOrASizeFunction(): Unit = {
    openUnit()
    begin("rec")
    // the hypothesis for all smaller x (the order predicate of num), its variables renamed apart
    assertEquals(List("Induction"), rule("induction", "Induction" -> Pick("x")).dialogs)
    assertEquals(List("true, ∀ x1, y. lt(x1, x) -> (true -> (⟨rec#(x1; y)⟩ (y = x1))) ⊦ ⟨rec#(x; y)⟩ (y = x)"), goals)
    // the simplifier leaves the hypothesis as it is (and marked as the hypothesis)
    rule("simplifier")
    val ih = "∀ x1, y. lt(x1, x) -> (true -> (⟨rec#(x1; y)⟩ (y = x1)))"
    assertEquals(List(s"$ih ⊦ ⟨rec#(x; y)⟩ (y = x)"), goals)
    // applied to prv(x) (y kept): prv(x) is smaller, the precondition holds, the instance may be used
    rule("apply induction", "Lemma" -> Text("prv(x), y"))
    assertEquals(List(s"$ih ⊦ lt(prv(x), x), ⟨rec#(x; y)⟩ (y = x)", s"$ih ⊦ true, ⟨rec#(x; y)⟩ (y = x)",
      s"⟨rec#(prv(x); y)⟩ (y = prv(x)), $ih ⊦ ⟨rec#(x; y)⟩ (y = x)"), goals)
    closeProof()
    // over the size of x, ordered by the order predicate of nat
    begin("lrec")
    rule("induction", "Induction" -> Pick("sz(x)"))
    assertEquals(List("(⟨rec#(x; y)⟩ (y = z)) and z ≠ x, ∀ x0, y, z. ltn(sz(x0), sz(x)) -> ((⟨rec#(x0; y)⟩ (y = z)) and z ≠ x0 -> false) ⊦ false"),
      goals)
    closeProof()
    // over a pair, ordered lexicographically; y, which the call assigns, is renamed also after the call
    begin("rec")
    rule("induction", "Induction" -> Pick("term induction"), "Induction" -> Text("(x, sz(y))"))
    assertEquals(List("true, ∀ x0, y0. lt((x0, sz(y0)).1, (x, sz(y)).1) or (x, sz(y)).1 = (x0, sz(y0)).1 and " +
      "ltn((x0, sz(y0)).2, (x, sz(y)).2) -> (true -> (⟨rec#(x0; y0)⟩ (y0 = x0))) ⊦ ⟨rec#(x; y)⟩ (y = x)"), goals)
  }

  @Test
  def countingLoopsAreSplitUnwoundOrExited(): Unit = {
    openUnit()
    begin("lp")
    assertTrue(notApplicable("loop exit right"))
    rule("loop right")
    val split = List("k = 0, y = zer ⊦ y = z", "y = zer ⊦ k = 0, ⟨y := nxt(y); loop y := nxt(y) times k -1⟩ (y = z)")
    assertEquals(split, goals)
    send(BacktrackCommand()).assertOk()
    // unwinding splits on k = 0 unless the goal shows k ≠ 0
    rule("loop unwind right")
    assertEquals(split, goals)
    closeProof()
    begin("lp1")
    rule("loop unwind right")
    assertEquals(List("k ≠ 0 ⊦ [y := nxt(y); loop y := nxt(y) times k -1] (y ≠ zer)"), goals)
    closeProof()
    begin("lp0")
    rule("loop exit right")
    assertEquals(List("k = 0 ⊦ y = z"), goals)
    closeProof()
    begin("llp")
    rule("loop left")
    assertEquals(List("k = 0, y = z, y = zer, z ≠ y ⊦ ",
      "⟨y := nxt(y); loop y := nxt(y) times k -1⟩ (y = z), y = zer, z ≠ y ⊦ k = 0").map(_.trim), goals)
    closeProof()
    begin("llp0")
    rule("loop exit left")
    assertEquals(List("y = z, k = 0, y ≠ z ⊦"), goals)
  }

  @Test
  def whileLoopsByOmegaTraceAndInvariantsWithABound(): Unit = {
    openUnit()
    begin("wh")
    rule("omega right")
    assertEquals(List("⊦ ∀ n. [loop if x ≠ zer then x := prv(x) times n] (not (x ≠ zer) -> x = zer)"), goals)
    closeProof()
    begin("lwh")
    rule("omega left")
    assertEquals(List("∃ n. ⟨loop if x ≠ zer then x := prv(x) times n⟩ (not (x ≠ zer) and x = z), z ≠ zer ⊦"), goals)
    send(BacktrackCommand()).assertOk()
    // in the antecedent: the invariant, kept by the decreasing body, gives the goal at the exit
    assertEquals(List("Invariant", "Bound"), rule("while left", "Invariant" -> Text("true"), "Bound" -> Text("sz(x)")).dialogs)
    assertEquals(List("z ≠ zer ⊦ true", "true, x ≠ zer, v = sz(x) ⊦ ⟨x := prv(x)⟩ (true and sz(x) < v)",
      "true, not (x ≠ zer), x = z, z ≠ zer ⊦"), goals)
    closeProof()
    // a diamond: the body must decrease the bound
    begin("dwh")
    rule("while right", "Invariant" -> Text("true"), "Bound" -> Text("sz(x)"))
    assertEquals(List("⊦ true", "true, x ≠ zer, v = sz(x) ⊦ ⟨x := prv(x)⟩ (true and sz(x) < v)",
      "true, not (x ≠ zer) ⊦ x = zer"), goals)
    closeProof()
    // a strong diamond: the trace of the loop's states as a function f of the iterations
    begin("swh")
    assertTrue(notApplicable("omega right"))
    rule("trace right")
    assertEquals(List("⊦ ∀ f. x = f(0) and (∀ n. ( (⦉x := f(n); if x ≠ zer then x := prv(x); default : true⦊ true) " +
      "and (⟨x := f(n); if x ≠ zer then x := prv(x)⟩ (x = f(n +1))) ⊃ ⟨x := f(n); if x ≠ zer then x := prv(x) ; default : true ⟩ " +
      "(x = f(n +1)) ; f(n) = f(n +1) ) ) -> (∃ n. ⦉x := f(n); if x ≠ zer then x := prv(x)⦊ (x = zer and x = zer))"), goals)
  }

  @Test
  def whileFixRightKeepsThePostconditionForTheEndOfTheLoop(): Unit = {
    openUnit()
    begin("swh")
    rule("while fix right")
    // the least fixpoint w of the loop holds now, and the postcondition holds after the loop
    assertEquals(List("⊦ (∀ x. (x ≠ zer -> (⦉x := prv(x)⦊ w(x))) -> w(x)) -> w(x) and ([while x ≠ zer do x := prv(x)] (x = zer))"),
      goals)
  }

  @Test
  def whileLoopsAreExecutedWhenTheirTestIsDecided(): Unit = {
    openUnit()
    begin("exw")
    assertTrue(notApplicable("while exit right"))
    rule("execute while")
    assertEquals(List("x ≠ zer ⊦ [x := prv(x); while x ≠ zer do x := prv(x)] (x = zer)"), goals)
    closeProof()
    begin("wex")
    rule("while exit right")
    assertEquals(List("x = zer ⊦ x = zer"), goals)
    closeProof()
    begin("lwex")
    rule("while exit left")
    assertEquals(List("x = z, x = zer, z ≠ zer ⊦"), goals)
    closeProof()
    // the same counting loop on both sides: unwound together (if its count is not 0)
    begin("lpl")
    rule("execute loop")
    val unwound = "⟨if k ≠ 0 then { y := nxt(y); loop y := nxt(y) times k -1 }⟩ (y = z)"
    assertEquals(List(s"$unwound ⊦ $unwound"), goals)
  }

  @Test
  def callsOfAnOperationUseItsContract(): Unit = {
    // an operation of a data asm specification over num with a precondition and a postcondition
    val p = openUnit()
    writeFile(s"?/$p/specs/mach/specification.utf8",
      """data asm specification
        |  using num
        |  state variables st : num;
        |
        |  declarations
        |    initialization Init#(; ) { st := zer }
        |    interface Get#(; y) precondition st ≠ zer postcondition y = prv(st) { y := prv(st) }
        |    interface Inc#(; ) postcondition st ≠ zer { st := nxt(st) }
        |end data asm specification
        |""".stripMargin)
    send(CreateSpecificationCommand(), "Specification" -> Text("mach"), "Specification Type" -> Pick("data asm specification"),
      "nodes" -> Nodes(Specname("num"))).assertOk()
    send(InstallUnitCommand(Specname("mach"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("mach")))).assertOk()
    writeFile(s"?/$p/specs/mach/sequents.utf8",
      """lemmas
        |  exc : st ≠ zer ⊦ ⟨Get#(; z)⟩ (z = prv(st));
        |  ct : ⊦ ⟨Get#(; z)⟩ (z = prv(st));
        |  lct : ⟨Get#(; z)⟩ (z = x) ⊦ x = prv(st);
        |  inc : st = zer ⊦ ⟨Inc#(; )⟩ false;
        |""".stripMargin)
    assertEquals(Nil, send(LoadNewTheoremsCommand()).assertOk().dialogs)
    // the precondition holds: the call is replaced by its postcondition
    begin("exc")
    rule("execute call")
    assertEquals(List("z = prv(st), st ≠ zer ⊦ z = prv(st)"), goals)
    closeProof()
    // otherwise the precondition is to be shown
    begin("ct")
    assertTrue(notApplicable("execute call"))
    rule("contract call right")
    assertEquals(List("⊦ st ≠ zer, ⟨Get#(; z)⟩ (z = prv(st))", "z = prv(st) ⊦ z = prv(st)"), goals)
    closeProof()
    begin("lct")
    rule("contract call left")
    assertEquals(List("⟨Get#(; z)⟩ (z = x), x ≠ prv(st) ⊦ st ≠ zer", "z = prv(st), z = x, x ≠ prv(st) ⊦"), goals)
    closeProof()
    // the state variable the operation assigns is changed by the call: st = zer does not hold after it
    begin("inc")
    rule("contract call right")
    assertEquals(List("st = zer ⊦ true, ⟨Inc#(; )⟩ false", "st ≠ zer ⊦ false"), goals)
  }

  @Test
  def loopAndInductionHeuristics(): Unit = {
    openUnit()
    def heuristics(names: String*): Result = send(SelectHeuristicsCommand(Some((Some(true), names.toList))), "Induction" -> Pick("x")).assertOk()
    // induction once: the simplifier keeps the hypothesis (marked), so induction does not come again
    begin("rec")
    assertEquals(List("Induction"), heuristics("induction", "simplifier").dialogs)
    assertEquals(List("∀ x1, y. lt(x1, x) -> (true -> (⟨rec#(x1; y)⟩ (y = x1))) ⊦ ⟨rec#(x; y)⟩ (y = x)"), goals)
    heuristics()
    closeProof()
    begin("lp0")
    heuristics("loop exit")
    assertEquals(List("k = 0 ⊦ y = z"), goals)
    heuristics()
    closeProof()
    begin("lp1")
    heuristics("unwind")
    assertEquals(List("k ≠ 0 ⊦ [y := nxt(y); loop y := nxt(y) times k -1] (y ≠ zer)"), goals)
    heuristics()
    closeProof()
    begin("wh")
    heuristics("omega")
    assertEquals(List("⊦ ∀ n. [loop if x ≠ zer then x := prv(x) times n] (not (x ≠ zer) -> x = zer)"), goals)
    heuristics()
    closeProof()
    // execute loop takes counting loops only (a while loop on both sides stays as it is, with no error)
    begin("exl")
    assertEquals(Nil, heuristics("execute loop").dialogs)
    assertEquals(List("⟨while x ≠ zer do x := prv(x)⟩ (x = z) ⊦ ⟨while x ≠ zer do x := prv(x)⟩ (x = z)"), goals)
    heuristics()
    closeProof()
    begin("lpl")
    heuristics("execute loop")
    val unwound = "⟨if k ≠ 0 then { y := nxt(y); loop y := nxt(y) times k -1 }⟩ (y = z)"
    assertEquals(List(s"$unwound ⊦ $unwound"), goals)
  }

  @Test
  def callsAreBoundedSkippedOrSplitOff(): Unit = {
    openUnit()
    begin("rec")
    rule("proc omega right")
    assertEquals(List("⊦ ∃ n. ⟨rec#(x; y) times n⟩ (y = x)"), goals)
    closeProof()
    begin("brec")
    rule("proc omega right")
    assertEquals(List("⊦ [rec#(x; y) times n] (y = x)"), goals)
    send(BacktrackCommand()).assertOk()
    // a box: whatever the call assigns, the postcondition must hold
    rule("skip call")
    assertEquals(List("⊦ true", "⊦ ∀ y. y = x"), goals)
    closeProof()
    begin("lrec")
    rule("proc omega left")
    assertEquals(List("⟨rec#(x; y) times n⟩ (y = z), z ≠ x ⊦"), goals)
    send(BacktrackCommand()).assertOk()
    rule("call left")
    assertEquals(List("⟨let x0 = x in if x0 = zer then y := zer else { rec#(prv(x0); y); y := nxt(y) }⟩ (y = z), z ≠ x ⊦"), goals)
    closeProof()
    // the call split off: it terminates, and its results (as y0) are used by the rest
    begin("spl")
    assertTrue(notApplicable("skip call"))
    rule("split right")
    assertEquals(List("⊦ ⦉rec#(x; y); default : true⦊ true", "⊦ (⟨rec#(x; y)⟩ (y = y0)) -> (⟨y0 := nxt(y0)⟩ (y0 = nxt(x)))",
      "⊦ true"), goals)
    closeProof()
    begin("lspl")
    rule("split left")
    assertEquals(List("(⟨rec#(x; y)⟩ (y = y0)) and (⟨y0 := nxt(y0)⟩ (y0 = z)) ⊦", "false ⊦"), goals)
    closeProof()
    // the result of a call with a result type in a new variable
    begin("fl")
    rule("flatten call right")
    assertEquals(List("⊦ ⟨x0 := fn#(x; ); x0⟩ true"), goals)
  }

  @Test
  def exceptionsAtomicStepsAndAssertions(): Unit = {
    openUnit()
    // a thrown exception ends the program: the formula of its exception specification holds
    begin("thr")
    rule("throw right")
    assertEquals(List("⊦ x = zer"), goals)
    closeProof()
    begin("lthr")
    rule("throw left")
    assertEquals(List("x = zer ⊦"), goals)
    closeProof()
    // caught by its handler, resp. by the default handler
    begin("tc")
    rule("try-catch right")
    assertEquals(List("⊦ ⟨x := zer⟩ (x = zer)"), goals)
    closeProof()
    begin("ltc")
    rule("try-catch left")
    assertEquals(List("⟨x := zer⟩ (x = z) ⊦"), goals)
    closeProof()
    // an atomic step runs when its guard holds, else it blocks (abort)
    begin("at")
    rule("atomic right")
    assertEquals(List("⊦ ⟨if x = zer then y := x else abort⟩ (y = zer)"), goals)
    closeProof()
    begin("lat")
    rule("atomic left")
    assertEquals(List("⟨if x = zer then y := x else abort⟩ (y = z) ⊦"), goals)
    closeProof()
    // an assertion in the antecedent's program: shown, then assumed for the rest of the program
    begin("asl")
    rule("assert left")
    assertEquals(List("⟨/* assert cut x ≠ zer; */; y := x⟩ (y = z), z = zer ⊦ x ≠ zer", "x ≠ zer, ⟨y := x⟩ (y = z), z = zer ⊦"), goals)
  }

  @Test
  def choicesLetsSkipAndAbortOnBothSides(): Unit = {
    openUnit()
    begin("ors")
    rule("or right")
    assertEquals(List("⊦ (⟨m := 0⟩ (m = 0)) or (⟨m := k⟩ (m = 0))"), goals)
    send(BacktrackCommand()).assertOk()
    rule("or split right")
    assertEquals(List("⊦ ⟨m := k⟩ (m = 0), ⟨m := 0⟩ (m = 0)"), goals)
    closeProof()
    begin("lors")
    rule("or left")
    assertEquals(List("(⟨m := 0⟩ (m = n)) or (⟨m := k⟩ (m = n)), n ≠ 0 ⊦"), goals)
    send(BacktrackCommand()).assertOk()
    rule("or split left")
    assertEquals(List("⟨m := 0⟩ (m = n), n ≠ 0 ⊦", "⟨m := k⟩ (m = n), n ≠ 0 ⊦"), goals)
    closeProof()
    // when: the guarded cases of the choice (an if without else is guarded by its test, others by true)
    begin("wr")
    rule("when right")
    assertEquals(List("⊦ x = zer and (⟨y := x⟩ (y = zer)) or true and (⟨y := zer⟩ (y = zer))"), goals)
    closeProof()
    begin("wsr")
    rule("when split right")
    assertEquals(List("⊦ x = zer -> ([y := x] (y = zer))", "⊦ true -> ([y := zer] (y = zer))"), goals)
    closeProof()
    begin("chs")
    rule("choose left")
    assertEquals(List("(∃ y. y = x and (⟨z := y⟩ (z = x))) or (∀ y. y ≠ x) and (⟨abort⟩ (z = x)) ⊦"), goals)
    closeProof()
    // the chosen y is renamed apart from the y of the postcondition, which the quantifier must not bind
    begin("chsy")
    rule("choose left")
    assertEquals(List("(∃ y0. y0 = x and (⟨z := y0⟩ (z = y))) or (∀ y. y ≠ x) and (⟨abort⟩ (z = y)) ⊦"), goals)
    closeProof()
    begin("lets")
    rule("let left")
    assertEquals(List("y = x and (⟨z := y⟩ (z = x)) ⊦"), goals)
    send(BacktrackCommand()).assertOk()
    // vardecls left: the let rule, offered on the formula (with its position) only
    assertTrue(notApplicable("vardecls left"))
    send(ApplyRuleArgCommand(Applyrulecmdparam(false, "vardecls left", Fmaposarg(Fmapos(Leftloc, 1)), GoalinfoFct.interactive_heu,
      Oktestres))).assertOk()
    assertEquals(List("y = x and (⟨z := y⟩ (z = x)) ⊦"), goals)
    closeProof()
    begin("ifn")
    assertTrue(notApplicable("if positive left"))
    rule("if negative left")
    assertEquals(List("⟨k := 0⟩ (k = n), m = 0 ⊦"), goals)
    closeProof()
    begin("skp")
    rule("skip right")
    assertEquals(List("⊦ x = zer"), goals)
    closeProof()
    begin("lskp")
    rule("skip left")
    assertEquals(List("x = zer, m ≠ 0 ⊦"), goals)
    closeProof()
    // abort never terminates: the diamond in the antecedent is false, the box in the succedent true
    begin("abl")
    rule("abort left")
    assertEquals(Nil, goals)
    closeProof()
    begin("abr")
    rule("abort right")
    assertEquals(Nil, goals)
  }
}
