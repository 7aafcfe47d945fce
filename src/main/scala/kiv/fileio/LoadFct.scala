package kiv.fileio

import kiv.expr.{Expr, Xov}
import kiv.heuristic.{PatternEntries, PatternEntry}
import kiv.kivstate.{ConfigFct, Devinfo, Options}
import kiv.lemmabase.Lemmabase
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.project.{Devgraph, Unitname}
import kiv.signature.Currentsig
import kiv.spec.{Spec, Theorem}
import kiv.util.{Basicfuns, Failure, Fileerror, Stoperror}

import scala.annotation.tailrec

/**
 * Reading the text files of a project and its units: config files, patterns, parser
 * abbreviations, specifications, modules and the theorems of sequents files. The *_til_ok
 * functions ask the user whether to try again when a file cannot be read (and fail when the
 * user does not want to), the *_if_exists functions fail when there is no file.
 */
object LoadFct {

  /** Runs load; on an error the user is asked whether to try again. */
  @tailrec
  def til_ok[A](what: String, filename: String)(load: => A): A = {
    val res: Either[Throwable, A] =
      try { Right(load) }
      catch {
        case Failure => throw Failure
        case Stoperror => throw Stoperror
        case x: Throwable => Left(x)
      }
    res match {
      case Right(a) => a
      case Left(x) =>
        if (Basicfuns.print_confirm(lformat("Loading the ~A from ~A failed:~2%~A~2%Try again?", what, filename, x)))
          til_ok(what, filename)(load)
        else Basicfuns.fail()
    }
  }

  /** The text of the file with carriage returns replaced by blanks. */
  def read_text(filename: String): String =
    file.read_file_into_string(filename).replace('\r', ' ')

  /* ------------------------------ config files ------------------------------ */

  /** The configuration in the config file of the directory; fails when there is none. */
  def load_config_file_if_exists(dir: Directory): List[(String, List[List[String]])] = {
    val filename = Directory.concdir(dir.truename, GlobalFileDirNames.config_file_name)
    if (!file.file_existsp(filename)) Basicfuns.fail()
    ConfigFct.parse_config_lines(read_text(filename).split("\n").toList)
  }

  /* ------------------------------ patterns ------------------------------ */

  /** Parses the patterns of the file against the signature. */
  def load_patterns(filename: String, csig: Currentsig): PatternEntries =
    Parse.parse_any(read_text(filename), Nil, csig) match {
      case pes: PatternEntries => pes
      case l: List[_] if l.forall(_.isInstanceOf[PatternEntry]) => PatternEntries(l.asInstanceOf[List[PatternEntry]])
      case other => throw Fileerror(List(filename, "The file does not contain patterns."))
    }

  def load_patterns_til_ok(dir: Directory, csig: Currentsig): PatternEntries = {
    val filename = Directory.concdir(dir.truename, GlobalFileDirNames.patterns_file_name)
    til_ok("patterns", filename)(load_patterns(filename, csig))
  }

  /** The patterns of the directory's patterns file; fails when there is none. */
  def load_patterns_if_exists(dir: Directory, csig: Currentsig): PatternEntries = {
    val filename = Directory.concdir(dir.truename, GlobalFileDirNames.patterns_file_name)
    if (!file.file_existsp(filename)) Basicfuns.fail()
    load_patterns_til_ok(dir, csig)
  }

  /* ------------------------------ parser abbreviations ------------------------------ */

  /**
   * The parser abbreviations of the directory's file: each a symbol with the expressions it
   * stands for. Without a file the result is empty, or, if mustexistp, the load fails.
   */
  def load_parser_abbreviations_til_ok(dir: Directory, mustexistp: Boolean, csig: Currentsig): List[(Symbol, List[Expr])] = {
    val filename = Directory.concdir(dir.truename, GlobalFileDirNames.parser_abbrevs_file_name)
    if (!file.file_existsp(filename)) {
      if (mustexistp) Basicfuns.print_warning_fail(lformat("There is no file ~A.", filename))
      Nil
    } else
      til_ok("parser abbreviations", filename) {
        Parse.parse_any(read_text(filename), Nil, csig) match {
          case l: List[_] => l.map {
            case (sym: Symbol, exprs: List[_]) => (sym, exprs.asInstanceOf[List[Expr]])
            case (sym: Symbol, e: Expr) => (sym, List(e))
            case x => throw Fileerror(List(filename, "Illegal parser abbreviation " + x))
          }
          case other => throw Fileerror(List(filename, "The file does not contain parser abbreviations."))
        }
      }
  }

  /* ------------------------------ specifications and modules ------------------------------ */

  /**
   * The specification in the specification file of the directory, read against the
   * specifications of the project. With replayp (no user to ask) errors are passed on, otherwise
   * the user may try again.
   */
  def load_specification_til_ok(spec_name: String, dir: Directory, replayp: Boolean, devinfo: Devinfo): Spec = {
    val filename = Directory.concdir(dir.truename, GlobalFileDirNames.specification_file_name)
    def load: Spec = {
      val (_, toSpecfun) = Parse.parse_prespec(read_text(filename), devinfo.devinfodvg.getokdevspecs)
      toSpecfun(spec_name)
    }
    if (replayp) load else til_ok("specification " + spec_name, filename)(load)
  }

  /* ------------------------------ theorems ------------------------------ */

  /**
   * The short names of the "used for" flags and the names the system uses for them. Flags that
   * are not known are returned second.
   */
  val usedfor_names: List[(String, String)] = List(
    "s" -> "s", "simp" -> "s", "ws" -> "ws", "as" -> "as", "ss" -> "ss",
    "ls" -> "ls", "localsimp" -> "ls", "lws" -> "lws", "las" -> "las", "lss" -> "lss",
    "e" -> "elim", "elim" -> "elim",
    "f" -> "forward", "forward" -> "forward",
    "lf" -> "localforward", "lforward" -> "localforward", "localforward" -> "localforward",
    "c" -> "cut", "cut" -> "cut",
    "lc" -> "localcut", "localcut" -> "localcut",
    "tl" -> "tl", "smt" -> "smt",
    "cp" -> "criticalpair", "criticalpair" -> "criticalpair")

  def convert_usedfors_to_internal(usedfors: List[String]): (List[String], List[String]) = {
    val (known, unknown) = usedfors.map(_.trim).filter(_.nonEmpty).partition(x => usedfor_names.exists(_._1 == x))
    (known.map(x => usedfor_names.find(_._1 == x).get._2).distinct, unknown)
  }

  /**
   * The theorems of the sequents file of the unit directory (read against the signature, with
   * the given free variables). Theorems named like one of the excluded names are left out, the
   * additional theorems are added. The user may try again when the file cannot be read.
   */
  def load_theorems_from_sequents_til_ok(optbase: Option[Lemmabase], csig: Currentsig, unit_name: Unitname,
                                         dir: Directory, options: Options, dvg: Devgraph,
                                         fvars: List[Xov], excludednames: List[String],
                                         additional: List[Theorem]): List[Theorem] = {
    val filename = Directory.concdir(dir.truename, GlobalFileDirNames.sequents_file_name)
    til_ok(lformat("theorems of ~A", unit_name.pp_unitname), filename) {
      val thms: List[Theorem] =
        if (!file.file_existsp(filename)) Nil
        else Parse.parse_any(read_text(filename), fvars, csig) match {
          case l: List[_] if l.forall(_.isInstanceOf[Theorem]) => l.asInstanceOf[List[Theorem]]
          case other => throw Fileerror(List(filename, "The file does not contain theorems."))
        }
      val thms1 = thms.filterNot(t => excludednames.contains(t.theoremname)).map(_.adjust_loaded_lemma_input(options.acceptunknownfeaturesp))
      val names = thms1.map(_.theoremname)
      val dups = names.diff(names.distinct)
      if (dups.nonEmpty) throw Fileerror(List(filename, lformat("Theorems defined twice: ~{~A~^, ~}", dups.distinct)))
      thms1 ::: additional.filterNot(t => names.contains(t.theoremname))
    }
  }
}
