package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The jobs of the project level (Projects and Project menus), sent as the menus send them.
class ProjectJobsTest {

  @Test
  def createProjectWritesItsFilesListsItAndOpensIt(): Unit = {
    val name = freshName("create")
    createProject(name).assertOk()
    assertTrue(inProject)
    for (f <- List("devgraph", "config", "doc")) assertTrue(path(s"?/$name/$f").toFile.exists, f)
    assertTrue(readFile("?/projects").contains(name))
    assertEquals(name, devinfo.get.projectname)
  }
}
