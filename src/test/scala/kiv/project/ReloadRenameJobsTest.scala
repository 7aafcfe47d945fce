/*
 * Tests three development-graph jobs: the proof obligation of an actualized specification, a
 * reload from the project menu after the spec file changed, and renaming a module. Each test
 * builds a fresh project with install, sends commands with their dialog answers already given, and
 * checks the graph, the loaded theorem base or the files on disk. theorems reads lemma names from
 * the events a command's result carries.
 */
package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ReloadRenameJobsTest {

  /**
   * Reads the graph afresh from the current devinfo on each call, so an assertion sees the graph
   * left by the last command; .get throws when no project state is loaded.
   */
  def dvg: Devgraph = devinfo.get.devinfodvg

  /** The spec files written first (Create keeps them), then created and installed in this order. */
  def install(specs: (String, String)*): String = {
    val p = newProject("reloadrename")
    // Each spec is created and installed before the next one is written, so the callers list every
    // spec after those its text refers to, as nat, elem, twice, acttwice below.
    for ((name, text) <- specs) {
      writeFile(s"?/$p/specs/$name/specification.utf8", text)
      send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick("basic specification")).assertOk()
      send(InstallUnitCommand(Specname(name))).assertOk()
    }
    p
  }

  @Test
  def theObligationOfAnActualizedSpecIsOverTheActualSymbols(): Unit = {
    // Inserts a predicate pos before nat's variables section so the morphism below has a target
    // for p; if the text has no "  variables" the replace leaves it unchanged.
    val natWithPos = natSpec.replace("  variables", "  predicates pos : nat;\n  variables")
    install("nat" -> natWithPos,
      "elem" -> "specification\n  sorts elem;\n  constants e0 : elem;\n  predicates p : elem;\n  axioms\n    p-e0 : ¬ p(e0);\nend specification\n",
      "twice" -> "generic specification\n  parameter elem\n  target\n  functions twice : elem → elem;\nend generic specification\n",
      "acttwice" -> "actualize twice with nat by morphism\n  elem → nat;\n  e0 → zero;\n  p → pos;\nend actualize\n")
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("acttwice")).assertOk()
    // the parameter's axiom ¬ p(e0) renamed into nat's symbols
    val vc = kiv.printer.Prettyprint.pp(devinfo.get.devinfobase.thelemmas.find(_.lemmaname == "vc-1").get.thelemma)
    // With p → pos and e0 → zero, the axiom ¬ p(e0) prints as ¬ pos(zero); the printed obligation
    // is passed as the failure message.
    assertTrue(vc.contains("pos(zero)"), vc)
    val names = dvg.get_spec_dvg("acttwice").specsignature.oplist.map(_.opsym.name)
    // Compared as a list, so order counts: nat's zero, succ and pos first, then twice under its
    // own name.
    assertEquals(List("zero", "succ", "pos", "twice"), names)
  }

  /**
   * Keeps the lemma names of the last UpdateTheorembaseEvent for the unit, the base as the command
   * left it; .last throws when no such event was sent, which fails the test.
   */
  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  @Test
  def specificationReloadInTheProjectAsksWhichAndKeepsTheProofs(): Unit = {
    // One invariant and one interface, so before the reload the only interface obligation is
    // Get-inv.
    val counter = "data asm specification\n  using nat\n  state variables x : nat;\n  sequential;\n  rely condition true;\n" +
      "  invariants\n    inv : x = zero;\n  declarations\n    initialization Init#(; ) { x := zero }\n" +
      "    interface Get#(; n) { n := x }\nend data asm specification\n"
    val p = install("nat" -> natSpec, "counter" -> counter)
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("counter")).assertOk()
    send(BeginProofCommand("Get-inv")).assertOk()
    // The heuristics prove Get-inv; keeping the changes and saving puts the proof on disk before
    // the unit is closed and the reload reads it.
    send(SelectHeuristicsCommand(Some((Some(true), List("symbolic execution", "calls nonrecursive", "simplifier"))))).assertOk()
    send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
    send(SaveUnitCommand()).assertOk()
    send(CloseThisUnitCommand()).assertOk()
    // Adding interface Reset to the file is what the reload must pick up, as the new obligation
    // Reset-inv.
    writeFile(s"?/$p/specs/counter/specification.utf8", counter.replace("{ n := x }", "{ n := x }\n    interface Reset#(; ) { x := zero }"))
    // Cancel changes nothing
    send(ReloadSpecificationCommand(), "Reload which" -> Cancel)
    // The cancelled send is not checked with assertOk; only the graph node, still without
    // Reset-inv, is.
    assertFalse(dvg.get_spec_dvg("counter").obligations.exists(_.theoremname == "Reset-inv"))
    send(ReloadSpecificationCommand(), "Reload which" -> Pick("counter"), "theorem base" -> Yes).assertOk()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("counter")).assertOk()
    val lemmas = devinfo.get.devinfobase.thelemmas
    assertTrue(lemmas.exists(_.lemmaname == "Reset-inv"), lemmas.map(_.lemmaname).toString)
    val get = lemmas.find(_.lemmaname == "Get-inv").get
    // The proof saved before the reload must still count as proved and strongly valid; the
    // validity is the failure message.
    assertTrue(get.provedp && get.strongvalidp, get.validity.toString)
  }

  @Test
  def moduleRenameRenamesItsNodeAndDirectory(): Unit = {
    val p = install("nat" -> natSpec, "natdouble" -> "enrich nat with\n  functions double : nat → nat;\nend enrich\n")
    send(CreateModuleCommand(), "Module" -> Text("dbl"),
      "nodes" -> Nodes(Specname("natdouble")), "nodes" -> Nodes(Specname("nat"))).assertOk()
    writeFile(s"?/$p/mods/dbl/module.utf8", "module\n  export natdouble\n  import nat\n  procedures double#(nat; ; nat);\n" +
      "  by mapping\n    double → double#;\n  declarations\n    double#(m; ; n) { n := m }\nend module\n")
    send(InstallModuleCommand()).assertOk()
    send(RenameModuleCommand(), "Rename which" -> Pick("dbl"), "Rename" -> Text("dbl2")).assertOk()
    assertEquals(List("dbl2"), dvg.devmodnames)
    assertTrue(path(s"?/$p/mods/dbl2/module.utf8").toFile.exists)
    // The old directory must be gone, not copied, after the rename.
    assertFalse(path(s"?/$p/mods/dbl").toFile.exists)
    val r = send(WorkOnModuleCommand(), "Work on" -> Pick("dbl2")).assertOk()
    assertEquals(Modulename("dbl2"), devinfo.get.devinfocurrentunit)
    // The theorem base loaded under the new name still holds the declaration double#.
    assertTrue(theorems(r, "dbl2").contains("double#"), theorems(r, "dbl2").toString)
  }
}
