/*
 * Starts a KIV session for testing: sets global options and the projects directory, launches a
 * KIVSystem thread bound to the current thread, then builds the development graph of the lib/basic
 * project.
 */
package jkiv
import kiv.util._
import kiv.project.Create

import kiv.fileio._

object Testv11 {

  def main(args : Array[String]) {

    GlobalOptions.kivv11 = true
    val kivhome = "/home/kiv/v11/projects"

    GlobalOptions.set_kiv_projects_directory(kivhome)

    KIVDynamicVariable.setMainThread();
    GlobalOptions.expert = true
    GlobalProperties.initStatic(GlobalOptions.expert);

    new Thread(new KIVSystem(Thread.currentThread())).start();

    file.cd("?/lib/basic")
    Create.create_devgraph(file.pwd())

  }

}
