package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.printer.Prettyprint.lformat
import kiv.util.Basicfuns._
import kiv.util.Failure

/**
 * Loading the development graph of the project in the working directory.
 */
object DevgraphFct {

  /** The name of the project in the directory: the last component of its path. */
  def projectname_of_dir(dir: String): String =
    Directory.file_name_nondirectory(dir.reverse.dropWhile(_ == '/').reverse)

  /**
   * The development graph saved in the working directory. Its date is the write date of the
   * file, so devgraph_unmodifiedp holds until the file is written again. A directory without a
   * development graph gives an empty graph named after the directory. If the file cannot be read,
   * the user may try again; otherwise this fails.
   */
  def load_devgraph_til_ok(): Devgraph = {
    val filename = GlobalFileDirNames.devgraph_file_name
    if (!file.file_existsp(filename)) {
      val dir = file.pwd()
      Devgraph.default_devgraph(projectname_of_dir(dir)).setProjectpath(dir)
    } else {
      val loaded: Either[Throwable, Devgraph] =
        try Right(file.load_obj[Devgraph](None, filename))
        catch { case Failure => throw Failure
                case x: Throwable => Left(x) }
      loaded match {
        case Right(dvg) => dvg.setDevmodified(false).setDevdate(file.file_write_date(filename))
        case Left(x) =>
          if (print_confirm(lformat("I can't load the development graph from file ~A:~2%~A~2%Try to load it again?", filename, x)))
            load_devgraph_til_ok()
          else fail
      }
    }
  }
}
