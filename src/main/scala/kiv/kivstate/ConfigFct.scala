package kiv.kivstate

import kiv.util.Basicfuns

/**
 * Configurations as read from the config files of the project and of the units: a list of
 * sections, each a key ("options:", "heuristics:", "configs:", "simplifier:") with its lines.
 * The sections options, heuristics and configs hold one list with their entries; the simplifier
 * section holds one list of words per line (e.g. simp add feature).
 */
object ConfigFct {
  val options_key = "options:"
  val heuristics_key = "heuristics:"
  val configs_key = "configs:"
  val simplifier_key = "simplifier:"

  /** Sections whose lines are whole entries (collected into one list). */
  val entry_keys = List(options_key, heuristics_key, configs_key)

  /** The lines of the section (empty when there is no such section). */
  def get_config(key: String, configs: List[(String, List[List[String]])]): List[List[String]] =
    configs.find(_._1 == key) match {
      case Some((_, value)) => value
      case None => Nil
    }

  def set_config(key: String, value: List[List[String]], configs: List[(String, List[List[String]])]): List[(String, List[List[String]])] =
    if (configs.exists(_._1 == key)) configs.map(x => if (x._1 == key) (key, value) else x)
    else configs :+ ((key, value))

  /** The names of the options that are on (empty when there is no options section). */
  def get_config_opts(configs: List[(String, List[List[String]])]): List[String] =
    configs.find(_._1 == options_key) match {
      case Some((_, value)) => value.flatten
      case None => Nil
    }

  def set_config_opts(opts: List[String], configs: List[(String, List[List[String]])]): List[(String, List[List[String]])] =
    set_config(options_key, List(opts), configs)

  /** The simplifier lines (empty when there is no simplifier section). */
  def get_config_simp(configs: List[(String, List[List[String]])]): List[List[String]] =
    get_config(simplifier_key, configs)

  def get_config_heuristics(configs: List[(String, List[List[String]])]): List[String] =
    configs.find(_._1 == heuristics_key) match {
      case Some((_, value)) => value.flatten
      case None => Nil
    }

  /**
   * Joins two configurations; the sections of the first come first, and for a key in both the
   * entries of the first are followed by the new entries of the second.
   */
  def config_union(configs1: List[(String, List[List[String]])], configs2: List[(String, List[List[String]])]): List[(String, List[List[String]])] = {
    val keys = (configs1.map(_._1) ++ configs2.map(_._1)).distinct
    keys.map { key =>
      val v1 = configs1.find(_._1 == key).map(_._2).getOrElse(Nil)
      val v2 = configs2.find(_._1 == key).map(_._2).getOrElse(Nil)
      if (entry_keys.contains(key)) (key, List((v1.flatten ++ v2.flatten).distinct))
      else (key, (v1 ++ v2).distinct)
    }
  }

  /**
   * The options a configuration sets: without an options section the default options, otherwise
   * exactly the listed options are on.
   */
  def options_from_configs(configs: List[(String, List[List[String]])]): Options =
    if (configs.exists(_._1 == options_key)) Options.options_from_names(get_config_opts(configs))
    else Options.default_options

  /** Parses the lines of a config file. Lines starting with ; or # are comments. */
  def parse_config_lines(lines: List[String]): List[(String, List[List[String]])] = {
    val good = lines.map(_.trim).filter(l => l.nonEmpty && !l.startsWith(";") && !l.startsWith("#"))
    def sections(ls: List[String], acc: List[(String, List[List[String]])]): List[(String, List[List[String]])] =
      ls match {
        case Nil => acc.reverse
        case key :: rest if key.endsWith(":") && !key.contains(" ") =>
          val (body, more) = rest.span(l => !(l.endsWith(":") && !l.contains(" ")))
          val value = if (entry_keys.contains(key)) List(body) else body.map(_.split("\\s+").toList)
          sections(more, (key, value) :: acc)
        case l :: rest =>
          Basicfuns.print_warning("Config file: ignoring line outside of a section: " + l)
          sections(rest, acc)
      }
    sections(good, Nil)
  }

  /** The text of a config file with these sections (inverse of parse_config_lines). */
  def print_config_lines(configs: List[(String, List[List[String]])]): String =
    configs.map { case (key, value) =>
      val lines = if (entry_keys.contains(key)) value.flatten else value.map(_.mkString(" "))
      (key :: lines.map("  " + _)).mkString("\n")
    }.mkString("", "\n\n", "\n")
}
