package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The views of a project (Project > View and the unit's View menu): what they show of the units.
class ProjectViewsTest {

  @Test
  def statisticsListEveryUnitOfTheProject(): Unit = {
    SpecProject.create("stat")
    val text = send(ViewProjectStatisticsCommand()).assertOk().display("Project statistics")
    assertEquals(List("Specification double: 0 theorems, 0 proved, 1 axioms, 0 interactions, 0 steps",
                      "Specification nat: 0 theorems, 0 proved, 2 axioms, 0 interactions, 0 steps"), text.split("\n").toList.sorted)
  }

  @Test
  def specificationsAreShownWithTheirStatus(): Unit = {
    SpecProject.create("specs")
    send(new EnterProvedStateCommand(), "Enter proved state for" -> Pick("nat")).assertOk()
    val text = send(ViewSpecificationsCommand()).assertOk().display("All specifications")
    assertTrue(text.matches("(?s)\\s*double\\s+installed\\s+nat\\s+proved\\s*"), text)
  }

  @Test
  def modulesAreShownWithStatusAndDirectory(): Unit = {
    SpecProject.create("mods")
    assertEquals(List("I can't find any modules."), send(ViewModulesCommand()).errors)
    SpecProject.addModule()
    val text = send(ViewModulesCommand()).assertOk().display("All modules")
    assertTrue(text.matches("\\s*m\\s+installed\\s+mods/m/\\s*"), text)
  }

  @Test
  def everythingProvedTellsStatusAndUseOfEachUnit(): Unit = {
    SpecProject.create("everything")
    val text = send(ViewEverythingProvedCommand()).assertOk().display("Units")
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
}
