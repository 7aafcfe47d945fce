/*
 * Runs project-level jobs from the Project, Validate and Expert menus, mostly through click on the
 * project menu, and checks their effect in devinfo, in files and their modification times, and in
 * the events a job returns. A private helper looks up a theorem of the open unit by name and fails
 * the test when it is absent. The HTML test also applies the stylesheet the exported page names,
 * using the standard XML transformer. The last test uses the graph panel without the engine: it
 * lays out two nodes joined by one edge, paints them into an image and reads pixels from it.
 */
package kiv.project

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.{File, StringWriter}
import java.nio.file.Files
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.{StreamResult, StreamSource}

import jkiv.KIVmenus.ProjectMenu
import jkiv.gui.project.GraphPanel
import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The project level jobs of the Project, Validate and Expert menus (libraries, replay of the
// invalid proofs, the project's name, HTML export, import) and the project's graph.
class ProjectMenusJobsTest {

  private def lemma(name: String): kiv.lemmabase.Lemmainfo0 =
    // Looks in the theorem base of the currently open unit; fail throws, so the getOrElse branch
    // never returns a value and the result stays a Lemmainfo0.
    devinfo.get.devinfobase.thelemmas.find(_.lemmaname == name).getOrElse(fail(s"no theorem $name"))

  @Test
  def libraryUnitsAreMadeRenamedAndUnmadeFromTheMenus(): Unit = {
    SpecProject.create("library")
    // A def, so each use reads the spec again after the menu job before it.
    def nat = devinfo.get.devinfodvg.devget_spec("nat")
    click(ProjectMenu, "Expert > Make Library", "Make which units" -> Pick("nat")).assertOk()
    assertTrue(nat.libp)
    click(ProjectMenu, "Project > Rename Library", "Which library units" -> Pick("nat"), "Library" -> Text("natlib")).assertOk()
    assertEquals("natlib", nat.libname)
    click(ProjectMenu, "Expert > Unmake Library", "Which library units" -> Pick("nat")).assertOk()
    assertFalse(nat.libp)
  }

  @Test
  def replayAllInvalidProofsReplaysTheInvalidatedProofOnly(): Unit = {
    // Opens nat in a fresh project with the two theorems t1 and t2; the project name is kept for
    // the proof file path.
    val p = openUnitWithTheorems("replay", "nat", SpecProject.natText, "lemmas\n  t1 : ⊦ even(zero);\n  t2 : ⊦ even(zero) ∨ even(succ(zero));\n")
    // ev0 becomes a local simplifier rule before t1's proof is begun with the simplifier heuristic
    // switched on.
    send(AddLocalSimplifierRulesCommand(Some(List("ev0")))).assertOk()
    send(BeginProofCommand("t1")).assertOk()
    send(SelectHeuristicsCommand(Some((Some(true), List("simplifier"))))).assertOk()
    send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
    send(BeginSomeProofsCommand(None), "Which theorems" -> Pick("t2")).assertOk()
    // t2 is begun and then invalidated, so it is the one invalid proof left for the replay.
    send(InvalidateProofCommand("t2", false)).assertOk()
    send(SaveUnitCommand()).assertOk()
    send(CloseUnitCommand(Specname("nat"))).assertOk()
    val t1proof = path(s"?/$p/specs/nat/proofs/t1.proof")
    // The modification time of t1's proof file is kept; it must be unchanged after the replay,
    // showing that t1 was not replayed.
    val t1time = Files.getLastModifiedTime(t1proof)
    click(ProjectMenu, "Validate > Replay All Invalid Proofs").assertOk()
    // After the replay t2 is both proved and strongly valid.
    assertTrue(lemma("t2").provedp && lemma("t2").strongvalidp)
    assertEquals(t1time, Files.getLastModifiedTime(t1proof))
  }

  @Test
  def changeProjectNameShowsTheProjectAgainAndRenamesItInTheProjectsList(): Unit = {
    val p = newProject("oldname")
    // The graph is taken before the rename so the event can be checked against the very same
    // object with eq.
    val graph = kiv.graph.DevGraphUpdate.getGraphListenableByName(p)
    val name = freshName("newname")
    val r = click(ProjectMenu, "Project > Change Project Name", "Project Name" -> Text(name)).assertOk()
    // the window shows the project by its new name, with the graph it showed before
    assertTrue(r.events.exists { case WindowProjectEvent(n, g) => n == name && (g eq graph); case _ => false }, r.events.toString)
    leaveProject()
    // The choice is labelled with the new name, two spaces, then the project path in parentheses.
    send(SelectProjectCmd(), "Select Project" -> Pick(s"$name  (?/$p)")).assertOk()
    assertEquals(name, devinfo.get.projectname)
  }

  @Test
  def exportToHtmlWritesModulesAndTheStylesheetsThePagesName(): Unit = {
    val p = SpecProject.create("htmlmodule")
    SpecProject.addModule()
    send(ExportProjectHTMLCommand(includeTheoremBases = true, includeSymbols = false, includeStatistics = true, includeProofs = true)).assertOk()
    val page = path(s"?/$p/doc/html/m.xml").toFile
    val xml = readFile(s"?/$p/doc/html/m.xml")
    assertTrue(xml.contains("<MODULE name=\"m\">") && xml.contains("<a href=\"double.xml\">double</a>")
      && xml.contains("<a href=\"nat.xml\">nat</a>") && xml.contains("<STATISTIC "), xml)
    // the stylesheet the page names is written and turns the page into HTML
    val factory = TransformerFactory.newInstance()
    // Reads the page's stylesheet processing instruction; the three nulls mean no restriction on
    // media, title or charset.
    val xsl = factory.getAssociatedStylesheet(new StreamSource(page), null, null, null)
    // The stylesheet's system id is a file URI, and that file must exist on disk.
    assertTrue(new File(new java.net.URI(xsl.getSystemId)).isFile, xsl.getSystemId)
    val html = new StringWriter()
    // The page is transformed with that stylesheet into a string, so the HTML it produces can be
    // searched.
    factory.newTransformer(xsl).transform(new StreamSource(page), new StreamResult(html))
    assertTrue(html.toString.contains("<h1>m</h1>") && html.toString.contains("<a href=\"double.xml\">double</a>"), html.toString)
  }

  @Test
  def importAsksForTheProjectToImportFrom(): Unit = {
    val a = SpecProject.create("importfrom")
    newProject("importto")
    val r = send(new ImportCommand(), "Directory" -> Pick(a), "Really add" -> Yes).assertOk()
    val question = r.events.collectFirst { case e: ChoiceDialogEvent[_] => e.label(None) }.getOrElse(fail("no question"))
    assertTrue(question.contains("project to import"), question)
    assertEquals(Set("nat", "double"), devinfo.get.devinfodvg.devspecnames.toSet)
  }

  @Test
  def theGraphPutsUsedUnitsAboveTheirUsersWithArrowheadsBelowThem(): Unit = {
    // Node ids are their own labels through identity.
    val panel = new GraphPanel[String](identity)
    // Two nodes and a single edge from user to used; all other arguments are empty.
    panel.update(List("user", "used").map(n => new Node[String] { val id = n }), Nil, Map(),
      List(new Edge[String] { val source = "user"; val target = "used" }), Nil)
    val (user, used) = (panel.boxOf("user").get, panel.boxOf("used").get)
    // In screen coordinates y grows downwards, so the used box ending above the user box's top
    // puts it higher.
    assertTrue(used.y + used.height < user.y)
    // The panel takes its preferred size so the painted image covers the whole layout.
    panel.setSize(panel.getPreferredSize)
    val img = new BufferedImage(panel.getWidth, panel.getHeight, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    panel.paint(g)
    g.dispose()
    // the arrowhead stands just below the used unit's box, pointing at it
    assertEquals(Color.gray.getRGB, img.getRGB(used.x + used.width / 2, used.y + used.height + 3))
  }
}
