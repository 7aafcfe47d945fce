/*
 * Checks the text the view jobs show, read from a job's result by the title of its display, and
 * the events the unit and proof windows receive for a module. Tests build the nat and double
 * project, some adding module m or entering a proved state first. moduleProject creates module
 * dbl, overwrites its file with a fixed text and installs it; the tests after it work on dbl or on
 * double before viewing.
 */
package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The views of a project (Project > View and the unit's View menu): what they show of the units,
// and what the unit and proof windows show of a module; on nat and double (enriches nat) of
// SpecProject and the module dbl (export double, import nat), which implements double by the
// procedure double#.
class ProjectViewsTest {

  @Test
  def statisticsListEveryUnitOfTheProject(): Unit = {
    SpecProject.create("stat")
    // The display is looked up by its title in the job's result.
    val text = send(ViewProjectStatisticsCommand()).assertOk().display("Project statistics")
    // Lines are sorted so the check does not depend on the order units are listed in.
    assertEquals(List("Specification double: 0 theorems, 0 proved, 1 axioms, 0 interactions, 0 steps",
                      "Specification nat: 0 theorems, 0 proved, 2 axioms, 0 interactions, 0 steps"), text.split("\n").toList.sorted)
  }

  @Test
  def specificationsAreShownWithTheirStatus(): Unit = {
    SpecProject.create("specs")
    // nat alone enters the proved state, so the two listed statuses differ.
    send(new EnterProvedStateCommand(), "Enter proved state for" -> Pick("nat")).assertOk()
    val text = send(ViewSpecificationsCommand()).assertOk().display("All specifications")
    // Only whitespace may separate the names and statuses: double installed, then nat proved.
    assertTrue(text.matches("(?s)\\s*double\\s+installed\\s+nat\\s+proved\\s*"), text)
  }

  @Test
  def modulesAreShownWithStatusAndDirectory(): Unit = {
    SpecProject.create("mods")
    // With no modules the job gives that error rather than a display.
    assertEquals(List("I can't find any modules."), send(ViewModulesCommand()).errors)
    SpecProject.addModule()
    val text = send(ViewModulesCommand()).assertOk().display("All modules")
    // The module's directory is shown relative to the project, as mods/m/.
    assertTrue(text.matches("\\s*m\\s+installed\\s+mods/m/\\s*"), text)
  }

  @Test
  def everythingProvedTellsStatusAndUseOfEachUnit(): Unit = {
    SpecProject.create("everything")
    val text = send(ViewEverythingProvedCommand()).assertOk().display("Units")
    // nat is used, by double; double is used by no unit.
    assertEquals(List("Specification double: installed, not used", "Specification nat: installed, used"), text.split("\n").toList.sorted)
  }

  @Test
  def theoremBaseOfTheUnitListsItsAxioms(): Unit = {
    SpecProject.create("bases")
    send(WorkOnUnitCommand(Some(Specname("double")))).assertOk()
    val text = send(ViewTheoremBasesCommand()).assertOk().display("Theorem base of Specification double")
    assertTrue(text.contains("d0: axiom"), text)
  }

  @Test
  def opHierarchyShowsWhichDefinedOperationCallsWhich(): Unit = {
    SpecProject.create("ops")
    send(WorkOnUnitCommand(Some(Specname("double")))).assertOk()
    val text = send(ViewOpHierarchyCommand()).assertOk().display("Operation hierarchy")
    assertTrue(text.split("\n").contains("double calls zero"), text)
  }

  /** The project with nat, double and the installed module dbl; its name. */
  def moduleProject(): String = {
    val p = SpecProject.create("moduleviews")
    // The nodes dialog is answered twice, once for double and once for nat.
    send(CreateModuleCommand(), "Module" -> Text("dbl"), "nodes" -> Nodes(Specname("double")), "nodes" -> Nodes(Specname("nat"))).assertOk()
    // The module text is written after creation, and the install job below reads it.
    writeFile(s"?/$p/mods/dbl/module.utf8", "module\n  export double\n  import nat\n  procedures double#(nat; ; nat);\n" +
      "  variables x, z : nat;\n  by mapping\n    double → double#;\n  declarations\n    double#(x; ; z) { z := x }\nend module\n")
    send(InstallModuleCommand()).assertOk()
    p
  }

  @Test
  def theProofWindowOfAModuleNamesTheModuleAndTheTheorem(): Unit = {
    val p = moduleProject()
    send(WorkOnModuleCommand(), "Work on" -> Pick("dbl")).assertOk()
    // The first theorem whose name starts with vc- is taken as the module's obligation; get fails
    // the test if there is none.
    val vc = devinfo.get.devinfobase.thelemmas.map(_.lemmaname).find(_.startsWith("vc-")).get
    val r = send(BeginProofCommand(vc)).assertOk()
    // The window event names project, module and theorem; all strategy events make up the failure
    // message.
    assertTrue(r.events.contains(WindowStrategyEvent(p, "dbl", vc)), r.events.collect { case e: WindowStrategyEvent => e }.toString)
  }

  @Test
  def theUnitWindowOfAModuleGetsItsTextAndSignature(): Unit = {
    moduleProject()
    val r = send(WorkOnModuleCommand(), "Work on" -> Pick("dbl")).assertOk()
    // Only the last unit switch counts, as it carries the window's final content.
    val sw = r.events.collect { case e: SwitchUnitEvent => e }.last
    assertTrue(sw.specText.contains("double#(x; ; z) { z := x }"), sw.specText)
    assertTrue(sw.sigentry.exists(d => d.name == "double#" && d.kind == "procedure"), sw.sigentry.toString)
  }

  @Test
  def aDeclarationIsShownAsTheModuleWritesIt(): Unit = {
    moduleProject()
    send(WorkOnModuleCommand(), "Work on" -> Pick("dbl")).assertOk()
    val text = send(ViewTheoremCommand(Some("double#"))).assertOk().display("Theorem double#")
    // The declaration is printed as the engine stores it, with no spaces inside the braces, unlike
    // the module file.
    assertEquals("double# (an axiom, axiom)\ndouble#(x; ; z) {z := x}", text.trim)
  }

  @Test
  def viewSpecificationNamesTheUsedSpecifications(): Unit = {
    moduleProject()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("double")).assertOk()
    val text = send(ViewSpecificationCommand()).assertOk().display("Specification double")
    assertTrue(text.startsWith("enrich nat with"), text)
  }

  @Test
  def specInfoListsThePropertiesOfTheChosenTheorem(): Unit = {
    moduleProject()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("double")).assertOk()
    // d0 becomes a simplifier rule, which the spec info reports as used for: s.
    send(AddSimplifierRulesCommand(Some(List("d0")))).assertOk()
    val text = send(ViewSpecInfosCommand(), "properties" -> Pick("d0")).assertOk().display("Spec info")
    assertEquals("d0: an axiom\n  used for: s\n  SMT patterns: none\n  SMT no patterns: none\n  SMT dependencies: none", text)
  }
}
