package kiv.fileio
import kiv.printer.Prettyprint._
import kiv.util.{KivType, MoreStringFct, StringFct}

object Directory  {
  val null_directory: Directory = Directory("")

  def remove_special_dir_characters(str: String): String =
    StringFct.keep_chars(str, ":-~?./\\_+=<>" +
      "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ")

  /**
   * A name is legal only if no character was stripped by remove_special_dir_characters.
   */
  def legal_dirname(str: String): Boolean = {
    val s = remove_special_dir_characters(str)
    str == s
  }

  def concdir(str1: String, str2: String) = {
    // An empty first part yields the second part unchanged, with no leading slash.
    if (str1 == "") str2
    else {
      // A slash is inserted only when missing, so "a" or "a/" with "b" both give "a/b".
      if (MoreStringFct.string_ends_with(str1, "/")) StringFct.concat(List(str1, str2)) else StringFct.concat(List(str1, "/", str2))
    }
  }

  /**
   * Trailing slashes are dropped from the directory's name.
   */
  def dirfilename(dir: Directory) = StringFct.string_right_trim("/", dir.truename)

  def split_filename(file_name: String) = {
    val res = MoreStringFct.split_string(file_name, "/")
    val base = StringFct.string_left_trim("/", res.last)
    // A name with a single segment has no directory part, so the first element is empty.
    if (1 == res.length) ("", base)
    else (StringFct.concat(res.take(res.length - 1)), base)
  }

  /*
  Returns all but the `nondirectory' part of the file name. For example
  * (file_name_directory "bar/baz")  ==> "bar/"
  * (file_name_directory "baz")       ==> ""
  * (file_name_directory "zz//")     ==> "zz//"
  *  "directory" has nothing to do with the contents of a file dir.
  *
  */

  def file_name_directory(dir_file: String): String = {
    val res = split_filename(dir_file)
    val dir = res._1
    if ("" == dir) dir
    else lformat("~A/", dir)
  }

  /*
  Returns the nondirectory part of the file name.
  * (file_name_nondirectory "bar/baz")  ==> "baz"
  * (file_name_nondirectory "baz")      ==> "baz"
  * (file_name_nondirectory "bar//")    ==> ""
  *
  * "directory" has nothing to do with the contents of a file dir.
  *
  */

  def file_name_nondirectory(dir_file: String) = {
    val res = split_filename(dir_file)
    res._2
  }

  def file_name_ending(file_name: String): String = MoreStringFct.split_string_at(file_name, ".").last

}

case class Directory(truename: String) extends KivType {
  def lemmadir_dir: Directory = Directory(Directory.concdir(this.truename, GlobalFileDirNames.lemma_subdirectory))
}
