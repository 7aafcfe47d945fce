package kiv.smt

import java.nio.file.{Files, Paths}

import kiv.communication._
import kiv.printer.Prettyprint
import kiv.proof.{GoalinfoFct, Lemmagoaltypeinfo}
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The SMT rules as the user applies them (rule name on the current goal, ApplyRuleCommand): the
// solver closes a valid goal, using the axioms it needs as lemma goals, and reports a goal it
// cannot close without changing it. Z3 runs on its Java API, CVC4 on the stand-in that hands on
// to Z3.
class SMTJobsTest {
  import SMTJobsTest._

  /** Begins the proof of the lemma in the unit and applies the rule to its goal. */
  private def apply(rule: String, lemma: String): Result = {
    workOn("base")
    send(BeginProofCommand(lemma)).assertOk()
    send(ApplyRuleCommand(rule))
  }

  private def goal: String = Prettyprint.pp(devinfo.get.devinfoseq)

  /** usedAxioms: the axioms the solver reports it used. */
  private def closes(rule: String, usedAxioms: List[String]): Unit = {
    apply(rule, "byax").assertOk()
    val infos = devinfo.get.devinfoseqinfo
    assertTrue(GoalinfoFct.proof_finishedp(infos), s"$rule left open goals: $goal")
    // each axiom the solver needed is a premise closed by that axiom
    assertEquals(usedAxioms.map(Lemmagoaltypeinfo), infos.map(_.goaltypeinfo))
    apply(rule, "symm").assertOk()
    assertEquals(Nil, devinfo.get.devinfoseqinfo)
  }

  private def cannotClose(rule: String): Unit = {
    workOn("base")
    send(BeginProofCommand("open")).assertOk()
    val before = goal
    val r = send(ApplyRuleCommand(rule))
    assertEquals(1, r.errors.length, r.errors.toString)
    assertTrue(r.errors.head.contains(s"$rule: the goal was not proved (Counterexample)."), r.errors.head)
    assertEquals(before, goal)
    assertFalse(GoalinfoFct.proof_finishedp(devinfo.get.devinfoseqinfo))
  }

  @Test
  def z3ClosesValidGoalsAndReportsOthers(): Unit = { closes("Z3", List("pc")); cannotClose("Z3") }

  @Test
  def debugRuleWritesTheSolverInput(): Unit = {
    val tmp = Paths.get(System.getProperty("java.io.tmpdir"))
    def inputs = Files.list(tmp).toArray.toList.map(_.asInstanceOf[java.nio.file.Path])
      .filter(f => f.getFileName.toString.startsWith("kiv-byax-") && f.getFileName.toString.endsWith(".smt2"))
    val before = inputs.toSet
    apply("Z3 (Debug)", "byax").assertOk()
    assertTrue(GoalinfoFct.proof_finishedp(devinfo.get.devinfoseqinfo))
    val written = inputs.filterNot(before)
    assertEquals(1, written.length)
    val text = new String(Files.readAllBytes(written.head), "UTF-8")
    written.foreach(Files.delete)
    for (part <- List("(declare-sort elem 0)", "(assert (! (p c) :named base--pc))", "(check-sat)"))
      assertTrue(text.contains(part), text)
  }

  @Test
  def freeDataTypesGoToTheSolverAsDataTypes(): Unit = {
    // exhaustiveness does not follow from the data type's axioms, only from the data type itself
    workOn("mynat")
    send(BeginProofCommand("exhaustive")).assertOk()
    send(ApplyRuleCommand("Z3")).assertOk()
    assertEquals(Nil, devinfo.get.devinfoseqinfo)
  }

  @Test
  def aProofByAnAxiomOfAUsedSpecificationIsKeptOnContinue(): Unit = {
    val p = project
    writeFile(s"?/$p/specs/top/specification.utf8", "enrich base with\n  predicates r : elem;\nend enrich\n")
    send(CreateSpecificationCommand(), "Specification" -> Text("top"), "Specification Type" -> Pick("enriched specification"),
         "nodes" -> Nodes(Specname("base"))).assertOk()
    send(InstallUnitCommand(Specname("top"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("top")))).assertOk()
    writeFile(s"?/$p/specs/top/sequents.utf8", "lemmas\n  byspec : ⊦ p(c) ∨ r(d);\n")
    send(LoadNewTheoremsCommand()).assertOk()
    def finished: Boolean = devinfo.get.devinfosysinfo.current_proofp && GoalinfoFct.proof_finishedp(devinfo.get.devinfoseqinfo)
    send(BeginProofCommand("byspec")).assertOk()
    send(ApplyRuleCommand("Z3")).assertOk()
    assertTrue(finished, goal)
    // the axiom pc of base closes its premise, also when the proof is read back
    send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
    send(ContinueProofCommand("byspec")).assertOk()
    assertTrue(finished, goal)
  }

  @Test
  def programFormulasAreLeftOutOfTheSolversGoal(): Unit = {
    // the solver cannot take ⟨a := c⟩ p(a); it proves the goal from the rest
    apply("Z3", "withprog").assertOk()
    assertEquals(Nil, devinfo.get.devinfoseqinfo, goal)
  }

  @Test
  def cvc4ClosesValidGoalsAndReportsOthers(): Unit = {
    project
    // EngineDriver provides the library the CVC4 binding loads
    assertTrue(SolverFactory.available(SMTSolver.SolverType.CVC4), "the CVC4 library path is not set up")
    closes("CVC4", List("pc")); cannotClose("CVC4")
  }
}

object SMTJobsTest {
  /** A project with the units base and mynat (a data specification) installed, their theorems loaded. */
  lazy val project: String = {
    val p = newProject("smt")
    def unit(name: String, spec: String, lemmas: String): Unit = {
      writeFile(s"?/$p/specs/$name/specification.utf8", spec.stripMargin)
      send(CreateSpecificationCommand(), "Specification Type" -> Pick("basic specification"), "Specification" -> Text(name)).assertOk()
      send(InstallUnitCommand(Specname(name))).assertOk()
      send(WorkOnUnitCommand(Some(Specname(name)))).assertOk()
      writeFile(s"?/$p/specs/$name/sequents.utf8", lemmas.stripMargin)
      send(LoadNewTheoremsCommand()).assertOk()
    }
    unit("mynat",
      """data specification
        |  mnat = zero | succ(pred : mnat);
        |  variables n, m : mnat;
        |end data specification
        |""",
      """lemmas
        |  exhaustive : ⊦ n = zero ∨ (∃ m. n = succ(m));
        |""")
    unit("base",
      """specification
        |  sorts elem;
        |  constants c, d : elem;
        |  predicates p : elem; q : elem;
        |  variables a, b : elem;
        |  axioms
        |    pc : p(c);
        |end specification
        |""",
      """lemmas
        |  symm : a = b ⊦ b = a;
        |  byax : ⊦ p(c) ∨ q(d);
        |  open : ⊦ q(c);
        |  withprog : ⟨a := c⟩ p(a), q(c) ⊦ q(c);
        |""")
    p
  }

  /** Works on the unit (of the project above). */
  def workOn(name: String): Unit = {
    project
    if (devinfo.forall(d => !d.devinfosysinfo.sysdatas.modulename.equals(name)))
      send(WorkOnUnitCommand(Some(Specname(name)))).assertOk()
  }
}
