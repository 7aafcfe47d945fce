package kiv.fileio

/**
 * The names of the files and directories of a project. Directory names end with "/", so that a
 * unit directory and a name can be joined by simple concatenation.
 *
 * A project directory holds the development graph, the project config file, the documentation
 * directory and the unit directories (specs/<name>/, mods/<name>/). A unit directory holds the
 * specification (or module) text, the sequents and formulas files, its config and patterns files
 * and the directory proofs/ with the theorem base, the proofs and their infos.
 */
object GlobalFileDirNames {
  /** The name of no unit and no proof. */
  val empty_name: String = ""

  /** The file that lists the projects: name, directory and type, one project per line. */
  val cosi_projects_file_name: String = "?/projects"

  val devgraph_file_name: String = "devgraph"
  def devgraph_status_file_name(): String = "devgraph-status"
  val DevGraphHiddenNodesFileName: String = "devgraph-hiddennodes"
  val config_file_name: String = "config"
  val doc_directory: String = "doc/"

  val default_specs_directory: String = "specs/"
  val default_module_directory: String = "mods/"

  val specification_file_name: String = "specification.utf8"
  val module_file_name: String = "module.utf8"
  val decls_file_name: String = "declarations.utf8"
  val sequents_file_name: String = "sequents.utf8"
  val fmas_file_name: String = "formulas.utf8"
  val patterns_file_name: String = "patterns.utf8"
  val parser_abbrevs_file_name: String = "parser-abbreviations.utf8"
  val export_subdirectory: String = "export/"

  /** The theorem base, the proofs and the proof infos of a unit are in this subdirectory. */
  val lemma_subdirectory: String = "proofs/"
  val proofs_subdirectory: String = "proofs/"
  /** The theorem base file (in the lemma subdirectory). */
  val global_lemma_filename: String = "Base"
  /** The postfix of the files the system writes for itself (not to be edited). */
  val intern_postfix: String = "ppl"
  /** The names of the hidden simplifier rules (in the lemma subdirectory). */
  val hidden_simp_rules_filename: String = "hiddensimprules"
  /** A proof file is named <theorem><proof_string>, its info file <theorem><proof_info_string>. */
  val proof_string: String = ".proof"
  val proof_info_string: String = ".info"
}
