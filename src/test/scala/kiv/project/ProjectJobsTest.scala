/*
 * Drives project jobs by sending commands, or by clicking menu entries with their dialog answers
 * given as label-to-answer pairs, and checks the result on disk and in the development information
 * held in devinfo. Each test first makes a project of its own with createProject, newProject or
 * SpecProject.create, and every later job acts on whichever project is open at that moment. Each
 * job's result is checked with assertOk before the next step, so a later assertion only runs after
 * the jobs before it have succeeded.
 */
package kiv.project

import java.nio.file.Files

import jkiv.KIVmenus.ProjectMenu
import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The jobs of the Projects and Project menus, sent as the menus send them.
class ProjectJobsTest {

  @Test
  def createProjectWritesItsFilesListsItAndOpensIt(): Unit = {
    // The generated name is kept so it can be compared with the stored project name and found in
    // the projects list.
    val name = freshName("create")
    createProject(name).assertOk()
    assertTrue(inProject)
    // The file name is the assertion message, so a failure names the file that is missing.
    for (f <- List("devgraph", "config", "doc")) assertTrue(Files.exists(path(s"?/$name/$f")), f)
    assertTrue(readFile("?/projects").contains(name))
    assertEquals(name, devinfo.get.projectname)
  }

  @Test
  def selectProjectOpensAProjectLeftBefore(): Unit = {
    val name = newProject("select")
    // Leaving first makes the selection below the step that opens the project; without it
    // inProject would already be true and the check would prove nothing.
    leaveProject()
    assertFalse(inProject)
    selectProject(s"?/$name").assertOk()
    assertTrue(inProject)
    assertEquals(name, devinfo.get.projectname)
  }

  @Test
  def saveWritesTheTheoremBaseOfTheOpenUnit(): Unit = {
    val p = SpecProject.create("save")
    // The theorem base of nat only exists for an opened unit, so the unit is opened before the
    // file is removed.
    send(WorkOnUnitCommand(Some(Specname("nat")))).assertOk()
    val base = path(s"?/$p/specs/nat/proofs/Base")
    // The base is removed first, so finding it afterwards can only be the work of the save.
    Files.delete(base)
    send(SaveProjectCommand()).assertOk()
    assertTrue(Files.exists(base))
  }

  @Test
  def importAddsTheUnitsOfAnotherProjectWithTheirFiles(): Unit = {
    val a = SpecProject.create("export")
    val b = newProject("import")
    // Without a preset source the import asks for the directory and then for confirmation, both
    // answered here.
    val r = send(new ImportCommand(), "Directory" -> Text(s"?/$a"), "Really add" -> Yes).assertOk()
    // The first dialog shown must be the directory question.
    assertEquals(List("Directory"), r.dialogs.take(1))
    assertEquals(Set("nat", "double"), devinfo.get.devinfodvg.devspecnames.toSet)
    // The imported specification file must arrive unchanged, byte for byte as text.
    assertEquals(SpecProject.doubleText, readFile(s"?/$b/specs/double/specification.utf8"))
    assertEquals("installed", SpecProject.status("double"))
  }

  @Test
  def importOfChosenUnitsBringsTheUnitsTheyUse(): Unit = {
    val a = SpecProject.create("exportsome")
    newProject("importsome")
    // Only double is chosen, yet nat must arrive as well, since double uses it.
    send(ImportCommand(Some((s"?/$a", List("double")))), "Really add" -> Yes).assertOk()
    assertEquals(List("double", "nat"), devinfo.get.devinfodvg.devspecnames.sorted)
  }

  @Test
  def importLeavesOutUnitsThatAreNotInstalled(): Unit = {
    val a = SpecProject.create("exportdraft")
    // The draft specification is only created, not installed, in the source project.
    send(CreateSpecificationCommand(), "Specification" -> Text("draft"), "Specification Type" -> Pick("basic specification")).assertOk()
    newProject("importdraft")
    // With an empty unit list the result is nat and double alone, without the created draft.
    send(ImportCommand(Some((s"?/$a", Nil))), "Really add" -> Yes).assertOk()
    assertEquals(List("double", "nat"), devinfo.get.devinfodvg.devspecnames.sorted)
  }

  @Test
  def changeProjectNameIsKeptInTheDevelopmentGraph(): Unit = {
    val p = newProject("rename")
    send(ChangeProjectnameCommand(), "Project Name" -> Text("renamed")).assertOk()
    // Reopening the project reads the name back from disk, which shows it was stored and not only
    // changed in the open session.
    selectProject(s"?/$p").assertOk()
    assertEquals("renamed", devinfo.get.projectname)
  }

  @Test
  def addUnitsRemakesTheSignaturesFromTheSpecFiles(): Unit = {
    val p = SpecProject.create("add")
    // The spec file is edited on disk, adding the constant one; only the add-units job can bring
    // it into the signature.
    writeFile(s"?/$p/specs/nat/specification.utf8", SpecProject.natText.replace("constants zero : nat;", "constants zero, one : nat;"))
    send(AddUnitsCommand()).assertOk()
    val spec = devinfo.get.devinfodvg.devget_spec("nat").specspec.get
    // The printed specification is also the failure message, so a failure shows what the signature
    // holds.
    assertTrue(kiv.printer.Prettyprint.xpp(spec).contains("one : nat"), kiv.printer.Prettyprint.xpp(spec))
  }

  @Test
  def provedStateIsEnteredForTheChosenUnitsAndLeft(): Unit = {
    SpecProject.create("proved")
    // The entry ### All units ### selects every unit of the project at once.
    click(ProjectMenu, "Project > Enter Proved State", "Enter proved state for" -> Pick("### All units ###")).assertOk()
    assertEquals(List("proved", "proved"), List("nat", "double").map(SpecProject.status))
    // Only double leaves the proved state; nat, which double uses, stays proved.
    click(ProjectMenu, "Project > Leave Proved State", "Leave proved state for" -> Pick("double")).assertOk()
    assertEquals(List("proved", "installed"), List("nat", "double").map(SpecProject.status))
  }

  @Test
  def provedStateIsRefusedForAUnitWithUnprovedTheorems(): Unit = {
    SpecProject.create("refused")
    SpecProject.addModule()
    // The job itself succeeds; the refusal shows only in its displayed text and in the module's
    // unchanged status.
    val r = send(new EnterProvedStateCommand(), "Enter proved state for" -> Pick("m")).assertOk()
    assertTrue(r.display("Enter proved state").contains("unproved in Module m"), r.displays.toString)
    assertEquals("installed", kiv.gui.IOFunctions.pp_unitstatus(devinfo.get.devinfodvg.devget_mod("m").modstatus))
  }

  @Test
  def lockedStateIsEnteredForTheChosenUnitAndLeft(): Unit = {
    SpecProject.create("locked")
    click(ProjectMenu, "Project > Enter Locked State", "Enter locked state for" -> Pick("nat")).assertOk()
    assertEquals(List("locked", "installed"), List("nat", "double").map(SpecProject.status))
    click(ProjectMenu, "Project > Leave Locked State").assertOk()      // nat is the only unit that can leave
    assertEquals("installed", SpecProject.status("nat"))
  }

  @Test
  def moduleMenuLocksAndUnlocksTheModule(): Unit = {
    SpecProject.create("lockmod")
    SpecProject.addModule()
    // A def, not a val, so each use reads the module's status again after the click before it.
    def status = kiv.gui.IOFunctions.pp_unitstatus(devinfo.get.devinfodvg.devget_mod("m").modstatus)
    click(ProjectMenu, "Module > Enter Locked State").assertOk()
    assertEquals("locked", status)
    click(ProjectMenu, "Module > Leave Locked State").assertOk()
    assertEquals("installed", status)
  }

  @Test
  def exportToHtmlFinishesInAProjectWithAnAsmReduction(): Unit = {
    val p = newProject("htmlreduction")
    installSpecification(p, "nat", "basic specification", SpecProject.natText)
    installSpecification(p, "acc", "data asm specification",
      """data asm specification Acc
        |  using nat
        |  state variables A : nat flexible;
        |  concurrent;
        |  thread id Tid : nat;
        |  declarations
        |    initialization Init#(; ) { A := zero }
        |    interface Add2#(; ) { A := succ(A); A := succ(A) }
        |end data asm specification
        |""".stripMargin, "nat")
    // A reduction over acc, a renaming of acc, and a reduction over that renaming, so the export
    // has to handle a reduction of a renamed machine.
    installSpecification(p, "accred", "asm reduction specification", "asm reduction acc\n  right mover A;\nend asm reduction\n", "acc")
    installSpecification(p, "accren", "asm renaming specification", "rename acc  Acc → Acc2 (A → A2); end rename\n", "acc")
    installSpecification(p, "accrenred", "asm reduction specification", "asm reduction accren\n  right mover A2;\nend asm reduction\n", "accren")
    send(ExportProjectHTMLCommand(includeTheoremBases = true, includeSymbols = true, includeStatistics = true, includeProofs = true)).assertOk()
    // The symbol table is written because includeSymbols is set; the test needs only that this
    // file exists after the export.
    assertTrue(Files.exists(path(s"?/$p/doc/Symbol-table.tex")))
  }
}
