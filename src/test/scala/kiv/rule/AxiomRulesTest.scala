package kiv.rule

import kiv.communication._
import kiv.project.Specname
import kiv.proof.GoalinfoFct
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The rules "apply axiom" and "apply spec-axiom" (applied by name as the Proof menu does): they close
// a goal that is an instance of an axiom (of the unit, resp. of a used specification), only such a goal.
class AxiomRulesTest {

  private val spec =
    """specification
      |  sorts elem;
      |  constants a, b : elem;
      |  functions f : elem → elem;
      |  variables x : elem;
      |  axioms
      |    fid : f(x) = x;
      |end specification
      |""".stripMargin

  @Test
  def applyAxiomClosesOnlyAnInstanceOfTheAxiom(): Unit = {
    val p = newProject("axioms")
    writeFile(s"?/$p/specs/base/specification.utf8", spec)
    send(CreateSpecificationCommand(), "Specification" -> Text("base"), "Specification Type" -> Pick("basic specification")).assertOk()
    send(InstallUnitCommand(Specname("base"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("base")))).assertOk()
    writeFile(s"?/$p/specs/base/sequents.utf8", "lemmas\n  inst : ⊦ f(b) = b;\n  other : ⊦ f(a) = b;\n")
    send(LoadTheoremsCommand()).assertOk()
    def finished: Boolean = devinfo.get.devinfosysinfo.current_proofp && GoalinfoFct.proof_finishedp(devinfo.get.devinfoseqinfo)
    // ⊦ f(b) = b (begun as f(b) ≠ b ⊦) is fid with x := b: closed
    send(BeginProofCommand("inst")).assertOk()
    send(ApplyRuleCommand("apply axiom"), "" -> Pick("fid")).assertOk()
    assertTrue(finished)
    send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
    // ⊦ f(a) = b is no instance of fid: refused, the goal stays open
    send(BeginProofCommand("other")).assertOk()
    val r = send(ApplyRuleCommand("apply axiom"), "" -> Pick("fid"))
    assertTrue(r.errors.exists(_.contains("not an instance")), r.errors.toString)
    assertFalse(finished)
  }

  @Test
  def applySpecAxiomClosesAnInstanceOfAnAxiomOfAUsedSpecification(): Unit = {
    val p = kiv.project.SpecProject.create("specaxioms")
    send(WorkOnUnitCommand(Some(Specname("double")))).assertOk()
    writeFile(s"?/$p/specs/double/sequents.utf8", "lemmas\n  e0 : ⊦ even(zero);\n")
    send(LoadTheoremsCommand()).assertOk()
    def finished: Boolean = devinfo.get.devinfosysinfo.current_proofp && GoalinfoFct.proof_finishedp(devinfo.get.devinfoseqinfo)
    send(BeginProofCommand("e0")).assertOk()
    send(ApplyRuleCommand("apply spec-axiom"), "" -> Pick("nat"), "" -> Pick("ev0")).assertOk()
    assertTrue(finished)
    // the step is kept when the proof is continued (its lemma goal names the axiom's specification)
    send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
    send(ContinueProofCommand("e0")).assertOk()
    assertTrue(finished)
  }
}
