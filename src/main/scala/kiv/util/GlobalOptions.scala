package kiv.util

import java.io.File

/**
 * Options that hold for the whole run of the system. The start objects (MyMain, MyMainv11, ...)
 * set them before the front end and the proof engine start.
 */
object GlobalOptions {

  /** Expert mode: all options and commands are offered, not only those for normal users. */
  @volatile var expert : Boolean = false

  /** Version 11 of the syntax (e.g. tuple selectors are written _3 instead of ._3). */
  @volatile var kivv11 : Boolean = false

  /**
   * The temporal logic calculus works with definedness and exceptions (the rule sets for
   * programs that may throw); otherwise the rules without exceptions are used.
   */
  @volatile var tlwithdefinedness : Boolean = true

  /**
   * Submachines of a Data ASM are the available machines whose names are used in the
   * specification; otherwise the directly named submachines are taken.
   */
  @volatile var EXTRACT_ASM_MACHINES : Boolean = false

  /** True when the system runs in a Jenkins build (the environment names JENKINS_URL or JENKINS_HOME). */
  lazy val runningUnderJenkins : Boolean =
    System.getenv("JENKINS_URL") != null || System.getenv("JENKINS_HOME") != null

  /**
   * The projects directory, for which "?/" stands at the start of a path. Until it is set, the
   * environment variable KIV_PROJECTS_DIR names it, else the directory "projects" in the user's home
   * directory.
   */
  @volatile private var projects_directory : Option[String] = None

  def set_kiv_projects_directory(dir : String) : Unit = {
    // A trailing separator is dropped, so "?/x" always becomes dir + "/x".
    val trimmed = if (dir.length > 1 && (dir.endsWith("/") || dir.endsWith(File.separator))) dir.substring(0, dir.length - 1) else dir
    projects_directory = Some(trimmed)
  }

  def kiv_projects_directory : String = projects_directory.getOrElse {
    val env = System.getenv("KIV_PROJECTS_DIR")
    if (env != null && env.nonEmpty) env
    else new File(System.getProperty("user.home"), "projects").getPath
  }
}
