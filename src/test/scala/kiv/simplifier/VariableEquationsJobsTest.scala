package kiv.simplifier

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The simplifier puts in the antecedent's equations between a variable and a term (x = t, x not in
// t): x is replaced by t in the other formulas, also in program formulas, and the equation is
// dropped when x no longer occurs; so the DL heuristics prove add0 and apply the induction
// hypothesis in the step of add, and asg2 loses its equations of static variables under the TL
// heuristics, with no subst equation by hand.
class VariableEquationsJobsTest {

  import kiv.rule.InductionJobsTest.{progSpec, progSequents}
  import kiv.tl.TLStepJobsTest.{spec => tlSpec, sequents => tlSequents}

  private val eqSequents =
    """lemmas
      |  eqs : m0 = m, n = zero, k = m0, k ≠ m ⊦ ;
      |  asgk : k = m, pos(k) ⊦ ⟨add#(m, n; k)⟩ (k = plus(m, n));
      |""".stripMargin

  private def goals: List[String] = openGoals.map(g => kiv.printer.Prettyprint.lformat("~A", g).replaceAll("\\s+", " "))
  private def dlHeuristics(): Result =
    send(new SelectHeuristicsCommand(), "Select heuristics" -> Pick("DL Heuristics + Induction")).assertOk()
  private def closeProof(): Unit = send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()

  private def openProg(sequents: String): Unit = {
    openUnitWithTheorems("vareqs", "prog", progSpec, sequents)
    send(AddLocalSimplifierRulesCommand(Some(List("pred-succ", "pos-succ", "not-pos-zero", "plus-zero", "plus-succ")))).assertOk()
  }

  @Test
  def dlHeuristicsProveAdd0AndApplyTheHypothesisInTheStepOfAdd(): Unit = {
    openProg(progSequents)
    val timeout = timeoutSeconds
    timeoutSeconds = 60
    try {
      send(BeginProofCommand("add0")).assertOk()
      dlHeuristics()
      assertTrue(proofFinished, goals.toString)
      assertEquals(Nil, proofSteps.filter(_._1 == "Interactive"))
      closeProof()
      send(EnableHeuristicsCommand(false)).assertOk()
      send(BeginProofCommand("add")).assertOk()
      send(ApplyRuleCommand("structural induction"), "Structural induction" -> Pick("n")).assertOk()
      dlHeuristics()
      send(EnableHeuristicsCommand(false)).assertOk()
      send(ApplyRuleCommand("call right")).assertOk()
      // m0 = m and n1 = succ(n0) of the unfolded call are put in, so the hypothesis applies
      dlHeuristics()
      assertTrue(proofSteps.contains(("apply ind once", "apply induction")), proofSteps.toString)
      assertTrue(proofFinished, goals.toString)
      closeProof()
    } finally timeoutSeconds = timeout
  }

  @Test
  def simplifierPutsInTheEquationsButNotIntoAProgramAssigningTheVariable(): Unit = {
    openProg(eqSequents)
    send(BeginProofCommand("eqs")).assertOk()
    send(ApplyRuleCommand("simplifier")).assertOk()
    assertTrue(proofFinished, goals.toString)
    closeProof()
    // k is assigned by the call: k = m stays, the call and its postcondition keep k
    send(BeginProofCommand("asgk")).assertOk()
    send(ApplyRuleCommand("simplifier")).assertOk()
    assertEquals(List("k = m, pos(m) ⊦ ⟨add#(m, n; k)⟩ (k = plus(m, n))"), goals)
  }

  @Test
  def tlHeuristicsPutInTheEquationsOfAsg2(): Unit = {
    openUnitWithTheorems("vareqstl", "tlspec", tlSpec, tlSequents)
    send(BeginProofCommand("asg2")).assertOk()
    send(new SelectHeuristicsCommand(), "Select heuristics" -> Pick("TL Heuristics + Exec")).assertOk()
    // x0 = X, x = n and x0 = succ(x) are put in; X = succ(n) stays for the temporal formulas
    assertTrue(proofFinished || goals == List("Last, □ (X' = X''), X = succ(n) ⊦ Lastexc, ◇ (Last and X = succ(n)), b"), goals.toString)
  }
}
