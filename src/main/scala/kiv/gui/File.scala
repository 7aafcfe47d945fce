/*
 * Helpers for files and directories used by the GUI. Most operations wrap one filesystem call in a
 * loop: on a Fileerror the user is asked in a confirm dialog whether to try again, and declining
 * throws fail. Directory names are resolved by briefly changing into them, and paths are rewritten
 * relative to the expansion of "?/". Proof files are backed up under numbered names, and XML pages
 * are written with a relative XSL reference. The project list is read from a text file, and the
 * provedstate info and locks are stored as serialized objects; an empty list is stored by deleting
 * the file.
 */
package kiv.gui

import kiv.fileio.{Directory, Project}
import kiv.fileio.Directory.{concdir, split_filename}
import kiv.util.Fileerror
import kiv.util.Primitive._
import kiv.util.ListFct._
import kiv.util.StringFct._
import kiv.util.MoreStringFct._
import kiv.util.Basicfuns._
import kiv.util.Signatureerror
import kiv.fileio._
import kiv.fileio.file._
import kiv.gui.DialogFct._
import kiv.printer.Prettyprint._
import kiv.latex.HtmlFct._
import kiv.project.Locks
import kiv.util.{Failure, Typeerror, Usererror}
import scala.annotation.tailrec

object file {
  
  /**
   * Saved and loaded whole through save_obj/load_obj; an empty list is represented by the file
   * being absent.
   */
  type ProvedStateInfo = List[String]
  type ProvedStateInfoForSpec = (String, ProvedStateInfo)

  /**
   * Both load and save join this name to dir.truename, so the pair always agrees on the file
   * inside the lemma subdirectory.
   */
  val provedstateinfo_filename = lformat("~AProvedstateinfo.~A", GlobalFileDirNames.lemma_subdirectory,
                                                        GlobalFileDirNames.intern_postfix)

  val provedstatelocks_filename = lformat("~AProvedstatelocks.~A", GlobalFileDirNames.lemma_subdirectory,
                                                        GlobalFileDirNames.intern_postfix)
  
  /**
   * Never returns normally; it always throws a Typeerror carrying the message.
   */
  def fread_error (x : String) = throw(Typeerror(List(x)))

  /* file and directory stuff */

  def xxpand_dirname(str : String) : String =
    // An empty name resolves to the current working directory.
    if (str == "")
      kiv.fileio.file.pwd()
    else
      try {
	    val dir = kiv.fileio.file.expand_filename(str)
        val c_dir = kiv.fileio.file.pwd()
        // Changing into the directory and asking pwd yields its absolute name; switching back to
        // c_dir leaves the process working directory as it was.
        kiv.fileio.file.cd(dir)
        val res = kiv.fileio.file.pwd()
        kiv.fileio.file.cd(c_dir)
        res
      }
      catch {
        // Catches every throwable, including Failure, and rethrows it as a reported error.
        case x@_ => throw(print_error_anyfail(lformat("xxpand-dirname: ~%~A", x)))
      }

  def xxpand_filename(str : String) : String = {
    val str1 = kiv.fileio.file.expand_filename(str)
    // Only the directory part is resolved; the file name is appended unchanged.
    val (dir,file1)  = split_filename(str1)
    val xdir  = xxpand_dirname(dir)
    concdir(xdir, file1)
  }

  /**
   * orl falls back to the second argument if the first block fails. Example: project dir
   * "/home/p/" and a_dir "/home/p/specs/" give "?/specs".
   */
  def adjust_projectdirectory (a_dir: String) : String =
    orl({val project_dir = kiv.fileio.file.expand_filename("?/")
         val rel_dir = string_postfix (a_dir, project_dir)
	     val x_dir = lformat ("?/~A", rel_dir)
	     string_right_trim ("/", x_dir)},
	string_right_trim("/", a_dir))

  /**
   * Adds one "../" per component of the current directory below the project, then the link path
   * with "?/" stripped. Example: current "specs/list" and link "?/lib/x" give "../../lib/x".
   */
  def adjust_linkdirectory (current_dir: String, link_dir: String) : String =
    orl({val project_dir = kiv.fileio.file.expand_filename("?/")
	     val rel_curdir = string_postfix (current_dir, project_dir)
	     val rel_linkdir = string_postfix (link_dir, "?/")
	     val levels = split_string (rel_curdir, "/").length
	     val strs = make_list(levels, "../")
	     lformat ("~{~A~}~A", strs, rel_linkdir)},
	link_dir)

  @tailrec
  def create_dir_til_ok (dir:Directory): Unit = {
    val dir_name = dir.truename

    // Existing directories, the empty name and the root are skipped. The recursive retry sits
    // outside the try, which keeps @tailrec valid.
    if(! (file_existsp(dir_name) || dir_name=="" || dir_name=="/"))  {
      val retry = try {
        mkdir(dir_name)
        false
      }
      catch {
        case x:Fileerror =>
          if(confirm(lformat("I can't create the directory~%~A~2%~A~2%Try again?", dir_name, x)))
            true
          else
            // Declining aborts the whole operation by throwing fail instead of returning.
            throw(fail)
      }
      if(retry) create_dir_til_ok(dir)
    }
  }

  def create_dirs_til_ok(dirs:List[Directory]) {
    dirs.foreach(create_dir_til_ok)
  }


  /* creates non existing directories in the path to a directory */
  def mkdirhier(dir:Directory) : Unit = {
    val str = dir.truename
    val strs = split_string(str, "/")
    // Each directory is built from one tail of the reversed component list, and the final reverse
    // puts them in the order create_dirs_til_ok handles them.
    val dirs = maplist(revconcat, strs.reverse).reverse
    create_dirs_til_ok(dirs.map(x => new Directory(lformat("~A/", x))))
  }

  @tailrec
  def delete_til_ok (file_name : String) : Unit =
    // A file that does not exist counts as already deleted.
    if (!file_existsp(file_name))
      ()
    else {
      val retry =
        try { kiv.fileio.file.delete_file(file_name)
          false
        }
        catch { case x : Fileerror =>
          if (confirm(lformat(("I can't delete the file "+"~%"+"~A~2%~A~2%"+
            "Try again?"), file_name, x)))
            true
          else
            throw(fail)
        }
      if (retry) delete_til_ok(file_name)}

  @tailrec
  def delete_dir_til_ok (dir:Directory) : Unit = {
    val retry =
      // Unlike delete_til_ok, there is no existence check before deleting.
      try { delete_dir(dir.truename)
        false
      }
      catch { case x : Fileerror =>
        if (confirm(lformat(("I can't delete the directory "+"~%"+"~A~2%~A~2%"+
          "Try again?"), dir, x)))
          true
        else
          throw(fail)
      }
    if (retry) delete_dir_til_ok (dir)
  }

  @tailrec
  def rename_til_ok (old_file : String, new_file : String) : Unit = {
    val retry =
      try { kiv.fileio.file.rename_file(old_file, new_file)
        false
      }
      catch {
        case x : Fileerror =>
          if (confirm(lformat(("I can't rename the file "+"~%"+"~A~%"+
            "to"+"~%"+"~A~2%"+"~A~2%"+"Try again?"), old_file, new_file, x)))
            true
          else
            throw(fail)
      }

    if (retry) rename_til_ok (old_file, new_file)}

  @tailrec
  def rename_proof_file_h (n : Int, proof_file : String, infos_file : String) : Unit = {
    val file1 = lformat ("~A~A", proof_file, n)
    val file2 = lformat ("~A~A", infos_file, n)
    if (!(file_existsp(file1) || file_existsp(file2)))
      orl({rename_til_ok (proof_file, file1); rename_til_ok (infos_file, file2) },())
    else
      rename_proof_file_h (n+1, proof_file, infos_file)}

  def rename_proof_file (proof_file : String, infos_file : String) : Unit =
    // A backup is made only when both files exist.
    if (file_existsp(proof_file) && file_existsp(infos_file))
      rename_proof_file_h (1, proof_file, infos_file)
    else
      ()

  @tailrec
  def overwrite_til_ok (str : String, file_name : String) : Unit = {
    val retry =
      try { kiv.fileio.file.overwrite(str, file_name)
        false
      }
      catch {
        case x : Fileerror =>
          if (print_confirm(lformat(("I wasn't able to create the file "+"~%"+"~A~2%"+
            "~A~2%"+"Try again?"), file_name, x)))
            true
          else
            throw(fail)
      }
    if (retry) overwrite_til_ok (str, file_name)}

  @tailrec
  def write_til_ok (str : String,file_name : String) : Unit = {
    val retry =
      try { kiv.fileio.file.write(str, file_name)
        false
      }
      catch {
        case x : Fileerror =>
          if (print_confirm(lformat(("I wasn't able to append to file "+"~%"+"~A~2%"+
            "~A~2%"+"Try again?"), file_name, x)))
            true
          else
            throw(fail)
      }

    if (retry) write_til_ok (str, file_name)}

  def save_xml_fileand(xsl_file : String,body:String,file: java.io.File) : Unit = {
    // Missing parent directories are created first. The header is written with overwrite so old
    // content is discarded, then the body is appended; reversing the two calls would lose the
    // body.
    file.getParentFile.mkdirs()
    val filename = file.getAbsolutePath
    overwrite_til_ok (xml_page_header(xsl_file), filename)
    write_til_ok (body, filename)
  }

  def save_xml_file (level : Int, body : String, xml_file:java.io.File) : Unit = {
    // The stylesheet takes the xml file's base name with ".xsl". Example: level 1 for "foo.xml"
    // gives "../../../xsl/foo.xsl".
    val base_file = xml_file.replaceExtension(".xsl").getName
    // number of directory levels between the xml file and the xsl directory
    val dir_level = level match {
        case 0 => 0
        case 1 => 3
        case 2 => 4
      case _ => throw(Usererror (lformat ("save-xml-file: illegal level ~A.",level)))
    }

    val level_str =  concat(make_list(dir_level,"../"))
    val xsl_file =level_str+"xsl/"+base_file

    // The page is always written with the ".xml" extension, whatever extension xml_file had.
    save_xml_fileand(xsl_file,body,xml_file.replaceExtension(".xml"))
  }

  def check_stringlists(strs : List[List[String]]) : List[List[String]] = {
    // Entries with fewer than three fields are bogus. Empty entries and those whose first field
    // starts with ";" are dropped silently; bogus ones are reported, then dropped. distinct keeps
    // the first of any duplicates.
    def badp (x : List[String]) = (x.length < 3)
    val strs1 = strs.filterNot(x => x.isEmpty || string_begins_with(x.head, ";"))
    val bads = strs1.filter(badp)
    val goods =
      if (bads.isEmpty)
        strs1
      else {
        print_info ("Warning: The following entries in the project names are bogus:", lformat ("~{~S~2%~}", bads))
      	strs1.filterNot(badp)}
      goods.distinct
  }

  def load_cosi_projects_file_til_ok(file1:String) : List[Project] = {
    try {
      if(file_existsp(file1)){
        val list1 = check_stringlists(read_stringlists_from_file(file1))
        // Only entries with exactly three fields become projects, so longer entries that passed
        // check_stringlists are dropped here.
        list1.filter (x => x.size == 3).map (
          triple => new Project(triple(0),triple(1),triple(2)))
    }
      else {
      // For a missing file the user can start with an empty list or abort.
      if (!print_confirm(lformat(("Warning: A 'project' file named #~A# (without hash marks)~%~\n"+
        "                                    which expands to #~A# (again without the hash marks)~%~\n"+
        "                                    does not exist.~2%Perhaps you did not install any projects?~2%~\n"+
        "                                    Start with an empty projects list?~%~\n"+
        "                                    (Then you can create your own new project provided the path~%~\n"+
        "                                    points to a valid directory. Otherwise abort.)"), file1, expand_filename (file1))))
        throw(fail)
      else
        Nil
    }
    }
    catch {
      // Exceptions equal to Failure pass through uncaught, so an abort propagates. Any other error
      // is printed, asked about, and retried by recursion.
      case x if x != Failure => {
        println(lformat(("I can't load the project names from "+"~A:~2%~A~2%"+
          "Try again?"), file1, x))
        if(print_confirm (lformat(("I can't load the project names from "+"~A:~2%~A~2%"+
          "Try again?"), file1, x))  )
        load_cosi_projects_file_til_ok(file1)
        else
          throw(fail)
      }
    }
  }

  @tailrec
  def add_to_cosi_projects_file_til_ok (str : String, file1 : String) : Unit = {
  val retry =
    // Appends to an existing file, otherwise creates it. The inner calls already ask and throw
    // fail when declined; this catch-all then asks a second time. Declining here only ends the
    // loop and throws nothing.
    try {if (file_existsp(file1))
           write_til_ok (str, file1)
         else
           overwrite_til_ok (str, file1)
         false}
    catch {
      case x@_ =>
         print_confirm (lformat(("I can't add the new project to the 'projects' file "+"~A:~2%~A~2%"+
                         "Try again?"), file1, x))}
  if (retry) add_to_cosi_projects_file_til_ok (str, file1)}

  @tailrec
  def load_provedstateinfo_til_ok(dir : Directory) : ProvedStateInfo = {
    val file1 = concdir(dir.truename, provedstateinfo_filename)
    // Some means done and None means retry; the retry happens outside the try so the recursion
    // stays in tail position. A missing file yields Nil.
    val loaded : Option[ProvedStateInfo] =
      try {
      	if (file_existsp(file1))
            Some(load_obj[ProvedStateInfo](None,file1))
      	else
      	    Some(Nil)
      } catch { case x@(_:Fileerror | _:Signatureerror) =>
                    if (print_confirm(lformat(("There exists a provedstateinfo~%"+"~A,~%"+
                                       "but I cannot load it.~%"+"Reason: ~A~%~\n"+
                                       "                                   Try to load again?"), file1, x)))
                       None
                    else
                        throw(fail)}
   loaded match { case Some(psi) => psi
                  case None => load_provedstateinfo_til_ok(dir)}}

  @tailrec
  def save_provedstateinfo_til_ok(psi : ProvedStateInfo, dir : Directory) {
    val file1 = concdir(dir.truename, provedstateinfo_filename)
    val retry =
      // An empty list deletes the file, which matches load returning Nil for a missing file.
      try {if (psi.isEmpty) {if (file_existsp (file1)) delete_file (file1)}
           else save_obj (psi, file1)
           false}
       catch { case x:Fileerror =>
                    if (print_confirm(lformat(("I cannot save the provedstateinfo to "+"~A.~%"+
                                       "Try to save again?"), file1)))
                      true
                    else
                        throw(fail)}
    if (retry) save_provedstateinfo_til_ok(psi,dir) }

  @tailrec
  def delete_provedstateinfo_til_ok(dir : Directory){
    val file1 = concdir(dir.truename, provedstateinfo_filename)
    val retry =
      // Only a Fileerror leads to a retry; any other exception propagates.
      try { if (file_existsp(file1)) delete_file(file1)
      	false }
       catch { case x:Fileerror =>
                    if (print_confirm(lformat(("I cannot delete the provedstateinfo "+"~A.~%"+
                                       "Try again?"), file1)))
                      true
                    else
                        throw(fail)}
    if (retry) delete_provedstateinfo_til_ok(dir) }

  def load_provedstatelocks_til_ok(dir : Directory) : List[Locks.ProvedStateLock] = {
    val file1 = concdir(dir.truename, provedstatelocks_filename)
    try {
      if (file_existsp(file1))
        load_obj[List[Locks.ProvedStateLock]](None,file1)
      else
        Nil
    } catch { case x@(_ : Fileerror | _ : Signatureerror) =>
               if(print_confirm(lformat(("There exists provedstatelocks in "+"~%"+"~A,~%"+
	                        "but I cannot load it.~%"+"Reason: ~A~%~\n"+
	                        "                                    Try again?"), file1, x)))
	      {load_provedstatelocks_til_ok(dir)}
       else throw(fail)}
  }

  @tailrec
  def save_provedstatelocks_til_ok(psl : List[Locks.ProvedStateLock], dir : Directory) {
    val file1 = concdir(dir.truename, provedstatelocks_filename)
    val retry =
      // Same convention as the provedstate info: an empty lock list is stored as no file.
      try {if (psl.isEmpty)
             {if (file_existsp (file1)) delete_file (file1) }
           else save_obj (psl, file1)
           false}
       catch { case x:Fileerror =>
                    if (print_confirm(lformat(("I cannot save the provedstatelocks to"+"~%"+"~A.~%"+
                    "Try to save again?"), file1)))
                      true
                    else
                      throw(fail)}
    if (retry) save_provedstatelocks_til_ok(psl,dir) }

}
