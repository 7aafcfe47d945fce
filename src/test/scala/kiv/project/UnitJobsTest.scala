package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The unit jobs of the development graph (Specification menu of a project, Unit menu of a unit),
// sent as the menus send them, on a basic specification nat and its enrichment natplus.
class UnitJobsTest {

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

  def spec(p: String, name: String) = s"?/$p/specs/$name/specification.utf8"

  /** Creates nat (basic) and natplus (enriching nat) in a new project: the project's name. */
  def createBoth(): String = {
    val p = newProject("units")
    send(CreateSpecificationCommand(), "Specification" -> Text("nat"),
      "Specification Type" -> Pick("basic specification")).assertOk()
    send(CreateSpecificationCommand(), "Specification" -> Text("natplus"),
      "Specification Type" -> Pick("enriched specification"), "nodes" -> Nodes(Specname("nat"))).assertOk()
    p
  }

  /** createBoth, the texts written into the spec files, both installed. */
  def installBoth(plus: String = plusSpec()): String = {
    val p = createBoth()
    writeFile(spec(p, "nat"), natSpec)
    writeFile(spec(p, "natplus"), plus)
    send(InstallSpecificationsCommand(), "Install which" -> Pick("All specifications")).assertOk()
    p
  }

  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  @Test
  def createWritesTheSkeletonAndAddsTheNodeWithItsEdge(): Unit = {
    val p = createBoth()
    assertTrue(readFile(spec(p, "nat")).startsWith("specification"))
    assertTrue(readFile(spec(p, "natplus")).startsWith("enrich nat with"))
    assertTrue(path(s"?/$p/specs/natplus/sequents.utf8").toFile.exists)
    assertTrue(dvg.devget_spec("nat").specstatus.unitcreatedp)
    assertEquals(List("nat"), dvg.devget_spec("natplus").specusing)
    assertEquals(List("natplus"), dvg.devusersof("nat"))
  }

  @Test
  def installTakesTheUsedSpecFirstWhenNamedAfterItsUser(): Unit = {
    val p = createBoth()
    writeFile(spec(p, "nat"), natSpec)
    writeFile(spec(p, "natplus"), plusSpec())
    // natplus cannot be installed before nat: it is put back and installed after nat.
    val r = send(InstallSpecificationsCommand(List(Specname("natplus"), Specname("nat")))).assertOk()
    assertTrue(r.display("Information").startsWith("I have installed the following specifications:\nnatplus\nnat"))
    assertEquals(List("nat", "natplus"), dvg.devinstalledspecs.sorted)
  }

  @Test
  def installOfAFaultySpecKeepsItCreated(): Unit = {
    val p = createBoth()
    writeFile(spec(p, "nat"), natSpec)
    writeFile(spec(p, "natplus"), plusSpec("    bad : plus(n) = n;"))
    val r = send(InstallSpecificationsCommand(), "Install which" -> Pick("All specifications"))
    assertTrue(r.display("Information").contains("The other specifications produced an error"))
    assertTrue(dvg.devget_spec("nat").specstatus.unitinstalledp)
    assertTrue(dvg.devget_spec("natplus").specstatus.unitcreatedp)
  }

  @Test
  def workOnLoadsTheTheoremBaseAndCloseDiscardsIt(): Unit = {
    installBoth()
    val r = send(WorkOnSpecificationCommand(), "Work on" -> Pick("natplus")).assertOk()
    assertEquals(List("plus-succ", "plus-zero"), theorems(r, "natplus").sorted)
    assertEquals(Specname("natplus"), devinfo.get.devinfocurrentunit)
    send(CloseThisUnitCommand()).assertOk()
    assertEquals(Nil, devinfo.get.devinfounits)
  }

  @Test
  def reloadAfterEditingTheSpecFileTakesTheNewAxiom(): Unit = {
    val p = installBoth()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("natplus")).assertOk()
    writeFile(spec(p, "natplus"), plusSpec("    le-refl : le(n, n);"))
    val r = send(ReloadSpecificationCommand(), "theorem base" -> Yes).assertOk()
    assertEquals(List("le-refl", "plus-succ", "plus-zero"), theorems(r, "natplus").sorted)
    assertTrue(dvg.devget_spec("natplus").specstatus.unitinstalledp)
  }

  @Test
  def uninstallThenDeleteRemovesTheNodeAndItsDirectory(): Unit = {
    val p = installBoth()
    send(UninstallSpecificationsCommand(List(Specname("natplus"))), "Really uninstall" -> Yes).assertOk()
    assertTrue(dvg.devget_spec("natplus").specstatus.unitcreatedp)
    assertTrue(dvg.devget_spec("nat").specstatus.unitinstalledp)
    send(DeleteSpecificationsCommand(List(Specname("natplus")))).assertOk()
    assertEquals(List("nat"), dvg.devspecnames)
    assertFalse(path(s"?/$p/specs/natplus").toFile.exists)
  }
}
