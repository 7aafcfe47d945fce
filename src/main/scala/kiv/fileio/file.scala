package kiv.fileio

import java.io.{File, FileOutputStream, IOException}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, StandardCopyOption}

import kiv.signature.Currentsig
import kiv.util.{Fileerror, GlobalOptions}

/**
 * Files of the system. The JVM cannot change its working directory, so the system keeps its own
 * (cd, pwd): every relative file name is taken relative to it. A name starting with "?/" is in the
 * projects directory (GlobalOptions.kiv_projects_directory).
 */
object file {

  /** The working directory of the system (absolute, without trailing "/"). */
  @volatile private var current_directory: String = normalize(new File(System.getProperty("user.dir")).getAbsolutePath)

  private def normalize(path: String): String =
    if (path.length > 1 && path.endsWith("/")) path.substring(0, path.length - 1) else path

  /** The working directory of the system. */
  def pwd(): String = current_directory

  /**
   * The absolute name of a file name: "?/x" is x in the projects directory, "~/x" x in the home
   * directory, a relative name is relative to the working directory.
   */
  def expand_filename(name: String): String = {
    val name1 =
      if (name == "?") GlobalOptions.kiv_projects_directory
      else if (name.startsWith("?/")) GlobalOptions.kiv_projects_directory + name.substring(1)
      else if (name == "~") System.getProperty("user.home")
      else if (name.startsWith("~/")) System.getProperty("user.home") + name.substring(1)
      else name
    if (name1 == "") current_directory
    else if (new File(name1).isAbsolute) name1
    else Directory.concdir(current_directory, name1)
  }

  /** The file with this name (expanded as by expand_filename). */
  def resolveKIVPath(name: String): File = new File(expand_filename(name))

  def resolveKIVPath(dir: Directory): File = resolveKIVPath(dir.truename)

  /** The canonical name of the file (expanded, without "." and ".." and links). */
  def true_filename(name: String): String =
    try { new File(expand_filename(name)).getCanonicalPath }
    catch { case x: IOException => throw Fileerror(List(name, x.toString), x) }

  /** Changes the working directory of the system; fails if the directory does not exist. */
  def cd(dir: String): Unit = {
    val f = new File(expand_filename(dir))
    if (!f.isDirectory) throw Fileerror(List(dir, "No such directory"))
    current_directory = normalize(f.getCanonicalPath)
  }

  def cd(dir: Directory): Unit = cd(dir.truename)

  /** Joins a file and a name: file / "specs" / "x". */
  implicit class FileOperations(f: File) {
    def /(name: String): File = new File(f, name)

    /** The file with the extension replaced (or added): replaceExtension(".xml"). */
    def replaceExtension(ext: String): File = {
      val name = f.getName
      val dot = name.lastIndexOf('.')
      val base = if (dot > 0) name.substring(0, dot) else name
      new File(f.getParentFile, base + ext)
    }
  }

  def file_existsp(name: String): Boolean = new File(expand_filename(name)).exists

  def directory_p(name: String): Boolean = new File(expand_filename(name)).isDirectory

  /** The time the file was last written (milliseconds); fails if it does not exist. */
  def file_write_date(name: String): Long = {
    val f = new File(expand_filename(name))
    if (!f.exists) throw Fileerror(List(name, "No such file"))
    f.lastModified
  }

  /** The names of the files and directories in the directory (sorted). */
  def list_directory(dir: String): List[String] = {
    val f = new File(expand_filename(dir))
    val names = f.list()
    if (names == null) throw Fileerror(List(dir, "Cannot list directory"))
    names.toList.sorted
  }

  /** Creates the directory and the directories above it that are missing. */
  def mkdir(dir: String): Unit = {
    val f = new File(expand_filename(dir))
    if (!f.isDirectory && !f.mkdirs()) throw Fileerror(List(dir, "Cannot create directory"))
  }

  def delete_file(name: String): Unit = {
    val f = new File(expand_filename(name))
    if (f.exists && !f.delete()) throw Fileerror(List(name, "Cannot delete file"))
  }

  /** Deletes the directory with everything in it. */
  def delete_dir(dir: String): Unit = {
    def del(f: File): Unit = {
      if (f.isDirectory && !Files.isSymbolicLink(f.toPath)) {
        val subs = f.listFiles()
        if (subs != null) subs.foreach(del)
      }
      if (f.exists && !f.delete()) throw Fileerror(List(f.getPath, "Cannot delete"))
    }
    del(new File(expand_filename(dir)))
  }

  def rename_file(oldname: String, newname: String): Unit =
    try {
      Files.move(new File(expand_filename(oldname)).toPath, new File(expand_filename(newname)).toPath,
        StandardCopyOption.REPLACE_EXISTING)
    } catch { case x: IOException => throw Fileerror(List(oldname, newname, x.toString), x) }

  def copyfile(from: String, to: String): Unit =
    try {
      Files.copy(new File(expand_filename(from)).toPath, new File(expand_filename(to)).toPath,
        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
    } catch { case x: IOException => throw Fileerror(List(from, to, x.toString), x) }

  /** Copies the file; an existing target is replaced only if overwrite is set, else it is an error. */
  def copyfile(from: String, to: String, overwrite: Boolean): Unit =
    if (overwrite) copyfile(from, to)
    else try {
      Files.copy(new File(expand_filename(from)).toPath, new File(expand_filename(to)).toPath, StandardCopyOption.COPY_ATTRIBUTES)
    } catch { case x: IOException => throw Fileerror(List(from, to, x.toString), x) }

  /** Copies the directory with everything in it (the target is created). */
  def copydir(from: String, to: String): Unit = {
    val src = new File(expand_filename(from))
    if (!src.isDirectory) throw Fileerror(List(from, "No such directory"))
    mkdir(to)
    for (name <- list_directory(src.getPath)) {
      val f = new File(src, name)
      val target = Directory.concdir(expand_filename(to), name)
      if (f.isDirectory) copydir(f.getPath, target) else copyfile(f.getPath, target)
    }
  }

  /** The contents of the (UTF-8) text file. */
  def read_file_into_string(name: String): String =
    try { new String(Files.readAllBytes(new File(expand_filename(name)).toPath), StandardCharsets.UTF_8) }
    catch { case x: IOException => throw Fileerror(List(name, x.toString), x) }

  /** The lines of the text file, each split into its words (empty lines are left out). */
  def read_stringlists_from_file(name: String): List[List[String]] =
    read_file_into_string(name).split("\r?\n").toList.map(_.trim).filter(_.nonEmpty).map(_.split("\\s+").toList)

  /** Writes the text into the file, replacing its contents. */
  def overwrite(str: String, name: String): Unit = {
    val f = new File(expand_filename(name))
    val parent = f.getParentFile
    if (parent != null && !parent.isDirectory) parent.mkdirs()
    try { Files.write(f.toPath, str.getBytes(StandardCharsets.UTF_8)) }
    catch { case x: IOException => throw Fileerror(List(name, x.toString), x) }
  }

  /** Appends the text to the file (which is created if necessary). */
  def write(str: String, name: String): Unit = {
    val f = new File(expand_filename(name))
    try {
      val out = new FileOutputStream(f, true)
      try out.write(str.getBytes(StandardCharsets.UTF_8)) finally out.close()
    } catch { case x: IOException => throw Fileerror(List(name, x.toString), x) }
  }

  /** Opens the file in the editor. */
  def openEditor(name: String): Unit = kiv.editor.EditorLauncher.openEditor(expand_filename(name))

  /** Saves the object into the file (see Save). */
  def save_obj(obj: Any, name: String): Unit = Save.save(obj, expand_filename(name))

  /**
   * Loads the object saved in the file (see Load). With a signature given, the signature entries
   * of the object must not clash with it (Signatureerror otherwise).
   */
  def load_obj[A](csig: Option[Currentsig], name: String)(implicit d: Load.DefaultsTo[A, Any]): A =
    Load.load(csig, expand_filename(name)).asInstanceOf[A]
}
