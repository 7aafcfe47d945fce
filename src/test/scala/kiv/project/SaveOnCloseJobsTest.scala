/*
 * Checks when leaving a project or closing a unit asks to save. Both tests work on the spec double
 * of a project made by SpecProject.create; loading lemma d1 from a rewritten sequents file is the
 * change that makes its base need saving, and the question is found by the text in changed.
 */
package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// A unit just worked on has nothing to save; closing the last unit asks to save what changed.
class SaveOnCloseJobsTest {

  /**
   * Matched by contains against dialog texts, and also used as the dialog key answered Yes when
   * closing.
   */
  val changed = "was changed. Save it?"

  @Test
  def workOnAloneLeavesNothingToSaveAndExitAsksOnlyAfterAChange(): Unit = {
    val p = SpecProject.create("fresh")
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("double")).assertOk()
    assertFalse(devinfo.get.devinfobase.base_needs_savep)
    assertFalse(leaveProject().get.dialogs.exists(_.contains(changed)))
    // Reopens the same project so the second half works on double again, now with a change.
    selectProject(s"?/$p").assertOk()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("double")).assertOk()
    writeFile(s"?/$p/specs/double/sequents.utf8", "lemmas\n  d1 : ⊦ double(zero) = zero;\n")
    send(LoadNewTheoremsCommand()).assertOk()
    assertTrue(leaveProject().get.dialogs.exists(_.contains(changed)))
  }

  @Test
  def closingTheLastUnitAsksAndSavesTheLoadedTheorem(): Unit = {
    val p = SpecProject.create("close")
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("double")).assertOk()
    writeFile(s"?/$p/specs/double/sequents.utf8", "lemmas\n  d1 : ⊦ double(zero) = zero;\n")
    send(LoadNewTheoremsCommand()).assertOk()
    // Closing the only loaded unit asks; answering Yes saves, so working on double again finds d1
    // in the base read back.
    val r = send(CloseThisUnitCommand(), changed -> Yes).assertOk()
    assertTrue(r.dialogs.exists(_.contains(changed)), r.dialogs.toString)
    assertEquals(Nil, devinfo.get.devinfounits)
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("double")).assertOk()
    assertTrue(devinfo.get.devinfobase.thelemmas.exists(_.lemmaname == "d1"))
  }
}
