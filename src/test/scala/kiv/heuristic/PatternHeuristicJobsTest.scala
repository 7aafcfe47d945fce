package kiv.heuristic

import kiv.communication._
import kiv.kivstate.Devinfo
import kiv.project.Specname
import kiv.proof.Tree
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The patterns file of a unit (read when the unit is worked on) and the heuristic "use patterns",
// which applies the rule a pattern names to the goals it matches.
class PatternHeuristicJobsTest {

  private val spec =
    """specification
      |  sorts elem;
      |  constants a, b : elem;
      |  predicates p, q, r : elem;
      |  variables x : elem;
      |end specification
      |""".stripMargin

  private val sequents =
    """lemmas
      |  t1 : p(a) ⊦ q(a);
      |  t2 : p(a), r(a) ⊦ q(a);
      |  t3 : p(a), p(b) ⊦ q(a);
      |  lp : p(x) ⊦ q(x);
      |""".stripMargin

  /** p(x) in the antecedent, no r(x) there: cut with q(x) (x is a variable of the pattern). */
  private def cutPattern(apply: String) =
    s"""patterns
       |pattern p(x) ⊦
       |forbidden r(x) ⊦
       |rule "cut formula"
       |with q(x)
       |$apply;
       |""".stripMargin

  private def openUnit(patterns: String): String = {
    val p = newProject("patterns")
    writeFile(s"?/$p/specs/base/specification.utf8", spec)
    writeFile(s"?/$p/specs/base/patterns.utf8", patterns)
    send(CreateSpecificationCommand(), "Specification" -> Text("base"), "Specification Type" -> Pick("basic specification")).assertOk()
    send(InstallUnitCommand(Specname("base"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("base")))).assertOk()
    writeFile(s"?/$p/specs/base/sequents.utf8", sequents)
    send(LoadTheoremsCommand()).assertOk()
    p
  }

  private def state: Devinfo = devinfo.get
  /** The rules the heuristic applied in the proof tree, in preorder. */
  private def steps(t: Tree): List[String] = if (t.seqp) Nil else
    (if (t.comment.comhist.histheuname == "use patterns") List(t.comment.comhist.histrulename) else Nil) ::: t.subtr.flatMap(steps)
  /** Begins a proof of the theorem with the heuristic "use patterns" alone; the rules it applied. */
  private def prove(thm: String): List[String] = {
    send(BeginProofCommand(thm)).assertOk()
    send(SelectHeuristicsCommand(None), "Select heuristics" -> Pick("Select your own"), "heuristics" -> Pick("use patterns")).assertOk()
    val res = steps(state.devinfoctree)
    send(CloseProofCommand(), "Keep the changes" -> No).assertOk()
    res
  }

  @Test
  def patternsFileIsReadShownAndApplied(): Unit = {
    val p = openUnit(cutPattern("apply once"))
    val shown = send(viewPatternsCommand()).assertOk().display("Patterns")
    assertTrue(shown.contains("rule \"cut formula\""), shown)
    // the pattern matches p(a) (the goal is normalized to p(a), ¬ q(a) ⊦): the cut with q(a), once
    // (its premises match again)
    send(BeginProofCommand("t1")).assertOk()
    send(SelectHeuristicsCommand(None), "Select heuristics" -> Pick("Select your own"), "heuristics" -> Pick("use patterns")).assertOk()
    assertEquals(List("cut formula"), steps(state.devinfoctree))
    assertEquals(List("p(a), not q(a), q(a) ⊦ ", "p(a), not q(a) ⊦ q(a)"), state.devinfoctree.prems.map(kiv.printer.Prettyprint.lformat("~A", _)))
    send(CloseProofCommand(), "Keep the changes" -> No).assertOk()
    // the shown patterns (their variables made meta-variables) read back and are shown alike
    writeFile(s"?/$p/specs/base/patterns.utf8", shown)
    send(ReloadPatternsCommand()).assertOk()
    assertEquals(shown, send(viewPatternsCommand()).assertOk().display("Patterns"))
  }

  @Test
  def lemmaPatternAppliesTheLemmaWithItsSubstitution(): Unit = {
    val p = openUnit(cutPattern("apply once"))
    // (a lemma pattern is read after the theorems: its lemma must be there)
    writeFile(s"?/$p/specs/base/patterns.utf8",
      """patterns
        |pattern p(y) ⊦
        |rule "insert lemma"
        |using lp with x := y
        |apply once;
        |""".stripMargin)
    send(ReloadPatternsCommand()).assertOk()
    assertTrue(send(viewPatternsCommand()).assertOk().display("Patterns").contains("using lp with x := $y"))
    send(BeginProofCommand("t1")).assertOk()
    send(SelectHeuristicsCommand(None), "Select heuristics" -> Pick("Select your own"), "heuristics" -> Pick("use patterns")).assertOk()
    val t = state.devinfoctree
    assertEquals(List("apply lemma"), steps(t))
    // the lemma lp itself (its instance x := a is the rule's argument) and the goal with its conclusion q(a)
    assertEquals(List("p(x) ⊦ q(x)", "q(a), p(a), not q(a) ⊦ "), t.prems.map(kiv.printer.Prettyprint.lformat("~A", _)))
  }

  @Test
  def forbiddenFormulasOnceAndUnique(): Unit = {
    val p = openUnit(cutPattern("apply once"))
    // r(a) is forbidden with p(a): nothing applies
    assertEquals(Nil, prove("t2"))
    // once: each instance once on a branch: q(a), then q(b) on the first premise (the heuristics
    // stop at its premises, where both instances were applied)
    assertEquals(List("cut formula", "cut formula"), prove("t3"))
    // unique: the pattern once on a branch
    writeFile(s"?/$p/specs/base/patterns.utf8", cutPattern("apply unique"))
    send(ReloadPatternsCommand()).assertOk()
    assertEquals(List("cut formula"), prove("t3"))
  }
}
