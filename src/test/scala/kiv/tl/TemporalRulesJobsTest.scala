package kiv.tl

import kiv.command.Applyrulecmdparam
import kiv.communication._
import kiv.instantiation.Instlist
import kiv.lemmabase.LemmainfoList._
import kiv.rule._
import kiv.kivstate.Devinfo
import kiv.proof.{GoalinfoFct, Seq}
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The temporal heuristics (the TL set of the heuristics dialog, and the split, step and unwind lists
// of TLPrestep), the rely-guarantee rules (rg invariant, compound split, a step of an rg box) and
// the interleaving rules (||, ||nf), sent as the heuristics dialog and the rule list send them.
class TemporalRulesJobsTest {

  private val sequents =
    """lemmas
      |  ifl : [: X | if* X = n then X := succ(X) else skip], X = n ⊦ \X last;
      |  ifs : [: X | if* p(X) then X := succ(X) else skip] ⊦ \X last;
      |  ift : [: X | if p(X) then X := succ(X) else skip] ⊦ \X \X last;
      |  whl : [: X | while p(X) do X := succ(X)] ⊦ \X last;
      |  stp : \X (X = n) ⊦ \W (X = n);
      |  bfs : [: X | if p(X) then X := succ(X) else skip; X := zero] ⊦ \X \X \X last;
      |  rgb : X = n, p(Y) ⊦ [: X, Y | X' = X'' ∧ Y' = Y'', true, true, X := succ(X)] p(Y);
      |  rgw : X = n, q(m) ⊦ [: X, Y | X' = X'' ∧ Y' = Y'', true, true, X := succ(X)] p(X);
      |  rgd : X = n ⊦ \<: X, Y | X' = X'', true, true, true, X := succ(X) \> (X = succ(n));
      |  rgl : X = n, [: X, Y | X' = X'', true, true, if p(X) then X := zero; skip] p(X) ⊦ p(n);
      |  rglet : X = n ⊦ [: X, Y | X' = X'', true, true, let Z = X in X := Z] p(X);
      |  ipl : [: X, Y | X := succ(X) || Y := zero], X = n ⊦ \X (X = succ(n));
      |  ipr : X = n ⊦ [: X, Y | X := succ(X) ||nf Y := zero];
      |  rgi : X = n ⊦ [: X, Y | X' = X'', true, true, X := succ(X) || Y := zero] \X (X = succ(n));
      |  pfr : X = n ⊦ \A ◇ last, □ p(X);
      |  pfl : \E ◇ last, □ p(X) ⊦ ◇ q(X);
      |  skl : [: X, Y | X' = X'', true, p(X), skip; X := succ(X)] q(X), X = n ⊦ \X true;
      |  cs1 : p(X) ⊦ [: X, Y | X' = X'', true, true, X := succ(X)] q(X);
      |  csl : p(X) ⊦ [: X, Y | X' = X'', true, true, X := succ(X); X := succ(X)] q(X);
      |""".stripMargin

  /** A new project with the specification (X, Y flexible) installed, the unit open and its theorems loaded. */
  private def openUnit(): String = openUnitWithTheorems("tlr", "tl", TLStepJobsTest.spec, sequents)

  private def state: Devinfo = devinfo.get
  /** The open goals as printed, on one line each. */
  private def goals: List[String] = openGoals.map(g => kiv.printer.Prettyprint.lformat("~A", g).replaceAll("\\s+", " "))
  private def rule(name: String): Result = send(ApplyRuleCommand(name)).assertOk()
  private def notApplicable(name: String): Boolean = send(ApplyRuleCommand(name)).errors.exists(_.contains("not applicable"))
  private def closeProof(): Unit = send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()

  @Test
  def tlHeuristicsOfTheDialogExecuteTheProgramToItsEnd(): Unit = {
    openUnit()
    send(BeginProofCommand("ifl")).assertOk()
    // the if* test is known (no step), the assignment is the last step of the program
    send(new SelectHeuristicsCommand(), "Select heuristics" -> Pick("TL Heuristics + Exec")).assertOk()
    assertTrue(proofFinished, goals.toString)
    assertTrue(List(("tl nosplit", "tl if* positive left"), ("tl step nosplit", "tl assign left")).forall(proofSteps.contains), proofSteps.toString)
    closeProof()
    send(EnableHeuristicsCommand(false)).assertOk()
    // the breadth-first set executes both branches of an if (stepping) without asking the user anything
    send(BeginProofCommand("bfs")).assertOk()
    send(new SelectHeuristicsCommand(), "Select heuristics" -> Pick("TL Heuristics + Breadth First Exec")).assertOk()
    assertTrue(proofFinished, goals.toString)
    assertTrue(proofSteps.contains(("tl step split", "tl if left")) && proofSteps.contains(("tl step nosplit", "tl skip left")), proofSteps.toString)
  }

  @Test
  def splitStepAndUnwindHeuristicsTakeTheBranchesOfTheirPrograms(): Unit = {
    openUnit()
    for ((lemma, heuristic, applied, expected) <- List(
      // if* takes no step: the test is about the current state
      ("ifs", "tl split", "tl if* left",
        List("⟦X | X := succ(X)⟧ and p(X) and true ⊦ ○ Last", "⟦X | skip⟧ and not p(X) and true ⊦ ○ Last")),
      // if takes a step: the test is about the old state (x), the branch runs from the next state
      ("ift", "tl step split", "tl if left",
        List("⟦X | X := succ(X)⟧ and p(x) and not b and x0 = x ⊦ ○ Last", "⟦X | skip⟧ and not p(x) and not b and x0 = x ⊦ ○ Last")),
      ("whl", "tl unwind", "tl while left",
        List("⟦X | X := succ(X); while p(X) do X := succ(X)⟧ and p(x) and not b and x0 = x ⊦ Last",
             "Last and not p(x) and not b and x0 = x ⊦ Last")))) {
      send(BeginProofCommand(lemma)).assertOk()
      send(SelectHeuristicsCommand(Some((Some(true), List(heuristic))))).assertOk()
      assertEquals(List((heuristic, applied)), proofSteps)
      assertEquals(expected, goals)
      closeProof()
      send(EnableHeuristicsCommand(false)).assertOk()
    }
  }

  @Test
  def stepAndSwitchHeuristicsGoToTheNextStateAndToTheGoalWithFewestSteps(): Unit = {
    openUnit()
    send(BeginProofCommand("stp")).assertOk()
    send(SelectHeuristicsCommand(Some((Some(true), List("tl step", "simplifier"))))).assertOk()
    assertTrue(proofFinished, goals.toString)
    assertEquals(List(("tl step", "step"), ("simplifier", "simplifier")), proofSteps)
    closeProof()
    send(EnableHeuristicsCommand(false)).assertOk()
    // both branches of the if took one step, the first one a second step: 'tl switch' goes to the other
    send(BeginProofCommand("bfs")).assertOk()
    rule("tl if left")
    rule("simplifier")
    rule("tl assign left")
    assertEquals(1, state.devinfosysinfo.currentgoal)
    send(SelectHeuristicsCommand(Some((Some(true), List("tl switch"))))).assertOk()
    assertEquals(2, state.devinfosysinfo.currentgoal)
    assertTrue(goals(1).startsWith("⟦X | skip; X := zero⟧"), goals.toString)
  }

  @Test
  def rgInvariantTakesTheKeptFactInBeforeTheAssignmentSteps(): Unit = {
    openUnit()
    send(BeginProofCommand("rgb")).assertOk()
    // Y is kept by the program and by the rely: p(Y) holds in every state of the run
    rule("rg invariant right")
    assertEquals(List("X = n, p(Y) ⊦ [:X, Y, rely X' = X'' and Y' = Y'', guar true, inv p(Y) ⊦ X := succ(X)] p(Y)"), goals)
    assertTrue(notApplicable("rg invariant right"))
    // the step of the program: the guarantee, the invariant kept by the step, and the postcondition
    // after the environment's step (the program ends)
    rule("tl assign right")
    assertEquals(List(
      "x = n, p(y) ⊦ (not b and x0 = succ(x) and y0 = y) and not false -> true",
      "x = n, p(y) ⊦ (not b and x0 = succ(x) and y0 = y) and not false -> (p(y) -> p(y0))",
      "x = n, p(y) ⊦ (not b and x0 = succ(x) and y0 = y) and (Last and not Lastexc) and (x0 = X and y0 = Y) and (p(y) -> p(Y)) -> p(Y)"),
      goals)
    closeProof()
    // a diamond steps alike
    send(BeginProofCommand("rgd")).assertOk()
    rule("tl assign right")
    assertEquals(3, goals.length, goals.toString)
    assertTrue(goals(2).endsWith("and x0 = X and (true -> true) -> X = succ(n)"), goals(2))
  }

  @Test
  def rgBoxInTheAntecedentGoesOnInTheBranchItsTestChose(): Unit = {
    openUnit()
    send(BeginProofCommand("rgl")).assertOk()
    // the test is evaluated in the old state (x); the box of the chosen branch holds from the next one
    rule("tl if left")
    assertTrue(goals.head.contains("-> (p(x) ⊃ [:X, Y, rely X' = X'', guar true, inv true ⊦ X := zero; skip] p(X) ; " +
      "[:X, Y, rely X' = X'', guar true, inv true ⊦ skip] p(X)"), goals.head)
  }

  @Test
  def letOnAnRgBoxPutsTheRenamedLocalVariableIntoTheFrame(): Unit = {
    openUnit()
    send(BeginProofCommand("rglet")).assertOk()
    // for all values of the local variable (Z, its old and primed value) the box of the body holds
    // from the next state on
    rule("tl let right")
    assertEquals(2, goals.length, goals.toString)
    assertTrue(goals(1).contains("-> (∀ Z, z, z0. z = x") &&
      goals(1).endsWith("-> ([:X, Y, Z , rely X' = X'' and Z' = Z'' , guar true , inv true ⊦ X := Z ] p(X) ) )"), goals(1))
  }

  @Test
  def rgWeakeningDropsUnrelatedFactsAndExtractVarsTheUnassignedOnes(): Unit = {
    openUnit()
    send(BeginProofCommand("rgw")).assertOk()
    // q(m) shares no variable with the flexible ones
    send(SelectHeuristicsCommand(Some((Some(true), List("rg weakening"))))).assertOk()
    assertEquals(List(("rg weakening", "rg weakening")), proofSteps)
    assertEquals(List("X = n, true ⊦ [:X, Y, rely X' = X'' and Y' = Y'', guar true, inv true ⊦ X := succ(X)] p(X)"), goals)
    send(EnableHeuristicsCommand(false)).assertOk()
    // Y is not assigned: it leaves the frame and stays as it is in every step
    rule("extract vars")
    assertEquals(List("X = n, true ⊦ □ (Y' = Y) -> ([:X, rely X' = X'' and Y' = Y'', guar true, inv true ⊦ X := succ(X)] p(X))"), goals)
  }

  @Test
  def interleavedProgramIsSplitIntoWhoStepsFirst(): Unit = {
    openUnit()
    send(BeginProofCommand("ipl")).assertOk()
    rule("tl ipar split left")
    assertEquals(List("⟦X, Y | X := succ(X) <|| Y := zero⟧, X = n ⊦ ○ (X = succ(n))",
                      "⟦X, Y | X := succ(X) ||> Y := zero⟧, X = n ⊦ ○ (X = succ(n))"), goals)
    // the left program steps; the right one runs on from the next state
    rule("tl assign left")
    assertEquals("⟦X, Y | Y := zero⟧ and not b and x0 = succ(x) and y0 = y, x = n ⊦ X = succ(n)", goals.head)
    closeProof()
    // in the succedent the two orders are a disjunction (one goal)
    send(BeginProofCommand("ipr")).assertOk()
    assertTrue(notApplicable("tl nfipar split right"))
    rule("tl nfipar right")
    assertEquals(List("X = n ⊦ ⟦X, Y | X := succ(X) <||nf Y := zero⟧ or ⟦X, Y | X := succ(X) ||nf> Y := zero⟧"), goals)
  }

  @Test
  def rgBoxOverAnInterleavingKeepsTheRestOfTheProgramAfterTheStep(): Unit = {
    openUnit()
    send(BeginProofCommand("rgi")).assertOk()
    // every run of both orders must satisfy the box: two goals
    rule("tl ipar split right")
    assertEquals(2, goals.length, goals.toString)
    assertTrue(goals.head.contains("⊦ X := succ(X) <|| Y := zero ] ○ (X = succ(n))") &&
               goals(1).contains("⊦ X := succ(X) ||> Y := zero ] ○ (X = succ(n))"), goals.toString)
    rule("tl assign right")
    assertEquals(4, goals.length, goals.toString)
    assertTrue(goals(2).endsWith("-> ([:X, Y, rely X' = X'', guar true, inv true ⊦ Y := zero] ○ (X = succ(n)))"), goals(2))
  }

  @Test
  def pathFocusFoldsTheTemporalRestUnderAnExistentialPath(): Unit = {
    openUnit()
    // the conditions stay in the sequent, the temporal rest of the sequent holds on some path
    send(BeginProofCommand("pfr")).assertOk()
    rule("pall focus right")
    assertEquals(List("X = n ⊦ \\E not □ p(X) -> ◇ Last"), goals)
    closeProof()
    send(BeginProofCommand("pfl")).assertOk()
    rule("pex focus left")
    assertEquals(List("\\E (□ p(X) and not ◇ q(X)) and ◇ Last ⊦ "), goals)
  }

  @Test
  def skipLeftOfAnRgBoxKeepsTheInvariantInTheGuaranteeOfItsStep(): Unit = {
    openUnit()
    send(BeginProofCommand("skl")).assertOk()
    // the program's step satisfies the whole guarantee: guar and the kept invariant p
    rule("tl skip left")
    assertTrue(goals.head.contains("⟦X, Y | skip; X := succ(X)⟧ -> true and (p(x) -> p(x0))"), goals.head)
  }

  @Test
  def rgCompoundSplitWithALemmaAsksForTheLemmasAntecedentInTheGoal(): Unit = {
    openUnit()
    send(BeginProofCommand("csl")).assertOk()
    // rg compound split right on csl with the lemma cs1 for the first statement of the program
    val lemma = ApplyLemmaarg(None, "cs1", state.devinfobase.theseqlemmas.get_lemma("cs1").thelemma, Instlist(Map(), Map()), false)
    send(ApplyRuleArgCommand(Applyrulecmdparam(false, "rg compound split right",
      Fmaposargarg(Fmapos(Rightloc, 1), lemma), GoalinfoFct.interactive_heu, Oktestres))).assertOk()
    assertEquals(5, goals.length, goals.toString)
    assertEquals("true ⊦ q(X) -> ([:X, Y, rely X' = X'', guar true, inv true ⊦ X := succ(X)] q(X))", goals(1))
    // cs1 has no other succedent: its antecedent p(X) must hold in the current state
    assertEquals("p(X) ⊦ p(X)", goals(2))
  }
}
