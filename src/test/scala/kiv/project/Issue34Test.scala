package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// What the windows show of a unit: the specifications nat and double (enriches nat) of SpecProject
// and the module dbl (export double, import nat), which implements double by the procedure double#.
class Issue34Test {

  /** The project with nat, double and the installed module dbl; its name. */
  def project(): String = {
    val p = SpecProject.create("views34")
    send(CreateModuleCommand(), "Module" -> Text("dbl"), "nodes" -> Nodes(Specname("double")), "nodes" -> Nodes(Specname("nat"))).assertOk()
    writeFile(s"?/$p/mods/dbl/module.utf8", "module\n  export double\n  import nat\n  procedures double#(nat; ; nat);\n" +
      "  variables x, z : nat;\n  by mapping\n    double → double#;\n  declarations\n    double#(x; ; z) { z := x }\nend module\n")
    send(InstallModuleCommand()).assertOk()
    p
  }

  @Test
  def theProofWindowOfAModuleNamesTheModuleAndTheTheorem(): Unit = {
    val p = project()
    send(WorkOnModuleCommand(), "Work on" -> Pick("dbl")).assertOk()
    val vc = devinfo.get.devinfobase.thelemmas.map(_.lemmaname).find(_.startsWith("vc-")).get
    val r = send(BeginProofCommand(vc)).assertOk()
    assertTrue(r.events.contains(WindowStrategyEvent(p, "dbl", vc)), r.events.collect { case e: WindowStrategyEvent => e }.toString)
  }

  @Test
  def theUnitWindowOfAModuleGetsItsTextAndSignature(): Unit = {
    project()
    val r = send(WorkOnModuleCommand(), "Work on" -> Pick("dbl")).assertOk()
    val sw = r.events.collect { case e: SwitchUnitEvent => e }.last
    assertTrue(sw.specText.contains("double#(x; ; z) { z := x }"), sw.specText)
    assertTrue(sw.sigentry.exists(d => d.name == "double#" && d.kind == "procedure"), sw.sigentry.toString)
  }

  @Test
  def aDeclarationIsShownAsTheModuleWritesIt(): Unit = {
    project()
    send(WorkOnModuleCommand(), "Work on" -> Pick("dbl")).assertOk()
    val text = send(ViewTheoremCommand(Some("double#"))).assertOk().display("Theorem double#")
    assertEquals("double# (an axiom, axiom)\ndouble#(x; ; z) {z := x}", text.trim)
  }

  @Test
  def viewSpecificationNamesTheUsedSpecifications(): Unit = {
    project()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("double")).assertOk()
    val text = send(ViewSpecificationCommand()).assertOk().display("Specification double")
    assertTrue(text.startsWith("enrich nat with"), text)
  }

  @Test
  def specInfoListsThePropertiesOfTheChosenTheorem(): Unit = {
    project()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("double")).assertOk()
    send(AddSimplifierRulesCommand(Some(List("d0")))).assertOk()
    val text = send(ViewSpecInfosCommand(), "properties" -> Pick("d0")).assertOk().display("Spec info")
    assertEquals("d0: an axiom\n  used for: s\n  SMT patterns: none\n  SMT no patterns: none\n  SMT dependencies: none", text)
  }
}
