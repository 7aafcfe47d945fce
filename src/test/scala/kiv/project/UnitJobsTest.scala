/*
 * Tests the unit jobs on nat and natplus: create, install, work on, reload, close, uninstall and
 * delete, for specifications and for a module implementing natplus. createBoth makes the two
 * nodes, installBoth also writes natSpec and plusSpec into their files and installs both, and
 * plusModule gives the module text with optional extra procedures. Each test sends commands with
 * their dialog answers given, then checks the graph through dvg, theorem lists through theorems,
 * and the project's files.
 */
package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The unit jobs of the development graph (Specification menu of a project, Unit menu of a unit),
// sent as the menus send them, on a basic specification nat and its enrichment natplus.
class UnitJobsTest {

  /**
   * Two axioms of its own, pos-succ and not-pos-zero; natplus's axiom plus-succ uses succ, which
   * the invalidation test removes.
   */
  val natSpec =
    """specification
      |
      |  sorts nat;
      |
      |  constants zero : nat;
      |
      |  functions succ : nat → nat;
      |
      |  predicates pos : nat;
      |
      |  variables m, n : nat;
      |
      |  axioms
      |    pos-succ : pos(succ(n));
      |    not-pos-zero : ¬ pos(zero);
      |
      |end specification
      |""".stripMargin

  /**
   * axioms is inserted as a whole line after plus-succ, so callers pass an indented axiom with its
   * semicolon; the default leaves a blank line there. m and n come from nat's variables.
   */
  def plusSpec(axioms: String = "") =
    s"""enrich nat with
       |
       |  functions plus : nat × nat → nat;
       |
       |  predicates le : nat × nat;
       |
       |  variables k : nat;
       |
       |  axioms
       |    plus-zero : plus(n, zero) = n;
       |    plus-succ : plus(n, succ(m)) = succ(plus(n, m));
       |$axioms
       |end enrich
       |""".stripMargin

  def dvg: Devgraph = devinfo.get.devinfodvg

  /**
   * The path of a spec's text file in project p, in the form writeFile and readFile take.
   */
  def spec(p: String, name: String) = s"?/$p/specs/$name/specification.utf8"

  /** Creates nat (basic) and natplus (enriching nat) in a new project: the project's name. */
  def createBoth(): String = {
    val p = newProject("units")
    // nat is created first so natplus can name it as the node it enriches.
    send(CreateSpecificationCommand(), "Specification" -> Text("nat"),
      "Specification Type" -> Pick("basic specification")).assertOk()
    send(CreateSpecificationCommand(), "Specification" -> Text("natplus"),
      "Specification Type" -> Pick("enriched specification"), "nodes" -> Nodes(Specname("nat"))).assertOk()
    p
  }

  /** createBoth, the texts written into the spec files, both installed. */
  def installBoth(): String = {
    val p = createBoth()
    writeFile(spec(p, "nat"), natSpec)
    writeFile(spec(p, "natplus"), plusSpec())
    send(InstallSpecificationsCommand(), "Install which" -> Pick("All specifications")).assertOk()
    p
  }

  /**
   * Keeps the lemma names of the last UpdateTheorembaseEvent for the unit in the result; .last
   * throws, and so fails the test, when there is none.
   */
  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  @Test
  def createWritesTheSkeletonAndAddsTheNodeWithItsEdge(): Unit = {
    val p = createBoth()
    assertTrue(readFile(spec(p, "nat")).startsWith("specification"))
    assertTrue(readFile(spec(p, "natplus")).startsWith("enrich nat with"))
    // Creating a spec also creates its sequents file beside the spec file.
    assertTrue(path(s"?/$p/specs/natplus/sequents.utf8").toFile.exists)
    assertTrue(dvg.devget_spec("nat").specstatus.unitcreatedp)
    assertEquals(List("nat"), dvg.devget_spec("natplus").specusing)
    // The edge is kept both ways: natplus's using list names nat, and nat's users name natplus.
    assertEquals(List("natplus"), dvg.devusersof("nat"))
  }

  @Test
  def installTakesTheUsedSpecFirstWhenNamedAfterItsUser(): Unit = {
    val p = createBoth()
    writeFile(spec(p, "nat"), natSpec)
    writeFile(spec(p, "natplus"), plusSpec())
    // natplus cannot be installed before nat: it is put back and installed after nat.
    val r = send(InstallSpecificationsCommand(List(Specname("natplus"), Specname("nat")))).assertOk()
    // The message lists natplus before nat, the order they were named in, although nat is
    // installed first.
    assertTrue(r.display("Information").startsWith("I have installed the following specifications:\nnatplus\nnat"))
    // Sorted, since only the set of installed specs is checked.
    assertEquals(List("nat", "natplus"), dvg.devinstalledspecs.sorted)
  }

  @Test
  def installOfAFaultySpecKeepsItCreated(): Unit = {
    val p = createBoth()
    writeFile(spec(p, "nat"), natSpec)
    // plus is declared with two arguments, so plus(n) is rejected; the send is not checked with
    // assertOk because the job reports this error.
    writeFile(spec(p, "natplus"), plusSpec("    bad : plus(n) = n;"))
    val r = send(InstallSpecificationsCommand(), "Install which" -> Pick("All specifications"))
    assertTrue(r.dialogs.exists(_.contains("No operation plus")), r.dialogs.toString)
    assertTrue(r.display("Information").contains("The other specifications produced an error"))
    assertTrue(dvg.devget_spec("nat").specstatus.unitinstalledp)
    // The faulty spec stays created while nat is installed: one failure does not undo the other
    // install.
    assertTrue(dvg.devget_spec("natplus").specstatus.unitcreatedp)
  }

  @Test
  def workOnLoadsTheTheoremBaseAndCloseDiscardsIt(): Unit = {
    installBoth()
    val r = send(WorkOnSpecificationCommand(), "Work on" -> Pick("natplus")).assertOk()
    // The base of natplus holds its own two axioms, not those of nat.
    assertEquals(List("plus-succ", "plus-zero"), theorems(r, "natplus").sorted)
    assertEquals(Specname("natplus"), devinfo.get.devinfocurrentunit)
    send(CloseThisUnitCommand()).assertOk()
    assertEquals(Nil, devinfo.get.devinfounits)
  }

  @Test
  def closingTheCurrentOfTwoLoadedUnitsMakesTheOtherCurrent(): Unit = {
    installBoth()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("nat")).assertOk()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("natplus")).assertOk()
    // Both units are loaded at once; sorted by name because their order is not checked.
    assertEquals(List(Specname("nat"), Specname("natplus")), devinfo.get.devinfounits.map(_.unitinfoname).sortBy(_.name))
    val r = send(CloseThisUnitCommand()).assertOk()
    assertEquals(Specname("nat"), devinfo.get.devinfocurrentunit)
    assertEquals(List(Specname("nat")), devinfo.get.devinfounits.map(_.unitinfoname))
    // The event names the units still open; the message is cut to 2000 characters.
    assertTrue(r.events.contains(OpenUnitsEvent(List(Specname("nat")))), r.events.toString.take(2000))
  }

  @Test
  def reloadAfterEditingTheSpecFileTakesTheNewAxiom(): Unit = {
    val p = installBoth()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("natplus")).assertOk()
    // The file is edited while natplus is loaded; answering Yes to theorem base adds le-refl to
    // the loaded base.
    writeFile(spec(p, "natplus"), plusSpec("    le-refl : le(n, n);"))
    val r = send(ReloadSpecificationCommand(), "Reload which" -> Pick("natplus"), "theorem base" -> Yes).assertOk()
    assertEquals(List("le-refl", "plus-succ", "plus-zero"), theorems(r, "natplus").sorted)
    assertTrue(dvg.devget_spec("natplus").specstatus.unitinstalledp)
  }

  @Test
  def uninstallThenDeleteRemovesTheNodeAndItsDirectory(): Unit = {
    val p = installBoth()
    // Uninstalling natplus sets it back to created and leaves nat installed; delete then takes the
    // created node.
    send(UninstallSpecificationsCommand(List(Specname("natplus"))), "Really uninstall" -> Yes).assertOk()
    assertTrue(dvg.devget_spec("natplus").specstatus.unitcreatedp)
    assertTrue(dvg.devget_spec("nat").specstatus.unitinstalledp)
    send(DeleteSpecificationsCommand(List(Specname("natplus")))).assertOk()
    assertEquals(List("nat"), dvg.devspecnames)
    assertFalse(path(s"?/$p/specs/natplus").toFile.exists)
  }

  // natplus implemented over nat: plus and le by procedures (extra: more procedures, declarations).
  def plusModule(procs: String = "", decls: String = "") =
    // procs lands after le#'s line and decls after le#'s body, which has no semicolon, so extra
    // declarations start with ";" as the reload step passes it.
    s"""module
       |  export natplus
       |  import nat
       |
       |  procedures plus#(nat, nat; ; nat);
       |             le#(nat, nat; ; bool);
       |$procs
       |  variables x, y, z : nat;
       |            b : bool;
       |
       |  by mapping
       |    plus → plus#;
       |    le → le#;
       |
       |  declarations
       |    plus#(x, y; ; z) { z := x };
       |    le#(x, y; ; b) { b := true }
       |$decls
       |end module
       |""".stripMargin

  @Test
  def moduleCreateInstallWorkOnReloadCloseUninstallDelete(): Unit = {
    val p = installBoth()
    send(CreateModuleCommand(), "Module" -> Text("plusimpl"),
      "nodes" -> Nodes(Specname("natplus")), "nodes" -> Nodes(Specname("nat"))).assertOk()
    val file = s"?/$p/mods/plusimpl/module.utf8"
    val skel = readFile(file)
    // The skeleton written by create already names natplus as export and nat as import.
    assertTrue(skel.startsWith("module") && skel.contains("export natplus") && skel.contains("import nat"), skel)
    assertTrue(dvg.devget_mod("plusimpl").modstatus.unitcreatedp)
    writeFile(file, plusModule())
    send(InstallModuleCommand()).assertOk()
    assertEquals(List("plusimpl"), dvg.devinstalledmods)
    // The theorem base holds the declarations and the obligations of the mapped axioms.
    val r = send(WorkOnModuleCommand()).assertOk()
    assertEquals(Modulename("plusimpl"), devinfo.get.devinfocurrentunit)
    val thms = theorems(r, "plusimpl")
    // containsSlice needs plus# directly followed by le# in the list, and at least one vc-
    // obligation for the mapped axioms.
    assertTrue(thms.containsSlice(List("plus#", "le#")) && thms.exists(_.startsWith("vc-")), thms.toString)
    // Adds procedure double# and its declaration, so the reloaded base must list double#.
    writeFile(file, plusModule("             double#(nat; ; nat);", "    ;\n    double#(x; ; z) { z := x }"))
    val r2 = send(ReloadModuleCommand(), "Reload which" -> Pick("plusimpl"), "theorem base" -> Yes).assertOk()
    assertTrue(theorems(r2, "plusimpl").contains("double#"))
    send(CloseThisUnitCommand()).assertOk()
    assertEquals(Nil, devinfo.get.devinfounits)
    // The unit is closed first; uninstall sets the module back to created, then delete drops node
    // and directory.
    send(UninstallModuleCommand(), "Really uninstall" -> Yes).assertOk()
    assertTrue(dvg.devget_mod("plusimpl").modstatus.unitcreatedp)
    send(DeleteModuleCommand(), "Delete which" -> Pick("plusimpl")).assertOk()
    assertEquals(Nil, dvg.devmodnames)
    assertFalse(path(s"?/$p/mods/plusimpl").toFile.exists)
  }

  @Test
  def installOfAllCreatedModulesInstallsEachOfThem(): Unit = {
    val p = installBoth()
    // Two modules with the same text, both created before one install of All modules takes them
    // both.
    for (m <- List("plusimpl", "plusimpl2")) {
      send(CreateModuleCommand(), "Module" -> Text(m),
        "nodes" -> Nodes(Specname("natplus")), "nodes" -> Nodes(Specname("nat"))).assertOk()
      writeFile(s"?/$p/mods/$m/module.utf8", plusModule())
    }
    send(InstallModuleCommand(), "Install which" -> Pick("All modules")).assertOk()
    assertEquals(List("plusimpl", "plusimpl2"), dvg.devinstalledmods.sorted)
  }

  @Test
  def uninstallOfALoadedModuleDiscardsItsUnit(): Unit = {
    val p = installBoth()
    send(CreateModuleCommand(), "Module" -> Text("plusimpl"),
      "nodes" -> Nodes(Specname("natplus")), "nodes" -> Nodes(Specname("nat"))).assertOk()
    writeFile(s"?/$p/mods/plusimpl/module.utf8", plusModule())
    send(InstallModuleCommand()).assertOk()
    send(WorkOnModuleCommand()).assertOk()
    send(UninstallModuleCommand(), "Really uninstall" -> Yes).assertOk()
    assertTrue(dvg.devget_mod("plusimpl").modstatus.unitcreatedp)
    // Uninstalling the loaded module also removes its unit from the loaded ones.
    assertEquals(Nil, devinfo.get.devinfounits.map(_.unitinfoname))
  }

  @Test
  def reloadOfAnExportedSpecGivesTheModuleTheObligationOfTheNewAxiom(): Unit = {
    val p = installBoth()
    send(CreateModuleCommand(), "Module" -> Text("plusimpl"),
      "nodes" -> Nodes(Specname("natplus")), "nodes" -> Nodes(Specname("nat"))).assertOk()
    writeFile(s"?/$p/mods/plusimpl/module.utf8", plusModule())
    send(InstallModuleCommand()).assertOk()
    // Counts the vc- obligations before natplus gets le-refl; the reload must add exactly one, for
    // the new exported axiom.
    val vcs = theorems(send(WorkOnModuleCommand()).assertOk(), "plusimpl").filter(_.startsWith("vc-"))
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("natplus")).assertOk()
    writeFile(spec(p, "natplus"), plusSpec("    le-refl : le(n, n);"))
    send(ReloadSpecificationCommand(), "Reload which" -> Pick("natplus"), "theorem base" -> Yes).assertOk()
    val vcs2 = theorems(send(WorkOnModuleCommand()).assertOk(), "plusimpl").filter(_.startsWith("vc-"))
    assertEquals(vcs.length + 1, vcs2.length, vcs2.toString)
  }

  @Test
  def reloadOfAUsedSpecPutsTheNewSpecUnderItsUser(): Unit = {
    val p = installBoth()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("nat")).assertOk()
    // The replace puts zero-succ after nat's other axioms, just before end specification.
    writeFile(spec(p, "nat"), natSpec.replace("end specification", "    zero-succ : zero ≠ succ(n);\nend specification"))
    send(ReloadSpecificationCommand(), "Reload which" -> Pick("nat"), "theorem base" -> Yes).assertOk()
    assertEquals(List("nat", "natplus"), dvg.devinstalledspecs.sorted)
    val used = dvg.get_spec_dvg("natplus").speclist
    // natplus now refers to the reloaded nat node itself.
    assertEquals(List(dvg.get_spec_dvg("nat")), used)
    assertTrue(used.head.axiomlist.exists(_.theoremname == "zero-succ"))
    // the flattened parts of natplus come from the new nat
    assertEquals(5, dvg.get_spec_dvg("natplus").specaxioms.length)
  }

  @Test
  def reloadOfAUsedSpecInvalidatesAUserThatNoLongerFits(): Unit = {
    val p = installBoth()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("nat")).assertOk()
    // natplus uses succ in an axiom
    writeFile(spec(p, "nat"), natSpec.replace("  functions succ : nat → nat;\n", "").replace("pos(succ(n))", "pos(zero)"))
    val r = send(ReloadSpecificationCommand(), "Reload which" -> Pick("nat"), "theorem base" -> Yes,
      "Reload Specification" -> Pick("Continue and leave it invalid")).assertOk()
    assertTrue(r.dialogs.contains("Reload Specification"), r.dialogs.toString)
    assertTrue(dvg.devget_spec("natplus").specstatus.unitinvalidp)
    assertEquals(List("nat"), dvg.devinstalledspecs)       // the specs offered for work on
  }

  @Test
  def aSpecInUseIsNeitherUninstalledNorDeleted(): Unit = {
    installBoth()
    // assertOk passes although nat is not uninstalled: the job only reports in the Information
    // display that natplus uses it.
    val r = send(UninstallSpecificationsCommand(List(Specname("nat"))), "Really uninstall" -> Yes).assertOk()
    assertTrue(r.display("Information").contains("are used by installed specifications"))
    assertTrue(dvg.devget_spec("nat").specstatus.unitinstalledp)
    // Delete offers only created (or library) specs: there are none.
    assertTrue(send(DeleteSpecificationsCommand()).errors.exists(_.contains("you have none")))
    assertEquals(List("nat", "natplus"), dvg.devspecnames.sorted)
  }

  @Test
  def aGraphChangedOnDiskByAnotherSessionBlocksTheUnitJobs(): Unit = {
    val p = createBoth()
    val f = path(s"?/$p/devgraph").toFile
    // Moves the devgraph file's modification time back 60000 ms, one minute; each job below then
    // refuses with an error and changes nothing.
    assertTrue(f.setLastModified(f.lastModified - 60000))
    for (cmd <- List(InstallSpecificationsCommand(List(Specname("nat"))), CreateSpecificationCommand(),
                     DeleteSpecificationsCommand(List(Specname("natplus")))))
      assertTrue(send(cmd).errors.exists(_.contains("The development graph is modified")), cmd.toString)
    assertTrue(dvg.devget_spec("nat").specstatus.unitcreatedp)
    assertEquals(List("nat", "natplus"), dvg.devspecnames.sorted)
  }

  @Test
  def deleteTakesTheUserBeforeTheSpecItUses(): Unit = {
    val p = createBoth()
    // nat is named before natplus, yet both nodes go, since natplus, the user, is taken first.
    send(DeleteSpecificationsCommand(List(Specname("nat"), Specname("natplus")))).assertOk()
    assertEquals(Nil, dvg.devspecnames)
    assertFalse(path(s"?/$p/specs/nat").toFile.exists)
  }
}
