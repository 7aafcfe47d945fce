/*
 * Tests, run through the engine's command interface, that a specification with labelled program
 * statements, a label-ranged assertion and contract theorems installs, and that "annotation right"
 * turns a program annotation into proof goals. Each test builds a fresh project by writing the
 * specification file to disk before sending create and install commands. The checks then read the
 * engine's shared state through state, goals and pp.
 */
package kiv.rule

import kiv.communication._
import kiv.kivstate.Devinfo
import kiv.proof.Seq
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// Programs with labels and annotations (assertions at a program point): a specification whose declaration
// is labelled and which has label-ranged assertions installs, and the annotation rule uses the cut
// assertion of an annotated program in a proof.
class AnnotatedProgramJobsTest {

  /**
   * L1 and L2 label the two statements of inc#, and the assertions section names them as a range.
   * The contract theorems inc-pos and inc-use are expanded at install into full sequents, which
   * the tests compare as printed text.
   */
  private val spec =
    """specification
      |  sorts nat;
      |  constants zero : nat;
      |  functions succ : nat → nat;
      |  predicates pos : nat;
      |  procedures inc#(nat; nat);
      |  variables m, n : nat;
      |  axioms
      |    pos-succ : pos(succ(n));
      |  theorems
      |    inc-c : ⊦ ⟨inc#(m; n)⟩ (n = succ(m));
      |    inc-pos : contract inc-c strengthen postcondition pos(n);
      |    inc-use : use contract inc-c strengthen precondition pos(m);
      |  declarations
      |    inc#(m; n) { L1 :- n := succ(m); L2 :- /* assert cut pos(n); */ }
      |  assertions
      |    L1 -> L2 : assert establish pos(succ(m));
      |end specification
      |""".stripMargin

  /**
   * Loaded only after install, by annotationCutIsProvedAndThenAssumed; its cut pos(m) is what
   * "annotation right" splits on.
   */
  private val sequents =
    """lemmas
      |  ann : pos(m) ⊦ [/* assert cut pos(m); */; n := m] pos(n);
      |""".stripMargin

  private def state: Devinfo = devinfo.get
  /**
   * Pairs each premise with the goal info at the same position and keeps only good goals, so the
   * result is the open goals in premise order.
   */
  private def goals: List[String] = state.devinfoctree.prems.zip(state.devinfoseqinfo)
    .filter(g => kiv.util.Misc.is_good_goal(g._2)).map(g => pp(g._1))
  private def pp(e: Any): String = kiv.printer.Prettyprint.lformat("~A", e)

  /**
   * The order matters: the file must exist before CreateSpecificationCommand, and the unit must be
   * installed before WorkOnUnitCommand opens it. Returns the project name so callers can write
   * more files into it.
   */
  private def openUnit(): String = {
    val p = newProject("ann")
    writeFile(s"?/$p/specs/prog/specification.utf8", spec)
    send(CreateSpecificationCommand(), "Specification" -> Text("prog"), "Specification Type" -> Pick("basic specification")).assertOk()
    send(InstallUnitCommand(Specname("prog"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("prog")))).assertOk()
    p
  }

  @Test
  def contractTheoremsStrengthenTheirBaseContract(): Unit = {
    openUnit()
    // Collapsing whitespace runs to one space keeps the expected strings independent of the
    // printer's line breaks.
    val thms = state.devinfodvg.devget_spec("prog").specspec.get.theoremlist
      .map(t => t.theoremname -> pp(t.theoremseq).replaceAll("\\s+", " ")).toMap
    assertEquals(" ⊦ ⟨inc#(m; n)⟩ (n = succ(m) and pos(n))", thms("inc-pos"))
    // use contract: the new contract is annotated with its base contract, in the scope of its own proof
    assertEquals("pos(m) ⊦ ⟨/* assert in lemmas inc-use : use contract inc-c and call; */; inc#(m; n)⟩ (n = succ(m))",
      thms("inc-use"))
    send(BeginProofCommand("inc-use")).assertOk()
    // The base-contract annotation is taken away, leaving the plain call goal.
    send(ApplyRuleCommand("annotation right")).assertOk()
    assertEquals(List("pos(m) ⊦ ⟨inc#(m; n)⟩ (n = succ(m))"), goals)
  }

  @Test
  def aContractTheoremListedBeforeItsBaseContractIsGenerated(): Unit = {
    val p = newProject("ann")
    // Inserts inc-pre, which builds on inc-pos, before inc-pos with an unrelated theorem in
    // between, so install must resolve a contract whose base comes later.
    writeFile(s"?/$p/specs/prog/specification.utf8", spec.replace(
      "    inc-pos : contract inc-c strengthen postcondition pos(n);\n",
      """    inc-pre : contract inc-pos strengthen precondition pos(m);
        |    pos-one : ⊦ pos(succ(zero));
        |    inc-pos : contract inc-c strengthen postcondition pos(n);
        |""".stripMargin))
    send(CreateSpecificationCommand(), "Specification" -> Text("prog"), "Specification Type" -> Pick("basic specification")).assertOk()
    send(InstallUnitCommand(Specname("prog"))).assertOk()
    val thms = state.devinfodvg.devget_spec("prog").specspec.get.theoremlist
      .map(t => t.theoremname -> pp(t.theoremseq).replaceAll("\\s+", " ")).toMap
    // Both strengthenings appear: the precondition pos(m) from inc-pre and the postcondition
    // pos(n) from inc-pos.
    assertEquals("pos(m) ⊦ ⟨inc#(m; n)⟩ (n = succ(m) and pos(n))", thms("inc-pre"))
  }

  @Test
  def annotationCutIsProvedAndThenAssumed(): Unit = {
    val p = openUnit()
    // the label-ranged assertion of the assertions section is the specification's
    val las = state.devinfodvg.devget_spec("prog").specspec.get.labassertions
    assertEquals(List(List(kiv.spec.LabelRange("L1", "L2"))), las.map(_.labelrangelist))
    assertTrue(las.head.assertions.head.establishassertp)
    writeFile(s"?/$p/specs/prog/sequents.utf8", sequents)
    // No dialogs means loading the lemmas asked nothing.
    assertEquals(Nil, send(LoadNewTheoremsCommand()).assertOk().dialogs)
    send(BeginProofCommand("ann")).assertOk()
    send(ApplyRuleCommand("annotation right")).assertOk()
    // The first goal proves the cut pos(m) with the program formula kept; the second assumes it
    // for the remaining program.
    assertEquals(List("pos(m) ⊦ pos(m), [/* assert cut pos(m); */; n := m] pos(n)", "pos(m), pos(m) ⊦ [n := m] pos(n)"), goals)
  }
}
